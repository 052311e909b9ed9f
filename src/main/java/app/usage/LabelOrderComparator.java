/*
 * Sorts usage rows by the wrapped UsedTimeComparator first and only on a tie compares the "label"
 * values lowercased with Locale.ROOT. As a result, "Apple" and "apple" tie, and the order does not
 * depend on the device locale.
 */
package app.usage;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * 1차는 {@link UsedTimeComparator}, 같으면 label 을 대소문자 무시 오름차순으로.
 */
public final class LabelOrderComparator implements Comparator<Map<String, Object>> {
    public final UsedTimeComparator usedComparator;

    public LabelOrderComparator(UsedTimeComparator usedComparator) {
        this.usedComparator = usedComparator;
    }

    @Override
    public int compare(Map<String, Object> a, Map<String, Object> b) {
        int ord = usedComparator.compare(a, b);
        if (ord != 0) return ord;
        // A row whose "label" is missing or not a String throws here instead of sorting.
        String la = ((String) a.get("label")).toLowerCase(Locale.ROOT);
        String lb = ((String) b.get("label")).toLowerCase(Locale.ROOT);
        return la.compareTo(lb);
    }
}
