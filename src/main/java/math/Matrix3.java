/*
 * Row r, column c sits at values[r * 3 + c]; all values start at zero.
 */
package math;

/** A 3x3 matrix, its values in row order. */
public class Matrix3 {
    public final float[] values = new float[9];
}
