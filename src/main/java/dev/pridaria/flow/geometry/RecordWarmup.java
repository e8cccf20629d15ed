package dev.pridaria.flow.geometry;

import java.lang.reflect.RecordComponent;
import java.util.List;

/** Binds the record components and accessors of loaded records ahead of their first use. */
public final class RecordWarmup {
    private RecordWarmup() {}

    /** Returns how many of the classes were records. */
    public static int bind(List<Class<?>> classes) {
        int bound = 0;
        for (Class<?> type : classes) {
            if (!type.isRecord()) continue;
            for (RecordComponent component : type.getRecordComponents()) component.getAccessor();
            bound++;
        }
        return bound;
    }
}
