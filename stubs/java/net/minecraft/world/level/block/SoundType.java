// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.SoundType, written from the mod's callers.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType("muddy_mangrove_roots");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType MOSS = new SoundType("moss");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType EMPTY = new SoundType("empty");

    /**
     * Only a name here; the game's SoundType also holds volume, pitch and the break, step, place,
     * hit and fall sounds.
     */
    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
