package android.support.v4.d;

/**
 * Map from int keys to values. Removals leave a marker in the slot and set a flag, and the entries
 * are packed together later, before any lookup by position.
 */
public class j<E> implements Cloneable {
    // Marks a slot whose entry was removed but not yet compacted away
    private static final Object a = new Object();
    private int[] c_3;
    private boolean b = false;
    private int e;
    private Object[] d;

    @Override
    public Object clone() {
        return a();
    }

    /**
     * A capacity of zero takes its arrays from c instead of allocating new ones.
     */
    public j(int initialCapacity) {
        if (initialCapacity == 0) {
            this.c_3 = c.a;
            this.d = c.c;
        } else {
            int n = c.a(initialCapacity);
            this.c_3 = new int[n];
            this.d = new Object[n];
        }
        this.e = 0;
    }

    /**
     * Both arrays are copied, so changes to the clone do not reach this map.
     */
    public j<E> a() {
        j<E> clone = null;
        try {
            clone = (j<E>) super.clone();
            clone.c_3 = (int[]) this.c_3.clone();
            clone.d = (Object[]) this.d.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public j() {
        this(10);
    }

    public E a(int key) {
        return a(key, null);
    }

    /**
     * A slot holding the removal marker counts as missing, so the default is returned.
     */
    public E a(int key, E valueIfKeyNotFound) {
        int i = c.a(this.c_3, this.e, key);
        if (i < 0 || this.d[i] == a) {
            return valueIfKeyNotFound;
        }
        return (E) this.d[i];
    }

    /**
     * Only marks the slot and sets the flag; the arrays keep their size until the next compaction.
     */
    public void b(int key) {
        int i = c.a(this.c_3, this.e, key);
        if (i >= 0 && this.d[i] != a) {
            this.d[i] = a;
            this.b = true;
        }
    }

    public void c(int key) {
        b(key);
    }

    // Drops removed slots and shifts the remaining entries to the front
    private void d() {
        int n = this.e;
        int o = 0;
        int[] keys = this.c_3;
        Object[] values = this.d;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != a) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        this.b = false;
        this.e = o;
    }

    public void b(int key, E value) {
        int i = c.a(this.c_3, this.e, key);
        if (i >= 0) {
            this.d[i] = value;
        } else {
            // A negative search result is complemented to give the slot for the new key.
            i = ~i;
            // If that slot holds a removed entry, it is reused in place without shifting anything.
            if (i >= this.e || this.d[i] != a) {
                // Compaction runs only when the arrays are full and contain removed slots. It
                // moves entries, so the slot must be looked up again.
                if (this.b && this.e >= this.c_3.length) {
                    d();
                    i = ~c.a(this.c_3, this.e, key);
                }
                if (this.e >= this.c_3.length) {
                    int n = c.a(this.e + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    // The whole old array is copied, including any removed slots past e.
                    System.arraycopy(this.c_3, 0, nkeys, 0, this.c_3.length);
                    System.arraycopy(this.d, 0, nvalues, 0, this.d.length);
                    this.c_3 = nkeys;
                    this.d = nvalues;
                }
                // Shifts the entries from slot i onward right by one to make room.
                if (this.e - i != 0) {
                    System.arraycopy(this.c_3, i, this.c_3, i + 1, this.e - i);
                    System.arraycopy(this.d, i, this.d, i + 1, this.e - i);
                }
                this.c_3[i] = key;
                this.d[i] = value;
                int n = this.e + 1;
                this.e = n;
                return;
            }
            this.c_3[i] = key;
            this.d[i] = value;
        }
    }

    /**
     * Compacts first so the count leaves out removed entries.
     */
    public int b() {
        if (this.b) {
            d();
        }
        return this.e;
    }

    /**
     * The index is a position after compaction, from 0 to b() - 1.
     */
    public int d(int index) {
        if (this.b) {
            d();
        }
        return this.c_3[index];
    }

    public E e(int index) {
        if (this.b) {
            d();
        }
        return (E) this.d[index];
    }

    public int f(int key) {
        if (this.b) {
            d();
        }
        return c.a(this.c_3, this.e, key);
    }

    /**
     * Clears the value references but keeps the arrays at their current capacity.
     */
    public void c() {
        int n = this.e;
        Object[] values = this.d;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.e = 0;
        this.b = false;
    }

    @Override
    public String toString() {
        // b() compacts the map, so e is the live count from here on.
        if (b() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.e * 28);
        buffer.append('{');
        for (int i = 0; i < this.e; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(d(i));
            buffer.append('=');
            Object value = e(i);
            // A map that contains itself prints a placeholder, which avoids endless recursion.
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
