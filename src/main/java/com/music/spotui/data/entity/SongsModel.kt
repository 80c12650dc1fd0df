/*
 * A track reduced to its id, decodable by kotlinx.serialization inside catalogue JSON.
 */
package com.music.spotui.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class SongsModel(
    val id: String,
)
