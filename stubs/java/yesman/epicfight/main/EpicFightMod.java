// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.main;

import net.neoforged.neoforge.common.NeoForge;

import yesman.epicfight.api.client.camera.EpicFightCameraAPI;

/** Epic Fight's mod class: what it starts that the mod meets, its camera's client tick on NeoForge's bus. */
public class EpicFightMod {
    public EpicFightMod() {
        NeoForge.EVENT_BUS.register(EpicFightCameraAPI.getInstance());
    }
}
