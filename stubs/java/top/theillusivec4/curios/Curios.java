// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.client.CuriosClient;
import top.theillusivec4.curios.common.event.CuriosEventHandler;

/**
 * Curios's mod class: what it starts that the mod meets, its slot tick on NeoForge's bus and, on the client, its
 * layer on the player renderers. The stand-in loader only constructs it, so it makes its own container and bus.
 */
public class Curios {
    public Curios() {
        IEventBus modBus = BusBuilder.builder().build();
        new ModContainer("curios", modBus);
        NeoForge.EVENT_BUS.register(new CuriosEventHandler());
        if (FMLEnvironment.dist == Dist.CLIENT) CuriosClient.init(modBus);
    }
}
