/*
 * Keeps lyrics for a track as a JSON file under the app's files directory, and fills that file
 * from the host app's runtime Lyrics objects, which it reaches by reflection. obtain and
 * requestPrefetch first try the file for the key. Failing that, they read two maps from the class
 * named by API_CLASS, build a track object, invoke a one-argument fetch method, and encode any
 * Lyrics entity they find with encodeRuntimeLyrics. restoreNativeCache writes an outside payload
 * to the same file and clears the matching map entries, so the file is read next. fromLrc, toLrc
 * and toPlainText convert between this layout and LRC or plain text, and validLyricsJson is the
 * shared check that a document has at least one non-blank line.
 */
package app.galnezo.extension;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LyricsStore {
    private static final String TAG = "GalnezoStoragePatch";
    /**
     * Both class names are loaded with Class.forName on every call, so a missing class ends as an
     * exception that each public entry point catches.
     */
    private static final String API_CLASS = "al4";
    private static final String TRACK_CLASS = "nk4";
    /**
     * isLyrics compares the exact runtime class name to this string, so a subclass of that entity
     * does not count.
     */
    private static final String LYRICS_ENTITY = "com.music.spotui.data.entity.Lyrics";

    // Cached lyrics files older than fourteen days are discarded.
    private static final long NATIVE_CACHE_MAX_AGE_MS = 14L * 24L * 60L * 60L * 1000L;
    /**
     * Upper bound for the polling loop in awaitNativePrefetch, which sleeps 100 ms per round, so
     * about 300 rounds.
     */
    private static final long FETCH_WAIT_MS = 30_000L;

    private LyricsStore() {
    }

    /**
     * Starts a lookup without waiting and returns true only when one was started or the key is
     * already in the resolved map. It returns false for a blank key, an existing file, a ready
     * Lyrics entity in the pending map (written to the file on the way), a non-lyrics entry when
     * replacement is off, or any failure, which is logged.
     */
    static boolean requestPrefetch(Context context, String key, String title, String artist,
                                   String album, long durationMs, String artworkUrl,
                                   boolean allowReplaceFailedEntry) {
        if (key == null || key.trim().isEmpty()) {
            return false;
        }
        // The trimmed key is used both for the map lookups and for the file name, so a key with
        // spaces around it and the same key without them share one cache entry.
        key = key.trim();
        try {
            // Fast path: lyrics already stored in the native cache need no lookup.
            if (readNativeCache(context, key) != null) {
                return false;
            }
            Class<?> api = Class.forName(API_CLASS);
            Class<?> track = Class.forName(TRACK_CLASS);
            Object item = createTrack(track, key, title, artist, album, durationMs, artworkUrl);
            Object self = singletonInstance(api);
            // Either map is null when its field is missing, unreadable or not a Map, and every use
            // below checks for that.
            Map<?, ?> pending = objectMap(api, "b", self);
            Map<?, ?> resolved = objectMap(api, "c", self);

            // A key already in the resolved map is treated as a lookup underway, so no second
            // fetch is started.
            if (resolved != null && resolved.containsKey(key)) {
                return true;
            }

            Object cached = pending != null ? pending.get(key) : null;
            // A ready entity is copied into the file cache so later calls take the fast path, and
            // no fetch is needed.
            if (cached != null && isLyrics(cached)) {
                JSONObject document = encodeRuntimeLyrics(cached, key);
                if (document != null) {
                    writeNativeCache(context, key, document);
                }
                return false;
            }
            // Any other non-null entry blocks a new fetch unless the caller allows it to be
            // replaced.
            if (cached != null && !allowReplaceFailedEntry) {
                return false;
            }

            // Removing the old entry before the fetch lets the new result take its place. A map
            // that refuses removal is ignored and the fetch still runs.
            if (allowReplaceFailedEntry && pending != null && cached != null) {
                try {
                    pending.remove(key);
                } catch (Throwable ignored) {
                }
            }

            Method fetch = findPrefetchMethod(api, track);
            // A static fetch method is invoked with a null receiver; otherwise the singleton found
            // earlier is used.
            Object receiver = Modifier.isStatic(fetch.getModifiers()) ? null : self;
            fetch.invoke(receiver, item);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not request non-blocking lyrics lookup for " + safe(title),
                    throwable);
            return false;
        }
    }

    /**
     * Same as the eight-argument form, with replacement of a non-lyrics entry turned off.
     */
    static JSONObject obtain(Context context, String key, String title, String artist,
                             String album, long durationMs, String artworkUrl) {
        return obtain(context, key, title, artist, album, durationMs, artworkUrl, false);
    }

    /**
     * Blocking lookup that returns the lyrics JSON for the key, or null. It tries, in order, the
     * file, a Lyrics entity already in the pending map, a fresh fetch awaited for up to
     * FETCH_WAIT_MS, the file again, the object the wait returned, and the pending map once more.
     * Each runtime result that encodes is written to the file before it is returned, and the
     * calling thread can block for the whole wait.
     */
    static JSONObject obtain(Context context, String key, String title, String artist,
                             String album, long durationMs, String artworkUrl,
                             boolean allowReplaceFailedEntry) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        key = key.trim();
        try {
            JSONObject existing = readNativeCache(context, key);
            if (existing != null) {
                return existing;
            }

            Class<?> api = Class.forName(API_CLASS);
            Class<?> track = Class.forName(TRACK_CLASS);
            Object item = createTrack(track, key, title, artist, album, durationMs, artworkUrl);
            Object self = singletonInstance(api);
            Map<?, ?> pending = objectMap(api, "b", self);
            Map<?, ?> resolved = objectMap(api, "c", self);

            Object cached = pending != null ? pending.get(key) : null;
            // encodeRuntimeLyrics gives null when the entity is not marked uncapped or has no
            // usable lines; the code then falls through to a fresh fetch.
            if (cached != null && isLyrics(cached)) {
                JSONObject document = encodeRuntimeLyrics(cached, key);
                if (document != null) {
                    writeNativeCache(context, key, document);
                    return document;
                }
            }

            // Unlike requestPrefetch, a non-lyrics entry is removed here only when the resolved
            // map does not list the key, so an entry belonging to a running lookup is left in
            // place.
            if (allowReplaceFailedEntry && pending != null && cached != null
                    && !isLyrics(cached) && (resolved == null || !resolved.containsKey(key))) {
                try {
                    pending.remove(key);
                } catch (Throwable ignored) {
                }
            }

            // Start GalneZo's own lookup and wait on its result containers;
            // this module does not run a lookup of its own.
            Object produced = awaitNativePrefetch(context, api, self, track, item, key);
            // The file is read again because the wait can end by finding the file itself; produced
            // is then that JSONObject, and isLyrics on it would be false.
            JSONObject fromDisk = readNativeCache(context, key);
            if (fromDisk != null) {
                return fromDisk;
            }

            // produced can be a Lyrics entity taken from the pending map during the wait.
            if (isLyrics(produced)) {
                JSONObject document = encodeRuntimeLyrics(produced, key);
                if (document != null) {
                    writeNativeCache(context, key, document);
                    return document;
                }
            }

            // A last look at the pending map catches a Lyrics entity that was published after the
            // wait stopped.
            Object finalCached = pending != null ? pending.get(key) : null;
            if (isLyrics(finalCached)) {
                JSONObject document = encodeRuntimeLyrics(finalCached, key);
                if (document != null) {
                    writeNativeCache(context, key, document);
                    return document;
                }
            }

            Log.i(TAG, "Lyrics unavailable for " + safe(title)
                    + " after waiting for GalneZo's native lyrics lookup");
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not obtain lyrics for " + safe(title), throwable);
        }
        return null;
    }

    /** Starts GalneZo's lookup, then waits for any real result or provider error. */
    private static Object awaitNativePrefetch(Context context, Class<?> api, Object self,
                                              Class<?> track, Object item, String key)
            throws Exception {
        // Returns a cached JSONObject, a Lyrics entity or null; obtain tells these apart with a
        // second file read and isLyrics.
        Method fetch = findPrefetchMethod(api, track);
        Object receiver = Modifier.isStatic(fetch.getModifiers()) ? null : self;
        fetch.invoke(receiver, item);

        // The maps are read again after the fetch call, and the loop then polls these same
        // instances.
        Map<?, ?> pending = objectMap(api, "b", self);
        Map<?, ?> resolved = objectMap(api, "c", self);
        long started = System.currentTimeMillis();
        long deadline = started + FETCH_WAIT_MS;
        // sawResolver records that the key was listed in the resolved map at some point; once the
        // key is later absent, the lookup counts as finished.
        boolean sawResolver = resolved != null && resolved.containsKey(key);

        while (System.currentTimeMillis() < deadline) {
            JSONObject document = readNativeCache(context, key);
            if (document != null) {
                return document;
            }

            Object value = pending != null ? pending.get(key) : null;
            if (isLyrics(value)) {
                return value;
            }

            // Example: the key appears in the resolved map on round three and is gone on round ten
            // with nothing in the pending map, so round ten returns null. With a resolved map that
            // never lists the key and an empty pending map, the loop returns null just after 2,000
            // ms. With no resolved map at all, only a pending value or the deadline ends the wait.
            if (resolved != null && resolved.containsKey(key)) {
                sawResolver = true;
            } else if (value != null || sawResolver) {
                // The resolver finished without lyrics, or a non-lyrics result
                // was published: stop waiting.
                return null;
            } else if (resolved != null
                    && System.currentTimeMillis() - started > 2_000L) {
                // The resolver was never used within two seconds: stop waiting.
                return null;
            }

            try {
                // The loop sleeps 100 ms between checks.
                Thread.sleep(100L);
            } catch (InterruptedException error) {
                // The interrupt flag is restored before the exception is rethrown; obtain's catch
                // then logs it and returns null.
                Thread.currentThread().interrupt();
                throw error;
            }
        }

        Log.w(TAG, "Timed out waiting for GalneZo's native lyrics prefetch");
        return null;
    }

    /**
     * Prefers a declared method named x that takes one track argument. Otherwise it takes the
     * first declared method, in getDeclaredMethods order, with exactly that single parameter and a
     * void return. When neither exists, the first NoSuchMethodException is rethrown.
     */
    private static Method findPrefetchMethod(Class<?> api, Class<?> track) throws Exception {
        Method method;
        try {
            method = api.getDeclaredMethod("x", track);
        } catch (NoSuchMethodException original) {
            method = null;
            for (Method candidate : api.getDeclaredMethods()) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == 1 && parameters[0] == track
                        && candidate.getReturnType() == void.class) {
                    method = candidate;
                    break;
                }
            }
            if (method == null) {
                throw original;
            }
        }
        // setAccessible lets a private or package-private method be invoked from this class.
        method.setAccessible(true);
        return method;
    }

    private static boolean isLyrics(Object object) {
        return object != null && LYRICS_ENTITY.equals(object.getClass().getName());
    }

    /**
     * Tries a constructor taking key, title, artist, album, duration and artwork URL in that
     * order, and if it is absent, one with the duration first. Null strings become empty, and a
     * negative duration such as -1 is passed as 0.
     */
    private static Object createTrack(Class<?> track, String key, String title, String artist,
                                      String album, long durationMs, String artworkUrl)
            throws Exception {
        try {
            Constructor<?> constructor = track.getDeclaredConstructor(
                    String.class, String.class, String.class, String.class, long.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(key, safe(title), safe(artist), safe(album),
                    Math.max(0L, durationMs), safe(artworkUrl));
        } catch (NoSuchMethodException ignored) {
            Constructor<?> constructor = track.getDeclaredConstructor(
                    long.class, String.class, String.class, String.class, String.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(Math.max(0L, durationMs), key, safe(title),
                    safe(artist), safe(album), safe(artworkUrl));
        }
    }

    /**
     * Returns the first static field whose declared type is exactly the owner class and whose
     * value is non-null. It returns null when there is none or a read fails.
     */
    private static Object singletonInstance(Class<?> owner) {
        try {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == owner) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value != null) {
                        return value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reads a named static or instance field and returns its value only if it is a Map. A missing
     * field, a non-Map value, or an instance field read with a null self all give null.
     */
    private static Map<?, ?> objectMap(Class<?> owner, String name, Object self) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(Modifier.isStatic(field.getModifiers()) ? null : self);
            return value instanceof Map ? (Map<?, ?>) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Turns a runtime Lyrics object into the cache layout through reflective property reads,
     * returning null unless uncapped is true and at least one line has non-blank text. Each line
     * becomes t and x plus optional w, tr, ro, v, bg and bw. The document gets synced, language,
     * provider, trl, colors as [background, text, highlight], lines, key and the current time as
     * at. A property that is neither a field nor a public getter throws, and the callers catch it.
     */
    private static JSONObject encodeRuntimeLyrics(Object lyrics, String key) throws Exception {
        if (!booleanProperty(lyrics, "uncapped")) {
            return null;
        }
        Object lines = property(lyrics, "lines");
        if (!(lines instanceof Iterable)) {
            return null;
        }
        JSONArray encodedLines = new JSONArray();
        for (Object line : (Iterable<?>) lines) {
            if (line == null) {
                continue;
            }
            // A missing or non-numeric time becomes 0.
            long timeMs = longProperty(line, "timeMs");
            String text = stringProperty(line, "text");
            // Lines with blank text are dropped, matching validLyricsJson, which counts only lines
            // with a non-blank x.
            if (text.trim().isEmpty()) {
                continue;
            }
            JSONObject encodedLine = new JSONObject()
                    .put("t", timeMs)
                    .put("x", text);

            JSONArray words = encodeWords(property(line, "words"));
            if (words != null) {
                encodedLine.put("w", words);
            }
            Object translation = property(line, "translation");
            if (translation != null) {
                encodedLine.put("tr", String.valueOf(translation));
            }
            Object romanization = property(line, "romanization");
            if (romanization != null) {
                encodedLine.put("ro", String.valueOf(romanization));
            }
            Object voice = property(line, "voice");
            // voice is kept only when numeric and is stored as an int, so a long or fractional
            // value is truncated.
            if (voice instanceof Number) {
                encodedLine.put("v", ((Number) voice).intValue());
            }
            Object background = property(line, "background");
            if (background != null) {
                encodedLine.put("bg", String.valueOf(background));
            }
            JSONArray backgroundWords = encodeWords(property(line, "backgroundWords"));
            if (backgroundWords != null) {
                encodedLine.put("bw", backgroundWords);
            }
            encodedLines.put(encodedLine);
        }
        if (encodedLines.length() == 0) {
            return null;
        }

        JSONObject document = new JSONObject();
        document.put("synced", booleanProperty(lyrics, "synced"));
        Object language = property(lyrics, "language");
        Object provider = property(lyrics, "provider");
        // An absent value is stored as JSON null rather than left out, so the key is always
        // present in the document.
        document.put("language", language == null ? JSONObject.NULL : String.valueOf(language));
        document.put("provider", provider == null ? JSONObject.NULL : String.valueOf(provider));
        Object translationLanguage = property(lyrics, "translationLanguage");
        document.put("trl", translationLanguage == null
                ? JSONObject.NULL : String.valueOf(translationLanguage));
        Object colors = property(lyrics, "colors");
        if (colors != null) {
            document.put("colors", new JSONArray()
                    .put(intProperty(colors, "background"))
                    .put(intProperty(colors, "text"))
                    .put(intProperty(colors, "highlight")));
        } else {
            document.put("colors", JSONObject.NULL);
        }
        document.put("lines", encodedLines);
        document.put("key", key);
        // at is the freshness stamp that readNativeCache compares against NATIVE_CACHE_MAX_AGE_MS.
        document.put("at", System.currentTimeMillis());
        return document;
    }

    /**
     * Each non-null word becomes [startMs, endMs, text], for example [1200, 1650, "hello"]. A
     * non-iterable input or an empty result gives null, so the caller leaves the key out.
     */
    private static JSONArray encodeWords(Object words) throws Exception {
        if (!(words instanceof Iterable)) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object word : (Iterable<?>) words) {
            if (word == null) {
                continue;
            }
            array.put(new JSONArray()
                    .put(longProperty(word, "startMs"))
                    .put(longProperty(word, "endMs"))
                    .put(stringProperty(word, "text")));
        }
        return array.length() == 0 ? null : array;
    }

    /**
     * Looks for a field declared directly on the object's class first, then for a public
     * no-argument getter, such as getTimeMs for timeMs. A field inherited from a superclass is
     * reached only through its getter, and when neither exists NoSuchMethodException propagates.
     */
    private static Object property(Object object, String name) throws Exception {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException ignored) {
            String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method method = object.getClass().getMethod(getter);
            method.setAccessible(true);
            return method.invoke(object);
        }
    }

    private static String stringProperty(Object object, String name) throws Exception {
        Object value = property(object, name);
        // A null value becomes an empty string, so callers can trim without a null check.
        return value == null ? "" : String.valueOf(value);
    }

    private static long longProperty(Object object, String name) throws Exception {
        Object value = property(object, name);
        // A non-numeric or null value gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static int intProperty(Object object, String name) throws Exception {
        Object value = property(object, name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static boolean booleanProperty(Object object, String name) throws Exception {
        // Only a Boolean true counts; null or any other value gives false.
        return Boolean.TRUE.equals(property(object, name));
    }

    /**
     * Returns the cached document only if the file exists, is between 1 byte and 8 MiB, parses as
     * JSON, has a positive at no older than fourteen days, stores the same key, and passes
     * validLyricsJson. Any error, including bad JSON, gives null. Calling this creates the cache
     * directory when it is missing.
     */
    static JSONObject readNativeCache(Context context, String key) {
        try {
            File file = nativeCacheFile(context, key);
            if (!file.isFile() || file.length() <= 0L || file.length() > 8L * 1024L * 1024L) {
                return null;
            }
            JSONObject document = new JSONObject(readText(file));
            long age = document.optLong("at", 0L);
            // An unstamped or expired file is deleted; for example, a file stamped 15 days ago is
            // more than 1,209,600,000 ms old and is removed.
            if (age <= 0L || System.currentTimeMillis() - age > NATIVE_CACHE_MAX_AGE_MS) {
                file.delete();
                return null;
            }
            // The file name is only a hash of the key, so the stored key must equal the requested
            // one exactly. On a mismatch the file is kept and null is returned.
            if (!key.equals(document.optString("key", "")) || !validLyricsJson(document)) {
                return null;
            }
            return document;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stores a lyrics payload in the native cache file used by GalneZo's
     * lyrics screen, replacing only the lookup key and timestamp, and drops
     * the matching in-memory entry.
     */
    static boolean restoreNativeCache(Context context, String key, JSONObject document) {
        // Returns false for a null document, a blank key, a payload with no non-blank line, or a
        // write failure. The key is not trimmed here, so a key with spaces around it maps to a
        // different file than obtain would read.
        if (document == null || key == null || key.trim().isEmpty()) {
            return false;
        }
        try {
            // The payload is copied through its string form, so the caller's object is not changed
            // by the key and at updates.
            JSONObject stored = new JSONObject(document.toString());
            stored.put("key", key);
            stored.put("at", System.currentTimeMillis());
            if (!validLyricsJson(stored)) {
                return false;
            }
            writeNativeCache(context, key, stored);
            // The memory entries are cleared only after the file is in place, so the next lookup
            // for this key finds the restored file.
            invalidateMemoryCache(key);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not restore native lyrics for " + key, throwable);
            return false;
        }
    }

    /**
     * Removes the in-memory entries for the key so the restored file is read,
     * cancelling a fetch that is still in progress.
     */
    private static void invalidateMemoryCache(String key) {
        try {
            Class<?> api = Class.forName(API_CLASS);
            Object self = singletonInstance(api);
            Map<?, ?> resolved = objectMap(api, "c", self);
            // remove returns the object that was stored under the key, or null when there was
            // none.
            Object inFlight = resolved == null ? null : resolved.remove(key);
            if (inFlight != null) {
                try {
                    // Invokes the first public cancel method found that takes either no arguments
                    // or one parameter of type CancellationException or a subtype. Other overloads
                    // are skipped, and any failure is ignored so the pending entry is still
                    // cleared below.
                    for (Method method : inFlight.getClass().getMethods()) {
                        if (!"cancel".equals(method.getName())) {
                            continue;
                        }
                        Class<?>[] parameters = method.getParameterTypes();
                        method.setAccessible(true);
                        if (parameters.length == 0) {
                            method.invoke(inFlight);
                            break;
                        }
                        if (parameters.length == 1
                                && CancellationException.class
                                .isAssignableFrom(parameters[0])) {
                            method.invoke(inFlight, new CancellationException(
                                    "Lyrics restored from portable archive"));
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            Map<?, ?> pending = objectMap(api, "b", self);
            if (pending != null) {
                pending.remove(key);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not invalidate the in-memory lyrics entry for " + key, throwable);
        }
    }

    /** Converts plain or synced LRC text to the lyrics JSON layout. */
    static JSONObject fromLrc(String key, String lrc, String provider) {
        // Returns null for null or blank text, for input with no lyric lines, or on any parse
        // failure. Lines without a timestamp get t = 0, and the document is marked synced when any
        // line had one. Lines keep their input order and are not sorted by time.
        if (lrc == null || lrc.trim().isEmpty()) {
            return null;
        }
        try {
            JSONArray lines = new JSONArray();
            boolean synced = false;
            // Carriage returns are removed first, so CRLF input splits the same way as LF input.
            String[] rawLines = lrc.replace("\r", "").split("\n");
            // Accepts one to three minute digits, exactly two second digits, and an optional
            // fraction of one to three digits after a dot or a colon.
            Pattern timestamp = Pattern.compile(
                    "\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]");
            for (String rawLine : rawLines) {
                String line = rawLine.trim();
                // Metadata tags such as [ar:...] or [length:...] are skipped whole, regardless of
                // letter case.
                if (line.isEmpty() || line.matches("(?i)^\\[(ti|ar|al|by|la|length|re|ve):.*")) {
                    continue;
                }
                Matcher matcher = timestamp.matcher(line);
                List<Long> times = new ArrayList<>();
                int lastEnd = 0;
                // All timestamps on the line are collected, and the text is whatever follows the
                // last one. Example: [00:10.00][01:02.5]Hello gives times 10000 and 62500 (60000 +
                // 2000 + 500) with the text Hello.
                while (matcher.find()) {
                    long minutes = Long.parseLong(matcher.group(1));
                    long seconds = Long.parseLong(matcher.group(2));
                    String fraction = matcher.group(3);
                    long millis = 0L;
                    if (fraction != null) {
                        // A fraction is scaled by its digit count: .5 is 500 ms, .05 is 50 ms and
                        // .123 is 123 ms.
                        if (fraction.length() == 1) millis = Long.parseLong(fraction) * 100L;
                        else if (fraction.length() == 2) millis = Long.parseLong(fraction) * 10L;
                        else millis = Long.parseLong(fraction.substring(0, 3));
                    }
                    times.add(minutes * 60_000L + seconds * 1_000L + millis);
                    lastEnd = matcher.end();
                }
                if (!times.isEmpty()) {
                    line = line.substring(lastEnd).trim();
                }
                // A line holding only timestamps leaves no text and is dropped.
                if (line.isEmpty()) {
                    continue;
                }
                if (times.isEmpty()) {
                    lines.put(new JSONObject().put("t", 0L).put("x", line));
                } else {
                    synced = true;
                    // A line with several timestamps is repeated once per time, and each copy
                    // carries the same text.
                    for (long time : times) {
                        lines.put(new JSONObject().put("t", time).put("x", line));
                    }
                }
            }
            if (lines.length() == 0) {
                return null;
            }
            // A blank provider falls back to LRC, and a null key is stored as an empty string. No
            // trl field is written.
            return new JSONObject()
                    .put("synced", synced)
                    .put("language", JSONObject.NULL)
                    .put("provider", safe(provider).isEmpty() ? "LRC" : provider)
                    .put("colors", JSONObject.NULL)
                    .put("lines", lines)
                    .put("key", safe(key))
                    .put("at", System.currentTimeMillis());
        } catch (Throwable throwable) {
            Log.w(TAG, "Could not parse portable LRC lyrics", throwable);
            return null;
        }
    }

    /**
     * Returns an empty string for a document with no usable line. It writes ti, ar, al and by
     * headers, skipping blank values; by comes from provider, or a fixed default when provider is
     * null or missing. Then it writes one line per non-blank x, prefixed by its time only when
     * synced is true.
     */
    static String toLrc(JSONObject document, String title, String artist, String album) {
        if (!validLyricsJson(document)) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        appendHeader(output, "ti", title);
        appendHeader(output, "ar", artist);
        appendHeader(output, "al", album);
        appendHeader(output, "by", document.isNull("provider") ? "GalneZo" : document.optString("provider", "GalneZo"));

        JSONArray lines = document.optJSONArray("lines");
        boolean synced = document.optBoolean("synced", false);
        if (lines != null) {
            for (int index = 0; index < lines.length(); index++) {
                JSONObject line = lines.optJSONObject(index);
                if (line == null) {
                    continue;
                }
                // Embedded line breaks become spaces, so each lyric stays on one LRC line.
                String text = line.optString("x", "").replace('\r', ' ').replace('\n', ' ').trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (synced) {
                    // A negative time is written as [00:00.00].
                    output.append(formatTimestamp(Math.max(0L, line.optLong("t", 0L))));
                }
                output.append(text).append('\n');
            }
        }
        return output.toString();
    }

    /**
     * Joins the non-blank x texts with newlines, ignoring times, and trims the result so there is
     * no trailing newline. An invalid document gives an empty string.
     */
    static String toPlainText(JSONObject document) {
        if (!validLyricsJson(document)) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        JSONArray lines = document.optJSONArray("lines");
        if (lines != null) {
            for (int index = 0; index < lines.length(); index++) {
                JSONObject line = lines.optJSONObject(index);
                if (line == null) {
                    continue;
                }
                String text = line.optString("x", "").trim();
                if (!text.isEmpty()) {
                    output.append(text).append('\n');
                }
            }
        }
        return output.toString().trim();
    }

    /**
     * A document is valid when lines is a non-empty array holding at least one object with a
     * non-blank x; entries that are not objects are skipped.
     */
    static boolean validLyricsJson(JSONObject document) {
        if (document == null) {
            return false;
        }
        JSONArray lines = document.optJSONArray("lines");
        if (lines == null || lines.length() == 0) {
            return false;
        }
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line != null && !line.optString("x", "").trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closing brackets and line breaks are removed from the value, so the header stays one
     * [name:value] line. A null or blank value writes nothing.
     */
    private static void appendHeader(StringBuilder output, String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        output.append('[').append(name).append(':')
                .append(value.replace('\n', ' ').replace('\r', ' ')
                        .replace("]", "")).append(']').append('\n');
    }

    /**
     * Truncates to hundredths. Example: 83,456 ms is 8,345 centiseconds, giving 1 minute, 83 mod
     * 60 = 23 seconds and 45 hundredths, so [01:23.45]. Minutes are not wrapped, so 6,000,000 ms
     * prints as [100:00.00].
     */
    private static String formatTimestamp(long milliseconds) {
        long centis = Math.max(0L, milliseconds) / 10L;
        long minutes = centis / 6000L;
        long seconds = (centis / 100L) % 60L;
        long hundredths = centis % 100L;
        return String.format(Locale.ROOT, "[%02d:%02d.%02d]", minutes, seconds, hundredths);
    }

    /**
     * Files live in lyrics_cache2 under the app files directory, each named by the 40-character
     * lowercase SHA-1 hex of the key plus .json. If the directory cannot be created, this throws.
     */
    private static File nativeCacheFile(Context context, String key) throws Exception {
        File directory = new File(context.getApplicationContext().getFilesDir(), "lyrics_cache2");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create GalneZo lyrics cache");
        }
        return new File(directory, sha1(key) + ".json");
    }

    /**
     * Writes a copy of the document with key and at replaced, so every write restarts the
     * fourteen-day age.
     */
    private static void writeNativeCache(Context context, String key, JSONObject document)
            throws Exception {
        JSONObject stored = new JSONObject(document.toString());
        stored.put("key", key);
        stored.put("at", System.currentTimeMillis());
        File destination = nativeCacheFile(context, key);
        // Writing to a .tmp sibling, syncing it to disk and then renaming it keeps readers from
        // seeing a half-written file at the destination.
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // If the rename cannot overwrite, the old file is deleted and the rename is tried once
        // more. Between those two steps no cache file exists for the key.
        if (!temporary.renameTo(destination)) {
            if (destination.exists() && !destination.delete()) {
                throw new IllegalStateException("Cannot replace GalneZo lyrics cache file");
            }
            if (!temporary.renameTo(destination)) {
                throw new IllegalStateException("Cannot activate GalneZo lyrics cache file");
            }
        }
    }

    private static String readText(File file) throws Exception {
        // Same 8 MiB cap as readNativeCache, checked again here before reading.
        if (file.length() > 8L * 1024L * 1024L) {
            throw new IllegalArgumentException("Lyrics cache file is too large");
        }
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) output.write(buffer, 0, read);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two buffer reads stays intact.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Used only to turn any key into a fixed-length file name; each byte becomes two lowercase hex
     * digits.
     */
    private static String sha1(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(hash.length * 2);
        for (byte item : hash) {
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
    }

    /**
     * Maps null to an empty string for log messages, constructor arguments and JSON values.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
