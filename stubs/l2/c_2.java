/*
 * Stand-in for kotlin.text.LinesIterator: the lines of a string split at "\r\n", "\n" or "\r";
 * a final line break yields a last empty line.
 */
package l2;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class c_2 implements Iterator<String> {
    private final String text;
    private int pos;
    private boolean done;

    public c_2(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        return !done;
    }

    @Override
    public final String next() {
        if (done) {
            throw new NoSuchElementException();
        }
        int end = pos;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
            end++;
        }
        String line = text.substring(pos, end);
        if (end == text.length()) {
            done = true;
        } else {
            pos = text.startsWith("\r\n", end) ? end + 2 : end + 1;
        }
        return line;
    }
}
