/*
 * Groups five fixed int arrays as public static constants under separate names; the abstract class
 * has no other members or state.
 */
package ui.theme;

public abstract class ThemeStyleables {
    public static final int[] panelAttrs = new int[]{2130903096, 2130903098, 2130903099};
    public static final int[] iconAttrs = new int[]{2130903095};
    public static final int[] frameAttrs = new int[]{16843017, 16843264, 2130903198};
    public static final int[] labelAttrs = new int[]{2130903097};
    public static final int[] buttonAttrs = new int[]{16843039, 2130903167, 2130903251};
}
