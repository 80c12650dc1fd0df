/*
 * Runs one export pass from the arguments to the final printout. main hands the arguments through
 * a system property to the test exportPass, which stores the settings, fills tracks with
 * readTracks, starts a polling thread that answers lyric requests from those tracks' LRC text, and
 * calls exportAll inside an ExportSyncCoordinator session. exportAll calls exportTrack for each
 * parsed track in list order, then writes the playlist manifest and the singles list, and prunes
 * old records when asked. tracks is filled before the thread starts; after that only exportTrack
 * changes it, by setting each Track's lyrics.
 */
package app.galnezo.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.music.spotui.data.entity.ContextPageModel;
import com.music.spotui.data.entity.LyricLine;
import com.music.spotui.data.entity.Lyrics;
import com.music.spotui.data.entity.SongsModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.FolderDocumentsProvider;

/**
 * Does the host app's part: sets the app's settings, grants an export folder, and runs one export
 * pass of the user's tracks and playlist through the extension, playing the app's lyrics server
 * with the tracks' LRC files. Runs inside Robolectric, Android's host here.
 *
 * Arguments: EXPORT_FOLDER TRACKS.tsv [PLAYLIST.json] [deleteRemoved=true] [look=IMMERSIVE]
 * [accent=pink] [language=en]. Each line of TRACKS.tsv: id, title, artist, album, duration in ms,
 * audio file, and optionally an LRC file and a cover image; files are relative to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    /**
     * A JUnit test method takes no arguments, so they travel joined by newlines in the
     * example.args property. Each failure is printed as a stack trace, and the exit status is 0
     * only when the run succeeded.
     */
    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(ExportExample.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One parsed line of the track list. lrc holds the raw LRC text read from disk. lyrics stays
     * null until exportTrack obtains or restores lyrics for the track.
     */
    private static final class Track {
        String id, title, artist, album, lrc;
        long durationMs;
        File audio, cover;
        Lyrics lyrics;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Options from key=value arguments, split at the first '=', so look=A=B stores look with the
     * value A=B.
     */
    private final Map<String, String> options = new HashMap<>();
    /**
     * Keyed by track id in list order; that order drives the export loop, the playback queue and
     * the lyrics printout. A repeated id replaces the earlier Track but keeps the position of its
     * first line.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();

    @Test
    public void exportPass() throws Exception {
        List<String> paths = new ArrayList<>();
        // An empty property splits into one empty string, which the isEmpty check drops. Any
        // argument containing '=' is taken as an option rather than a path.
        for (String arg : System.getProperty("example.args", "").split("\n")) {
            if (arg.contains("=")) options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (!arg.isEmpty()) paths.add(arg);
        }
        // The first two plain arguments are required: the export folder and the track list. A
        // third is read as the playlist JSON.
        if (paths.size() < 2) throw new IllegalArgumentException("Usage: EXPORT_FOLDER TRACKS.tsv [PLAYLIST.json] [key=value ...]");
        File folder = new File(paths.get(0));
        // mkdirs is tried only when the folder is missing, and if it fails the run stops before
        // any settings are written.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot make " + folder);

        // The settings, where the app keeps them; the folder grant is what the user picks.
        context.getSharedPreferences(ExportIndex.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ExportIndex.PREF_EXPORT_TREE_URI, FolderDocumentsProvider.serve(folder).toString())
            .putBoolean(ExportIndex.PREF_DELETE_REMOVED, "true".equals(options.get("deleteRemoved"))).commit();
        context.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit()
            .putString("look", options.getOrDefault("look", "CLASSIC")).commit();
        // The same accent is stored for both looks. Without an accent option the value is null,
        // which SharedPreferences.Editor treats as removing the key.
        context.getSharedPreferences("support_reminder", Context.MODE_PRIVATE).edit()
            .putString("accent_immersive", options.get("accent")).putString("accent_classic", options.get("accent")).commit();

        // The returned set holds the id of every non-blank line, rejected lines included, while
        // only valid lines enter tracks. Pruning later keeps records for this wider set.
        Set<String> listedIds = readTracks(new File(paths.get(1)));
        // Without a third path the playlist stays null and no manifest is written.
        ContextPageModel playlist = paths.size() > 2 ? Json.Default.decodeFromString(ContextPageModel.Companion.serializer(),
            new String(Files.readAllBytes(new File(paths.get(2)).toPath()), StandardCharsets.UTF_8)) : null;

        SharedPreferences prefs = context.getSharedPreferences(ExportIndex.PREFS, Context.MODE_PRIVATE);
        // The lookup thread is polling before exportAll requests any prefetch.
        Thread server = startLyricsServer();
        if (!ExportSyncCoordinator.tryStart("Sync", true, null)) throw new IllegalStateException("A sync is already running");
        show();
        String result;
        ExportIndex index;
        try {
            index = ExportIndex.open(context, Uri.parse(prefs.getString(ExportIndex.PREF_EXPORT_TREE_URI, null)));
            result = exportAll(index, playlist, listedIds, prefs.getBoolean(ExportIndex.PREF_DELETE_REMOVED, false));
        } finally {
            // Interrupting in finally stops the polling thread even when the export throws. Its
            // catch turns the interrupt into a normal exit.
            server.interrupt();
        }
        ExportSyncCoordinator.finish(result);
        show();

        System.out.println("\n" + index.summary());
        System.out.println("Total: " + index.count() + " track(s), " + index.collectionCount() + " manifest(s), "
            + index.totalExportBytes() + " bytes");
        // A lyrics file name is printed only for entries whose lyricsAvailable is true.
        for (JSONObject entry : index.trackEntries()) {
            System.out.println("  " + entry.getString("trackId") + " -> " + entry.getString("relativePathFromRoot")
                + (entry.optBoolean("lyricsAvailable") ? " (lyrics: " + entry.optString("lyricsLrcFileName") + ")" : ""));
        }

        // The queue holds every successfully parsed id in list order, whether it was exported or
        // not.
        ArrayList<String> queue = new ArrayList<>(tracks.keySet());
        // A track counts as downloaded when the index can open its audio. Any IOException, such as
        // one for an exported file that was deleted, gives false.
        Function1<Object, Boolean> downloaded = id -> {
            try (InputStream in = index.openTrackInput((String) id)) {
                return true;
            } catch (IOException missing) {
                return false;
            }
        };
        // The first queued id is passed as the starting track, or null when the queue is empty.
        System.out.println("\nLocal playback from " + (queue.isEmpty() ? "-" : queue.get(0)) + ": "
            + LocalPlaybackPolicy.localIds(queue, queue.isEmpty() ? null : queue.get(0), false, false, false, downloaded));

        boolean immersive = GalneZoImmersiveStyle.isImmersive(context);
        int accent = GalneZoImmersiveStyle.accent(context, immersive);
        System.out.printf(Locale.ROOT, "Look: %s, accent #%08X, accent at half alpha #%08X, tinted surface #%08X%n",
            immersive ? "immersive" : "classic", accent, GalneZoImmersiveStyle.withAlpha(accent, 128),
            GalneZoImmersiveStyle.tintedSurface(context, 40));

        // Without a language option the JVM default locale's language is used. translationsFor can
        // return null for it.
        String language = options.getOrDefault("language", Locale.getDefault().getLanguage());
        for (Track track : tracks.values()) {
            if (track.lyrics == null) continue;
            System.out.println("Lyrics of " + track.title + ": " + track.lyrics.getLines().size() + " line(s), synced "
                + track.lyrics.getSynced() + ", duet " + track.lyrics.getHasDuet() + ", translations for " + language + ": "
                + track.lyrics.translationsFor(language));
        }
    }

    /** Reads the list; a bad line is reported and left out. Returns every id listed. */
    private Set<String> readTracks(File list) throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        // getAbsoluteFile gives a bare name such as tracks.tsv a parent folder, where the plain
        // getParentFile would be null. Every file column resolves against that folder.
        File base = list.getAbsoluteFile().getParentFile();
        int number = 0;
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            // The counter runs before the blank check, so reported line numbers count blank lines
            // too and match the file.
            number++;
            if (line.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty columns. So id, title and four empty tabs still
            // gives six columns and fails only when the duration is parsed; without -1 it would
            // fail the six-column check.
            String[] columns = line.split("\t", -1);
            try {
                Track track = new Track();
                track.id = columns[0].trim();
                if (track.id.isEmpty()) throw new IOException("no track id");
                // The id is recorded before the rest of the line is checked, so a rejected line
                // still counts as listed and its earlier export survives pruning.
                ids.add(track.id);
                if (columns.length < 6) throw new IOException("needs id, title, artist, album, duration and audio file");
                track.title = columns[1].trim();
                track.artist = columns[2].trim();
                track.album = columns[3].trim();
                // A non-numeric duration throws NumberFormatException, which the catch below
                // reports the same way as an IOException.
                track.durationMs = Long.parseLong(columns[4].trim());
                track.audio = new File(base, columns[5].trim());
                // The audio file must exist and be readable, and a given LRC must exist. The cover
                // path is kept without any check.
                if (!track.audio.isFile() || !track.audio.canRead()) throw new IOException("cannot read audio " + track.audio);
                if (columns.length > 6 && !columns[6].trim().isEmpty()) {
                    File lrc = new File(base, columns[6].trim());
                    if (!lrc.isFile()) throw new IOException("missing LRC " + lrc);
                    track.lrc = new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8);
                }
                if (columns.length > 7 && !columns[7].trim().isEmpty()) track.cover = new File(base, columns[7].trim());
                tracks.put(track.id, track);
            } catch (IOException | NumberFormatException error) {
                System.out.println("Line " + number + " skipped: " + error.getMessage());
            }
        }
        return ids;
    }

    /** Plays the app's lyrics server: answers each lookup in the stand-in with the track's LRC. */
    @SuppressWarnings("unchecked")
    private Thread startLyricsServer() throws Exception {
        // Reads the static field a of al4 by reflection, then reads fields b and c from that
        // value; this code casts both to maps.
        Class<?> api = Class.forName("al4");
        Object self = api.getField("a").get(null);
        Map<String, Object> published = (Map<String, Object>) api.getField("b").get(self);
        Map<String, Object> inFlight = (Map<String, Object>) api.getField("c").get(self);
        // Every 20 ms the thread handles each key found in the c map. It puts LyricsStore.fromLrc
        // of that track's LRC into the b map, then removes the key from c. A key with no listed
        // track, or one where fromLrc returns null, gets the string No lyrics found.
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    // Iterating over a copy of the keys lets the loop remove them without
                    // disturbing the iteration.
                    for (String key : new ArrayList<>(inFlight.keySet())) {
                        Track track = tracks.get(key);
                        JSONObject document = track == null ? null : LyricsStore.fromLrc(key, track.lrc, "LRC");
                        published.put(key, document == null ? "No lyrics found" : lyricsEntity(document));
                        inFlight.remove(key);
                    }
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
                // Interrupted at the end of the pass.
            }
        });
        // As a daemon, the thread cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        return server;
    }

    /**
     * Builds a Lyrics entity from a LyricsStore JSON document. Each element of lines gives its t
     * as the time and its x as the text, and every other line field is null. synced and provider
     * come from the document, and a missing key throws JSONException.
     */
    private static Lyrics lyricsEntity(JSONObject document) throws Exception {
        List<LyricLine> lines = new ArrayList<>();
        JSONArray array = document.getJSONArray("lines");
        for (int i = 0; i < array.length(); i++) {
            JSONObject line = array.getJSONObject(i);
            lines.add(new LyricLine(line.getLong("t"), line.getString("x"), null, null, null, null, null, null));
        }
        return new Lyrics(lines, document.getBoolean("synced"), null, document.getString("provider"), null, true, null);
    }

    /**
     * Returns the summary sentence that exportPass passes to ExportSyncCoordinator.finish.
     */
    private String exportAll(ExportIndex index, ContextPageModel playlist, Set<String> listedIds, boolean deleteRemoved)
            throws Exception {
        // Every prefetch is requested before the first track is exported. exportTrack later asks
        // LyricsStore.obtain for the same ids.
        for (Track track : tracks.values()) {
            LyricsStore.requestPrefetch(context, track.id, track.title, track.artist, track.album, track.durationMs, null, false);
        }
        int done = 0, exported = 0, failed = 0;
        for (Track track : tracks.values()) {
            // A stop request ends the loop before the next track. Tracks that were never reached
            // count in none of the totals.
            if (ExportSyncCoordinator.isStopRequested()) break;
            // Progress is reported as done of total before each track. done grows after the track,
            // whether it was exported, up to date or failed.
            ExportSyncCoordinator.update("Exporting " + track.title, done, tracks.size());
            show();
            try {
                exported += exportTrack(index, track) ? 1 : 0;
            } catch (Exception error) {
                failed++;
                System.out.println(track.id + ": not exported: " + error.getMessage());
            }
            ExportSyncCoordinator.update(null, ++done, -1);
        }

        Set<String> collections = new LinkedHashSet<>();
        // singles starts with every parsed track and loses each playlist member.
        Set<String> singles = new LinkedHashSet<>(tracks.keySet());
        if (playlist != null) {
            collections.add(playlist.getUri());
            List<String> trackIds = new ArrayList<>();
            List<String> exportedIds = new ArrayList<>();
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
            for (SongsModel song : playlist.getTracks()) {
                trackIds.add(song.getId());
                singles.remove(song.getId());
                // Tracks with no exported audio document stay in trackIds but are left out of the
                // M3U8 and of exportedIds.
                if (index.existingDocument(song.getId()) == null) continue;
                exportedIds.add(song.getId());
                JSONObject entry = index.entry(song.getId());
                // Each entry is #EXTINF with whole seconds, so 215999 ms gives 215, then the
                // artist and title. The path from the root gets a ../ prefix because the manifest
                // sits in the Playlists folder.
                m3u8.append("#EXTINF:").append(entry.optLong("durationMs") / 1000).append(',')
                    .append(entry.optString("artist")).append(" - ").append(entry.optString("title")).append('\n')
                    .append("../").append(index.relativePathFromRoot(song.getId())).append('\n');
            }
            // cleanCollectionName trims the name and strips a trailing bracketed hex code that
            // ends in .m3u8. safeName then turns characters that file names cannot hold into
            // underscores.
            String name = ExportIndex.cleanCollectionName(playlist.getName());
            String manifest = safeName(name) + ".m3u8";
            // The playlist URI is passed as both the record key and the URI. The missing count is
            // listed minus exported, so 5 listed and 3 exported gives 2.
            index.writeCollectionManifest(playlist.getUri(), playlist.getUri(), playlist.getType(), name,
                manifest, m3u8.toString(), trackIds, exportedIds, trackIds.size() - exportedIds.size(),
                "Playlists");
            System.out.println("Manifest Playlists/" + manifest + ": " + exportedIds.size() + " of "
                + trackIds.size() + " track(s)");
        }
        // Only ids the index has a record for are kept, so a track that failed on its first export
        // is not listed as a single.
        singles.removeIf(id -> index.entry(id) == null);
        index.replaceSingleTrackIds(singles);
        System.out.println("Singles: " + index.singleTrackIds());
        // Records not in listedIds are removed, and so are manifests not in collections. With no
        // playlist, collections is empty and every manifest is removed.
        if (deleteRemoved) {
            System.out.println("Removed " + index.removeTracksNotIn(listedIds) + " track(s) and "
                + index.removeCollectionsNotIn(collections) + " manifest(s) no longer listed");
        }
        // Up to date is whatever remains after exported and failed: 10 done, 4 exported and 1
        // failed give 5.
        return "Sync finished: " + exported + " exported, " + (done - exported - failed) + " up to date, " + failed + " failed.";
    }

    /** Returns true when the audio was written or adopted, false when the index already held it. */
    private boolean exportTrack(ExportIndex index, Track track) throws Exception {
        // The extension is the text after the last dot, lower-cased, so Song.FLAC gives flac. A
        // name without a dot yields the whole name.
        String extension = track.audio.getName().substring(track.audio.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // The file name is artist - title after safeName, so AC/DC and Song become AC_DC -
        // Song.flac.
        String fileName = safeName(track.artist + " - " + track.title) + "." + extension;
        // The fingerprint changes when a tag, the audio size or the cover size changes, and that
        // forces a rewrite. A missing cover counts as 0.
        String fingerprint = track.title + "|" + track.artist + "|" + track.album + "|" + track.durationMs + "|"
            + track.audio.length() + "|" + (track.cover == null ? 0 : track.cover.length());
        // Lyrics are looked up when shouldLookupLyrics allows it for a 24-hour interval
        // (86,400,000 ms), or when the track's sidecar files need repair.
        boolean lookup = index.shouldLookupLyrics(track.id, 24L * 3600 * 1000) || index.lyricsSidecarsNeedRepair(track.id);
        JSONObject lyrics = lookup
            ? LyricsStore.obtain(context, track.id, track.title, track.artist, track.album, track.durationMs, null) : null;
        String lrc = lyrics == null ? null : LyricsStore.toLrc(lyrics, track.title, track.artist, track.album);
        // Embedding needs LRC text and a format for which AudioMetadataWriter supports embedded
        // lyrics.
        boolean embed = lrc != null && AudioMetadataWriter.supportsLyricsEmbedding(extension);

        boolean written = true;
        // An earlier untracked file is searched for only when the index has no entry for this id.
        // Only a unique name match is returned.
        Uri legacy = index.entry(track.id) == null ? index.uniqueLegacyMatch(fileName) : null;
        // The track is skipped only when the fingerprint matches and the recorded document still
        // exists; a deleted file is exported again.
        if (index.sameFingerprint(track.id, fingerprint) && index.existingDocument(track.id) != null) {
            written = false;
            System.out.println(track.id + ": up to date at " + index.relativePathFromRoot(track.id));
        } else if (legacy != null) {
            // Adopting records the existing document with the legacy flag set. The file is neither
            // copied nor retagged, so no lyrics are embedded in it.
            index.record(track.id, fingerprint, legacy, fileName, track.title, track.artist,
                track.album, track.durationMs, extension, track.audio.length(), true);
            embed = false;
            System.out.println(track.id + ": adopted the earlier export " + fileName);
        } else {
            // With more than one earlier file of this name, none is adopted and the new export
            // goes under Tracks.
            int sameName = index.nameMatchCount(fileName);
            if (sameName > 1) {
                System.out.println(track.id + ": " + sameName + " earlier files named " + fileName + ", none adopted");
            }
            // Tags go into a temporary copy, so the listed audio file is not modified. The copy is
            // deleted in finally, even when the export fails.
            File tagged = File.createTempFile("tagged", "." + extension);
            try {
                boolean tagsWritten = AudioMetadataWriter.writeTagged(track.audio, tagged, track.title, track.artist,
                    track.album, track.durationMs, track.cover, embed ? lrc : null);
                // Lyrics count as embedded only when writeTagged reports that it wrote tags. For
                // other formats it copies the file as is and returns false.
                embed &= tagsWritten;
                String artistFolder = safeName(track.artist);
                // createDocumentInPath returns the existing document when the name is already
                // taken, so a re-export writes over it.
                Uri document = index.createDocumentInPath(mime(extension), fileName, "Tracks", artistFolder);
                // Mode wt truncates, so a shorter new file leaves none of the old bytes behind.
                try (OutputStream out = context.getContentResolver().openOutputStream(document, "wt")) {
                    Files.copy(tagged.toPath(), out);
                }
                // The recorded size is the tagged copy's length, which differs from the listed
                // audio's length used in the fingerprint.
                index.record(track.id, fingerprint, document, fileName, track.title, track.artist, track.album,
                    track.durationMs, extension, tagged.length(), false, "Tracks/" + artistFolder + "/" + fileName);
                System.out.println(track.id + ": exported to " + index.relativePathFromRoot(track.id)
                    + (tagsWritten ? " with tags" : " as is") + (embed ? " and embedded lyrics" : ""));
            } finally {
                tagged.delete();
            }
        }

        // Fresh lyrics are saved. They are marked embedded when they went into this file, or when
        // the file was left unchanged and its earlier lyrics were embedded.
        if (lyrics != null) {
            index.writeLyrics(track.id, lyrics, lrc, embed || (!written && index.hasLyricsEmbedded(track.id)));
            System.out.println(track.id + ": lyrics saved, first line: "
                + LyricsStore.toPlainText(index.readLyricsJson(track.id)).split("\n")[0]);
        } else if (index.hasLyrics(track.id)) {
            // Kept from an earlier export: the portable copy goes back into the app's cache.
            lyrics = index.readLyricsJson(track.id);
            LyricsStore.restoreNativeCache(context, track.id, lyrics);
        } else if (lookup) {
            System.out.println(track.id + ": no lyrics");
        }
        // The attempt is marked whether or not lyrics were found, so shouldLookupLyrics refuses
        // again until the interval passes.
        if (lookup) index.markLyricsLookupAttempted(track.id);
        // This covers both fresh and restored lyrics, since the restore branch also assigns
        // lyrics.
        if (lyrics != null) track.lyrics = lyricsEntity(lyrics);
        return written;
    }

    /**
     * Puts the coordinator's multi-line text on one line, joining the lines with ' | '.
     */
    private static void show() {
        System.out.println("[sync] " + ExportSyncCoordinator.snapshot().displayText().replace("\n", " | "));
    }

    /**
     * Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and line
     * breaks become underscores, then the result is trimmed. A name that ends up empty, such as
     * two spaces, becomes Unknown.
     */
    private static String safeName(String value) {
        String clean = value.replaceAll("[\\\\/:*?\"<>|\\n\\r]", "_").trim();
        return clean.isEmpty() ? "Unknown" : clean;
    }

    /**
     * Takes the lower-cased extension from exportTrack. Any other extension, such as ogg, falls
     * back to application/octet-stream.
     */
    private static String mime(String extension) {
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
