package com.mojang.serialization;

/**
 * Stand-in for DataFixerUpper's map codec: a codec whose serialized form is a map.
 */
public final class MapCodec<A> {
    private final Codec<A> codec;

    private MapCodec(Codec<A> codec) {
        this.codec = codec;
    }

    public static <A> MapCodec<A> of(Codec<A> codec) {
        return new MapCodec<>(codec);
    }

    public Codec<A> codec() {
        return codec;
    }
}
