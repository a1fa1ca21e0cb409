/*
 * Stand-in for androidx.renderscript.Element (see RenderScript.java in stubs/): the one element type
 * the app uses, four unsigned bytes per pixel (ARGB_8888 bitmaps).
 */
package androidx.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    /**
     * Ignores rs and shares one instance across contexts.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
