// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.main;

import net.neoforged.neoforge.common.NeoForge;

import yesman.epicfight.api.client.camera.EpicFightCameraAPI;
import yesman.epicfight.client.events.engine.RenderEngine;

/** Epic Fight's mod class: what it starts that the mod meets, its camera's client tick and its render engine on NeoForge's bus. */
public class EpicFightMod {
    public EpicFightMod() {
        NeoForge.EVENT_BUS.register(EpicFightCameraAPI.getInstance());
        NeoForge.EVENT_BUS.register(new RenderEngine());
    }
}
