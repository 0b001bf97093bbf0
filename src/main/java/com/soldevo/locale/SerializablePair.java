package com.soldevo.locale;

import java.io.Serializable;

/**
 * A pair of values, similar to {@link android.util.Pair}, that implements {@link Serializable}.
 */
public final class SerializablePair implements Serializable {

    /**
     * First member of this pair.
     */
    public final Object first;

    /**
     * Second member of this pair.
     */
    public final Object second;

    /**
     * Constructs a new pair.
     * 
     * @param a The first member of the pair.
     * @param b The second member of the pair.
     */
    public SerializablePair(final Object a, final Object b) {
        // Both members must be non-null for equals and hashCode, which call methods on them. They
        // must also be Serializable for the pair to serialize.
        this.first = a;
        this.second = b;
    }

    /**
     * Compare {@code SerializablePair}s by value, not structure. A {@code SerializablePair} is equal to the other if both the members are
     * equal. (This is only shallow equality, so if first or second is an array, it's not recursed).
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SerializablePair)) {
            return false;
        }
        SerializablePair p;
        try {
            p = (SerializablePair) o;
        } catch (final ClassCastException e) {
            return false;
        }
        return this.first.equals(p.first) && this.second.equals(p.second);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        final int hashCode = 17;
        // Order matters, so (a, b) and (b, a) usually hash differently. Example: member hashes 1
        // and 2 give (31 * 17 + 1) * 31 + 2 = 16370.
        return (31 * hashCode + first.hashCode()) * 31 + second.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        return String.format("SerializablePair [first=%s, second=%s]", first, second); //$NON-NLS-1$
    }
}
