package app.usage;

/** An event that is sorted by its time. */
public abstract class SortableEntry {
    public final Long sortKey;

    public SortableEntry(long sortKey) {
        this.sortKey = sortKey;
    }
}
