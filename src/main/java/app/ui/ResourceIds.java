/*
 * Holds six public static int arrays of fixed values, grouped by name. final fixes each field's
 * reference only; the elements themselves can still be assigned.
 */
package app.ui;

public final class ResourceIds {

    /**
     * Eighteen values in ascending order; code that indexes this array gets the element at that
     * position, so inserting or reordering entries shifts every later index.
     */
    public static final int[] groupAttrs = new int[]{
            2130903134,
            2130903140,
            2130903215,
            2130903216,
            2130903217,
            2130903218,
            2130903232,
            2130903262,
            2130903269,
            2130903270,
            2130903479,
            2130903597,
            2130903598,
            2130903599,
            2130903629,
            2130903630,
            2130903722,
            2130903725
    };

    /**
     * Six consecutive ascending values.
     */
    public static final int[] tabAttrs = new int[]{
            2130903263,
            2130903264,
            2130903265,
            2130903266,
            2130903267,
            2130903268
    };

    /**
     * Six ascending values that are not all consecutive.
     */
    public static final int[] iconAttrs = new int[]{
            2130903246,
            2130903247,
            2130903248,
            2130903249,
            2130903251,
            2130903252
    };

    /**
     * Eighteen consecutive ascending values.
     */
    public static final int[] panelAttrs = new int[]{
            2130903537,
            2130903538,
            2130903539,
            2130903540,
            2130903541,
            2130903542,
            2130903543,
            2130903544,
            2130903545,
            2130903546,
            2130903547,
            2130903548,
            2130903549,
            2130903550,
            2130903551,
            2130903552,
            2130903553,
            2130903554
    };

    public static final int[] chipAttrs = new int[]{ 2130903555 };

    public static final int[] badgeAttrs = new int[]{ 2130903556, 2130903557 };
}
