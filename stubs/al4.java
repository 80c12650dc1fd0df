/*
 * Stand-in for the app's lyrics lookup, which LyricsStore reaches by reflection under this name;
 * the app and its lyrics server can't be had here. x(nk4) registers a lookup in c; whoever plays
 * the server (the example or a test) publishes the result into b, then clears c. It makes up no
 * lyrics of its own. Compiled for the tests and the example only.
 */
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class al4 {
    public static final al4 a = new al4();

    /** Published results by track key: a Lyrics entity, or another object for a failed lookup. */
    public final Map<String, Object> b = new ConcurrentHashMap<>();
    /** Lookups in flight by track key. */
    public final Map<String, Lookup> c = new ConcurrentHashMap<>();

    public void x(nk4 track) {
        c.put(track.key, new Lookup());
    }

    public static final class Lookup {
        public volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }
}
