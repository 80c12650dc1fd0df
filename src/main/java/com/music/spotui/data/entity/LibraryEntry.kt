/*
 * A library entry reduced to its id, with value equality.
 */
package com.music.spotui.data.entity

data class LibraryEntry(
    val id: String,
)
