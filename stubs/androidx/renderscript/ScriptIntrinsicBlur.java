/*
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur (see RenderScript.java in stubs/): a
 * Gaussian blur of each ARGB channel, run as two separable passes with edge pixels repeated.
 * Like the real intrinsic it takes radii above 0 and up to 25, with sigma = 0.4 * radius + 0.6.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here, while the real create accepts only U8_4 or U8 elements and
     * throws on any other.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width;
        int h = input.height;
        float[] kernel = kernel(radius);
        int[] pass = new int[w * h];
        blur(input.pixels, pass, w, h, kernel, 1, w);
        blur(pass, output.pixels, h, w, kernel, w, 1);
    }

    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] kernel = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    // Blurs along lines of length n (step apart), for count lines (lineStep apart).
    private static void blur(int[] in, int[] out, int n, int count, float[] kernel, int step, int lineStep) {
        int r = kernel.length / 2;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                float a = 0f, red = 0f, green = 0f, blue = 0f;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(n - 1, Math.max(0, i + k));
                    int c = in[base + j * step];
                    float weight = kernel[k + r];
                    a += weight * (c >>> 24);
                    red += weight * ((c >> 16) & 0xff);
                    green += weight * ((c >> 8) & 0xff);
                    blue += weight * (c & 0xff);
                }
                out[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16)
                        | (Math.round(green) << 8) | Math.round(blue);
            }
        }
    }
}
