package com.mojang.serialization;

/**
 * Stand-in for DataFixerUpper's codec: encodes a value to a serialized form and parses it back.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
