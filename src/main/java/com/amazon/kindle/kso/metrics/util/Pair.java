/*
 * Immutable pair of two non-null values with value-based equality.
 */
package com.amazon.kindle.kso.metrics.util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F f, S s) {
        // The constructor rejects null for either part with NullPointerException.
        Preconditions.checkNotNull(f);
        Preconditions.checkNotNull(s);
        first = f;
        second = s;
    }

    @Override
    public final boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        return Objects.equal(pair.first, first) && Objects.equal(pair.second, second);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        int hashCode = first == null ? 0 : first.hashCode();
        if (second != null) {
            i = second.hashCode();
        }
        // XOR gives Pair(a, b) and Pair(b, a) the same hash, and a pair of two equal values hashes
        // to 0.
        return hashCode ^ i;
    }
}
