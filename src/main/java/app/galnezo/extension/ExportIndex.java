/*
 * Keeps a JSON index file at the top of a user-chosen document tree. The index records each
 * exported audio track, its lyrics sidecar files, playlist and album manifests, and a list of
 * single track IDs. Opening first loads the top-level listing and then reads or creates the index,
 * so every later call relies on root, entries and collectionEntries being set. Folder lookups use
 * per-parent listings cached from the documents provider; files created here are added to those
 * listings, and any successful delete empties the cache so the next lookup queries again. Every
 * method that changes the index ends by calling save(), which rewrites the whole file.
 */
package app.galnezo.extension;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing in the class synchronizes access. The listing cache and the JSON objects are plain
 * fields that every write method changes in place.
 */
final class ExportIndex {
    static final String PREFS = "morphe_download_tools";
    static final String PREF_EXPORT_TREE_URI = "export_tree_uri";
    static final String PREF_AUTO_SYNC = "export_auto_sync";
    static final String PREF_DELETE_REMOVED = "export_delete_removed";
    /**
     * Exact display name of the index document at the tree's top folder. Index discovery, legacy
     * name matching and name counts all skip a file with this name.
     */
    static final String INDEX_NAME = "GalneZo Export Index.json";

    /**
     * Written into every save. An index read with a lower version, or one lacking the collections
     * object or the singles array, is upgraded once while loading.
     */
    private static final int VERSION = 4;
    /**
     * The loader requires this value in the format field. Any other value makes open fail instead
     * of writing over the file.
     */
    private static final String FORMAT = "galnezo-export-index";
    /**
     * A record whose lyricsLookupVersion is below this number counts as never looked up. Raising
     * it therefore makes every track eligible for one new lyrics lookup.
     */
    private static final int LYRICS_LOOKUP_VERSION = 2;

    private final Context context;
    private final ContentResolver resolver;
    /**
     * Tree URI granted for the export folder. Every document URI in this class is built from it
     * plus a document ID.
     */
    private final Uri tree;
    /**
     * Document ID of the tree's top folder. The index and all top-level files live directly under
     * it.
     */
    private final String parentDocumentId;
    private final Uri parent;
    /**
     * Listing of the top folder only, used for finding the index and for legacy name matching. It
     * is a separate list from the cached copy, because deleteDocument clears the cache but only
     * edits this list.
     */
    private final List<Child> children = new ArrayList<>();
    /**
     * Listings keyed by parent document ID and filled lazily by childrenForParent. Files created
     * here are appended to them, and any successful delete empties the whole map.
     */
    private final Map<String, List<Child>> childCache = new HashMap<>();
    private Uri indexUri;
    /**
     * root is the whole index. entries maps track ID to its record, and collectionEntries maps
     * collection ID to its manifest; save() puts both back into root before writing.
     */
    private JSONObject root;
    private JSONObject entries;
    private JSONObject collectionEntries;

