package com.mojang.serialization;

import java.util.Map;

/**
 * Stand-in for DataFixerUpper's operations on one serialized form (JSON here).
 */
public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createMap(Map<T, T> map);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /**
     * The value under a key of a map; an error when the input is no map or has no such key.
     */
    DataResult<T> get(T input, String key);
}
