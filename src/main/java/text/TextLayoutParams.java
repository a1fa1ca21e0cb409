/*
 * Holds the text paint, direction heuristic, break strategy and hyphenation frequency used for
 * text layout, taken either from a PrecomputedText.Params or from the four values directly.
 * equals, hashCode and toString read the paint's attributes at call time and gate each attribute
 * on the running API level. The same pair of objects can therefore compare differently on
 * different devices.
 */
package text;

import android.os.Build;
import android.os.LocaleList;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams p2 = (TextLayoutParams) obj;
        // Below API 23, break strategy and hyphenation frequency are left out, so two instances
        // that differ only there are equal.
        boolean strategiesAreEqual =
                Build.VERSION.SDK_INT < 23
                        || (this.breakStrategy == p2.breakStrategy
                                && this.hyphenationFrequency == p2.hyphenationFrequency);
        TextPaint paint1 = this.paint;
        TextPaint paint2 = p2.paint;
        // Then come the paint attributes: size, scale and skew, plus letter spacing and font
        // feature settings from API 21. After those come flags, the single locale below API 24 or
        // the locale list from 24, and the typeface, with two nulls equal. The direction heuristic
        // must be the same object.
        return strategiesAreEqual
                && paint1.getTextSize() == paint2.getTextSize()
                && paint1.getTextScaleX() == paint2.getTextScaleX()
                && paint1.getTextSkewX() == paint2.getTextSkewX()
                && (Build.VERSION.SDK_INT < 21
                        || (paint1.getLetterSpacing() == paint2.getLetterSpacing() && TextUtils.equals(paint1.getFontFeatureSettings(), paint2.getFontFeatureSettings())))
                && paint1.getFlags() == paint2.getFlags()
                && (Build.VERSION.SDK_INT < 24 ? paint1.getTextLocale().equals(paint2.getTextLocale()) : paint2.getTextLocales().equals(paint1.getTextLocales()))
                && (paint1.getTypeface() == null
                        ? paint2.getTypeface() == null
                        : paint1.getTypeface().equals(paint2.getTypeface()))
                && this.textDirection == p2.textDirection;
    }

    @Override
    public final int hashCode() {
        // Hashes boxed paint attributes, the heuristic and both ints. From API 21, letter spacing
        // and elegant text height are added, and from 24 the locale list replaces the single
        // locale.
        if (Build.VERSION.SDK_INT >= 24) {
            return Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocales(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
        } else if (Build.VERSION.SDK_INT >= 21) {
            return Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocale(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
        } else {
            return Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getFlags(), this.paint.getTextLocale(), this.paint.getTypeface(), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
        }
    }

    @Override
    public final String toString() {
        // Builds a brace-wrapped, comma-separated list; a 42-pixel size with default scale starts
        // "{textSize=42.0, textScaleX=1.0".
        StringBuilder sb = new StringBuilder("{");
        sb.append("textSize=" + this.paint.getTextSize());
        sb.append(", textScaleX=" + this.paint.getTextScaleX());
        sb.append(", textSkewX=" + this.paint.getTextSkewX());
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append(", letterSpacing=" + this.paint.getLetterSpacing());
            sb.append(", elegantTextHeight=" + this.paint.isElegantTextHeight());
        }
        sb.append(", textLocale=" + (Build.VERSION.SDK_INT >= 24 ? this.paint.getTextLocales() : this.paint.getTextLocale()));
        sb.append(", typeface=" + this.paint.getTypeface());
        // Font variation settings appear only from API 26, and a null value prints as "null".
        if (Build.VERSION.SDK_INT >= 26) {
            sb.append(", variationSettings=" + this.paint.getFontVariationSettings());
        }
        sb.append(", textDir=" + this.textDirection);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Takes the four values directly, and the fields come straight from the arguments without
     * range checks.
     */
    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic textDir, int breakStrategy, int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(paint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDir).build();
        }
        // The caller's paint is stored as is, so changing it later changes what equals, hashCode
        // and toString report.
        this.paint = paint;
        this.textDirection = textDir;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }
}
