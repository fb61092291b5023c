package android.support.v4.util;

/**
 * Helpers of the int-keyed map SparseArrayCompat: empty arrays to share, capacities and the key search.
 */
class ContainerHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * A capacity of at least n: the next power of two, from 4 on.
     */
    static int idealIntArraySize(int n) {
        int capacity = 4;
        // Doubling from 4 gives the smallest power of two that fits: n = 10 gives 16, and any n of
        // 4 or less gives 4.
        while (capacity < n) {
            capacity *= 2;
        }
        return capacity;
    }

    /**
     * Binary search of key in keys[0..size), which are sorted: its index when found, else the
     * bitwise complement of the index where it would be inserted.
     */
    static int binarySearch(int[] keys, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            if (keys[mid] < key) {
                low = mid + 1;
            } else if (keys[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // low is the insertion point, 0 to size; its complement is always negative, even for 0 (~0
        // = -1).
        return ~low;
    }
}
