/*
 * Serializable value type holding an artist's name, cover URI and optional id.
 */
package com.music.spotui.data.entity

import kotlinx.serialization.Serializable

@Serializable
data class ArtistsModel(
    val name: String,
    val coverUri: String,
    val id: String = "",
) {
    /**
     * No-argument constructor fills all three fields with empty strings.
     */
    constructor() : this("", "", "")
}
