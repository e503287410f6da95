/*
 * Immutable outcome holding a file descriptor number with a status code and message; equals,
 * hashCode and toString cover all three.
 */
package app.tunnel;

import app.display.Format;

public final class TunOutcome {
    public final int fd;
    public final String code;
    public final String message;

    public TunOutcome(int fd, String code, String message) {
        // code and message must be non-null, since equals and hashCode call methods on them.
        this.fd = fd;
        this.code = code;
        this.message = message;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunOutcome)) {
            return false;
        }
        TunOutcome tunOutcome = (TunOutcome) other;
        return this.fd == tunOutcome.fd && this.code.equals(tunOutcome.code) && this.message.equals(tunOutcome.message);
    }

    public final int hashCode() {
        // fd is hashed and multiplied by 31, then combined with code, and finally message's hash
        // is added, in the same field order that equals compares.
        return this.message.hashCode() + Format.combine(this.code, Integer.hashCode(this.fd) * 31, 31);
    }

    public final String toString() {
        int fd = this.fd;
        String code = this.code;
        String message = this.message;
        StringBuilder builder = new StringBuilder();
        builder.append("TunOutcome(fd=");
        builder.append(fd);
        builder.append(", code=");
        builder.append(code);
        builder.append(", message=");
        builder.append(message);
        builder.append(")");
        return builder.toString();
    }
}
