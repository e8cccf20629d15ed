/*
 * Checks that blood types from a world datapack are loaded and resolved for entities. The pack
 * holds an exact entity entry, a tag entry with a priority, a file with no colour, and a tag that
 * lists one creature. The pack is written into the world's datapacks folder and data is reloaded.
 * Afterwards the pack is deleted and data is reloaded again, so the zombie must fall back to
 * 0x8A0303.
 */
package dev.pridaria.flow.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.pridaria.flow.StartedHost;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

class BloodTypesTest {
    private static void write(Path file, String json) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void worldPackListsTagsAndGuessesUnlistedCreatures() throws Exception {
        Host host = StartedHost.get();
        Path pack = host.runDir.resolve("world/datapacks/bloodtest");
        Path data = pack.resolve("data/bloodtest");
        write(data.resolve("bloodmarks/blood_types/zombie.json"), "{\"entity_type\":\"minecraft:zombie\",\"rgb\":\"#3F5F1F\"}");
        write(data.resolve("bloodmarks/blood_types/slimy.json"), "{\"applies_to\":\"#bloodtest:slimy\",\"rgb\":\"#00FF00\",\"priority\":5}");
        // This entry has no colour; the other entries are expected to load anyway.
        write(data.resolve("bloodmarks/blood_types/broken.json"), "{\"applies_to\":\"*\"}");
        write(data.resolve("tags/entity_type/slimy.json"), "{\"values\":[\"bloodtest:gel_cube\"]}");
        var zombie = StartedHost.zombie();
        var ghoul = StartedHost.<Wolf>type("bloodtest:ghoul_hound", (type, level) -> new Wolf(type, level, 20F));
        var gel = StartedHost.<Wolf>type("bloodtest:gel_cube", (type, level) -> new Wolf(type, level, 20F));
        var plain = StartedHost.<Wolf>type("bloodtest:plain_hound", (type, level) -> new Wolf(type, level, 20F));
        var wolf = StartedHost.<Wolf>type("minecraft:wolf", (type, level) -> new Wolf(type, level, 8F));
        try {
            host.reloadData();
            assertEquals(0x3F5F1F, BloodTypes.resolve(new Zombie(zombie, host.level, 20F)).color());
            // ghoul_hound is listed nowhere, yet it resolves to the zombie's colour, and preview
            // marks that result as inferred.
            assertEquals(0x3F5F1F, BloodTypes.resolve(new Wolf(ghoul, host.level, 20F)).color());
            assertTrue(BloodTypes.preview(ghoul).inferred());
            assertEquals(0x00FF00, BloodTypes.resolve(new Wolf(gel, host.level, 20F)).color());
            // plain_hound gets 0x8A0303, the same colour as the vanilla wolf, which preview does
            // not mark as inferred.
            assertEquals(0x8A0303, BloodTypes.resolve(new Wolf(plain, host.level, 20F)).color());
            assertFalse(BloodTypes.preview(zombie).inferred());
            assertEquals(0x8A0303, BloodTypes.resolve(new Wolf(wolf, host.level, 8F)).color());
            assertFalse(BloodTypes.preview(wolf).inferred());
        } finally {
            try (var files = Files.walk(pack)) {
                // Deleting in reverse order removes files before the folders that hold them.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
            host.reloadData();
        }
        assertEquals(0x8A0303, BloodTypes.resolve(new Zombie(zombie, host.level, 20F)).color());
    }
}
