// Stand-in: a plain replacement for the game class net.minecraft.world.level.material.MapColor, written from the mod's callers.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor PLANT = new MapColor(7, 31744);

    public final int id;
    public final int col;

    /**
     * Unlike the game, this public constructor records no table by id.
     */
    public MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
