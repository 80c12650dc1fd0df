/*
 * Exercises ExportIndex against a real temporary folder that FolderDocumentsProvider serves as a
 * document tree. Each test gets a fresh folder and calls the index as the export flow does. It
 * then checks both the returned values and the files and index JSON on disk, and many tests reopen
 * the index to show the state was persisted. The areas covered are index creation, upgrade and
 * refusal, track records, lyrics sidecars, lookup scheduling, collection manifests, singles,
 * pruning and the adoption of earlier untracked files.
 */
package app.galnezo.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class ExportIndexTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * serveFolder sets both fields before each test; tree is the document-tree URI that open
     * passes to ExportIndex.
     */
    private File folder;
    private Uri tree;

    /**
     * TemporaryFolder is recreated for every test, so each one starts with an empty export folder
     * and no index file.
     */
    @Before
    public void serveFolder() throws IOException {
        folder = temporary.newFolder("export");
        tree = FolderDocumentsProvider.serve(folder);
    }

    /**
     * Builds a new ExportIndex from whatever is on disk, so calling it again checks persistence.
     */
    private ExportIndex open() throws Exception {
        return ExportIndex.open(context, tree);
    }

    private File onDisk(String path) {
        return new File(folder, path);
    }

    /**
     * Parses the raw index file, so tests see what was written rather than what the instance holds
     * in memory.
     */
    private JSONObject indexOnDisk() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(onDisk(ExportIndex.INDEX_NAME).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes through the content resolver in truncating mode, as exportTrack does.
     */
    private void write(Uri document, String text) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(document, "wt")) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Exports an audio file under Tracks/artist/ as the app does and records it. */
    private Uri export(ExportIndex index, String key, String title, String artist) throws Exception {
        String name = title + ".flac";
        Uri audio = index.createDocumentInPath("audio/flac", name, "Tracks", artist);
        write(audio, "audio of " + title);
        // Records a fixed size of 11 and a fingerprint of fp- plus the key, whatever bytes were
        // written, so totals reflect recorded sizes.
        index.record(key, "fp-" + key, audio, name, title, artist, "Album", 1000, "flac", 11, false,
            "Tracks/" + artist + "/" + name);
        return audio;
    }

    /**
     * Builds a one-line lyrics document through the same fromLrc path the export uses.
     */
    private static JSONObject lyrics(String text) throws Exception {
        return LyricsStore.fromLrc("k", "[00:01.00]" + text, null);
    }

    /**
     * Opening an empty folder writes the index at once, with version 4 and an empty singles array.
     * After reopening, the count is 1 and the total is 11. That total is the recorded size, not
     * the 14 bytes of audio of First.
     */
    @Test
    public void newFolderGetsAnIndexThatReopens() throws Exception {
        ExportIndex index = open();
        JSONObject created = indexOnDisk();
        assertEquals("galnezo-export-index", created.getString("format"));
        assertEquals(4, created.getInt("version"));
        assertEquals(0, created.getJSONArray("singles").length());
        export(index, "t1", "First", "Artist");

        ExportIndex reopened = open();
        assertEquals(1, reopened.count());
        assertEquals(0, reopened.collectionCount());
        assertEquals(11, reopened.totalExportBytes());
        assertTrue(reopened.summary().startsWith("Portable export archive: 1 song record(s), 0 playlist/album manifest(s).\n• First — Artist\n"));
    }

    /**
     * An index with only format and entries is rewritten as version 4, with collections and
     * singles added. The negative size -4 counts as 0 in the total, and an empty artist leaves the
     * bullet as the bare title.
     */
    @Test
    public void olderIndexIsUpgradedInPlace() throws Exception {
        Files.write(onDisk(ExportIndex.INDEX_NAME).toPath(),
            "{\"format\":\"galnezo-export-index\",\"entries\":{\"t\":{\"title\":\"Old\",\"artist\":\"\",\"exportedBytes\":-4}}}".getBytes(StandardCharsets.UTF_8));
        ExportIndex index = open();
        JSONObject upgraded = indexOnDisk();
        assertEquals(4, upgraded.getInt("version"));
        assertNotNull(upgraded.getJSONObject("collections"));
        assertNotNull(upgraded.getJSONArray("singles"));
        assertEquals("Old", upgraded.getJSONObject("entries").getJSONObject("t").getString("title"));
        assertEquals(1, index.count());
        assertEquals(0, index.totalExportBytes());
        assertTrue(index.summary().contains("\n• Old\n"));
    }

    @Test
    public void unknownOrUnreadableIndexIsRefusedAndLeftUntouched() throws Exception {
        // A different format, truncated JSON and an object without format each make open throw,
        // and the file keeps its exact bytes. A null tree URI throws too.
        for (String content : new String[] {"{\"format\":\"other\",\"version\":1}", "{\"entries\": [", "{}"}) {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            Files.write(onDisk(ExportIndex.INDEX_NAME).toPath(), bytes);
            assertThrows(IOException.class, this::open);
            assertArrayEquals(bytes, Files.readAllBytes(onDisk(ExportIndex.INDEX_NAME).toPath()));
        }
        assertThrows(IOException.class, () -> ExportIndex.open(context, null));
    }

    /**
     * With five songs, the summary lists four titles and sums up the rest as …and 1 more songs.
     */
    @Test
    public void summaryListsFourTitles() throws Exception {
        ExportIndex index = open();
        for (int i = 1; i <= 5; i++) export(index, "t" + i, "Song " + i, "A");
        assertTrue(index.summary().contains("\n• Song 4 — A\n…and 1 more songs.\n"));
    }

    @Test
    public void recordedTrackIsFoundAgain() throws Exception {
        ExportIndex index = open();
        Uri audio = export(index, "t1", "Song", "Artist");
        // Creating a document that already exists returns the existing URI.
        assertEquals(audio, index.createDocumentInPath("audio/flac", "Song.flac", "Tracks", "Artist"));
        assertEquals(audio, index.existingDocument("t1"));
        assertEquals("Tracks/Artist/Song.flac", index.relativePathFromRoot("t1"));
        assertTrue(index.sameFingerprint("t1", "fp-t1"));
        assertFalse(index.sameFingerprint("t1", "other"));
        assertEquals("Song", index.trackEntries().get(0).getString("title"));
        try (InputStream in = index.openTrackInput("t1")) {
            assertEquals("audio of Song", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // createDocument at the root behaves the same way, and the file really appears on disk.
        Uri atRoot = index.createDocument("text/plain", "notes.txt");
        assertEquals(atRoot, index.createDocument("text/plain", "notes.txt"));
        assertTrue(onDisk("notes.txt").isFile());
        // An empty track key is refused with IOException.
        assertThrows(IOException.class, () -> index.record("", "fp", audio, "a", "", "", "", 0, "", 0, false));

        // Once the audio behind the record is deleted, the reopened index reports no document and
        // cannot open the track.
        assertTrue(onDisk("Tracks/Artist/Song.flac").delete());
        ExportIndex reopened = open();
        assertNull(reopened.existingDocument("t1"));
        assertThrows(IOException.class, () -> reopened.openTrackInput("t1"));
        assertNull(reopened.existingDocument("unknown"));
    }

    /**
     * The shorter record overload updates the fingerprint and size but keeps the stored relative
     * path and the lyrics fields written earlier.
     */
    @Test
    public void recordingAgainKeepsTheLyricFields() throws Exception {
        ExportIndex index = open();
        Uri audio = export(index, "t1", "Song", "Artist");
        index.writeLyrics("t1", lyrics("la"), "[00:01.00]la\n", true);
        index.record("t1", "fp2", audio, "Song.flac", "Song", "Artist", "Album", 1000, "flac", 12, false);
        JSONObject entry = index.entry("t1");
        assertEquals("fp2", entry.getString("fingerprint"));
        assertEquals("Tracks/Artist/Song.flac", entry.getString("relativePathFromRoot"));
        assertTrue(entry.getBoolean("lyricsAvailable") && entry.getBoolean("lyricsEmbedded"));
        assertEquals("Lyrics/JSON/t1.json", entry.getString("lyricsJsonFileName"));
        assertTrue(index.hasLyrics("t1"));
    }

    @Test
    public void lyricsSidecarsAreWrittenReadAndRepaired() throws Exception {
        ExportIndex index = open();
        export(index, "spotify:track:1", "Song", "Artist");
        // Colons in the key become underscores in sidecar names. The second write replaces the
        // LRC, leaving one file that holds the second text.
        index.writeLyrics("spotify:track:1", lyrics("first"), "[00:01.00]first\n", false);
        index.writeLyrics("spotify:track:1", lyrics("hello"), "[00:01.00]hello\n", false);
        File lrc = onDisk("Lyrics/LRC/Song [spotify_track_1].lrc");
        assertEquals("[00:01.00]hello\n", new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, onDisk("Lyrics/LRC").list().length);
        // The JSON sidecar still stores the original key with its colons.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(onDisk("Lyrics/JSON/spotify_track_1.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("spotify:track:1", stored.getString("key"));
        assertEquals("hello", index.readLyricsJson("spotify:track:1").getJSONArray("lines").getJSONObject(0).getString("x"));
        assertEquals("[00:01.00]hello\n", index.readLyricsLrc("spotify:track:1"));
        // false was passed for embedded, so lyrics are available but not embedded.
        assertTrue(index.hasLyricsAvailable("spotify:track:1") && !index.hasLyricsEmbedded("spotify:track:1"));
        assertEquals(1, index.lyricsCount());
        assertFalse(index.lyricsSidecarsNeedRepair("spotify:track:1"));

        // Without their recorded ids and names, the sidecars are found by their expected paths.
        JSONObject onDiskIndex = indexOnDisk();
        JSONObject entry = onDiskIndex.getJSONObject("entries").getJSONObject("spotify:track:1");
        // Points the recorded document ids at a missing document and blanks the names, then saves
        // the index for the reopen below.
        for (String key : new String[] {"lyricsJsonDocumentId", "lyricsLrcDocumentId", "lyricsJsonFileName", "lyricsLrcFileName"}) {
            entry.put(key, key.endsWith("Id") ? "root/gone" : "");
        }
        Files.write(onDisk(ExportIndex.INDEX_NAME).toPath(), onDiskIndex.toString().getBytes(StandardCharsets.UTF_8));
        ExportIndex reopened = open();
        assertEquals("hello", reopened.readLyricsJson("spotify:track:1").getJSONArray("lines").getJSONObject(0).getString("x"));
        assertEquals("[00:01.00]hello\n", reopened.readLyricsLrc("spotify:track:1"));
        // Reads still succeed by path, but with the recorded ids and names gone, hasLyrics is
        // false.
        assertFalse(reopened.hasLyrics("spotify:track:1"));

        // After the LRC file is deleted, a fresh index reports that repair is needed and reads the
        // LRC as null.
        assertTrue(lrc.delete());
        assertTrue(open().lyricsSidecarsNeedRepair("spotify:track:1"));
        assertNull(open().readLyricsLrc("spotify:track:1"));
        // Lyrics cannot be written for a key that has no record.
        assertThrows(IOException.class, () -> index.writeLyrics("unknown", lyrics("x"), "x", false));
    }

    @Test
    public void lyricsLookupsAreScheduled() throws Exception {
        ExportIndex index = open();
        export(index, "t1", "Song", "Artist");
        // The first lookup is allowed. After marking, a one-hour interval blocks it while an
        // interval of 0 allows it again, and an unknown key may look up.
        assertTrue(index.shouldLookupLyrics("t1", 3_600_000));
        index.markLyricsLookupAttempted("t1");
        assertFalse(index.shouldLookupLyrics("t1", 3_600_000));
        assertTrue(index.shouldLookupLyrics("t1", 0));
        assertTrue(index.shouldLookupLyrics("unknown", 3_600_000));

        // Retries for missing lyrics keep their own timing: marking the ordinary lookup above did
        // not block them.
        assertTrue(index.shouldRetryMissingLyrics("t1", 3_600_000));
        index.markMissingLyricsLookupAttempted("t1");
        assertFalse(index.shouldRetryMissingLyrics("t1", 3_600_000));
        assertTrue(index.shouldRetryMissingLyrics("t1", 0));

        index.writeLyrics("t1", lyrics("la"), "la", false);
        // Once lyrics are stored, no lookup is needed, even with an interval of 0.
        assertFalse(index.shouldLookupLyrics("t1", 0));
        // Marking an unknown key throws for both kinds of lookup.
        assertThrows(IOException.class, () -> index.markLyricsLookupAttempted("unknown"));
        assertThrows(IOException.class, () -> index.markMissingLyricsLookupAttempted("unknown"));
    }

    @Test
    public void manifestsAreWrittenReusedAndReplaced() throws Exception {
        ExportIndex index = open();
        List<String> ids = Arrays.asList("t1", "t2");
        index.writeCollectionManifest("p1", "spotify:playlist:1", "playlist", "Road Trip [0a1b2c3d].m3u8",
            "Road Trip.m3u8", "#EXTM3U\nA\n", ids, Collections.singletonList("t1"), 1, "Playlists");
        // A second write to the same file name overwrites the manifest. The record takes its name
        // and its export count, the 2 exported ids, from this write.
        index.writeCollectionManifest("p1", "spotify:playlist:1", "playlist", "Road Trip",
            "Road Trip.m3u8", "#EXTM3U\n", ids, ids, 0, "Playlists");
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(onDisk("Playlists/Road Trip.m3u8").toPath()), StandardCharsets.UTF_8));
        JSONObject record = index.collectionEntries().getJSONObject("p1");
        assertEquals("Road Trip", record.getString("name"));
        assertEquals("Playlists", record.getString("relativeFolder"));
        assertEquals(2, record.getInt("exportedTrackCount"));

        // Writing under a new file name deletes the old manifest, leaving one file and one record.
        index.writeCollectionManifest("p1", "spotify:playlist:1", "playlist", "Road Trip",
            "Road Trip 2.m3u8", "#EXTM3U\nB\n", ids, ids, 0, "Playlists");
        assertEquals(Collections.singletonList("Road Trip 2.m3u8"), Arrays.asList(onDisk("Playlists").list()));
        assertEquals(1, open().collectionCount());
        // cleanCollectionName trims and strips a trailing eight-hex code in brackets followed by
        // .m3u8 in any case, even after a line break. Other bracket text such as [xyz] stays.
        assertEquals("Mix", ExportIndex.cleanCollectionName(" Mix\n[0A1B2C3D].M3U8 "));
        assertEquals("Mix [xyz].m3u8", ExportIndex.cleanCollectionName("Mix [xyz].m3u8"));
        // An empty collection key is refused.
        assertThrows(IOException.class, () -> index.writeCollectionManifest("", "", "", "", "a.m3u8", "", ids, ids, 0));
    }

    @Test
    public void singlesAreMergedAndReplaced() throws Exception {
        ExportIndex index = open();
        // Blank and null ids are dropped, repeats merge, and first-seen order is kept, giving a,
        // b, c. The reopened index shows the same.
        index.mergeSingleTrackIds(Arrays.asList("a", "b", " ", null));
        index.mergeSingleTrackIds(Arrays.asList("c", "a"));
        assertEquals("[\"a\",\"b\",\"c\"]", open().singleTrackIds().toString());
        // Replacing drops the blank id but keeps the repeat, so d appears twice.
        index.replaceSingleTrackIds(Arrays.asList("d", "d", ""));
        assertEquals("[\"d\",\"d\"]", index.singleTrackIds().toString());
    }

    @Test
    public void pruningDeletesRemovedTracksAndManifests() throws Exception {
        ExportIndex index = open();
        export(index, "keep", "Kept", "A");
        export(index, "drop", "Dropped", "A");
        index.writeLyrics("drop", lyrics("la"), "la", false);
        // later is listed in both manifests but never exported; p1 records one missing track.
        List<String> ids = Arrays.asList("keep", "drop", "later");
        index.writeCollectionManifest("p1", "", "playlist", "P", "P.m3u8", "#EXTM3U\n", ids, Arrays.asList("keep", "drop"), 1, "Playlists");
        index.writeCollectionManifest("p2", "", "album", "Q", "Q.m3u8", "#EXTM3U\n", ids, ids, 0, "Albums");
        index.replaceSingleTrackIds(Arrays.asList("keep", "drop"));
        // A sidecar that the user deleted by hand is skipped.
        assertTrue(onDisk("Lyrics/LRC/Dropped [drop].lrc").delete());

        // Only drop is removed; p-unknown has no record and is ignored. Its audio and both
        // sidecars are deleted, and p1 loses drop from its exported ids, so 2 of its 3 tracks are
        // now missing. singles shrink to keep.
        assertEquals(1, index.removeTracksNotIn(new HashSet<>(Arrays.asList("keep", "p-unknown"))));
        assertFalse(onDisk("Tracks/A/Dropped.flac").exists());
        assertFalse(onDisk("Lyrics/LRC/Dropped [drop].lrc").exists());
        assertFalse(onDisk("Lyrics/JSON/drop.json").exists());
        assertTrue(onDisk("Tracks/A/Kept.flac").exists());
        JSONObject collection = indexOnDisk().getJSONObject("collections").getJSONObject("p1");
        assertEquals(new JSONArray(Collections.singletonList("keep")).toString(), collection.getJSONArray("exportedTrackIds").toString());
        assertEquals(1, collection.getInt("exportedTrackCount"));
        assertEquals(2, collection.getInt("notYetExportedTrackCount"));
        assertEquals("[\"keep\"]", index.singleTrackIds().toString());
        // A second call finds nothing left to remove.
        assertEquals(0, index.removeTracksNotIn(Collections.singleton("keep")));

        // Manifests outside the set are deleted along with their files, and p1 stays.
        assertEquals(1, index.removeCollectionsNotIn(Collections.singleton("p1")));
        assertFalse(onDisk("Albums/Q.m3u8").exists());
        assertTrue(onDisk("Playlists/P.m3u8").exists());
        assertEquals(1, open().collectionCount());
        // Deleting a null document returns true, and a null keep set removes the one remaining
        // track.
        assertTrue(index.deleteDocument(null));
        assertEquals(1, index.removeTracksNotIn(null));
        assertEquals(0, index.count());
    }

    @Test
    public void legacyFilesAreAdoptedOnlyWhenUnique() throws Exception {
        Files.write(onDisk("Song.mp3").toPath(), new byte[] {1});
        Files.write(onDisk("Twice.mp3").toPath(), new byte[] {1});
        Files.write(onDisk("Twice (1).mp3").toPath(), new byte[] {1});
        ExportIndex index = open();
        // Song.mp3 is the only file with that name, so it is matched. A missing name and the index
        // file itself are not matched.
        Uri legacy = index.uniqueLegacyMatch("Song.mp3");
        assertNotNull(legacy);
        assertNull(index.uniqueLegacyMatch("Missing.mp3"));
        assertNull(index.uniqueLegacyMatch(ExportIndex.INDEX_NAME));
        assertEquals(0, index.nameMatchCount(ExportIndex.INDEX_NAME));
        // Recording with the legacy flag adopts the file. It is no longer offered for adoption,
        // counts once by name, and keeps its root path with no Tracks folder.
        index.record("old", "fp", legacy, "Song.mp3", "Song", "A", "", 0, "mp3", 1, true);
        assertNull(index.uniqueLegacyMatch("Song.mp3"));
        assertEquals(1, index.nameMatchCount("Song.mp3"));
        assertEquals("Song.mp3", index.relativePathFromRoot("old"));
        assertEquals(legacy, index.existingDocument("old"));
    }
}
