/*
 * Outcome of one core call: ok with a JSON data object, or not ok with an error text.
 * XrayBridge.callCore builds every answer with a non-null error, empty on success, and with null
 * data on failure.
 */
package app.core;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class CoreAnswer {
    public final boolean ok;
    public final JSONObject data;
    public final String error;

    /**
     * The arguments come in error, data, ok order, the reverse of the field order.
     */
    public CoreAnswer(String error, JSONObject data, boolean ok) {
        this.ok = ok;
        this.data = data;
        this.error = error;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CoreAnswer) {
            CoreAnswer coreAnswer = (CoreAnswer) o;
            // data is compared through Intrinsics.areEqual and hashed with a null check, because failed answers
            // carry null data.
            if (this.ok == coreAnswer.ok && Intrinsics.areEqual(this.data, coreAnswer.data) && this.error.equals(coreAnswer.error)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        int hashCode = Boolean.hashCode(this.ok) * 31;
        JSONObject jSONObject = this.data;
        return this.error.hashCode() + ((hashCode + (jSONObject == null ? 0 : jSONObject.hashCode())) * 31);
    }

    public final String toString() {
        return "Answer(ok=" + this.ok + ", data=" + this.data + ", error=" + this.error + ")";
    }
}
