/*
 * Shares four ready-made checks. The two built with null have no heuristic and always return their
 * fixed boolean, while the two built on i0_2.g consult it first.
 */
package text;

import androidx.lifecycle.i0_2;

public abstract class DirectionChecks {

    public static final FixedDirectionCheck noLocaleFalse = new FixedDirectionCheck(null, false);
    public static final FixedDirectionCheck noLocaleTrue = new FixedDirectionCheck(null, true);
    public static final FixedDirectionCheck localeFalse = new FixedDirectionCheck(i0_2.g, false);
    public static final FixedDirectionCheck localeTrue = new FixedDirectionCheck(i0_2.g, true);
}
