/*
 * Stand-in for kotlin.text.LinesIterator under a descriptive name; see l2.c_2.
 */
package app.text;

public final class LineIterator extends l2.c_2 {
    public LineIterator(String text) {
        super(text);
    }
}
