package com.selronix.player.sync

import android.os.SystemClock
import android.util.Log
import com.selronix.player.sync.api.SyncConfig

/**
 * Sincroniza a tela com o relógio do servidor via NTP-lite.
 *
 * A cada amostra calculamos offset = serverNow + RTT/2 - elapsedRealtime e
 * guardamos os últimos 7 samples. A mediana dos offsets é o offset usado.
 *
 * "Sync time" = SystemClock.elapsedRealtime() + offsetMs.
 *
 * Leituras de offsetMs são atômicas (@Volatile).
 */
object ScreenSync {
    private const val TAG = "ScreenSync"
    private const val MAX_SAMPLES = 7
    // Descarta samples com RTT acima deste limite
    private const val MAX_RTT_MS = 5000L

    // Mediana do offset atual em ms: servidor - elapsedRealtime
    @Volatile private var offsetMs: Long? = null
    private val samples = ArrayDeque<Long>()

    // Estado do sync group vindo do servidor
    @Volatile private var groupId: Int? = null
    @Volatile private var groupName: String? = null
    @Volatile private var anchorEpochSec: Long = 0L

    /**
     * Registra uma amostra de horário do servidor.
     * @param serverTimeMs timestamp do servidor na resposta
     * @param rttMs tempo de ida+volta do request
     */
    fun onServerTime(serverTimeMs: Long?, rttMs: Long) {
        if (serverTimeMs == null || serverTimeMs <= 0) return
        if (rttMs < 0 || rttMs > MAX_RTT_MS) return
        // offset = serverNow + rtt/2 - deviceNow (elapsedRealtime)
        val offEstimate = serverTimeMs + rttMs / 2 - SystemClock.elapsedRealtime()
        synchronized(samples) {
            samples.addLast(offEstimate)
            while (samples.size > MAX_SAMPLES) samples.removeFirst()
            // Mediana: ordena e pega o meio — descarta outliers
            val sorted = samples.sorted()
            // Median of the newest samples; with an even count this takes the upper middle value,
            // e.g. [10, 40] gives 40.
            offsetMs = sorted[sorted.size / 2]
        }
        Log.d(TAG, "Clock sample: rtt=${rttMs}ms offset=${offsetMs}ms (${samples.size} samples)")
    }

    /**
     * Atualiza estado do sync group. Sem groupId ou anchor válido, o grupo é removido.
     * Loga quando o group mudou (id ou anchor_epoch).
     */
    fun updateGroup(config: SyncConfig?) {
        val newAnchor = config?.anchorEpoch
        if (config == null || config.groupId == null || newAnchor == null || newAnchor <= 0L) {
            if (groupId != null) {
                Log.i(TAG, "Sync group removido — voltando ao modo individual")
            }
            groupId = null
            groupName = null
            anchorEpochSec = 0L
            return
        }

        // Must run before the fields below are overwritten, or it would never detect a change.
        val changed = groupId != config.groupId || anchorEpochSec != newAnchor

        groupId = config.groupId
        groupName = config.groupName
        anchorEpochSec = newAnchor

        if (changed) {
            Log.i(TAG, "🔗 Sync group ativo: #${config.groupId} '${config.groupName}' anchor=${config.anchorEpoch}")
        }
    }

    /**
     * Needs both a valid group and at least one clock sample.
     */
    fun isSyncActive(): Boolean = groupId != null && anchorEpochSec > 0 && offsetMs != null

    fun getGroupId(): Int? = groupId
    fun getGroupName(): String? = groupName
    fun getAnchorEpochSec(): Long = anchorEpochSec

    /** Diferença atual entre o relógio do device e o do servidor, em ms. */
    fun clockSkewVsDeviceMs(): Long? {
        val off = offsetMs ?: return null
        // Positive when server time is ahead of the device wall clock.
        return off + SystemClock.elapsedRealtime() - System.currentTimeMillis()
    }

    /** "Agora" no relógio do servidor, em ms. */
    fun serverNowMs(): Long {
        // With no sample yet the offset is 0, so this returns plain elapsedRealtime rather than
        // server time; check hasClockFix() first.
        val off = offsetMs ?: 0L
        return SystemClock.elapsedRealtime() + off
    }

    /** True se já temos offset (pelo menos 1 sample). */
    fun hasClockFix(): Boolean = offsetMs != null
}
