/*
 * Immutable screen state whose defaults describe a logged-out start; history alone is nullable,
 * unlike jobs.
 */
package com.minelix.careuh

data class UiState(
    val loggedIn: Boolean = false,
    val me: Me? = null,
    val jobs: List<Job> = emptyList(),
    val history: List<Job>? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null
)
