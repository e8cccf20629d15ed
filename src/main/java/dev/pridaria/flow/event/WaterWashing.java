package dev.pridaria.flow.event;

import java.util.Arrays;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * 入水冲刷的节奏与按段的连续入水计时。
 */
final class WaterWashing {

    private WaterWashing() {}

    /** 每隔多少刻处理一次同一实体。 */
    static final int EVERY = 10;

    /** 分段数 */
    static final int BANDS = 10;
    /** 整体所用的段下标 */
    static final int WHOLE = 0;
    /** key -> 每段 {入水首刻, 最近一刻}, Long.MIN_VALUE 表示未记录 */
    private static final WeakHashMap<Object, long[]> SINCE = new WeakHashMap<>();

    /** 本刻是否该处理这个实体 (按实体 id 错开) */
    static boolean due(Entity entity) {
        // This spreads entities across the 10 ticks by id. For example, tickCount 7 and id 13 give
        // 20 % 10 == 0, so that entity is handled on this tick.
        return (entity.tickCount + entity.getId()) % EVERY == 0;
    }

    /** 登记段 slot 本刻入水, 返回连续入水的刻数 (间隔超过 EVERY * 2 刻视为重新入水) */
    static long elapsed(Object key, int slot, long now) {
        long[] at = SINCE.computeIfAbsent(key, k -> fresh());
        // Each slot uses two adjacent cells, so slot must be below BANDS.
        int start = slot * 2, last = start + 1;
        // Calls are made every EVERY ticks. A gap of up to 20 ticks (one missed call) still counts
        // as continuous.
        if (at[last] == Long.MIN_VALUE || now - at[last] > EVERY * 2 || now < at[last]) {
            at[start] = now; // 世界时间回拨 (/time set) 同样重置
        }
        at[last] = now;
        return now - at[start];
    }

    /** 清除记录: 下次入水从首刻重新计时 */
    static void dry(Object key) {
        if (!SINCE.isEmpty()) SINCE.remove(key);
    }

    private static long[] fresh() {
        long[] at = new long[BANDS * 2];
        Arrays.fill(at, Long.MIN_VALUE);
        return at;
    }

    static void clear() {
        SINCE.clear();
    }
}
