/*
 * Stand-in for androidx.renderscript.RenderScript. The RenderScript support library ships with the
 * Android SDK's build tools and no registry serves it, so this folder (stubs/) holds a small working
 * replacement: a context that allocations and scripts are created against. All work runs on the
 * calling thread in plain Java.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    /**
     * The context is ignored; the real create starts a native context.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
