/*
 * Fixes findOptimalCombination's choice of pieces: an exact sum with the fewest pieces, largest
 * first; otherwise the smallest overshoot; and an empty list when more than six pieces would be
 * needed.
 */
package app.subset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubsetSolverTest {

    @Test
    public void exactSumUsesFewestPiecesLargestFirst() {
        List<Integer> pieces = SubsetSolver.findOptimalCombination(22000, 0, Arrays.asList(500, 1000, 20000, 1000));
        assertEquals(Arrays.asList(20000, 1000, 1000), pieces);
    }

    @Test
    public void noExactSumTakesTheSmallestOvershoot() {
        assertEquals(Arrays.asList(1000, 500), SubsetSolver.findOptimalCombination(1200, 0, Arrays.asList(1000, 500)));
    }

    @Test
    public void smallTargetsRefuseMoreThanSixPieces() {
        // The one-element list shows that a piece can be reused: 7000 would take seven 1000s, one
        // over the limit, while 6000 takes exactly six.
        assertTrue(SubsetSolver.findOptimalCombination(7000, 0, Arrays.asList(1000)).isEmpty());
        assertEquals(6, SubsetSolver.findOptimalCombination(6000, 0, Arrays.asList(1000)).size());
    }
}
