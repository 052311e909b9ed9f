// Stand-in for an array map's internals (as in SimpleArrayMap): sorted key hashes beside their keys.
package mapping;

public class IntArrayMap {
    public int size;
    public int[] hashes;
    public Object[] keys;

    public IntArrayMap() {
        this(new int[0], new Object[0]);
    }

    /** hashes must be sorted ascending; keys[i] has hash hashes[i]. */
    public IntArrayMap(int[] hashes, Object[] keys) {
        this.size = hashes.length;
        this.hashes = hashes;
        this.keys = keys;
    }
}
