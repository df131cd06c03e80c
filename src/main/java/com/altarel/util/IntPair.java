/*
 * Holds two ints as an unchangeable value whose equality and hash both come from both fields, so
 * equal pairs work as keys in hash maps and sets.
 */
package com.altarel.util;

/**
 * Two ints, such as a section and an index within it.
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).first == first && ((IntPair) o).second == second;
    }

    @Override
    public int hashCode() {
        // Order matters: (1, 2) hashes to 33 and (2, 1) to 63.
        return 31 * first + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
