/*
 * Runs the client side of incoming payloads after each handler has enqueued its work: dried tiles
 * go to the dried layer, settings syncs go to the world settings and then the settings client,
 * cauldron wash state goes to the washing player, whole body stains go onto the entity's
 * attachment, and skin masks go to the mask store. Three of the bodies look up the client level
 * first and do nothing when no level, or no such entity, is loaded.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.client.BloodSettingsClient;
import dev.pridaria.flow.client.SkinMasks;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.event.CauldronWash;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.particle.DriedLayer;
import dev.pridaria.flow.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Client-side bodies of payload handlers, run from the work each handler enqueues.
 */
final class ClientPackets {
    private ClientPackets() {
    }

    static void dried(DriedPackets.Tiles tiles) {
        if (Minecraft.getInstance().level != null) DriedLayer.received(tiles);
    }

    static void settings(SettingsPackets.Sync sync) {
        // The flag returned by acceptMasks is taken before changed runs, and is passed along with
        // the reply.
        boolean wasEditable = WorldBloodSettings.acceptMasks(sync.state());
        BloodSettingsClient.changed(sync.reply(), wasEditable);
    }

    static void cauldronWash(ActionPackets.CauldronWashState state) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(state.entity()) instanceof Player player) CauldronWash.told(player, state.start());
    }

    static void bodyStains(BodyPackets.Whole whole) {
        // BodySync hears of the entity id before the lookup, so it is told even when the entity is
        // not loaded on this client.
        BodySync.received(whole.entity());
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(whole.entity());
        if (entity == null) return;
        AttachmentType<BloodStains> type = ModAttachments.BLOOD_STAINS.get();
        // The attachment is only replaced when the stains differ; with no existing data the
        // current value is null, equals returns false, and the stains are set.
        if (!whole.stains().equals(entity.getExistingDataOrNull(type))) entity.setData(type, whole.stains());
    }

    static void skinMask(SkinPackets.Sync sync) {
        try {
            SkinMasks.received(sync.player(), SkinStainMask.decode(sync.width(), sync.height(), sync.bits()));
        } catch (RuntimeException ignored) {
            // A mask that fails to decode is dropped.
        }
    }
}
