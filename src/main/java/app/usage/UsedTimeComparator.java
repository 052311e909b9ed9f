/*
 * Compares in one of two ways depending on kind. Kind 0 orders Maps by "usedMs" from largest to
 * smallest by passing b before a. Any other kind orders SortableEntry values by sortKey from
 * smallest to largest.
 */
package app.usage;

import java.util.Comparator;
import java.util.Map;

/**
 * [kind] 0: Map 항목을 usedMs 내림차순으로. 그 밖: {@link SortableEntry} 를 sortKey 오름차순으로.
 */
public final class UsedTimeComparator implements Comparator<Object> {
    public final int kind;

    public UsedTimeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                // A missing "usedMs" is unboxed here and throws a NullPointerException.
                return Long.compare((Long) ((Map<?, ?>) b).get("usedMs"), (Long) ((Map<?, ?>) a).get("usedMs"));
            default: {
                Long first = ((SortableEntry) a).sortKey;
                Long second = ((SortableEntry) b).sortKey;
                // == compares Long references, so two null keys or the same instance give 0; a
                // null key on only one side throws.
                return first == second ? 0 : first.compareTo(second);
            }
        }
    }
}
