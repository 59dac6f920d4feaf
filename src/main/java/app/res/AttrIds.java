/*
 * Holds six fixed arrays of attribute ids, built once when the class is initialized. Their lengths
 * are 3, 6, 4, 24, 7 and 12, and the ids in each array run in ascending order.
 */
package app.res;

/**
 * Styleable attribute id arrays.
 */
public final class AttrIds {

    public static final int[] shapeAttrIds;
    public static final int[] viewAttrIds;
    public static final int[] tagAttrIds;
    public static final int[] themeAttrIds;
    public static final int[] buttonAttrIds;
    public static final int[] cardAttrIds;

    static {
        // An array like these is what Context.obtainStyledAttributes takes, and each value comes
        // back at the index of its id, so inserting or removing an id shifts all later indexes.
        shapeAttrIds = new int[]{
                2130968877, 2130968878, 2130968879
        };
        viewAttrIds = new int[]{
                2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067
        };
        tagAttrIds = new int[]{
                2130969119, 2130969120, 2130969121, 2130969122
        };
        themeAttrIds = new int[]{
                2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277,
                2130969278, 2130969279, 2130969280, 2130969281, 2130969283, 2130969284, 2130969285,
                2130969286, 2130969287, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
                2130969296, 2130969297, 2130969298
        };
        buttonAttrIds = new int[]{
                2130968749, 2130968750, 2130968751, 2130968752, 2130968797, 2130968798, 2130968830
        };
        cardAttrIds = new int[]{
                2130968769, 2130968770, 2130968771, 2130968772, 2130968794, 2130968828, 2130968893,
                2130968894, 2130968896, 2130969136, 2130969167, 2130969168
        };
    }

}
