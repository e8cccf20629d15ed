/*
 * Exercises the public PridaRiaApi end to end on the shared started host. A zombie of a fresh test
 * type gets its own body hooks and worn-gear callbacks. It is then grimed, washed, made to drip
 * and spill, scanned for stains and partly hidden, and each step is checked through the API's own
 * reads.
 */
package dev.pridaria.flow.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.particle.SpatterOptions;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

class PridaRiaApiTest {
    /**
     * Sums the mud over every part. The index part * GRIME_KINDS + GRIME_MUD picks each part's mud
     * entry, so grime is read as laying its values out part by part; the first assert checks that
     * grime reports GRIME_PARTS.
     */
    private static float mud(LivingEntity body) {
        float[] out = new float[66];
        assertEquals(PridaRiaApi.GRIME_PARTS, PridaRiaApi.grime(body, out));
        float sum = 0;
        for (int part = 0; part < PridaRiaApi.GRIME_PARTS; part++) sum += out[part * PridaRiaApi.GRIME_KINDS + PridaRiaApi.GRIME_MUD];
        return sum;
    }

    @Test
    void anotherModStainsWashesAndHidesThroughTheApi() {
        Host host = StartedHost.get();
        var type = StartedHost.<Zombie>type("apitest:bog_body", (t, level) -> new Zombie(t, level, 20F));
        Zombie body = host.ticks.spawn(new Zombie(type, host.level, 20F));
        // The body stands at 300, 64, 300; the hit point, the spill and the stain box below are
        // all placed around this spot.
        body.setPos(300, 64, 300);
        List<String> washes = new ArrayList<>();
        PridaRiaApi.registerWornGear(new ExtraWornGear() {
            public void collect(LivingEntity entity, List<ItemStack> worn) {
            }

            public void stained(LivingEntity entity) {
            }

            public void wash(LivingEntity entity) {
                if (entity == body) washes.add("all");
            }

            public void wash(LivingEntity entity, int part, float strength) {
                if (entity == body) washes.add(part + " " + strength);
            }
        });
        PridaRiaApi.registerBody(new BodyHooks() {
            public int hitPlace(LivingEntity victim, DamageSource source) {
                // Only this body gets place 5; every other victim gets NO_PLACE, so the hook
                // leaves the shared host's other entities as they were.
                return victim == body ? 5 : NO_PLACE;
            }

            public boolean drivesBleeding(LivingEntity entity) {
                return entity == body;
            }
        });
        DamageSource fall = host.ticks.source("fall", null, null, null);
        assertEquals(5, PridaRiaApi.bodyPlace(body, fall));
        assertTrue(PridaRiaApi.bleedingDriven(body));
        assertTrue(PridaRiaApi.bleeds(body));
        // ownHitPoint is expected 0.02 above the body's feet at y 64.
        assertEquals(64.02, PridaRiaApi.ownHitPoint(body, fall).y, 1e-6);

        PridaRiaApi.addGrime(body, 0, PridaRiaApi.GRIME_MUD, 0.5F);
        assertTrue(mud(body) > 0);
        // Water on part 0 reaches the gear's precise wash as part 0 at strength 1.0, the first
        // expected entry.
        PridaRiaApi.wash(body, 0, PridaRiaApi.WASH_WATER);
        // Soap over the whole body washes it all: the gear hears the plain wash, not the precise one.
        PridaRiaApi.wash(body, -1, PridaRiaApi.WASH_SOAP);
        assertEquals(0, mud(body));
        PridaRiaApi.wash(body);
        // The expected order is the water wash on part 0, then the whole-body soap wash, then the
        // plain wash just above.
        assertEquals(List.of("0 1.0", "all", "all"), washes);

        // particlesSent is counted before and after, so the difference of 2 is the drip plus the
        // spill, and the last entry sent is the spill carrying the urine colour.
        int particles = host.level.particlesSent.size();
        PridaRiaApi.drip(body, 0);
        PridaRiaApi.spill(host.level, new Vec3(300, 66, 300), new Vec3(0, -0.2, 0), PridaRiaApi.PUDDLE_URINE, 1F);
        assertEquals(2, host.level.particlesSent.size() - particles);
        assertEquals(PridaRiaApi.PUDDLE_URINE, ((SpatterOptions) host.level.particlesSent.getLast().options()).rgb());
        // The box spans 10 blocks either side of the body in x and z, and from y 60 to 70;
        // clearing it right after the particles are sent is expected to clear 0.
        assertEquals(0, PridaRiaApi.clearStains(host.level, new BlockPos(290, 60, 290), new BlockPos(310, 70, 310)));

        // Mask 1 << 2 sets only bit 2, so hiddenPart reads part 2 as hidden and part 3, whose bit
        // is clear, as shown.
        PridaRiaApi.hideParts(body, 1 << 2);
        assertEquals(1 << 2, PridaRiaApi.hiddenParts(body));
        assertTrue(PridaRiaApi.hiddenPart(body, 2));
        assertFalse(PridaRiaApi.hiddenPart(body, 3));
    }
}
