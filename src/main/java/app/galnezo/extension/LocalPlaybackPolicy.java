/*
 * Checks which queued track identifiers are downloaded, using a checker object that is called
 * reflectively through its one-argument invoke method. The checker is asked about the current
 * track first, and only then about each distinct queued identifier. The result is in queue order,
 * and any failure is logged and turned into null.
 */
package app.galnezo.extension;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decides whether playback can use downloaded tracks: returns the downloaded subset of the
 * given identifiers, or null to keep the normal playback path.
 */
public final class LocalPlaybackPolicy {
    private LocalPlaybackPolicy() {
    }

    public static ArrayList<String> localIds(ArrayList<?> trackIds, String currentTrackId,
                                             boolean youtubeAvailable, boolean commandAvailable,
                                             boolean desktopMode, Object trackChecker) {
        // Null here means keep normal playback: there is no queue, the current track is blank, or
        // there is no checker.
        if (trackIds == null || isBlank(currentTrackId) || trackChecker == null) return null;
        try {
            // The checker is a one-argument function object; call it reflectively.
            Method isDownloaded = trackChecker.getClass().getMethod("invoke", Object.class);
            isDownloaded.setAccessible(true);
            // An undownloaded current track returns null at once, without querying the rest of the
            // queue.
            if (!Boolean.TRUE.equals(isDownloaded.invoke(trackChecker, currentTrackId))) return null;

            // The LinkedHashSet drops duplicates and keeps first-seen order, and non-string or
            // blank entries are skipped, so the checker runs once per identifier.
            Set<String> identifiers = new LinkedHashSet<>();
            for (Object value : trackIds) {
                if (value instanceof String) {
                    String identifier = (String) value;
                    if (!isBlank(identifier)) identifiers.add(identifier);
                }
            }

            ArrayList<String> downloaded = new ArrayList<>();
            for (String identifier : identifiers) {
                if (Boolean.TRUE.equals(isDownloaded.invoke(trackChecker, identifier))) {
                    downloaded.add(identifier);
                }
            }
            // The current track must be in the result, so if it is missing from the queue the
            // method returns null even though the track is downloaded. Example: queue [a, b, a],
            // current a, with only a downloaded, gives [a].
            return downloaded.contains(currentTrackId) ? downloaded : null;
        } catch (Throwable error) {
            // Catches Throwable, which covers reflection failures as well as errors thrown inside
            // the checker, since those arrive wrapped in an InvocationTargetException.
            Log.w("GalneZoLocalPlayback",
                    "Could not inspect downloaded tracks; using the normal playback path", error);
            return null;
        }
    }

    /**
     * Treats both Java whitespace and Unicode space characters as blank, so a string of only
     * non-breaking spaces counts as blank.
     */
    private static boolean isBlank(String value) {
        if (value == null || value.isEmpty()) return true;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) return false;
        }
        return true;
    }
}
