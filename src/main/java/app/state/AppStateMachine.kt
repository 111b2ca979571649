package app.state

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Máquina de estados do aplicativo.
 * 
 * Esta classe é um singleton que gerencia o estado global da aplicação.
 * Implementa validação de transições entre estados.
 * 
 * Padrão: Singleton
 * Padrão: State Machine
 */
object AppStateMachine {

    /**
     * Starts Unconfigured. Only transitionTo writes it, and everyone else sees the read-only
     * state.
     */
    private val mutableState = MutableStateFlow<PlayerState>(PlayerState.Unconfigured)
    val state: StateFlow<PlayerState> = mutableState.asStateFlow()

    /**
     * Verifica se o estado atual permite reprodução (online ou offline).
     * 
     * @return true se o player está em estado de reprodução
     */
    fun isPlayingOrOffline(): Boolean {
        // Reads the value once, so both checks test the same snapshot even if another thread
        // transitions meanwhile.
        val current = mutableState.value
        return current is PlayerState.Playing || current is PlayerState.OfflinePlaying
    }

    /**
     * Verifica se uma transição de estado é válida.
     * 
     * Transições para Blocked ou Unconfigured são sempre permitidas.
     * 
     * Transições válidas:
     * - Unconfigured → Authenticated
     * - Authenticated → Syncing, Downloading, Playing, OfflinePlaying, WaitingForContent
     * - Syncing → Downloading, Playing, OfflinePlaying, WaitingForContent
     * - Downloading → Playing, OfflinePlaying, WaitingForContent, Syncing
     * - Playing → OfflinePlaying, Syncing, WaitingForContent, Downloading
     * - OfflinePlaying → Playing, Syncing, WaitingForContent, Downloading
     * - WaitingForContent → Syncing, Downloading, Playing, OfflinePlaying
     * - Blocked → Authenticated, Syncing
     * 
     * @param from Estado atual
     * @param to Estado de destino
     * @return true se a transição é permitida
     */
    private fun canTransition(from: PlayerState, to: PlayerState): Boolean = when (to) {
        is PlayerState.Blocked -> true
        is PlayerState.Unconfigured -> true
        else -> when (from) {
            // Targets Blocked and Unconfigured were already accepted above, so from Unconfigured
            // only Authenticated remains.
            PlayerState.Unconfigured -> to is PlayerState.Authenticated
            is PlayerState.Authenticated ->
                to is PlayerState.Syncing ||
                to is PlayerState.Downloading ||
                to is PlayerState.Playing ||
                to is PlayerState.OfflinePlaying ||
                to is PlayerState.WaitingForContent
            PlayerState.Syncing ->
                to is PlayerState.Downloading ||
                to is PlayerState.Playing ||
                to is PlayerState.OfflinePlaying ||
                to is PlayerState.WaitingForContent
            PlayerState.Downloading ->
                to is PlayerState.Playing ||
                to is PlayerState.OfflinePlaying ||
                to is PlayerState.WaitingForContent ||
                to is PlayerState.Syncing
            PlayerState.Playing ->
                to is PlayerState.OfflinePlaying ||
                to is PlayerState.Syncing ||
                to is PlayerState.WaitingForContent ||
                to is PlayerState.Downloading
            PlayerState.OfflinePlaying ->
                to is PlayerState.Playing ||
                to is PlayerState.Syncing ||
                to is PlayerState.WaitingForContent ||
                to is PlayerState.Downloading
            is PlayerState.WaitingForContent ->
                to is PlayerState.Syncing ||
                to is PlayerState.Downloading ||
                to is PlayerState.Playing ||
                to is PlayerState.OfflinePlaying
            is PlayerState.Blocked ->
                to is PlayerState.Authenticated || to is PlayerState.Syncing
        }
    }

    /**
     * Descreve um estado para logging.
     * 
     * @param state Estado a descrever
     * @return String legível do estado
     */
    private fun describeState(state: PlayerState): String = when (state) {
        PlayerState.Unconfigured -> "Unconfigured"
        is PlayerState.Authenticated -> "Authenticated"
        PlayerState.Syncing -> "Syncing"
        PlayerState.Downloading -> "Downloading"
        PlayerState.Playing -> "Playing"
        PlayerState.OfflinePlaying -> "OfflinePlaying"
        PlayerState.WaitingForContent -> "WaitingForContent"
        is PlayerState.Blocked -> "Blocked(${state.reason})"
    }

    /**
     * Verifica se dois estados são "iguais" para fins de FSM.
     * 
     * Blocked com reasons diferentes são considerados estados diferentes.
     * 
     * @param a Primeiro estado
     * @param b Segundo estado
     * @return true se os estados são iguais para FSM
     */
    private fun isSameState(a: PlayerState, b: PlayerState): Boolean = when {
        // Data objects are singletons, so identity settles most cases. The class check separates
        // kinds. Blocked compares its reason, so Blocked("a") to Blocked("b") is a real
        // transition, not a no-op.
        a === b -> true
        a::class != b::class -> false
        a is PlayerState.Blocked && b is PlayerState.Blocked -> a.reason == b.reason
        else -> true
    }

    /**
     * Transiciona para um novo estado.
     * 
     * Esta é a única forma de alterar o estado da máquina.
     * A transição é validada e logada.
     * 
     * @param newState Novo estado
     * @param force Se true, ignora validação de transição
     */
    @Synchronized
    fun transitionTo(newState: PlayerState, force: Boolean = false) {
        val current = mutableState.value

        // Moving to the same state returns silently, without a log and even with force. Repeated
        // calls with the current state are harmless.
        if (isSameState(current, newState)) {
            return
        }

        // force bypasses only the transition table, never the sameness check above. A rejected
        // transition is dropped with a warning and no exception, so the caller cannot tell whether
        // it took effect.
        if (!force && !canTransition(current, newState)) {
            Log.w(
                "StateMachine",
                "\u26a0\ufe0f Transi\u00e7\u00e3o inv\u00e1lida bloqueada: ${describeState(current)} \u2500\u2500\u25ba ${describeState(newState)}"
            )
            return
        }

        Log.d(
            "StateMachine",
            "State: ${describeState(current)} \u2500\u2500\u25ba ${describeState(newState)}"
        )
        // Read, check and write all happen inside @Synchronized, so two concurrent callers cannot
        // both pass the check against the same stale state. StateFlow conflates, so a slow
        // collector may see only the last of several quick transitions.
        mutableState.value = newState
    }
}
