/*
 * Sizes children in one pass. A child whose behaviour on an axis is 2 or 3 takes the container's
 * own size there, then goes through the child's minimum clamp, so it can end up larger than the
 * container. Fixed and wrap-content sizes are left alone.
 */
package widgets;

import java.util.ArrayList;

/** A widget holding others; layout() gives each match-parent or match-constraint child its size. */
public class ConstraintWidgetContainer extends ConstraintWidget {
    public final ArrayList<ConstraintWidget> children = new ArrayList<>();
    public final DependencyGraph dependencyGraph = new DependencyGraph();
    public int pass = 0;

    public void layout() {
        for (ConstraintWidget child : children) {
            if (child.dimensionBehaviors[0] >= 2) {
                child.setWidth(getWidth());
            }
            if (child.dimensionBehaviors[1] >= 2) {
                child.setHeight(getHeight());
            }
        }
        // The graph is marked built even when there are no children.
        dependencyGraph.needBuildGraph = false;
    }

    /** Tells whether the children's dependencies must be worked out again before a layout. */
    public static class DependencyGraph {
        public boolean needBuildGraph = true;
    }
}
