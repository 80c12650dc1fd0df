/*
 * Checks properties the entity classes derive from their data. These are which lyric translations
 * show for a UI language, the duet, romanization and word-sync flags, the podcast byline, show
 * completeness, and the defaults used when catalogue JSON has only required fields.
 */
package app.galnezo.extension

import com.music.spotui.data.entity.AlbumsModel
import com.music.spotui.data.entity.ArtistsModel
import com.music.spotui.data.entity.ContextPageModel
import com.music.spotui.data.entity.LyricLine
import com.music.spotui.data.entity.LyricWord
import com.music.spotui.data.entity.Lyrics
import com.music.spotui.data.entity.Lyrics.Companion.sameLanguage
import com.music.spotui.data.entity.PodcastModel
import com.music.spotui.data.entity.SearchResults
import com.music.spotui.data.entity.ShowPage
import com.music.spotui.data.entity.SongsModel
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitiesTest {
    /**
     * The first translation has spaces to trim, and the second is blank, which translationsFor
     * returns as null. Voices 1 and 2 make a duet.
     */
    private val lines = listOf(
        LyricLine(0, "Hola", translation = " Hello ", voice = 1, words = listOf(LyricWord(0, 300, "Hola"))),
        LyricLine(1000, "Adios", translation = "  ", voice = 2, romanization = "a-di-os"),
    )

    @Test
    fun translationsOnlyForTheUiLanguageWhenTheLyricsAreInAnother() {
        // These are Spanish lyrics with en-US translations. en_GB matches by primary language
        // despite the underscore, and de gets nothing. Lyrics already in English get nothing,
        // while an unknown lyrics language still gets translations. No translation language, or no
        // non-blank translation, gives null.
        val lyrics = Lyrics(lines, synced = true, language = "es", translationLanguage = "en-US")
        assertEquals(listOf("Hello", null), lyrics.translationsFor("en_GB"))
        assertNull(lyrics.translationsFor("de"))
        assertNull(lyrics.copy(language = "EN").translationsFor("en"))
        assertEquals(listOf("Hello", null), lyrics.copy(language = null).translationsFor("en"))
        assertNull(lyrics.copy(translationLanguage = null).translationsFor("en"))
        assertNull(lyrics.copy(lines = listOf(lines[1])).translationsFor("en"))
        // Codes compare case-insensitively by their first subtag, and two blank codes do not
        // match.
        assertTrue("zh".sameLanguage("ZH-Hant-TW"))
        assertFalse(" ".sameLanguage(" "))
    }

    @Test
    fun duetRomanizationAndWordSync() {
        val lyrics = Lyrics(lines, synced = true)
        assertTrue(lyrics.hasDuet && lyrics.hasRomanization && lyrics.wordSynced && !lyrics.isEmpty)
        // Voices 1 and 0 are not a duet, and lines without words or romanization set neither flag.
        val solo = Lyrics(listOf(LyricLine(0, "a", voice = 1), LyricLine(1, "b", voice = 0)), synced = false)
        assertFalse(solo.hasDuet || solo.hasRomanization || solo.wordSynced)
        assertTrue(Lyrics(emptyList(), synced = false).isEmpty)
    }

    @Test
    fun podcastBylineAndShowCompleteness() {
        val show = PodcastModel("s", "Show", "Publisher", "")
        // Narrators alone leave the publisher as the byline. Authors are joined by commas, and
        // narrators follow after a bullet.
        assertEquals("Publisher", show.copy(narrators = listOf("N")).byline)
        assertEquals("A, B", show.copy(authors = listOf("A", "B")).byline)
        assertEquals("A • N, M", show.copy(authors = listOf("A"), narrators = listOf("N", "M")).byline)
        // A show page without items is incomplete, and one item makes it complete.
        assertFalse(ShowPage(show).complete)
        assertTrue(ShowPage(show, items = listOf(SongsModel("e1"))).complete)
    }

    @Test
    fun catalogueDecodedFromRequiredFieldsTakesDefaults() {
        // With only the required keys, every other property takes its default, so the page equals
        // one built from the same four values and tracks.
        val page = Json.decodeFromString(ContextPageModel.serializer(),
            """{"uri":"u","type":"playlist","name":"Mix","coverUri":"c","tracks":[{"id":"t1"}]}""")
        assertEquals(ContextPageModel("u", "playlist", "Mix", "c", tracks = listOf(SongsModel("t1"))), page)
        assertTrue(page.complete && !page.isBlend && page.description.isEmpty())
        assertEquals(ArtistsModel("A", "c", ""), Json.decodeFromString(ArtistsModel.serializer(), """{"name":"A","coverUri":"c"}"""))
        val results = SearchResults(albums = listOf(AlbumsModel("a")))
        assertTrue(results.songs.isEmpty() && results.artists.isEmpty() && results.shows.isEmpty() && results.episodes.isEmpty() && results.playlists.isEmpty())
    }
}
