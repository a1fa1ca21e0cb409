/*
 * Each method forwards its arguments to a single platform call.
 */
package app.camera2;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

// Wrappers for the Android 11+ WindowInsets and WindowInsetsController APIs.
public abstract class SystemBarsHelper {
    public static void setBuilderInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    public static void setLightNavigationBars(WindowInsetsController controller) {
        // setSystemBarsAppearance changes only the bits in its mask argument. 16 is
        // APPEARANCE_LIGHT_NAVIGATION_BARS and 8 is APPEARANCE_LIGHT_STATUS_BARS, so a value equal
        // to the mask sets the flag and 0 clears it, leaving the other bar untouched.
        controller.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 16);
    }

    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 8);
    }
}