    /**
     * Order matters: loadChildren must run first, because loadOrCreateIndex searches the top
     * listing for the index file.
     */
    private ExportIndex(Context context, Uri tree) throws Exception {
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();
        this.tree = tree;
        this.parentDocumentId = DocumentsContract.getTreeDocumentId(tree);
        this.parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentDocumentId);
        loadChildren();
        loadOrCreateIndex();
    }

    static ExportIndex open(Context context, Uri tree) throws Exception {
        // A null tree is reported as an IOException with a readable message instead of failing
        // inside the constructor.
        if (tree == null) throw new IOException("No export folder has been selected.");
        return new ExportIndex(context, tree);
    }

    /**
     * Resets both the top list and the whole cache. It then seeds the cache with a copy of the top
     * list, so the two lists can be edited independently.
     */
    private void loadChildren() throws Exception {
        children.clear();
        childCache.clear();
        children.addAll(queryChildren(parentDocumentId));
        childCache.put(parentDocumentId, new ArrayList<>(children));
    }

    /**
     * Returns the list object held in the cache itself. A caller that deletes while iterating must
     * copy it first, as deleteDuplicateDocumentsInFolder does.
     */
    private List<Child> childrenForParent(String parentId) throws Exception {
        List<Child> cached = childCache.get(parentId);
        if (cached != null) return cached;
        List<Child> fresh = queryChildren(parentId);
        childCache.put(parentId, fresh);
        return fresh;
    }

    /**
     * Appends a newly created document to its parent's cached listing only if that listing is
     * already loaded; an unloaded parent picks the file up when first queried. The top list is
     * checked by ID, so the same document is not added twice.
     */
    private void rememberChild(String parentId, Child child) {
        List<Child> cached = childCache.get(parentId);
        if (cached != null) cached.add(child);
        if (parentDocumentId.equals(parentId)) {
            boolean exists = false;
            for (Child existing : children) if (existing.id.equals(child.id)) { exists = true; break; }
            if (!exists) children.add(child);
        }
    }

    /**
     * Walks every path segment except the last through directory listings and returns the ID of
     * the folder that would hold the last segment. It returns null as soon as a folder is missing
     * and never creates one. For Tracks/Rock/song.mp3 it resolves Tracks, then Rock; for song.mp3
     * or an empty path the loop runs zero times and the top folder ID is returned.
     */
    private String parentIdForRelativePath(String relativePath) throws Exception {
        // Backslashes become slashes and leading slashes are removed. A backslash-separated path
        // and a slash-prefixed path therefore resolve to the same folder.
        String normalized = relativePath == null ? "" : relativePath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        String[] parts = normalized.isEmpty() ? new String[0] : normalized.split("/");
        String currentParentId = parentDocumentId;
        for (int i = 0; i < Math.max(0, parts.length - 1); i++) {
            Child directory = null;
            for (Child child : childrenForParent(currentParentId)) {
                // Only directories match, so a file that shares a folder's name is skipped.
                if (parts[i].equals(child.name) && Document.MIME_TYPE_DIR.equals(child.mime)) {
                    directory = child;
                    break;
                }
            }
            if (directory == null) return null;
            currentParentId = directory.id;
        }
        return currentParentId;
    }

    /**
     * Lists the direct children of one folder through the provider's child-documents URI. Rows
     * without a document ID are dropped, null names and MIME types become empty strings, and a
     * missing or null size becomes -1.
     */
    private List<Child> queryChildren(String parentId) throws Exception {
        List<Child> result = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] columns = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE
        };
        try (Cursor cursor = resolver.query(childrenUri, columns, null, null, null)) {
            // A null cursor is treated as a failure, not as an empty folder. Callers therefore
            // never mistake an unlistable folder for one with no exports.
            if (cursor == null) throw new IOException("The selected folder cannot be listed by Android.");
            // getColumnIndex returns -1 for a column the provider did not return, and each read
            // below checks for that.
            int idIndex = cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
            int nameIndex = cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
            int mimeIndex = cursor.getColumnIndex(Document.COLUMN_MIME_TYPE);
            int sizeIndex = cursor.getColumnIndex(Document.COLUMN_SIZE);
            while (cursor.moveToNext()) {
                String documentId = idIndex >= 0 ? cursor.getString(idIndex) : null;
                if (documentId == null) continue;
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                String mime = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
                long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : -1;
                result.add(new Child(documentId, name == null ? "" : name, mime == null ? "" : mime, size));
            }
        }
        return result;
    }

    /**
     * Finds the index by exact name among top-level non-directory children; the first match wins.
     * An existing file must parse as JSON and carry the expected format marker, or open fails
     * without writing anything. With no such file, a fresh index is built and saved at once.
     */
    private void loadOrCreateIndex() throws Exception {
        for (Child child : children) {
            if (INDEX_NAME.equals(child.name) && !Document.MIME_TYPE_DIR.equals(child.mime)) {
                indexUri = documentUri(child.id);
                break;
            }
        }
        if (indexUri != null) {
            try (InputStream in = resolver.openInputStream(indexUri)) {
                if (in == null) throw new IOException("The export index could not be opened.");
                String json = new String(readAll(in), StandardCharsets.UTF_8);
                root = new JSONObject(json);
                // An index with another format is rejected before any field is used, so nothing is
                // ever saved over it.
                if (!FORMAT.equals(root.optString("format"))) {
                    throw new IOException("The selected folder contains an unknown GalneZo export index; it was left untouched.");
                }
                entries = root.optJSONObject("entries");
                // Missing entries or collections objects are replaced by empty ones in memory.
                // They reach the file on the next save.
                if (entries == null) entries = new JSONObject();
                collectionEntries = root.optJSONObject("collections");
                if (collectionEntries == null) collectionEntries = new JSONObject();
            } catch (JSONException e) {
                throw new IOException("The GalneZo export index is unreadable. It was left untouched to protect your history.", e);
            }
        } else {
            root = new JSONObject();
            entries = new JSONObject();
            collectionEntries = new JSONObject();
            root.put("format", FORMAT);
            root.put("version", VERSION);
            root.put("appPackage", "app.galnezo.stable");
            root.put("appVersion", "2.3.0");
            root.put("createdAt", System.currentTimeMillis());
            root.put("entries", entries);
            root.put("collections", collectionEntries);
            // The document is created only after root is fully built, so the first save writes a
            // complete index.
            indexUri = DocumentsContract.createDocument(resolver, parent, "application/json", INDEX_NAME);
            if (indexUri == null) throw new IOException("Android could not create the export index in this folder.");
            save();
        }
        // Upgrade step for both paths: an older version, a missing collections object or a missing
        // singles array triggers one more save that stamps the current version. A freshly created
        // index has no singles array yet, so creation always saves twice.
        if (root.optInt("version", 1) < VERSION || root.optJSONObject("collections") == null || root.optJSONArray("singles") == null) {
            root.put("version", VERSION);
            root.put("collections", collectionEntries);
            if (root.optJSONArray("singles") == null) root.put("singles", new JSONArray());
            save();
        }
    }

    /**
     * Number of track records, counted from the in-memory entries object.
     */
    int count() { return entries.length(); }

    int collectionCount() { return collectionEntries.length(); }

    /**
     * Removes every track record whose ID is not in the retained set, along with its audio, JSON
     * lyrics and LRC files. It then drops those IDs from each collection's exportedTrackIds and
     * from singles. A null set retains nothing, so every record is removed. Returns how many
     * records were removed; when none are, it returns 0 without saving.
     */
    int removeTracksNotIn(Set<String> retainedTrackIds) throws Exception {
        if (retainedTrackIds == null) retainedTrackIds = Collections.emptySet();
        // IDs are gathered first and removed afterwards, so the keys iterator is never in use
        // while entries is being edited.
        List<String> removed = new ArrayList<>();
        Iterator<String> iterator = entries.keys();
        while (iterator.hasNext()) {
            String trackId = iterator.next();
            if (!retainedTrackIds.contains(trackId)) removed.add(trackId);
        }
        if (removed.isEmpty()) return 0;

        for (String trackId : removed) {
            JSONObject entry = entries.optJSONObject(trackId);
            if (entry == null) continue;
            // A failed delete throws before save runs, so the index file on disk still lists every
            // record. Documents already deleted during this call stay deleted.
            deleteRecordedDocument(entry.optString("documentId", ""));
            deleteRecordedDocument(entry.optString("lyricsJsonDocumentId", ""));
            deleteRecordedDocument(entry.optString("lyricsLrcDocumentId", ""));
            entries.remove(trackId);
        }

        Iterator<String> collectionKeys = collectionEntries.keys();
        while (collectionKeys.hasNext()) {
            JSONObject collection = collectionEntries.optJSONObject(collectionKeys.next());
            if (collection == null) continue;
            JSONArray exported = collection.optJSONArray("exportedTrackIds");
            if (exported == null) continue;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < exported.length(); i++) {
                String id = exported.optString(i, "");
                // removed is a list, so each membership check is a linear scan.
                if (!removed.contains(id)) kept.put(id);
            }
            collection.put("exportedTrackIds", kept);
            // Example: a collection with 10 trackIds and 7 exported IDs kept gets
            // exportedTrackCount 7 and notYetExportedTrackCount 3. The max keeps the count at zero
            // when exported IDs outnumber trackIds.
            collection.put("exportedTrackCount", kept.length());
            JSONArray ids = collection.optJSONArray("trackIds");
            collection.put("notYetExportedTrackCount", Math.max(0, (ids == null ? 0 : ids.length()) - kept.length()));
        }

        JSONArray singles = root.optJSONArray("singles");
        if (singles != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < singles.length(); i++) {
                String id = singles.optString(i, "");
                if (!removed.contains(id)) kept.put(id);
            }
            root.put("singles", kept);
        }
        save();
        return removed.size();
    }

    /**
     * Same pattern for collection manifests: each manifest not retained has its recorded playlist
     * file deleted and its record removed. The index is saved only when something was removed. The
     * tracks the collection refers to are left alone.
     */
    int removeCollectionsNotIn(Set<String> retainedCollectionIds) throws Exception {
        if (retainedCollectionIds == null) retainedCollectionIds = Collections.emptySet();
        List<String> removed = new ArrayList<>();
        Iterator<String> iterator = collectionEntries.keys();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (!retainedCollectionIds.contains(id)) removed.add(id);
        }
        for (String id : removed) {
            JSONObject entry = collectionEntries.optJSONObject(id);
            // deleteRecordedDocument throws when a delete fails, which ends the loop before save.
            if (entry != null) deleteRecordedDocument(entry.optString("documentId", ""));
            collectionEntries.remove(id);
        }
        if (!removed.isEmpty()) save();
        return removed.size();
    }

    /**
     * Replaces the singles list outright, skipping null and blank IDs; null input leaves it empty.
     * mergeSingleTrackIds, by contrast, keeps the IDs already stored.
     */
    void replaceSingleTrackIds(Iterable<String> trackIds) throws Exception {
        JSONArray singles = new JSONArray();
        if (trackIds != null) {
            for (String id : trackIds) if (id != null && !id.trim().isEmpty()) singles.put(id);
        }
        root.put("singles", singles);
        save();
    }

    /**
     * Empty IDs and documents that no longer exist are skipped silently. Only a document that
     * exists but cannot be deleted is an error.
     */
    private void deleteRecordedDocument(String documentId) throws Exception {
        if (documentId == null || documentId.isEmpty()) return;
        Uri uri = documentUri(documentId);
        if (!documentExists(uri)) return;
        if (!deleteDocument(uri)) throw new IOException("Android could not delete an exported file. The remaining export records were kept.");
    }

    /**
     * Counts records flagged lyricsAvailable. It trusts the flag and does not check whether the
     * sidecar files still exist.
     */
    int lyricsCount() {
        Iterator<String> it = entries.keys();
        int count = 0;
        while (it.hasNext()) {
            JSONObject e = entries.optJSONObject(it.next());
            if (e != null && e.optBoolean("lyricsAvailable", false)) count++;
        }
        return count;
    }

    /**
     * Stricter than hasLyricsAvailable: the flag must be set, a JSON sidecar ID must be recorded,
     * and the provider must still return that document. Any failure, including a lost permission,
     * reads as false.
     */
    boolean hasLyrics(String key) {
        JSONObject e = entry(key);
        if (e == null || !e.optBoolean("lyricsAvailable", false)) return false;
        String jsonId = e.optString("lyricsJsonDocumentId", "");
        if (jsonId.isEmpty()) return false;
        try {
            return documentExists(documentUri(jsonId));
        } catch (Throwable ignored) { return false; }
    }

    boolean hasLyricsEmbedded(String key) {
        JSONObject e = entry(key);
        return e != null && e.optBoolean("lyricsEmbedded", false);
    }

    /**
     * Decides whether a track should get a lyrics lookup now. A missing record or an older lookup
     * version means yes; lyrics whose JSON still reads and validates mean no. Otherwise the answer
     * is yes only when no attempt is recorded or the last one is at least retryAfterMs old.
     * Example: retryAfterMs 86400000 with an attempt one hour ago gives false.
     */
    boolean shouldLookupLyrics(String key, long retryAfterMs) {
        JSONObject e = entry(key);
        if (e == null) return true;
        if (e.optInt("lyricsLookupVersion", 0) < LYRICS_LOOKUP_VERSION) return true;
        if (e.optBoolean("lyricsAvailable", false)) {
            // A read error falls through to the retry timing instead of failing the check.
            try { if (readLyricsJson(key) != null) return false; } catch (Throwable ignored) { }
        }
        long attemptedAt = e.optLong("lyricsLookupAttemptedAt", 0L);
        return attemptedAt <= 0L || System.currentTimeMillis() - attemptedAt >= retryAfterMs;
    }

    /**
     * Stamps the attempt time and the current lookup version, so shouldLookupLyrics waits
     * retryAfterMs before saying yes again. It needs an existing track record, because lyrics
     * state lives inside that record.
     */
    void markLyricsLookupAttempted(String key) throws Exception {
        JSONObject e = entry(key);
        if (e == null) throw new IOException("Cannot record a lyrics lookup before the audio export record exists for " + key);
        e.put("lyricsLookupAttemptedAt", System.currentTimeMillis());
        e.put("lyricsLookupVersion", LYRICS_LOOKUP_VERSION);
        entries.put(key, e);
        save();
    }

    /**
     * Separate retry timer for repairing missing lyrics, with its own timestamp field. It ignores
     * the lookup version and the lyricsAvailable flag.
     */
    boolean shouldRetryMissingLyrics(String key, long retryAfterMs) {
        JSONObject e = entry(key);
        if (e == null) return true;
        long attemptedAt = e.optLong("lyricsRepairLookupAttemptedAt", 0L);
        return attemptedAt <= 0L || System.currentTimeMillis() - attemptedAt >= retryAfterMs;
    }

    void markMissingLyricsLookupAttempted(String key) throws Exception {
        JSONObject e = entry(key);
        if (e == null) throw new IOException("Cannot record a missing-lyrics repair before the audio export record exists for " + key);
        e.put("lyricsRepairLookupAttemptedAt", System.currentTimeMillis());
        entries.put(key, e);
        save();
    }

    /**
     * Reads the archived lyrics JSON in two stages: first by the recorded document ID, then by
     * path. The path stage tries the recorded lyricsJsonFileName and then the default Lyrics/JSON
     * path built from the track token. Content that parses but fails LyricsStore.validLyricsJson
     * counts as missing. Errors in the path stage are logged and give null instead of being
     * thrown.
     */
    JSONObject readLyricsJson(String key) throws IOException {
        JSONObject e = entry(key);
        if (e == null) return null;
        String jsonId = e.optString("lyricsJsonDocumentId", "");
        if (!jsonId.isEmpty()) {
            try (InputStream in = resolver.openInputStream(documentUri(jsonId))) {
                if (in != null) {
                    JSONObject lyrics = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                    if (LyricsStore.validLyricsJson(lyrics)) return lyrics;
                }
            } catch (Throwable readError) {
                Log.w("GalnezoStoragePatch", "Could not read indexed portable lyrics JSON for " + key + "; trying its path", readError);
            }
        }
        String indexedName = e.optString("lyricsJsonFileName", "");
        String fallback = "Lyrics/JSON/" + safeTrackFileToken(key) + ".json";
        try {
            if (indexedName.isEmpty()) indexedName = fallback;
            Uri document = findDocumentAtRelativePath(indexedName);
            // The default path is tried second only when it differs from the recorded name, so the
            // same path is never searched twice.
            if (document == null && !fallback.equals(indexedName)) document = findDocumentAtRelativePath(fallback);
            if (document == null) return null;
            try (InputStream in = resolver.openInputStream(document)) {
                if (in == null) return null;
                JSONObject lyrics = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                return LyricsStore.validLyricsJson(lyrics) ? lyrics : null;
            }
        } catch (Throwable error) {
            Log.w("GalnezoStoragePatch", "Could not read portable lyrics JSON for " + key, error);
            return null;
        }
    }

    /**
     * Same two-stage lookup for the LRC text. The fallback name comes from the audio file name and
     * the track ID; for example Tracks/Song.mp3 with ID t1 gives Song [t1].lrc. The text is
     * returned without validation, so an empty file gives an empty string.
     */
    String readLyricsLrc(String key) throws IOException {
        JSONObject e = entry(key);
        if (e == null) return null;
        String lrcId = e.optString("lyricsLrcDocumentId", "");
        if (!lrcId.isEmpty()) {
            try (InputStream in = resolver.openInputStream(documentUri(lrcId))) {
                // A null stream by ID is not returned; the method moves on to the path lookup.
                if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
            } catch (Throwable readError) {
                Log.w("GalnezoStoragePatch", "Could not read indexed portable LRC for " + key + "; trying its path", readError);
            }
        }
        String indexedName = e.optString("lyricsLrcFileName", "");
        String fallback = "Lyrics/LRC/" + expectedLyricsLrcName(key, relativePathFromRoot(key));
        try {
            if (indexedName.isEmpty()) indexedName = fallback;
            Uri document = findDocumentAtRelativePath(indexedName);
            if (document == null && !fallback.equals(indexedName)) document = findDocumentAtRelativePath(fallback);
            if (document == null) return null;
            try (InputStream in = resolver.openInputStream(document)) {
                return in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Throwable error) {
            Log.w("GalnezoStoragePatch", "Could not read portable LRC lyrics for " + key, error);
            return null;
        }
    }

    /**
     * Writes the LRC file and the JSON archive for a track and points its record at them. Invalid
     * JSON or a blank LRC makes it return without doing anything. Both files are written and the
     * record saved before any cleanup, so a failure while deleting old or duplicate files is only
     * logged.
     */
    void writeLyrics(String key, JSONObject lyricsJson, String lrc, boolean embedded) throws Exception {
        if (!LyricsStore.validLyricsJson(lyricsJson) || lrc == null || lrc.trim().isEmpty()) return;
        JSONObject existing = entries.optJSONObject(key);
        if (existing == null) throw new IOException("Cannot save lyrics before audio export record exists for " + key);

        // The LRC name comes from the audio's own path, so a track record without a path cannot
        // get lyrics.
        String relativePath = relativePathFromRoot(key);
        if (relativePath.isEmpty()) throw new IOException("Exported audio path is missing for lyrics sidecar " + key);
        String[] parts = relativePath.split("/");
        String audioStem = parts[parts.length - 1];
        int dot = audioStem.lastIndexOf('.');
        if (dot > 0) audioStem = audioStem.substring(0, dot);
        String legacyLrcName = audioStem + ".lrc";
        // The track token is added in brackets unless the stem already ends with it, so two tracks
        // with the same audio name get different LRC files. Example: Tracks/Song.mp3 for ID t1
        // gives Song [t1].lrc, and Song [t1].mp3 gives the same name.
        String uniqueStem = audioStem.endsWith(" [" + safeTrackFileToken(key) + "]")
            ? audioStem : audioStem + " [" + safeTrackFileToken(key) + "]";
        String lrcName = uniqueStem + ".lrc";

        // The previous sidecar IDs are read before writing, so files at old locations can be
        // removed after the record is updated.
        String oldLrcDocumentId = existing.optString("lyricsLrcDocumentId", "");
        String oldJsonDocumentId = existing.optString("lyricsJsonDocumentId", "");
        Uri lrcFolder = ensureFolderPath("Lyrics", "LRC");
        // An LRC file with the same name already in the folder is reused and overwritten instead
        // of creating a second one.
        Uri lrcDocument = findDocumentInFolder(lrcFolder, lrcName);
        if (lrcDocument == null) {
            lrcDocument = DocumentsContract.createDocument(resolver, lrcFolder, "application/lrc", lrcName);
            if (lrcDocument == null) throw new IOException("Android could not create lyrics sidecar " + lrcName);
            // Registers the new file in the cached listing, so later lookups in this session find
            // it without querying again.
            rememberChild(DocumentsContract.getDocumentId(lrcFolder), new Child(DocumentsContract.getDocumentId(lrcDocument), lrcName, "application/lrc", -1));
        }
        // Mode wt truncates an existing file, so a shorter LRC leaves no old text at its end.
        try (OutputStream out = resolver.openOutputStream(lrcDocument, "wt")) {
            if (out == null) throw new IOException("Could not write lyrics sidecar " + lrcName);
            out.write(lrc.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        Uri jsonFolder = ensureFolderPath("Lyrics", "JSON");
        String jsonName = safeTrackFileToken(key) + ".json";
        Uri json = findDocumentInFolder(jsonFolder, jsonName);
        if (json == null) {
            json = DocumentsContract.createDocument(resolver, jsonFolder, "application/json", jsonName);
            if (json == null) throw new IOException("Android could not create JSON lyrics archive " + jsonName);
            rememberChild(DocumentsContract.getDocumentId(jsonFolder), new Child(DocumentsContract.getDocumentId(json), jsonName, "application/json", -1));
        }
        // Copies the input through its text form, so adding key and at leaves the caller's object
        // unchanged.
        JSONObject archive = new JSONObject(lyricsJson.toString());
        archive.put("key", key);
        archive.put("at", System.currentTimeMillis());
        try (OutputStream out = resolver.openOutputStream(json, "wt")) {
            if (out == null) throw new IOException("Could not write JSON lyrics " + jsonName);
            out.write(archive.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        existing.put("lyricsAvailable", true);
        existing.put("lyricsJsonDocumentId", DocumentsContract.getDocumentId(json));
        existing.put("lyricsLrcDocumentId", DocumentsContract.getDocumentId(lrcDocument));
        existing.put("lyricsJsonFileName", "Lyrics/JSON/" + jsonName);
        existing.put("lyricsLrcFileName", "Lyrics/LRC/" + lrcName);
        existing.put("lyricsSynced", archive.optBoolean("synced", false));
        // A JSON null provider or language is stored as an empty string instead of the literal
        // text null that optString would return for it.
        existing.put("lyricsProvider", archive.isNull("provider") ? "" : archive.optString("provider", ""));
        existing.put("lyricsLanguage", archive.isNull("language") ? "" : archive.optString("language", ""));
        existing.put("lyricsEmbedded", embedded);
        existing.put("lyricsUpdatedAt", System.currentTimeMillis());
        entries.put(key, existing);
        save();

        // Removes other files with the same name in the LRC folder, keeping only the one just
        // written.
        String lrcDocumentId = DocumentsContract.getDocumentId(lrcDocument);
        try {
            deleteDuplicateDocumentsInFolder(lrcFolder, lrcName, lrcDocumentId);
        } catch (Throwable cleanup) {
            Log.w("GalnezoStoragePatch", "Could not clean duplicate LRC files for " + key, cleanup);
        }
        // The previously recorded LRC is deleted only when it is a different document, so
        // rewriting in place never deletes the new file.
        if (!oldLrcDocumentId.isEmpty() && !oldLrcDocumentId.equals(lrcDocumentId)) {
            try {
                deleteRecordedDocument(oldLrcDocumentId);
            } catch (Throwable cleanup) {
                Log.w("GalnezoStoragePatch", "Could not remove the previous LRC sidecar for " + key, cleanup);
            }
        }
        String jsonDocumentId = DocumentsContract.getDocumentId(json);
        try {
            deleteDuplicateDocumentsInFolder(jsonFolder, jsonName, jsonDocumentId);
        } catch (Throwable cleanup) {
            Log.w("GalnezoStoragePatch", "Could not clean duplicate JSON lyrics files for " + key, cleanup);
        }
        if (!oldJsonDocumentId.isEmpty() && !oldJsonDocumentId.equals(jsonDocumentId)) {
            try {
                deleteRecordedDocument(oldJsonDocumentId);
            } catch (Throwable cleanup) {
                Log.w("GalnezoStoragePatch", "Could not remove the previous JSON lyrics file for " + key, cleanup);
            }
        }

        // Remove older sidecar locations: the LRC beside the audio and the flat JSON under Lyrics/.
        int directoryParts = Math.max(0, parts.length - 1);
        // Builds the folder part of the audio path: Tracks/Rock/Song.mp3 gives Tracks and Rock,
        // and a top-level file gives none, which resolves to the top folder. ensureFolderPath
        // creates any of these folders that are missing.
        String[] audioParent = new String[directoryParts];
        if (directoryParts > 0) System.arraycopy(parts, 0, audioParent, 0, directoryParts);
        try {
            deleteDocumentsNamedInFolder(ensureFolderPath(audioParent), legacyLrcName);
        } catch (Throwable cleanup) {
            Log.w("GalnezoStoragePatch", "Could not remove old adjacent LRC sidecars for " + key, cleanup);
        }
        try {
            deleteDocumentsNamedInFolder(ensureFolderPath("Lyrics"), jsonName);
        } catch (Throwable cleanup) {
            Log.w("GalnezoStoragePatch", "Could not remove the legacy JSON lyrics file for " + key, cleanup);
        }
    }

    /**
     * Turns a track ID into a file-name token: every character other than letters, digits, dot,
     * underscore and hyphen becomes an underscore, so ab:c/1 becomes ab_c_1. A result that would
     * be empty, . or .. is replaced by the hex hash of the value, with null hashed as the text
     * null. Tokens longer than 120 characters are cut to 120.
     */
    private static String safeTrackFileToken(String value) {
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) clean = Integer.toHexString(String.valueOf(value).hashCode());
        return clean.length() > 120 ? clean.substring(0, 120) : clean;
    }

    /**
     * Returns deep copies made through text, so callers can edit them without touching the index.
     * Values that are not objects are skipped.
     */
    List<JSONObject> trackEntries() throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        Iterator<String> it = entries.keys();
        while (it.hasNext()) {
            JSONObject e = entries.optJSONObject(it.next());
            if (e != null) result.add(new JSONObject(e.toString()));
        }
        return result;
    }

    /**
     * A copy made through text, so edits by the caller never reach the stored manifests.
     */
    JSONObject collectionEntries() throws JSONException { return new JSONObject(collectionEntries.toString()); }

    JSONArray singleTrackIds() throws JSONException {
        JSONArray stored = root.optJSONArray("singles");
        return stored == null ? new JSONArray() : new JSONArray(stored.toString());
    }

    /**
     * Appends the new IDs after the stored ones, keeping first-seen order and dropping duplicates
     * and blank IDs. Example: stored a, b merged with b, c gives a, b, c.
     */
    void mergeSingleTrackIds(Iterable<String> trackIds) throws Exception {
        JSONArray existing = singleTrackIds();
        Set<String> merged = new LinkedHashSet<>();
        for (int i = 0; i < existing.length(); i++) {
            String id = existing.optString(i, "");
            if (!id.isEmpty()) merged.add(id);
        }
        if (trackIds != null) for (String id : trackIds) if (id != null && !id.trim().isEmpty()) merged.add(id);
        JSONArray updated = new JSONArray();
        for (String id : merged) updated.put(id);
        root.put("singles", updated);
        save();
    }

    /**
     * Sums exportedBytes over all records; negative values count as zero.
     */
    long totalExportBytes() {
        long total = 0;
        Iterator<String> it = entries.keys();
        while (it.hasNext()) {
            JSONObject e = entries.optJSONObject(it.next());
            if (e != null) total += Math.max(0, e.optLong("exportedBytes", 0));
        }
        return total;
    }

    /**
     * Opens the exported audio only after existingDocument confirms it is still listed where the
     * record says. The caller owns the stream and must close it.
     */
    InputStream openTrackInput(String key) throws IOException {
        Uri uri = existingDocument(key);
        if (uri == null) throw new IOException("The exported audio for track " + key + " is missing or the folder permission must be renewed.");
        InputStream input = resolver.openInputStream(uri);
        if (input == null) throw new IOException("Android could not open the exported audio for track " + key + ".");
        return input;
    }

    /**
     * Builds a text summary: totals, up to four sample tracks, and a count of the rest. Values
     * that are not objects are skipped and do not count toward the four, and an artist stored as
     * an empty string leaves out the dash.
     */
    String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Portable export archive: ").append(entries.length()).append(" song record(s), ")
            .append(collectionEntries.length()).append(" playlist/album manifest(s).");
        Iterator<String> it = entries.keys();
        int shown = 0;
        while (it.hasNext() && shown < 4) {
            JSONObject track = entries.optJSONObject(it.next());
            if (track == null) continue;
            String title = track.optString("title", "Untitled");
            String artist = track.optString("artist", "Unknown artist");
            sb.append("\n• ").append(title);
            if (!artist.isEmpty()) sb.append(" — ").append(artist);
            shown++;
        }
        if (entries.length() > shown) sb.append("\n…and ").append(entries.length() - shown).append(" more songs.");
        sb.append("\nMusic is stored once in Tracks/; playlists and albums reference those files.");
        sb.append("\nLyrics: ").append(lyricsCount()).append(" track(s) in Lyrics/LRC/ and Lyrics/JSON/.");
        sb.append("\nStored beside your exported files; reconnect this same folder after reinstall.");
        return sb.toString();
    }

    /**
     * Returns the live record, not a copy. Edits to it change the index and reach disk on the next
     * save.
     */
    JSONObject entry(String key) { return key == null ? null : entries.optJSONObject(key); }
    /**
     * Prefers relativePathFromRoot and falls back to fileName, turning backslashes into slashes. A
     * missing record gives an empty string.
     */
    String relativePathFromRoot(String key) {
        JSONObject entry = entry(key);
        if (entry == null) return "";
        String path = entry.optString("relativePathFromRoot", "");
        if (path.isEmpty()) path = entry.optString("fileName", "");
        return path.replace('\\', '/');
    }

    /**
     * Checks that the recorded audio is still present: the recorded path selects the folder, and
     * the recorded document ID must appear among that folder's non-directory children. The file
     * name in the path is not compared. Listings come from the cache until it is cleared, so
     * changes made outside this instance may not be seen. Permission and provider errors are
     * rethrown as IOException with a reconnect hint.
     */
    Uri existingDocument(String key) throws IOException {
        JSONObject e = entry(key);
        if (e == null) return null;
        String id = e.optString("documentId", "");
        if (id.isEmpty()) return null;
        String location = e.optString("relativePathFromRoot", "");
        if (location.isEmpty()) location = e.optString("fileName", "");
        try {
            String parentId = parentIdForRelativePath(location);
            if (parentId == null) return null;
            for (Child child : childrenForParent(parentId)) {
                if (id.equals(child.id) && !Document.MIME_TYPE_DIR.equals(child.mime)) return documentUri(id);
            }
            return null;
        } catch (SecurityException error) {
            throw new IOException("Permission to inspect an existing export was lost. Reconnect the export folder.", error);
        } catch (IOException error) {
            // IOExceptions are rethrown unwrapped, so their own messages reach the caller.
            throw error;
        } catch (Exception error) {
            throw new IOException("Android could not inspect the export folder.", error);
        }
    }

    /**
     * Reads only the flag; no file is checked.
     */
    boolean hasLyricsAvailable(String key) {
        JSONObject entry = entry(key);
        return entry != null && entry.optBoolean("lyricsAvailable", false);
    }

    /**
     * True when a track flagged with lyrics lacks its JSON or LRC sidecar at the expected path, or
     * has no audio path to build the LRC name from. Tracks without the flag never need repair.
     * Only the default derived paths are checked, not the recorded file names or IDs.
     */
    boolean lyricsSidecarsNeedRepair(String key) throws IOException {
        JSONObject entry = entry(key);
        if (entry == null || !entry.optBoolean("lyricsAvailable", false)) return false;
        String relativePath = relativePathFromRoot(key);
        if (relativePath.isEmpty()) return true;
        String jsonPath = "Lyrics/JSON/" + safeTrackFileToken(key) + ".json";
        String lrcPath = "Lyrics/LRC/" + expectedLyricsLrcName(key, relativePath);
        try {
            return !documentExistsAtRelativePath(jsonPath) || !documentExistsAtRelativePath(lrcPath);
        } catch (SecurityException error) {
            throw new IOException("Permission to inspect exported lyrics was lost. Reconnect the export folder.", error);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Android could not inspect the exported lyrics folders.", error);
        }
    }

    /**
     * Needs a folder part: a path with no slash, one whose only slash is at the start, or one
     * ending in a slash gives false. A bare name in the top folder therefore never matches.
     */
    private boolean documentExistsAtRelativePath(String relativePath) throws Exception {
        String clean = relativePath == null ? "" : relativePath.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash <= 0 || slash == clean.length() - 1) return false;
        String parentId = parentIdForRelativePath(clean);
        if (parentId == null) return false;
        String name = clean.substring(slash + 1);
        for (Child child : childrenForParent(parentId)) {
            if (name.equals(child.name) && !Document.MIME_TYPE_DIR.equals(child.mime)) return true;
        }
        return false;
    }

    /**
     * Same path rules as documentExistsAtRelativePath, but returns the URI of the first matching
     * file instead of true.
     */
    private Uri findDocumentAtRelativePath(String relativePath) throws Exception {
        String clean = relativePath == null ? "" : relativePath.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash <= 0 || slash == clean.length() - 1) return null;
        String parentId = parentIdForRelativePath(clean);
        if (parentId == null) return null;
        String name = clean.substring(slash + 1);
        for (Child child : childrenForParent(parentId)) {
            if (name.equals(child.name) && !Document.MIME_TYPE_DIR.equals(child.mime)) {
                return documentUri(child.id);
            }
        }
        return null;
    }

    /**
     * Builds the LRC name from the last path segment: it strips the extension after the last dot,
     * keeping a name that starts with a dot whole, then adds the bracketed track token unless it
     * is already there. Example: key t1 with Music/My.Song.flac gives My.Song [t1].lrc.
     */
    private static String expectedLyricsLrcName(String key, String relativePath) {
        String[] parts = relativePath.replace('\\', '/').split("/");
        String name = parts.length == 0 ? "" : parts[parts.length - 1];
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return (name.endsWith(" [" + safeTrackFileToken(key) + "]") ? name : name + " [" + safeTrackFileToken(key) + "]") + ".lrc";
    }

    /**
     * optString without a fallback gives an empty string for a missing key, so an empty
     * fingerprint matches a record that has none.
     */
    boolean sameFingerprint(String key, String fingerprint) {
        JSONObject e = entry(key);
        return e != null && fingerprint.equals(e.optString("fingerprint"));
    }

    /**
     * Looks for a top-level file with exactly this name that no record tracks yet. It returns the
     * URI only when exactly one such file exists and the provider still returns it. Zero or
     * several candidates give null, so an ambiguous name is never adopted.
     */
    Uri uniqueLegacyMatch(String fileName) throws IOException {
        Uri found = null;
        int matches = 0;
        for (Child child : children) {
            if (!fileName.equals(child.name) || Document.MIME_TYPE_DIR.equals(child.mime) || INDEX_NAME.equals(child.name) || isDocumentAlreadyIndexed(child.id)) continue;
            found = documentUri(child.id);
            matches++;
        }
        return matches == 1 && documentExists(found) ? found : null;
    }

    /**
     * A linear scan over all records, so uniqueLegacyMatch costs the number of records times the
     * number of top-level files.
     */
    private boolean isDocumentAlreadyIndexed(String documentId) {
        Iterator<String> it = entries.keys();
        while (it.hasNext()) {
            JSONObject e = entries.optJSONObject(it.next());
            if (e != null && documentId.equals(e.optString("documentId"))) return true;
        }
        return false;
    }

    /**
     * Counts top-level files with this name, excluding directories and the index. Unlike
     * uniqueLegacyMatch, it also counts files that a record already tracks.
     */
    int nameMatchCount(String fileName) {
        int count = 0;
        for (Child child : children) if (fileName.equals(child.name) && !Document.MIME_TYPE_DIR.equals(child.mime) && !INDEX_NAME.equals(child.name)) count++;
        return count;
    }

    /**
     * Deletes a document and, on success, removes it from every cached listing and from the top
     * list. Null counts as already deleted. Failures are logged and reported as false, never
     * thrown.
     */
    boolean deleteDocument(Uri uri) {
        if (uri == null) return true;
        try {
            boolean deleted = DocumentsContract.deleteDocument(resolver, uri);
            if (deleted) {
                String deletedId = DocumentsContract.getDocumentId(uri);
                for (List<Child> cached : childCache.values()) {
                    Iterator<Child> iterator = cached.iterator();
                    while (iterator.hasNext()) if (deletedId.equals(iterator.next().id)) iterator.remove();
                }
                Iterator<Child> iterator = children.iterator();
                while (iterator.hasNext()) if (deletedId.equals(iterator.next().id)) iterator.remove();
                // Drop every cached listing so later lookups query the provider again.
                childCache.clear();
            }
            return deleted;
        }
        catch (Throwable error) { Log.w("GalnezoStoragePatch", "Could not delete generated export document", error); return false; }
    }

    /**
     * Returns an existing top-level file with that name instead of creating a second one; the mime
     * argument plays no part in that match.
     */
    Uri createDocument(String mime, String name) throws Exception {
        Uri existing = findDocumentInPath(name);
        if (existing != null) return existing;
        Uri uri = DocumentsContract.createDocument(resolver, parent, mime, name);
        if (uri == null) throw new IOException("Android could not create " + name);
        String id = DocumentsContract.getDocumentId(uri);
        rememberChild(parentDocumentId, new Child(id, name, mime, -1));
        return uri;
    }

    /**
     * Like createDocument, but inside a chain of folders below the top, creating missing folders
     * first. With folders Tracks and Rock the file ends up in Tracks/Rock.
     */
    Uri createDocumentInPath(String mime, String name, String... folders) throws Exception {
        Uri folder = ensureFolderPath(folders);
        Uri existing = findDocumentInFolder(folder, name);
        if (existing != null) return existing;
        Uri uri = DocumentsContract.createDocument(resolver, folder, mime, name);
        if (uri == null) throw new IOException("Android could not create " + name);
        rememberChild(DocumentsContract.getDocumentId(folder), new Child(DocumentsContract.getDocumentId(uri), name, mime, -1));
        return uri;
    }

    /**
     * Turns line breaks into spaces, then strips one trailing eight-hex-digit tag in brackets
     * followed by .m3u8, ignoring case. Example: Road Trip [0a1b2c3d].m3u8 becomes Road Trip; a
     * name without that exact ending is only trimmed.
     */
    static String cleanCollectionName(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        clean = clean.replaceFirst("(?i)\\s+\\[[0-9a-f]{8}\\]\\.m3u8$", "");
        return clean.trim();
    }

    /**
     * Writes a playlist file for a collection and stores its manifest record. The previously
     * recorded file is reused only when it still exists and both its file name and folder match.
     * Otherwise a file with that name in the target folder is reused, or a new one is created.
     * After saving, a previous file that was not reused is deleted, so moving or renaming a
     * collection leaves one file.
     */
    void writeCollectionManifest(String collectionId, String collectionKey, String type, String displayName, String fileName,
                                 String m3u8, List<String> trackIds, List<String> exportedTrackIds, int notYetExportedTrackCount,
                                 String... folders) throws Exception {
        if (collectionId == null || collectionId.isEmpty()) throw new IOException("Collection ID is missing.");
        Uri folder = ensureFolderPath(folders);
        // The joined folder names are compared with the stored relativeFolder to tell whether the
        // manifest has moved.
        String folderKey = joinPath(folders);
        JSONObject existing = collectionEntries.optJSONObject(collectionId);
        Uri document = null;
        Uri previous = null;
        if (existing != null) {
            String documentId = existing.optString("documentId", "");
            if (!documentId.isEmpty()) {
                Uri probe = documentUri(documentId);
                // Any error while probing the old file is ignored and treated as there being no
                // previous file.
                try { if (documentExists(probe)) previous = probe; } catch (Throwable ignored) { }
            }
            if (previous != null && fileName.equals(existing.optString("fileName", "")) && folderKey.equals(existing.optString("relativeFolder", ""))) document = previous;
        }
        if (document == null) document = findDocumentInFolder(folder, fileName);
        if (document == null) {
            document = DocumentsContract.createDocument(resolver, folder, "audio/x-mpegurl", fileName);
            if (document == null) throw new IOException("Android could not create playlist manifest " + fileName);
            rememberChild(DocumentsContract.getDocumentId(folder), new Child(DocumentsContract.getDocumentId(document), fileName, "audio/x-mpegurl", -1));
        }
        try (OutputStream out = resolver.openOutputStream(document, "wt")) {
            if (out == null) throw new IOException("Could not write playlist manifest " + fileName);
            out.write(m3u8.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // The manifest is rebuilt from the arguments each time, so fields from the old record are
        // not carried over.
        JSONObject manifest = new JSONObject();
        manifest.put("collectionUri", collectionKey == null ? "" : collectionKey);
        manifest.put("type", type == null ? "" : type);
        manifest.put("name", cleanCollectionName(displayName));
        manifest.put("fileName", fileName);
        manifest.put("documentId", DocumentsContract.getDocumentId(document));
        manifest.put("trackIds", new JSONArray(trackIds));
        manifest.put("exportedTrackIds", new JSONArray(exportedTrackIds));
        manifest.put("exportedTrackCount", exportedTrackIds.size());
        manifest.put("notYetExportedTrackCount", notYetExportedTrackCount);
        manifest.put("updatedAt", System.currentTimeMillis());
        manifest.put("relativeFolder", folderKey);
        collectionEntries.put(collectionId, manifest);
        save();
        if (previous != null && !previous.equals(document)) {
            // The result is ignored; deleteDocument only logs failures, and the manifest stays
            // saved either way.
            deleteDocument(previous);
        }
    }

    /**
     * Resolves a chain of folder names from the top folder, creating each one that is missing. A
     * blank name, . or .., or a name containing a slash throws at that step, but folders already
     * created for earlier names stay. With null or no names it returns the top folder.
     */
    private Uri ensureFolderPath(String... folders) throws Exception {
        Uri currentUri = parent;
        String currentDocumentId = parentDocumentId;
        if (folders == null) return currentUri;
        for (String folderName : folders) {
            String name = folderName == null ? "" : folderName.trim();
            if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) throw new IOException("Invalid export folder name: " + folderName);
            Child directory = null;
            for (Child child : childrenForParent(currentDocumentId)) {
                if (name.equals(child.name) && Document.MIME_TYPE_DIR.equals(child.mime)) {
                    directory = child;
                    break;
                }
            }
            if (directory == null) {
                currentUri = DocumentsContract.createDocument(resolver, currentUri, Document.MIME_TYPE_DIR, name);
                if (currentUri == null) throw new IOException("Android could not create folder " + name);
                String createdId = DocumentsContract.getDocumentId(currentUri);
                rememberChild(currentDocumentId, new Child(createdId, name, Document.MIME_TYPE_DIR, -1));
                currentDocumentId = createdId;
            }
            else {
                currentDocumentId = directory.id;
                currentUri = documentUri(currentDocumentId);
            }
        }
        return currentUri;
    }

    /**
     * Returns the first non-directory child with exactly this name in the folder's cached listing.
     */
    private Uri findDocumentInFolder(Uri folderUri, String fileName) throws Exception {
        for (Child child : childrenForParent(DocumentsContract.getDocumentId(folderUri))) {
            if (fileName.equals(child.name) && !Document.MIME_TYPE_DIR.equals(child.mime)) return documentUri(child.id);
        }
        return null;
    }

    private void deleteDocumentsNamedInFolder(Uri folderUri, String fileName) throws Exception {
        deleteDuplicateDocumentsInFolder(folderUri, fileName, null);
    }

    /**
     * Deletes every non-directory child with this name except keepDocumentId; a null
     * keepDocumentId deletes them all. A failed delete is logged and the loop goes on.
     */
    private void deleteDuplicateDocumentsInFolder(Uri folderUri, String fileName, String keepDocumentId) throws Exception {
        // Iterate a copy: deleteDocument edits the cached listings.
        for (Child child : new ArrayList<>(childrenForParent(DocumentsContract.getDocumentId(folderUri)))) {
            if (!fileName.equals(child.name) || Document.MIME_TYPE_DIR.equals(child.mime)) continue;
            if (keepDocumentId != null && keepDocumentId.equals(child.id)) continue;
            if (!deleteDocument(documentUri(child.id))) {
                Log.w("GalnezoStoragePatch", "Could not remove duplicate lyric file " + fileName);
            }
        }
    }

    /**
     * ensureFolderPath creates missing folders, so even this lookup can change the tree.
     */
    private Uri findDocumentInPath(String fileName, String... folders) throws Exception {
        return findDocumentInFolder(ensureFolderPath(folders), fileName);
    }

    private Uri documentUri(String documentId) { return DocumentsContract.buildDocumentUriUsingTree(tree, documentId); }

    /**
     * Joins folder names with slashes, skipping null and empty names; Tracks, an empty name and
     * Rock give Tracks/Rock.
     */
    private static String joinPath(String[] folders) {
        if (folders == null || folders.length == 0) return "";
        StringBuilder text = new StringBuilder();
        for (String folder : folders) {
            if (folder == null || folder.isEmpty()) continue;
            if (text.length() > 0) text.append('/');
            text.append(folder);
        }
        return text.toString();
    }

    void record(String key, String fingerprint, Uri uri, String fileName, String title, String artist, String album,
                long durationMs, String extension, long bytes, boolean legacy) throws Exception {
        // When the track already has a record, its stored path is kept; otherwise the file name
        // serves as the path.
        record(key, fingerprint, uri, fileName, title, artist, album, durationMs, extension, bytes, legacy, entry(key) == null ? fileName : relativePathFromRoot(key));
    }

    void record(String key, String fingerprint, Uri uri, String fileName, String title, String artist, String album,
                long durationMs, String extension, long bytes, boolean legacy, String relativePathFromRoot) throws Exception {
        // Fills the extended fields with empty strings, unverified and kind MUSIC.
        record(key, fingerprint, uri, fileName, title, artist, album, durationMs, extension, bytes, legacy,
            relativePathFromRoot, "", "", "", false, "MUSIC", "", "");
    }

    /**
     * Builds a fresh record from the arguments and replaces any older one, so non-lyrics fields
     * not passed here are dropped. Lyrics fields from the previous record are copied over, so
     * re-exporting the audio keeps its sidecar links and lookup timers.
     */
    void record(String key, String fingerprint, Uri uri, String fileName, String title, String artist, String album,
                long durationMs, String extension, long bytes, boolean legacy, String relativePathFromRoot,
                String albumId, String coverUrl, String source, boolean verified, String kind, String providerId,
                String extensionQuality) throws Exception {
        if (key == null || key.isEmpty()) throw new IOException("The GalneZo track ID is missing; cannot create a reliable sync record.");
        JSONObject entry = new JSONObject();
        entry.put("trackId", key);
        entry.put("fingerprint", fingerprint);
        // Only the document ID is stored; URIs are rebuilt from it and the tree when needed.
        entry.put("documentId", DocumentsContract.getDocumentId(uri));
        entry.put("fileName", fileName);
        // A null path falls back to the file name.
        entry.put("relativePathFromRoot", relativePathFromRoot == null ? fileName : relativePathFromRoot);
        entry.put("title", title == null ? "" : title);
        entry.put("artist", artist == null ? "" : artist);
        entry.put("album", album == null ? "" : album);
        entry.put("albumId", albumId == null ? "" : albumId);
        entry.put("coverUrl", coverUrl == null ? "" : coverUrl);
        entry.put("durationMs", durationMs);
        entry.put("extension", extension == null ? "" : extension);
        entry.put("source", source == null ? "" : source);
        entry.put("verified", verified);
        // A null or empty kind is stored as MUSIC.
        entry.put("kind", kind == null || kind.isEmpty() ? "MUSIC" : kind);
        entry.put("providerId", providerId == null ? "" : providerId);
        entry.put("extensionQuality", extensionQuality == null ? "" : extensionQuality);
        JSONObject previous = entries.optJSONObject(key);
        if (previous != null) {
            for (String sidecarKey : new String[] {
                "lyricsJsonDocumentId", "lyricsLrcDocumentId", "lyricsJsonFileName",
                "lyricsLrcFileName", "lyricsProvider", "lyricsLanguage"
            }) {
                if (previous.has(sidecarKey)) entry.put(sidecarKey, previous.opt(sidecarKey));
            }
            if (previous.has("lyricsUpdatedAt")) entry.put("lyricsUpdatedAt", previous.optLong("lyricsUpdatedAt"));
            if (previous.has("lyricsAvailable")) entry.put("lyricsAvailable", previous.optBoolean("lyricsAvailable"));
            if (previous.has("lyricsSynced")) entry.put("lyricsSynced", previous.optBoolean("lyricsSynced"));
            if (previous.has("lyricsEmbedded")) entry.put("lyricsEmbedded", previous.optBoolean("lyricsEmbedded"));
            if (previous.has("lyricsLookupAttemptedAt")) entry.put("lyricsLookupAttemptedAt", previous.optLong("lyricsLookupAttemptedAt"));
            if (previous.has("lyricsRepairLookupAttemptedAt")) entry.put("lyricsRepairLookupAttemptedAt", previous.optLong("lyricsRepairLookupAttemptedAt"));
            if (previous.has("lyricsLookupVersion")) entry.put("lyricsLookupVersion", previous.optInt("lyricsLookupVersion"));
        }
        entry.put("exportedBytes", bytes);
        entry.put("exportedAt", System.currentTimeMillis());
        entry.put("importedLegacy", legacy);
        entries.put(key, entry);
        save();
    }

    /**
     * Rewrites the full index as UTF-8 JSON indented by two spaces, with mode wt truncating the
     * old file. entries and collectionEntries are put back each time, so root always holds the
     * current objects.
     */
    void save() throws Exception {
        root.put("version", VERSION);
        root.put("entries", entries);
        root.put("collections", collectionEntries);
        root.put("updatedAt", System.currentTimeMillis());
        try (OutputStream out = resolver.openOutputStream(indexUri, "wt")) {
            if (out == null) throw new IOException("The GalneZo export index cannot be written.");
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * True only when the provider returns a row for the uri; for a missing document it returns no
     * cursor. A lost permission becomes an IOException asking to reconnect.
     */
    private boolean documentExists(Uri uri) throws IOException {
        if (uri == null) return false;
        try (Cursor cursor = resolver.query(uri, new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
            if (cursor == null) return false;
            return cursor.moveToFirst();
        }
        catch (SecurityException error) { throw new IOException("Permission to inspect an existing export was lost. Reconnect the export folder.", error); }
    }

    /**
     * Reads to the end of the stream in 16 KiB chunks and returns all the bytes. The caller closes
     * the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) if (read > 0) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    /**
     * One row of a folder listing. size is -1 when the provider gave none, and also for documents
     * this class creates.
     */
    private static final class Child {
        final String id, name, mime; final long size;
        Child(String id, String name, String mime, long size) { this.id = id; this.name = name; this.mime = mime; this.size = size; }
    }
}
