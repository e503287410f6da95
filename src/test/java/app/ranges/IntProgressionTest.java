package app.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IntProgressionTest {
    private static List<Object> values(IntProgression p) {
        List<Object> out = new ArrayList<>();
        for (Object v : p) {
            out.add(v);
        }
        return out;
    }

    @Test
    public void lastMovesOntoTheFinalValueTheStepReaches() {
        assertEquals(Arrays.asList(1, 5, 9), values(new IntProgression(1, 10, 4)));
        assertEquals(Arrays.asList(10, 6, 2), values(new IntProgression(10, 1, -4)));
        assertEquals(9, new IntProgression(1, 10, 4).last);
    }

    @Test
    public void emptyProgressionsAreEqualAndIterateNothing() {
        assertTrue(values(new IntProgression(5, 1, 1)).isEmpty());
        assertEquals(IntProgression.EMPTY, new IntProgression(3, 2, 1));
        assertEquals(-1, new IntProgression(3, 2, 1).hashCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroStepIsRefused() {
        new IntProgression(1, 2, 0);
    }
}
