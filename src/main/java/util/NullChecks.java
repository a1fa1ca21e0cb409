/*
 * Instances wrap one TextView and set on it the typeface they are handed. The static methods give
 * Java code the same null checks and equality test that Kotlin uses, each forwarding to
 * kotlin.jvm.internal.Intrinsics, so a null value throws with the parameter or expression name in
 * its message. createColorFilter builds the ColorMatrixColorFilter for brightness, contrast and
 * saturation.
 */
package util;

import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin-style null checks for the Java classes, the colour filter behind the contrast and
 * saturation controls, and a typeface receiver for a text view (TaskRunnable type 1).
 */
public class NullChecks {
    public final TextView target;

    public NullChecks(TextView target) {
        this.target = target;
    }

    public void applyTypeface(Typeface typeface) {
        target.setTypeface(typeface);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /**
     * Older name kept beside checkNotNullParameter; both make the same Intrinsics call, as do the
     * two expression checks below.
     */
    public static void checkParameterIsNotNull(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Null-aware: two nulls are equal, one null is not, and otherwise first.equals(second)
     * decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static void setButtonTint(CompoundButton button, ColorStateList tint) {
        CompoundButtonCompat.setButtonTintList(button, tint);
    }

    /**
     * Brightness is added to each channel. Contrast and saturation run from -100 to 100 percent
     * around their neutral 0: contrast 20 scales the channels by 1.2 about mid grey, saturation
     * -100 leaves grey only.
     */
    public static ColorMatrixColorFilter createColorFilter(int brightness, int contrast, int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 50 gives a factor of 1.5, 0 leaves colours as they are.
        matrix.setSaturation(1f + saturation / 100f);
        float scale = 1f + contrast / 100f;
        // The offset keeps mid grey 127.5 fixed. Contrast 20 gives scale 1.2 and offset -25.5, so
        // 127.5 maps to 127.5 and 200 to 214.5. Brightness then shifts every channel by its own
        // value.
        float offset = 127.5f * (1f - scale) + brightness;
        // postConcat applies this matrix after the saturation step, so contrast works on the
        // already desaturated colour; the last row passes alpha through unchanged.
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }
}
