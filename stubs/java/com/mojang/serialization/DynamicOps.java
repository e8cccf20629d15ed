// Stand-in: a plain replacement for DataFixerUpper's DynamicOps, reduced to what the stand-in codecs read and write.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createString(String value);

    T createList(List<T> values);

    T createLongList(long[] values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<long[]> getLongList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
