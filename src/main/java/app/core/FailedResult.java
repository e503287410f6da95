/*
 * Failure result that carries a code and a message, with value equality over both strings.
 */
package app.core;

import app.bridge.BridgeResult;

public final class FailedResult extends BridgeResult {
    public final String code;
    public final String message;

    public FailedResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FailedResult) {
            FailedResult failedResult = (FailedResult) o;
            // Both fields are dereferenced here and in hashCode, so code and message are expected
            // to be non-null.
            if (this.code.equals(failedResult.code) && this.message.equals(failedResult.message)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return this.message.hashCode() + (this.code.hashCode() * 31);
    }

    public final String toString() {
        return "Failed(code=" + this.code + ", message=" + this.message + ")";
    }
}
