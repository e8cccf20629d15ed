// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios;

import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.common.event.CuriosEventHandler;

/** Curios's mod class: what it starts that the mod meets, its slot tick on NeoForge's bus. */
public class Curios {
    public Curios() {
        NeoForge.EVENT_BUS.register(new CuriosEventHandler());
    }
}
