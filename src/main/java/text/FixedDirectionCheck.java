/*
 * Supplies a fallback fixed at construction, so a check with no heuristic or an undecided verdict
 * returns the boolean given to the constructor.
 */
package text;

import androidx.lifecycle.i0_2;

public final class FixedDirectionCheck extends ContentDirectionCheck {
    public final boolean result;

    public FixedDirectionCheck(i0_2 semanticsNode, boolean fallbackResult) {
        super(semanticsNode);
        this.result = fallbackResult;
    }

    @Override
    public final boolean fallbackResult() {
        return this.result;
    }
}
