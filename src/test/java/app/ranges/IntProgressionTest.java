/*
 * Pins IntProgression's rules: last moves onto the final value the step reaches, empty
 * progressions compare equal and hash to -1, the step's sign decides emptiness, and a zero step
 * throws.
 */
package app.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntProgressionTest {
    @Test
    public void lastMovesOntoTheFinalValueTheStepReaches() {
        // From 1 by 4 the values are 1, 5, 9, and 13 passes 10, so last is 9; downwards from 10 by
        // -4 they are 10, 6, 2.
        assertEquals(9, new IntProgression(1, 10, 4).last);
        assertEquals(2, new IntProgression(10, 1, -4).last);
    }

    @Test
    public void emptyProgressionsAreEqual() {
        assertTrue(new IntProgression(5, 1, 1).isEmpty());
        // 3 down to 2 with a positive step is empty, so it equals EMPTY whatever its bounds.
        assertEquals(IntProgression.EMPTY, new IntProgression(3, 2, 1));
        assertEquals(-1, new IntProgression(3, 2, 1).hashCode());
    }

    @Test
    public void directionAndStepTellProgressionsApart() {
        assertFalse(new IntProgression(10, 1, -4).isEmpty());
        assertTrue(new IntProgression(1, 10, -4).isEmpty());
        assertNotEquals(new IntProgression(1, 9, 2), new IntProgression(1, 9, 4));
    }

    @Test(expected = RuntimeException.class)
    public void zeroStepIsRefused() {
        new IntProgression(1, 2, 0);
    }
}
