/*
 * Checks PathFinder on a 20x20 grid stored row by row in walkable. A path round a wall must step
 * only between neighbouring walkable cells and end on the goal. Requests that are fully walled off
 * or start or end off the grid must fail.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {

    /**
     * Builds a grid with every cell walkable; a cell's index is y * width + x.
     */
    private static PathFinder open(int width, int height) {
        PathFinder map = new PathFinder(width, height);
        for (int i = 0; i < width * height; i++) {
            map.walkable[i] = true;
        }
        return map;
    }

    @Test
    public void thePathGoesRoundBlockedCellsOneStepAtATime() {
        PathFinder map = open(20, 20);
        // a wall across the middle with a gap at its right end
        for (int x = 0; x < 18; x++) {
            // Blocks row 10 from x 0 to 17, leaving x 18 and 19 open as the gap.
            map.walkable[10 * 20 + x] = false;
        }
        assertTrue(map.findPath(2, 2, 2, 17));
        int x = 2;
        int y = 2;
        for (int i = 0; i < map.pathLength; i++) {
            int cell = map.path[i];
            assertTrue(map.walkable[cell]);
            // Each step moves at most one cell in x and in y, so diagonal steps count as
            // neighbours.
            assertTrue(Math.abs(map.getX(cell) - x) <= 1 && Math.abs(map.getY(cell) - y) <= 1);
            x = map.getX(cell);
            y = map.getY(cell);
        }
        assertEquals(2, x);
        assertEquals(17, y);
        // a straight line would take 15 steps; round the wall it takes twice that
        assertTrue(map.pathLength >= 30);
    }

    @Test
    public void noPathWhenWalledInOrOffTheMap() {
        PathFinder map = open(20, 20);
        for (int x = 0; x < 20; x++) {
            map.walkable[10 * 20 + x] = false;
        }
        assertFalse(map.findPath(2, 2, 2, 17));
        // x = 20 is one past the right edge of a 20-wide grid.
        assertFalse(map.findPath(2, 2, 20, 5));
        assertFalse(map.findPath(-1, 2, 5, 5));
        // Row 7 lies on the start's side of the wall, so this goal is still reachable.
        assertTrue(map.findPath(2, 2, 12, 7));
    }
}
