package app.galnezo.extension

import com.music.spotui.data.entity.LyricLine
import com.music.spotui.data.entity.LyricWord
import com.music.spotui.data.entity.Lyrics
import com.music.spotui.data.entity.LyricsColors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LyricsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The lookup stand-in's maps, reached by reflection as LyricsStore reaches them. */
    @Suppress("UNCHECKED_CAST")
    private fun lookupMap(name: String): MutableMap<String, Any> {
        val api = Class.forName("al4")
        return api.getField(name).get(api.getField("a").get(null)) as MutableMap<String, Any>
    }

    private val published get() = lookupMap("b")
    private val inFlight get() = lookupMap("c")

    /** Plays the app's lyrics server: answers the lookup for [key] once it is registered. */
    private fun answer(key: String, result: Any) = thread {
        while (!inFlight.containsKey(key)) Thread.sleep(10)
        published[key] = result
        inFlight.remove(key)
    }

    private fun cacheFile(key: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "lyrics_cache2/$hash.json")
    }

    @Before
    fun clearLookup() {
        published.clear()
        inFlight.clear()
    }

    @Test
    fun obtainEncodesTheLookupsLyricsAndCachesThem() {
        val lyrics = Lyrics(
            listOf(
                LyricLine(1500, "Hola", words = listOf(LyricWord(1500, 1900, "Hola")), translation = "Hello", voice = 1,
                    background = "ooh", backgroundWords = listOf(LyricWord(1600, 1800, "ooh"))),
                LyricLine(3000, " "),
            ),
            synced = true, language = "es", provider = "Musixmatch", colors = LyricsColors(1, 2, 3), translationLanguage = "en",
        )
        val server = answer("spotify:track:1", lyrics)
        val document = LyricsStore.obtain(context, " spotify:track:1 ", "Song", "Artist", "Album", 200_000, null)
        server.join()
        assertEquals("""[{"t":1500,"x":"Hola","w":[[1500,1900,"Hola"]],"tr":"Hello","v":1,"bg":"ooh","bw":[[1600,1800,"ooh"]]}]""",
            document.getJSONArray("lines").toString())
        assertEquals("[1,2,3]", document.getJSONArray("colors").toString())
        assertEquals("es/Musixmatch/en/spotify:track:1", listOf("language", "provider", "trl", "key").joinToString("/") { document.getString(it) })
        assertTrue(document.getBoolean("synced"))
        assertTrue(cacheFile("spotify:track:1").isFile)

        published.clear()
        assertEquals(document.getJSONArray("lines").toString(),
            LyricsStore.obtain(context, "spotify:track:1", "Song", "", "", 0, "").getJSONArray("lines").toString())
        assertTrue(inFlight.isEmpty())
        assertFalse(LyricsStore.requestPrefetch(context, "spotify:track:1", "Song", "", "", 0, "", false))
        assertNull(LyricsStore.obtain(context, " ", "Song", "", "", 0, ""))
    }

    @Test
    fun prefetchStartsALookupWithoutWaiting() {
        assertTrue(LyricsStore.requestPrefetch(context, "t2", "Song", "", "", -1, null, false))
        assertTrue(inFlight.containsKey("t2"))
        assertTrue("a lookup in flight counts as started", LyricsStore.requestPrefetch(context, "t2", "Song", "", "", 0, null, false))
        inFlight.clear()
        published["t2"] = "failed"
        assertFalse(LyricsStore.requestPrefetch(context, "t2", "Song", "", "", 0, null, false))
        assertTrue(LyricsStore.requestPrefetch(context, "t2", "Song", "", "", 0, null, true))
        assertFalse(published.containsKey("t2"))
        assertFalse(LyricsStore.requestPrefetch(context, "", "Song", "", "", 0, null, false))
    }

    @Test
    fun failedLookupEndsTheWaitWithNull() {
        val server = answer("t3", "not found")
        assertNull(LyricsStore.obtain(context, "t3", "Song", "", "", 0, null))
        server.join()
        assertFalse(cacheFile("t3").exists())
    }

    @Test
    fun staleCacheIsDeletedAndRestoredCopyReplacesTheLookup() {
        val portable = LyricsStore.fromLrc("other", "[00:01.00]la", "LRC")
        assertTrue(LyricsStore.restoreNativeCache(context, "t4", portable))
        val file = cacheFile("t4")
        file.writeText(JSONObject(file.readText()).put("at", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).toString())
        assertNull(LyricsStore.readNativeCache(context, "t4"))
        assertFalse(file.exists())

        assertTrue(LyricsStore.requestPrefetch(context, "t4", "Song", "", "", 0, null, false))
        val lookup = inFlight["t4"]!!
        published["t4"] = "failed"
        assertTrue(LyricsStore.restoreNativeCache(context, "t4", portable))
        assertTrue(lookup.javaClass.getField("cancelled").getBoolean(lookup))
        assertTrue(inFlight.isEmpty() && published.isEmpty())
        assertEquals("t4", LyricsStore.readNativeCache(context, "t4").getString("key"))
        assertEquals("other", portable.getString("key"))
        assertFalse(LyricsStore.restoreNativeCache(context, "t5", JSONObject("""{"lines":[{"x":" "}]}""")))
        assertNull(LyricsStore.readNativeCache(context, "t5"))
    }

    @Test
    fun lrcRoundTripsThroughJson() {
        val lrc = "[ti:Song]\r\n[AR:Artist]\n[00:01.5]One\n[00:10.00][01:20.123]Chorus\n\n[00:02.05] Two [x]\n[00:03]\n"
        val document = LyricsStore.fromLrc("k", lrc, "")
        assertEquals("""[{"t":1500,"x":"One"},{"t":10000,"x":"Chorus"},{"t":80123,"x":"Chorus"},{"t":2050,"x":"Two [x]"}]""",
            document.getJSONArray("lines").toString())
        assertTrue(document.getBoolean("synced"))
        assertEquals("LRC", document.getString("provider"))
        assertEquals("[ti:Song]\n[ar:Artist]\n[al:[Al]\n[by:LRC]\n[00:01.50]One\n[00:10.00]Chorus\n[01:20.12]Chorus\n[00:02.05]Two [x]\n",
            LyricsStore.toLrc(document, "Song", "Artist", "[Al]"))
        assertEquals("One\nChorus\nChorus\nTwo [x]", LyricsStore.toPlainText(document))
        val written = LyricsStore.toLrc(document, "", "", "")
        assertEquals(written, LyricsStore.toLrc(LyricsStore.fromLrc("k", written, "LRC"), "", "", ""))

        val plain = LyricsStore.fromLrc("k", "First\n[la:en]\nSecond", null)
        assertFalse(plain.getBoolean("synced"))
        assertEquals(0L, plain.getJSONArray("lines").getJSONObject(1).getLong("t"))
        assertEquals("[by:LRC]\nFirst\nSecond\n", LyricsStore.toLrc(plain, null, " ", null))
        assertNull(LyricsStore.fromLrc("k", "[00:01.00]\n[ti:x]", null))
        assertFalse(LyricsStore.validLyricsJson(JSONObject("""{"lines":[]}""")))
        assertEquals("", LyricsStore.toPlainText(null))
        assertNotNull(LyricsStore.fromLrc("k", "[01:02:50]x", null))
    }
}
