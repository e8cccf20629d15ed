/*
 * Loads blood profile JSON files from the bloodmarks/blood_types data folder on each data reload.
 * It builds them into a profile table plus the entity-type tags their selectors name, and answers
 * which profile an entity or entity type gets. Everything lives in one immutable State swapped
 * through a volatile field, so a reader takes one snapshot and sees a matching table, tag map and
 * cache. resolve tries a rule listed for the type itself, then optionally a listed rule for a
 * vanilla kin guessed by CreatureKinship, then the table's general resolution, caching the result
 * per type and applying world-setting edits on every call.
 */
package dev.pridaria.flow.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.WorldSettingsEdits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class BloodTypes extends SimpleJsonResourceReloadListener {
    /**
     * The cache belongs to the table it was built from; replacing State discards both together, so
     * a reload never serves profiles cached from older files.
     */
    private record State(BloodProfileTable table, Map<String, TagKey<EntityType<?>>> tags, Map<EntityType<?>, BloodTypeDefinition> cache) {}

    /**
     * Starts empty so lookups made before the first reload resolve against an empty table instead
     * of hitting null.
     */
    private static volatile State state = empty();

    private static State empty() {
        return new State(new BloodProfileTable(List.of()), Map.of(), new ConcurrentHashMap<>());
    }

    private static final String FOLDER = "bloodmarks/blood_types";

    public BloodTypes() {
        super(new Gson(), FOLDER);
    }

    @SubscribeEvent
    public static void register(final AddReloadListenerEvent event) {
        // A new listener is registered on each reload, but everything it loads goes into the
        // static state, not the instance.
        event.addListener(new BloodTypes());
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        // Resets to empty so profiles from a stopped server do not carry into the next server
        // started in the same process.
        state = empty();
    }

    @SubscribeEvent
    public static void tagsUpdated(final TagsUpdatedEvent event) {
        // Cached answers depend on tag membership through the selector tests, so they are dropped
        // whenever tags change.
        invalidateCache();
        WorldBloodSettings.profilesChanged();
    }

    public static void invalidateCache() {
        state.cache().clear();
    }

    @Override
    protected void apply(
        final Map<ResourceLocation, JsonElement> files,
        final ResourceManager resources,
        final ProfilerFiller profiler
    ) {
        List<BloodProfileTable.Rule> rules = new ArrayList<>();
        Map<String, TagKey<EntityType<?>>> tags = new HashMap<>();
        // Each file is parsed on its own; a file that throws is logged and left out while the
        // others still load, so the count logged below counts only accepted rules.
        files.forEach((id, json) -> {
            try {
                BloodTypeDefinition profile = BloodTypeDefinition.parse(json.getAsJsonObject());
                if (profile.selector().startsWith("#")) {
                    String name = profile.selector().substring(1);
                    // Only selectors starting with # get a tag key, stored under the name without
                    // the #: for example, #minecraft:undead is stored under minecraft:undead. Two
                    // files naming the same tag overwrite one entry with an equal key.
                    tags.put(name, TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(name)));
                }
                rules.add(new BloodProfileTable.Rule(id.toString(), profile));
            } catch (final RuntimeException exception) {
                PridaRiaFlow.LOGGER.error("Skipped blood profile {}: {}", id, exception.getMessage());
            }
        });
        // The state is built fully before being published in one assignment, so a concurrent
        // resolve sees either the old state or the new one, never a half-filled table.
        state = new State(new BloodProfileTable(rules), Map.copyOf(tags), new ConcurrentHashMap<>());
        WorldBloodSettings.profilesChanged();
        PridaRiaFlow.LOGGER.info("Blood profiles ready: {}", rules.size());
    }

    public static BloodTypeDefinition resolve(final LivingEntity entity) {
        // Read once, so a reload during this call cannot mix the old cache with a new table.
        final State snapshot = state;
        // The cache is keyed by entity type, but the kin guess below inspects this particular
        // entity's class. The first entity of a type to be resolved therefore decides the cached
        // answer for every later entity of that type until the cache is cleared.
        BloodTypeDefinition profile = snapshot.cache().computeIfAbsent(entity.getType(), type -> {
            String typeId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Gói có ghi sẵn một loài THÌ TIN GÓI ấy.
            BloodTypeDefinition own = snapshot.table().resolveListed(
                typeId, selector -> type.is(snapshot.tags().get(selector))
            );
            if (own != null) {
                return own;
            }
            // Gói câm — đoán họ hàng bằng lớp của con mob, rồi tag, rồi TÊN.
            if (BloodMarksConfig.get(BloodMarksConfig.GUESS_UNLISTED_CREATURES)) {
                String kin = CreatureKinship.of(entity, typeId);
                // Loài họ hàng có thể chưa được nạp. Chỉ tra gói cho đúng loài ấy,
                // không có thì rơi xuống luật chung.
                net.minecraft.world.entity.EntityType<?> kinType = kin == null ? null
                    : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getOptional(net.minecraft.resources.ResourceLocation.parse(kin)).orElse(null);
                // An unknown kin id leaves kinType null and skips straight to the general rule
                // instead of failing.
                if (kinType != null) {
                    BloodTypeDefinition related = snapshot.table().resolveListed(
                        kin, selector -> kinType.is(snapshot.tags().get(selector))
                    );
                    if (related != null) {
                        return related;
                    }
                }
            }
            // Reached when nothing is listed for the type, guessing is off, no kin was found, or
            // the kin has no listed rule.
            return snapshot.table().resolve(typeId, selector -> type.is(snapshot.tags().get(selector)));
        });
        // Áp các chỉnh sửa riêng của world-settings cho loài này lên profile đã cache.
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
            .getKey(entity.getType()).toString();
        return WorldSettingsEdits.profile(profile, WorldBloodSettings.mode(id), id);
    }

    /**
     * Bản xem thử máu của một loài mà không cần con mob. {@code inferred} cho biết
     * profile là do đoán chứ không phải gói ghi sẵn.
     */
    public record Preview(BloodTypeDefinition profile, boolean inferred) {}

    public static Preview preview(final EntityType<?> type) {
        final State snapshot = state;
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
            .getKey(type).toString();
        BloodTypeDefinition own = snapshot.table().resolveListed(
            id, selector -> type.is(snapshot.tags().get(selector))
        );
        if (own != null) {
            return new Preview(own, false);
        }
        // Đã từng đi qua resolve → cache đã giữ lời giải đoán theo lớp.
        BloodTypeDefinition known = snapshot.cache().get(type);
        if (known != null) {
            return new Preview(known, !id.startsWith("minecraft:"));
        }
        // Chưa có con mob để soi lớp — đoán họ hàng bằng tag xương hoặc TÊN.
        if (!id.startsWith("minecraft:")
            && BloodMarksConfig.get(BloodMarksConfig.GUESS_UNLISTED_CREATURES)) {
            String kin = type.is(net.minecraft.tags.EntityTypeTags.SKELETONS)
                ? "minecraft:skeleton"
                : CreatureKinship.byName(id.substring(id.indexOf(':') + 1));
            net.minecraft.world.entity.EntityType<?> relatedType = kin == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getOptional(net.minecraft.resources.ResourceLocation.parse(kin)).orElse(null);
            if (relatedType != null) {
                BloodTypeDefinition related = snapshot.table().resolveListed(
                    kin, selector -> relatedType.is(snapshot.tags().get(selector))
                );
                if (related != null) {
                    return new Preview(related, true);
                }
            }
        }
        // Không ai nhận → rơi về luật chung của bảng; loài của mod vẫn tính là đoán.
        return new Preview(
            snapshot.table().resolve(id, selector -> type.is(snapshot.tags().get(selector))),
            !id.startsWith("minecraft:")
        );
    }

}
