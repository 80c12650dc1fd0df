package com.music.spotui.data.entity

/**
 * Lyrics for a track.
 */
data class Lyrics(
    val lines: List<LyricLine>,
    val synced: Boolean,
    val language: String? = null,
    val provider: String? = null,
    val colors: LyricsColors? = null,
    val uncapped: Boolean = true,
    /**
     * Language the [LyricLine.translation]s are in; null when it is unknown,
     * in which case no translations are offered.
     */
    val translationLanguage: String? = null,
) {
    val isEmpty: Boolean get() = lines.isEmpty()

    /** Whether the song has more than one singer (duet lyrics). */
    val hasDuet: Boolean get() = lines.mapNotNull { it.voice }.filter { it > 0 }.toSet().size > 1

    /** Whether any line carries a pre-rendered romanization. */
    val hasRomanization: Boolean get() = lines.any { !it.romanization.isNullOrBlank() }

    /** Whether any line is timed word-by-word. */
    val wordSynced: Boolean get() = lines.any { it.words != null }

    /**
     * The per-line translations to show, parallel to [lines] (null where a line
     * has none), or null when there aren't any.
     *
     * Translations are only offered when [translationLanguage] matches
     * [uiLanguage] and the lyrics themselves aren't already in [uiLanguage].
     */
    fun translationsFor(uiLanguage: String): List<String?>? {
        // A null language counts as unequal, so lyrics of unknown language still get translations
        // when translationLanguage matches.
        if (!(translationLanguage.sameLanguage(uiLanguage) && !language.sameLanguage(uiLanguage))) {
            return null
        }
        // Blank or whitespace-only translations become null so they count as missing; the list
        // keeps one entry per line.
        val translations = lines.map { it.translation?.trim()?.takeIf { t -> t.isNotEmpty() } }
        // Null when there are no lines or every entry is null.
        return translations.takeIf { t -> t.isNotEmpty() && t.any { it != null } }
    }

    companion object {
        /**
         * Whether two language tags name the same language: compared by primary
         * subtag only (`zh` against `zh-Hant-TW`, `en` against `en_US`).
         * Null or blank on either side is unequal.
         */
        fun String?.sameLanguage(other: String?): Boolean {
            if (this == null || this.isBlank() || other == null || other.isBlank()) return false
            // Cut at the first '-' then '_', so "en_US-x" gives "en"; case is ignored.
            return this.substringBefore('-').substringBefore('_')
                .equals(other.substringBefore('-').substringBefore('_'), ignoreCase = true)
        }
    }
}
