/*
 * Maps int keys to values in two parallel arrays whose keys stay sorted in [0, size), so get,
 * delete and put find slots with ContainerHelpers.binarySearch. Removal only puts the DELETED
 * marker in a slot and sets garbage. gc compacts later, and size, keyAt, valueAt and indexOfKey
 * run it first, as does put when the arrays are full. Index-based reads therefore see positions
 * after compaction.
 */
package android.support.v4.util;

public class SparseArrayCompat<E> implements Cloneable {
    // Marks a slot whose entry was removed but not yet compacted away
    private static final Object DELETED = new Object();
    /**
     * Sorted ascending in [0, size); slots from size on may hold stale keys.
     */
    private int[] keys;
    /**
     * True while some slot in [0, size) may hold DELETED; only gc and clear reset it.
     */
    private boolean garbage = false;
    /**
     * Counts DELETED slots too until gc runs, so it can exceed the number of live entries.
     */
    private int size;
    private Object[] values;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A capacity of zero takes its arrays from ContainerHelpers instead of allocating new ones.
     */
    public SparseArrayCompat(int initialCapacity) {
        // The shared empty arrays have length 0, so the first put finds size >= keys.length and
        // grows to idealIntArraySize(1) = 4.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            // For example, 10 gives 16 slots and 3 gives 4.
            int n = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[n];
            this.values = new Object[n];
        }
        this.size = 0;
    }

    public SparseArrayCompat<E> copy() {
        SparseArrayCompat<E> clone = null;
        try {
            // super.clone copies size and garbage as they are. Cloning both arrays afterwards
            // keeps later puts and gcs on the copy away from this map's arrays, while the stored
            // values themselves are shared. The class is Cloneable, so super.clone does not throw
            // here.
            clone = (SparseArrayCompat<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public SparseArrayCompat() {
        this(10);
    }

    public E get(int key) {
        return get(key, null);
    }

    public E get(int key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        // A key still present in keys but marked DELETED counts as absent, so a removal shows at
        // once without compaction.
        if (i < 0 || this.values[i] == DELETED) {
            return valueIfKeyNotFound;
        }
        return (E) this.values[i];
    }

    public void delete(int key) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        // Absent keys and repeated deletes change nothing, and size stays the same until gc.
        if (i >= 0 && this.values[i] != DELETED) {
            this.values[i] = DELETED;
            this.garbage = true;
        }
    }

    public void remove(int key) {
        delete(key);
    }

    // Drops removed slots and shifts the remaining entries to the front
    private void gc() {
        int n = this.size;
        // o is the next write position. Example: keys [1,2,3] and values [a,DELETED,c] with size 3
        // become keys [1,3,3] and values [a,c,null] with size 2. The leftover key 3 at index 2
        // lies past size, and nulling the moved value drops the old reference.
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        this.garbage = false;
        this.size = o;
    }

    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            // This also revives a key whose slot was marked DELETED, since its key stayed in
            // place.
            this.values[i] = value;
        } else {
            i = ~i;
            // When the insertion point is a DELETED slot, the key goes there without shifting,
            // because keys[i-1] < key < old keys[i] still holds. Otherwise an entry has to be
            // inserted.
            if (i >= this.size || this.values[i] != DELETED) {
                // Compacting only when full may free room and avoid growing; the insertion point
                // moves with the entries, so it is searched again.
                if (this.garbage && this.size >= this.keys.length) {
                    gc();
                    i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
                }
                if (this.size >= this.keys.length) {
                    // Example: a full map of 16 grows to idealIntArraySize(17) = 32.
                    int n = ContainerHelpers.idealIntArraySize(this.size + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    // The whole old array is copied, including any removed slots past size.
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }
                // Moves the tail one slot right to open index i; appending at i == size moves
                // nothing.
                if (this.size - i != 0) {
                    System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                    System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
                }
                this.keys[i] = key;
                this.values[i] = value;
                this.size++;
                return;
            }
            // Reuses the DELETED slot, which size already counts.
            this.keys[i] = key;
            this.values[i] = value;
        }
    }

    public int size() {
        if (this.garbage) {
            gc();
        }
        return this.size;
    }

    /**
     * The index is a position after compaction, from 0 to size() - 1.
     */
    public int keyAt(int index) {
        if (this.garbage) {
            gc();
        }
        return this.keys[index];
    }

    public E valueAt(int index) {
        if (this.garbage) {
            gc();
        }
        return (E) this.values[index];
    }

    public int indexOfKey(int key) {
        if (this.garbage) {
            gc();
        }
        return ContainerHelpers.binarySearch(this.keys, this.size, key);
    }

    public void clear() {
        // Only values are nulled; the keys stay but lie past the new size of 0.
        int n = this.size;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.size = 0;
        this.garbage = false;
    }

    @Override
    public String toString() {
        // size() compacts the map, so the field size is the live count from here on.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keyAt(i));
            buffer.append('=');
            Object value = valueAt(i);
            // A map that holds itself prints "(this Map)" instead of recursing into its own
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
