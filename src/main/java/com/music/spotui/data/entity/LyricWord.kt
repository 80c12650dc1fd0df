package com.music.spotui.data.entity

/** One word of a word-synced [LyricLine]. */
data class LyricWord(val startMs: Long, val endMs: Long, val text: String)
