package com.music.spotui.data.entity

/** Color palette for displaying lyrics. */
data class LyricsColors(val background: Int, val text: Int, val highlight: Int)
