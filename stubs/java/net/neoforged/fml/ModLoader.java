// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Hands a mod-bus event to every mod's bus, in the order the mods were loaded. */
public final class ModLoader {
    private static final List<ModContainer> CONTAINERS = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    static void loaded(ModContainer container) {
        CONTAINERS.add(container);
    }

    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer container : CONTAINERS) container.getEventBus().post(event);
    }
}
