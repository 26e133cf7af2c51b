/*
 * Holds static int arrays of attribute ids; one lists four R.attr references, and the rest list
 * literal int values.
 */
package com.vg.tipcharge;

public final class StyleableIds {
    public static final int[] dashBgViewAttrs = new int[]{
        R.attr.dashScale, 
        R.attr.dashAlpha, 
        R.attr.dashAnimated, 
        R.attr.dashStyle
    };
    /**
     * Ten consecutive literal values; ids_mixed reuses the first of them.
     */
    public static final int[] ids_leading = new int[]{
        2130771968, 
        2130771969, 
        2130771970, 
        2130771971, 
        2130771972, 
        2130771973, 
        2130771974, 
        2130771975, 
        2130771976, 
        2130771977
    };
    public static final int[] ids_middle = new int[]{
        2130771978, 
        2130771979, 
        2130771980, 
        2130771981
    };
    /**
     * Begins with the same value as the first entry of ids_leading, then continues from just after
     * the last value of ids_middle.
     */
    public static final int[] ids_mixed = new int[]{
        2130771968, 
        2130771982, 
        2130771983, 
        2130771984
    };
    public static final int[] ids_pair = new int[]{
        2130771985, 
        2130771986
    };
}
