package com.music.spotui.data.entity

/** One line of [Lyrics]; times are in milliseconds. */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val words: List<LyricWord>? = null,
    val translation: String? = null,
    val romanization: String? = null,
    /** The singer of a duet line, numbered from 1; null when unknown. */
    val voice: Int? = null,
    /** Background vocals sung over the line. */
    val background: String? = null,
    val backgroundWords: List<LyricWord>? = null,
)
