/*
 * Holds a show or audiobook for display, with byline deriving one credit line from its people
 * fields.
 */
package com.music.spotui.data.entity

data class PodcastModel(
    val id: String,
    val name: String,
    val publisher: String,
    val coverUri: String,
    val description: String = "",
    val rating: Double = 0.0,
    val saved: Boolean = false,
    /** Authors and narrators, when this show is an audiobook. */
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val audiobook: Boolean = false,
) {
    constructor() : this("", "", "", "")

    val byline: String
        get() = when {
            // Authors [A, B] with narrator [C] give "A, B • C"; without authors, publisher wins
            // even when narrators exist.
            authors.isNotEmpty() && narrators.isNotEmpty() ->
                authors.joinToString(", ") + " • " + narrators.joinToString(", ")
            authors.isNotEmpty() -> authors.joinToString(", ")
            else -> publisher
        }
}
