package com.music.spotui.data.entity

/** A show page: the show header plus its items. */
data class ShowPage(
    val show: PodcastModel,
    val items: List<SongsModel> = emptyList(),
    val audiobook: Boolean = false,
    val coverUri: String = "",
) {
    /**
     * False whenever items is empty, including a show that has none.
     */
    val complete: Boolean get() = items.isNotEmpty()
}
