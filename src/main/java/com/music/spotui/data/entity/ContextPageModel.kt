/*
 * Serializable value type describing a page by uri, type, name and cover, with owner details and a
 * list of SongsModel tracks.
 */
package com.music.spotui.data.entity

import kotlinx.serialization.Serializable

/**
 * Only uri, type, name and coverUri are required; omitted fields become empty strings, no tracks,
 * complete true and the other flags false.
 */
@Serializable
data class ContextPageModel(
    val uri: String,
    val type: String,
    val name: String,
    val coverUri: String,
    val description: String = "",
    val ownerName: String = "",
    val ownerAvatar: String = "",
    val ownerUri: String = "",
    val metaLine: String = "",
    val explicit: Boolean = false,
    val tracks: List<SongsModel> = emptyList(),
    val complete: Boolean = true,
    val isBlend: Boolean = false,
    val canLeave: Boolean = false,
)
