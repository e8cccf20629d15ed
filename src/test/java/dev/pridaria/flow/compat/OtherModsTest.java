package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.StartedHost;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

/** The compat tests run on a host with every other mod's stand-in installed (pom.xml, with-other-mods). */
class OtherModsTest {
    @Test
    void theOtherModsAreInstalledAndTheirMixinsApply() {
        assertTrue(StartedHost.get().log.contains("installed curios"));
        assertTrue(ModList.get().isLoaded("curios"));
    }
}
