// Stand-ins for the servers the app talks to, which cannot be had here: small servers on this
// machine's loopback, on the ports that the app's settings (com.caldato.AppInfo) name. Started
// once per JVM by the tests and by the launcher; reset() clears what they keep between tests.
package loopback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Loopback {

    /** One stand-in server: started once, its kept state cleared by reset. */
    public interface StandIn {
        void start() throws IOException;

        void reset();
    }

    private static final List<StandIn> SERVERS = new ArrayList<>();
    static {
        SERVERS.add(BackEnd.INSTANCE);
        SERVERS.add(new MusicHost());
        SERVERS.add(new ObjectStoreServer());
        SERVERS.add(StreamServer.INSTANCE);
    }
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (!started) {
            for (StandIn server : SERVERS) {
                server.start();
            }
            started = true;
        }
    }

    public static synchronized void reset() {
        for (StandIn server : SERVERS) {
            server.reset();
        }
    }
}
