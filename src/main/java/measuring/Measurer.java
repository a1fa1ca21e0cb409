/*
 * An implementation reads its request from measure and writes the answer back into it.
 */
package measuring;

import widgets.ConstraintWidget;

/** Measures one widget; handed in by the caller of CameraController.measureWidget. */
public interface Measurer {
    void measure(ConstraintWidget widget, Measure measure);
}
