// Stand-in: a plain replacement for the game class net.minecraft.world.level.storage.LevelResource, written from the mod's callers.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
