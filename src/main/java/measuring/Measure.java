/*
 * One mutable record serves both ways: the caller fills the request fields, the Measurer writes
 * the measured ones, and the caller reads them back.
 */
package measuring;

/** What a Measurer is asked (behaviours, dimensions, strategy) and what it answers (measured*). */
public class Measure {
    public int horizontalBehavior;
    public int verticalBehavior;
    public int horizontalDimension;
    public int verticalDimension;
    public int measureStrategy;
    public int measuredWidth;
    public int measuredHeight;
    public boolean measuredHasBaseline;
    public int measuredBaseline;
    public boolean measuredNeedsSolverPass;
}
