/**
 * Fixed tables for drawing and timing; sizes and offsets are indexed by the animation speed
 * PD.cfg[3], which Board uses for the pause after each move and for telling whether dealt cards
 * are still flying.
 */
public final class Render {
    public static final int[] sizes = { 10, 8, 5 };
    public static final int[] gaps  = {  5, 4, 3 };
    /**
     * Integer division gives offsets 3, 3 and 2, e.g. 1 + 5/3 = 2.
     */
    public static final int[] offsets = {
        1 + sizes[0]/gaps[0], 1 + sizes[1]/gaps[1], 1 + sizes[2]/gaps[2]
    };

    public static final int[] dimensions = { 174, 169 };

    /**
     * Twelve table slots in attack and cover pairs: each odd slot sits 9 right and 9 up from its
     * attack card, e.g. slot 0 at (16, 82), slot 1 at (25, 73).
     */
    public static final int[][] positions = {
        {16, 82}, {25, 73}, {48, 82}, {57, 73},
        {80, 82}, {89, 73}, {16, 122}, {25, 113},
        {48, 122}, {57, 113}, {80, 122}, {89, 113}
    };

    /**
     * Layout n holds n+1 points.
     */
    public static final int[][][] layouts = {
            { {0, 0} },
            { {88, 208}, {93, 19} },
            { {88, 208}, {63, 19}, {122, 19} },
            { {88, 208}, {41, 15}, {93, 9}, {142, 15} }
    };
}
