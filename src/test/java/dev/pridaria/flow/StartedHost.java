package dev.pridaria.flow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import standin.Host;

/** The one started host the tests share: the mod loaded on the client distribution, a server, one player. */
public final class StartedHost {
    private static Host host;

    private StartedHost() {
    }

    public static synchronized Host get() {
        if (host == null) {
            try {
                host = Host.start(Dist.CLIENT, Path.of(System.getProperty("standin.run", "target/run")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }
}
