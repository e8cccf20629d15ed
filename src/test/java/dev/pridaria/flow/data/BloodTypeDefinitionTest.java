/*
 * Checks how blood type JSON is parsed: hex colours with or without '#', refusal of doubled or
 * missing keys, drop counts from emission, and per-entity colour variation.
 */
package dev.pridaria.flow.data;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class BloodTypeDefinitionTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void parsesHexColourAndEmitsAboveThreshold() {
        BloodTypeDefinition type = BloodTypeDefinition.parse(json("{\"applies_to\":\"*\",\"rgb\":\"#B2000A\"}"));
        assertEquals(0xB2000A, type.color());
        // emission(5.0, 1.0, 64) yields 8, 0.5 in the first argument yields none, and a last
        // argument of 3 holds the count to 3.
        assertEquals(8, type.emission(5.0, 1.0, 64).count());
        assertEquals(0, type.emission(0.5, 1.0, 64).count());
        assertEquals(3, type.emission(5.0, 1.0, 3).count());
    }

    @Test
    void rejectsDoubledOrMissingKeys() {
        // rgb and color together are the same key given twice.
        assertThrows(IllegalArgumentException.class,
                () -> BloodTypeDefinition.parse(json("{\"applies_to\":\"*\",\"rgb\":1,\"color\":2}")));
        // A tag given through entity_type is refused, and a file with no target key at all is
        // refused too.
        assertThrows(IllegalArgumentException.class,
                () -> BloodTypeDefinition.parse(json("{\"entity_type\":\"#minecraft:undead\",\"rgb\":1}")));
        assertThrows(IllegalArgumentException.class, () -> BloodTypeDefinition.parse(json("{\"rgb\":1}")));
    }

    @Test
    void varyByEntityIsStableAndNear() {
        BloodTypeDefinition type = BloodTypeDefinition.parse(
                json("{\"applies_to\":\"*\",\"rgb\":\"B2000A\",\"vary_by_entity\":true}"));
        BloodTypeDefinition zombie = type.forEntity("minecraft:zombie");
        assertEquals(zombie, type.forEntity("minecraft:zombie"));
        // The varied red must stay within 16 of the base red 0xB2.
        assertTrue(Math.abs((zombie.color() >> 16) - 0xB2) <= 16);
        // A definition that has already been varied returns itself, so variation is never applied
        // twice.
        assertSame(zombie, zombie.forEntity("minecraft:zombie"));
    }
}
