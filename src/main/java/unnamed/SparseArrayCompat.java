package unnamed;

/**
 * Maps int keys to values. Keys are kept sorted in an array and looked up by
 * binary search. Entries holding {@link #DELETED} are compacted lazily by
 * {@link #gc()}.
 */
public class SparseArrayCompat<ValueType> implements Cloneable {

    /**
     * Whether the array may hold deleted entries that need to be compacted.
     */
    public boolean garbageEnabled = false;

    /**
     * The sorted keys.
     */
    public int[] keys;

    /**
     * The values, in the same order as the keys. A deleted value is set to
     * {@link #DELETED}.
     */
    public Object[] values;

    /**
     * The number of entries, including deleted entries that have not been
     * compacted yet.
     */
    public int size;

    /**
     * Constructs a new SparseArray with a default capacity.
     */
    public SparseArrayCompat() {
        this(10);
    }

    /**
     * Puts a key/value pair, with a fast path for a key that is greater than
     * all keys already present.
     */
    public void set(final int key, final ValueType value) {
        // A key not greater than the last key goes through the binary-search insert. That keeps
        // the keys sorted and replaces an existing key. Larger keys are simply appended.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            insert(key, value);
            return;
        }

        // Compacting first may free enough room to avoid allocating larger arrays.
        if (this.garbageEnabled && this.size >= this.keys.length) {
            gc();
        }

        if (this.size >= this.keys.length) {
            // kd.e(size + 1) must return at least size + 1, or the write at index size below goes
            // out of bounds.
            final int idealSize = kd.e(this.size + 1);
            final int[] newKeys = new int[idealSize];
            final Object[] newValues = new Object[idealSize];

            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);

            this.keys = newKeys;
            this.values = newValues;
        }

        this.keys[this.size] = key;
        this.values[this.size] = value;
        this.size++;
    }

    /**
     * Removes all key-value mappings from this array.
     */
    public void clear() {
        // Values are nulled so they can be collected. Keys are left in place because size bounds
        // every read.
        final int size = this.size;
        final Object[] values = this.values;

        for (int i = 0; i < size; i++) {
            values[i] = null;
        }

        this.size = 0;
        this.garbageEnabled = false;
    }

    /**
     * Creates a copy with its own key and value arrays. It is a shallow copy,
     * so the values themselves aren't cloned.
     */
    @Override
    public SparseArrayCompat<ValueType> clone() {
        SparseArrayCompat<ValueType> clone = null;
        try {
            clone = (SparseArrayCompat<ValueType>) super.clone();
            // The clone gets its own arrays, so inserts into the clone never write into this
            // array's storage.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (final CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Compacts the arrays, removing all entries whose value is
     * {@link #DELETED}.
     */
    public final void gc() {
        final int size = this.size;
        final int[] keys = this.keys;
        final Object[] values = this.values;
        int key;
        Object value;

        // Two-index compaction that keeps the order, so the keys stay sorted. For example, values
        // [a, DELETED, b] become [a, b] and size goes from 3 to 2.
        int newSize = 0;
        for (int i = 0; i < size; i++) {
            value = values[i];

            if (value != DELETED) {
                if (i != newSize) {
                    key = keys[i];
                    keys[newSize] = key;
                    values[newSize] = value;
                    // Clears the old slot so a moved value is not held twice.
                    values[i] = null;
                }

                newSize++;
            }
        }

        this.garbageEnabled = false;
        this.size = newSize;
    }

    /**
     * @return the value mapped from the specified [key], or the `defaultValue`
     * if no value was previously mapped.
     */
    public ValueType getOrDefault(final int key, final ValueType defaultValue) {
        final int i = kd.a(keys, this.size, key);
        // A negative result means the key is absent; insert reads ~i as the insertion point. A
        // DELETED value counts as absent too.
        if (i < 0 || values[i] == DELETED) {
            return defaultValue;
        } else {
            return (ValueType) values[i];
        }
    }

    /**
     * Retrieves the value for the given key, or null if there is none.
     */
    public ValueType get(final int key) {
        return getOrDefault(key, null);
    }

    /**
     * Returns the key of the index-th mapping.
     */
    public int keyAt(final int index) {
        // Compaction runs before indexing, so index counts only live entries.
        if (this.garbageEnabled) {
            gc();
        }

        return this.keys[index];
    }


    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there was one.
     */
    public void insert(final int key, final ValueType value) {
        final int i = kd.a(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            int index = ~i;

            // Reuses a DELETED slot at the insertion point without shifting anything, which keeps
            // the keys sorted.
            if (index < size && values[index] == DELETED) {
                keys[index] = key;
                values[index] = value;
                return;
            }

            if (garbageEnabled && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                index = ~kd.a(keys, size, key);
            }

            if (size >= keys.length) {
                final int newLength = kd.e(size + 1);
                final int[] newKeys = new int[newLength];
                final Object[] newValues = new Object[newLength];

                System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, newValues, 0, this.values.length);

                this.keys = newKeys;
                this.values = newValues;
            }

            // Shifts the tail right by one. For example, keys [2, 5, 9] with 7 inserted give index
            // 2, and 9 moves to index 3.
            if (size - index != 0) {
                System.arraycopy(keys, index, keys, index + 1, size - index);
                System.arraycopy(values, index, values, index + 1, size - index);
            }

            keys[index] = key;
            values[index] = value;
            size++;
        }
    }

    /**
     * Returns the number of key-value mappings that this SparseArray currently stores.
     */
    public int size() {
        if (this.garbageEnabled) {
            gc();
        }

        return this.size;
    }

    /**
     * Returns the value of the index-th mapping.
     */
    public ValueType valueAt(final int index) {
        if (this.garbageEnabled) {
            gc();
        }

        return (ValueType) values[index];
    }

    /**
     * Returns the mappings as "key=value" pairs separated by ", " and
     * enclosed in braces; "{}" when empty.
     */
    @Override
    public String toString() {
        // size() compacts first, so the loop below sees only live entries.
        if (this.size() <= 0) {
            return "{}";
        }

        // Starts with about 28 chars per entry to avoid repeated resizing.
        final StringBuilder entryComponents = new StringBuilder(size * 28);
        entryComponents.append('{');

        int key;
        ValueType value;

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                entryComponents.append(", ");
            }

            key = this.keyAt(i);
            entryComponents.append(key);
            entryComponents.append('=');
            value = this.valueAt(i);

            // A map that holds itself prints as "(this Map)" instead of recursing forever.
            if (value != this) {
                entryComponents.append(value);
            } else {
                entryComponents.append("(this Map)");
            }
        }

        return entryComponents.append('}').toString();
    }

    /**
     * Creates a new SparseArray sized for the given number of mappings. A
     * capacity of 0 uses shared empty arrays.
     */
    public SparseArrayCompat(final int initialCapacity) {
        super();
        // With the shared empty arrays, length is 0, so the first set or insert always grows the
        // arrays.
        if (initialCapacity == 0) {
            keys = kd.a;
            values = kd.c;
        } else {
            int capacity = kd.e(initialCapacity);
            keys = new int[capacity];
            values = new Object[capacity];
        }
    }

    /**
     * Marker value for a deleted entry.
     */
    public static final Object DELETED = new Object();
}
