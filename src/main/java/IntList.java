// A growable list of ints whose storage the callers read and write in place.
public class IntList {
    // Callers index data directly (trigger headers, the draw queue), so only the first size
    // entries are meaningful; the rest is spare capacity.
    public int[] data = new int[16];
    public int size;

    public final void add(int value) {
        this.ensureCapacity(this.size + 1);
        this.data[this.size++] = value;
    }

    public final void grow(int n) {
        this.ensureCapacity(this.size + n);
        // After clear() the old values are still in the array, so the new slots are zeroed rather
        // than left holding stale entries.
        for (int i = this.size; i < this.size + n; ++i) {
            // Example: size 2, grow(3) zeroes data[2..4] and makes size 5.
            this.data[i] = 0;
        }
        this.size += n;
    }

    public final void clear() {
        // Capacity is kept: the lists are refilled every level or every frame.
        this.size = 0;
    }

    public final void addUnique(int value) {
        // This is a linear scan, so adding n values uniquely costs on the order of n squared.
        if (this.indexOf(value) < 0) {
            this.add(value);
        }
    }

    public final int indexOf(int value) {
        for (int i = 0; i < this.size; ++i) {
            if (this.data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public final boolean remove(int value) {
        int at = this.indexOf(value);
        if (at < 0) {
            return false;
        }
        this.removeSlots(1, at);
        return true;
    }

    public final void removeSlots(int count, int at) {
        // arraycopy handles the overlapping ranges, so the tail simply slides down.
        System.arraycopy(this.data, at + count, this.data, at, this.size - at - count);
        this.size -= count;
    }

    public final void insertSlots(int count, int at) {
        this.ensureCapacity(this.size + count);
        // at must lie in 0..size; at == size appends the slots at the end.
        System.arraycopy(this.data, at, this.data, at + count, this.size - at);
        // The opened slots still hold the values that were shifted up; zero them so a caller that
        // fills only some of them never reads a duplicate.
        for (int i = at; i < at + count; ++i) {
            this.data[i] = 0;
        }
        this.size += count;
    }

    private final void ensureCapacity(int needed) {
        if (needed <= this.data.length) {
            return;
        }
        // Doubling keeps the 44 adds per trigger in readTriggers from copying on every call.
        int capacity = this.data.length * 2;
        if (capacity < needed) {
            capacity = needed;
        }
        int[] bigger = new int[capacity];
        // Only the first size entries are copied; the spare slots in the new array start at 0.
        System.arraycopy(this.data, 0, bigger, 0, this.size);
        this.data = bigger;
    }
}
