/*
 * Validates the text and start offset, asks the stored heuristic for a verdict and maps 0 to true
 * and 1 to false. Any other verdict, or no heuristic at all, goes to the subclass's
 * fallbackResult().
 */
package text;

import androidx.lifecycle.i0_2;

// Decides text direction with the stored heuristic and falls back to fallbackResult() when it is undecided.
public abstract class ContentDirectionCheck {
    public final Object algorithm;

    public ContentDirectionCheck(i0_2 semanticsNode) {
        this.algorithm = semanticsNode;
    }

    public final boolean checkDirection(CharSequence text, int start) {
        // Rejects null text, a negative start or a start past the end: for "abc", start 3 passes
        // and start 4 throws.
        if (text == null || start < 0 || text.length() - start < 0) {
            throw new IllegalArgumentException();
        }
        DirectionHeuristic heuristic = (DirectionHeuristic) this.algorithm;
        if (heuristic == null) {
            return fallbackResult();
        }
        int result = heuristic.check(text, start);
        if (result == 0) {
            return true;
        }
        if (result != 1) {
            return fallbackResult();
        }
        return false;
    }

    public abstract boolean fallbackResult();
}
