/*
 * Immutable value that pairs a TV verdict with the label of the source that produced it, with
 * equality over both fields.
 */
package app.device;

public final class TvAnswer {
    public final String from;
    public final boolean tv;

    public TvAnswer(String from, boolean tv) {
        this.tv = tv;
        this.from = from;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TvAnswer)) return false;
        TvAnswer answer = (TvAnswer) other;
        return this.tv == answer.tv && this.from.equals(answer.from);
    }

    public int hashCode() {
        // from must be non-null for equals and hashCode. For example, tv=true adds 31×1231 to
        // from.hashCode().
        return this.from.hashCode() + (Boolean.hashCode(this.tv) * 31);
    }

    public String toString() {
        return "Answer(tv=" + this.tv + ", from=" + this.from + ")";
    }
}
