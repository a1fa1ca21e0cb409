/*
 * Holds a widget's sizing inputs and its current size; index 0 of the behaviour arrays is
 * horizontal and 1 is vertical. Width and height change only through the setters, which raise a
 * value below the minimum to it: setWidth(10) with minWidth 40 stores 40.
 */
package widgets;

/**
 * An element of a constraint layout. Dimension behaviours: 0 fixed, 1 wrap content, 2 match
 * parent, 3 match constraint. A size is never set below the widget's minimum.
 */
public class ConstraintWidget {
    public int[] dimensionBehaviors = {0, 0};
    public float dimensionRatio = 0f;
    public int[] resolvedMatchConstraintDefault = {0, 0};
    public boolean hasBaseline = false;
    public int baselineDistance = 0;
    public int minWidth = 0;
    public int minHeight = 0;
    private int width = 0;
    private int height = 0;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = Math.max(width, minWidth);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = Math.max(height, minHeight);
    }
}
