package app.galnezo.extension

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackPolicyTest {
    private val downloaded = setOf("a", "c", "d")
    private val checker: (Any?) -> Boolean = { it in downloaded }

    private fun localIds(ids: List<Any?>, current: String?, checker: Any?) =
        LocalPlaybackPolicy.localIds(ArrayList(ids), current, false, false, false, checker)

    @Test
    fun downloadedSubsetInFirstSeenOrder() {
        assertEquals(listOf("c", "a", "d"), localIds(listOf("c", "b", " ", "a", "c", 7, null, "\u00a0", "d"), "a", checker))
    }

    @Test
    fun normalPathWhenCurrentTrackIsNotLocal() {
        assertNull(localIds(listOf("a", "b"), "b", checker))
        assertNull(localIds(listOf("c"), "a", checker))
        assertNull(localIds(listOf("a"), " ", checker))
        assertNull(localIds(listOf("a"), "a", { _: Any? -> throw IllegalStateException("no index") }))
        assertNull(localIds(listOf("a"), "a", "not a function"))
    }
}
