/*
 * Publishes integer arrays for five groups plus a RecyclerView group. For RecyclerView it also
 * gives named index constants into its array, so reading code can pick one entry by name rather
 * than by raw position.
 */
package androidx.recyclerview;

public abstract class R$styleable {
	
    public static int[] ColorStateListItem = {
        16843173, 16843551, 16844359, 2130968625, 2130969178
    };
    public static int[] FontFamily = {
        2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085
    };
    public static int[] FontFamilyFont = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969077, 2130969086, 2130969087, 2130969088, 2130969777
    };
    public static int[] GradientColor = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };
    public static int[] GradientColorItem = {
        16843173, 16844052
    };
    /**
     * Each RecyclerView_ index names a position in the RecyclerView array below. Positions 0
     * through 11 each appear exactly once, matching the array's twelve entries, so inserting or
     * reordering an array entry without renumbering these makes lookups return the wrong value.
     */
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] RecyclerView = {
        16842948, 16842987, 16842993, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969187, 2130969500, 2130969561, 2130969571
    };
}
