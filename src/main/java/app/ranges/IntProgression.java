/*
 * An immutable int progression from first toward last by step, iterated by IntProgressionIterator;
 * the constructor moves last onto the final value the step actually reaches.
 */
package app.ranges;

import common.FailureLog;

import java.util.Iterator;
import kotlin.ranges.IntProgressionIterator;

public final class IntProgression implements Iterable {
    /**
     * 1..0 with step 1 has first > last, which isEmpty reports as empty.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);

    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        if (step == 0) {
            FailureLog.warn("Step must be non-zero.");
            throw null;
        }
        // Rejected because the negative branch negates step, and -Integer.MIN_VALUE overflows back
        // to itself.
        if (step == Integer.MIN_VALUE) {
            FailureLog.warn("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
        this.first = first;
        if (step > 0) {
            if (first < last) {
                int rem = last % step;
                if (rem < 0) {
                    rem += step;
                }
                int firstRem = first % step;
                if (firstRem < 0) {
                    firstRem += step;
                }
                // Example: first 1, last 10, step 4 gives rem 2, firstRem 1 and diff 1, so last
                // becomes 9, the final term of 1, 5, 9. The added step keeps each remainder in
                // 0..step-1, because Java % keeps the sign of the dividend.
                int diff = (rem - firstRem) % step;
                if (diff < 0) {
                    diff += step;
                }
                last = last - diff;
            }
        } else {
            if (step >= 0) {
                FailureLog.warn("Step is zero.");
                throw null;
            }
            if (first > last) {
                int absStep = -step;
                int rem = first % absStep;
                if (rem < 0) {
                    rem += absStep;
                }
                int firstRem = last % absStep;
                if (firstRem < 0) {
                    firstRem += absStep;
                }
                int diff = (rem - firstRem) % absStep;
                if (diff < 0) {
                    diff += absStep;
                }
                // Descending case: first 10, last 1, step -4 gives rem 2, firstRem 1 and diff 1,
                // so last becomes 2, the final term of 10, 6, 2.
                last = last + diff;
            }
        }
        this.last = last;
        this.step = step;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof IntProgression) {
            if (isEmpty() && ((IntProgression) o).isEmpty()) {
                return true;
            }
            IntProgression other = (IntProgression) o;
            return this.first == other.first && this.last == other.last && this.step == other.step;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Every empty progression hashes to -1, which matches equals treating any two empty ones
        // as equal.
        if (isEmpty()) {
            return -1;
        }
        return this.first * 31 + this.last;
    }

    public final boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        int last = this.last;
        int step = this.step;
        int first = this.first;
        return new IntProgressionIterator(first, last, step);
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
