/*
 * Closed set of player states: seven singleton objects, plus Blocked, whose reason string makes
 * two Blocked values equal only when their reasons match.
 */
package app.state

/**
 * Estados possíveis do player
 */
sealed class PlayerState {
    data object Unconfigured : PlayerState()
    data object Authenticated : PlayerState()
    data object Syncing : PlayerState()
    data object Downloading : PlayerState()
    data object Playing : PlayerState()
    data object OfflinePlaying : PlayerState()
    data object WaitingForContent : PlayerState()
    data class Blocked(val reason: String) : PlayerState()
}
