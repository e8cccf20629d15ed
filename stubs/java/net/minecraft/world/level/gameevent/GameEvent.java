// Stand-in: a plain replacement for the game class net.minecraft.world.level.gameevent.GameEvent, written from the mod's callers.
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent FLUID_PICKUP = new GameEvent("fluid_pickup", 16);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    @Override
    public String toString() {
        return "GameEvent[" + name + ", " + notificationRadius + "]";
    }
}
