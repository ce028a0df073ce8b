// Small replacement for the lock-pattern library's PatternUtils, written from the app's callers:
// a pattern as one digit (row * 3 + column) per cell, in drawing order.
package locker.android.lockpattern.widget;

import java.util.List;

public class PatternUtils {
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append(cell.row * 3 + cell.column);
        }
        return sb.toString();
    }
}
