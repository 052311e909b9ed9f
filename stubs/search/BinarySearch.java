// Stand-in for an array map's binary search helper (as in ContainerHelpers).
package search;

public final class BinarySearch {
    private BinarySearch() {
    }

    /** Searches the first size entries of a sorted array: the index of value, or ~insertionPoint. */
    public static int search(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = array[mid];
            if (v < value) {
                lo = mid + 1;
            } else if (v > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
