/*
 * Groups two fixed int arrays as public static constants; the abstract class holds nothing else.
 */
package ui.layout;

public abstract class LayoutStyleables {
    public static final int[] layoutIds = new int[]{2130903223, 2130903311};
    public static final int[] itemIds = new int[]{16842931, 2130903227, 2130903228, 2130903229, 2130903232, 2130903233, 2130903234};
}
