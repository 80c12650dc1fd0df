/*
 * An album reduced to its id, compared by value as a data class.
 */
package com.music.spotui.data.entity

data class AlbumsModel(
    val id: String,
)
