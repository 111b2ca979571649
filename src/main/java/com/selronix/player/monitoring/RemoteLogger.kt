package com.selronix.player.monitoring

import android.content.Context
import android.os.Build
import android.util.Log
import app.device.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.AppLogsRequest
import com.selronix.player.sync.api.LogEntry
import java.io.File
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Logueur distant + heartbeat :
 *
 *  - File disque dédiée (`diagnostics/pending_logs.tsv`) : les logs en attente survivent
 *    donc à un crash.
 *  - Batch des logs en attente, vidés toutes les 3 min vers le serveur.
 *  - Beacon cyclique (premier au démarrage, puis toutes les ~30 min) avec la version
 *    installée.
 */
object RemoteLogger {

    private const val TAG = "RemoteLogger"
    private const val PERIODIC_MS = 3L * 60L * 1000L       // vidage batch + beacon : 3 min
    private const val MAX_BUFFER = 300

    private val VALID_TYPES = setOf("error", "warning", "info", "debug", "crash")

    /** Beacon statique : même message à chaque envoi, hormis version, Android et modèle. */
    private fun beaconMessage(): String = "Player ONLINE v2.6.11 | Android ${Build.VERSION.RELEASE} | ${Build.MODEL}"

    private val buffer = ConcurrentLinkedDeque<LogEntry>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val flushMutex = Mutex()

    @Volatile private var prefs: PreferencesManager? = null
    @Volatile private var diskFile: File? = null
    @Volatile private var started = false

    /** Initialise la persistance disque et recharge la file en attente (survit au crash). */
    fun init(context: Context, preferences: PreferencesManager) {
        prefs = preferences
        try {
            val dir = File(context.filesDir, "diagnostics")
            if (!dir.exists()) dir.mkdirs()
            diskFile = File(dir, "pending_logs.tsv")
            loadFromDisk()
        } catch (e: Exception) {
            Log.w(TAG, "init disk failed: ${e.message}")
        }
    }

    private val diskLock = Any()

    /**
     * Tabs and newlines become spaces so each entry stays on one line of tab-separated fields. A
     * null field is written as empty and read back as null.
     */
    private fun entryToLine(e: LogEntry): String = listOf(
        e.timestamp.toString(), e.logType, e.tag ?: "", e.appVersion ?: "",
        e.androidVersion ?: "", e.message.replace("\n", " ").replace("\t", " "),
        (e.extraData ?: "").replace("\n", " ").replace("\t", " "),
    ).joinToString("\t")

    private fun lineToEntry(ln: String): LogEntry? {
        val p = ln.split("\t")
        // A line with fewer than 6 fields or a non-numeric timestamp is skipped. The seventh
        // field, extraData, is optional.
        if (p.size < 6) return null
        return try {
            LogEntry(
                logType = p[1],
                message = p[5],
                timestamp = p[0].toLong(),
                tag = p[2].ifEmpty { null },
                appVersion = p[3].ifEmpty { null },
                androidVersion = p[4].ifEmpty { null },
                extraData = p.getOrNull(6)?.ifEmpty { null },
            )
        } catch (_: Exception) { null }
    }

    private fun appendToDisk(entry: LogEntry) {
        val f = diskFile ?: return
        synchronized(diskLock) {
            try { f.appendText(entryToLine(entry) + "\n") } catch (_: Exception) {}
        }
    }

    private fun loadFromDisk() {
        val f = diskFile ?: return
        synchronized(diskLock) {
            try {
                if (!f.exists()) return
                f.readLines().forEach { ln -> lineToEntry(ln)?.let { buffer.addLast(it) } }
                // Only the newest MAX_BUFFER entries are kept, and the oldest are dropped first.
                while (buffer.size > MAX_BUFFER) buffer.pollFirst()
            } catch (_: Exception) {}
        }
    }

    private fun rewriteDiskFromBuffer() {
        val f = diskFile ?: return
        synchronized(diskLock) {
            try {
                val sb = StringBuilder()
                for (e in buffer) sb.append(entryToLine(e)).append('\n')
                f.writeText(sb.toString())
            } catch (_: Exception) {}
        }
    }

    /** Ajoute un événement au batch (et au disque). Les types error, crash et warning déclenchent un vidage immédiat. */
    fun log(type: String, tag: String, message: String, extraData: String? = null) {
        try {
            val entry = LogEntry(
                logType = if (type in VALID_TYPES) type else "info",
                message = "[$tag] ${message.take(1800)}",
                timestamp = System.currentTimeMillis(),
                tag = tag.take(100),
                appVersion = "2.6.11",
                androidVersion = Build.VERSION.RELEASE,
                extraData = extraData?.take(4000),
            )
            // Under diskLock, a flush's rewrite of the file comes wholly before or after these lines,
            // so the entry is written to the file once.
            synchronized(diskLock) {
                buffer.addLast(entry)
                val full = buffer.size > MAX_BUFFER
                while (buffer.size > MAX_BUFFER) buffer.pollFirst() // borne mémoire
                if (full) rewriteDiskFromBuffer() else appendToDisk(entry) // borne disque : le fichier suit le buffer
            }
            // Flushes launched here and by the loop run one at a time through flushMutex.
            if (entry.logType in listOf("error", "crash", "warning")) {
                scope.launch { flush() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "log failed: ${e.message}")
        }
    }

    /** Démarre le heartbeat + vidage périodique (idempotent). */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // This sends the entries reloaded from disk by init before the first beacon is queued.
            flush()                         // vide ce qui a pu se perdre au crash précédent
            log("info", "app", beaconMessage()) // premier beacon immédiat
            flush()
            var n = 0
            while (isActive) {
                delay(PERIODIC_MS)
                // With 3-minute ticks, every 10th tick gives a beacon about every 30 minutes.
                if (++n % 10 == 0) log("info", "app", beaconMessage()) // heartbeat ~30 min
                flush()
            }
        }
    }

    /** Envoie le buffer au serveur ; en cas d'échec, les entrées sont remises en tête de file. */
    suspend fun flush() {
        flushMutex.withLock {
            if (buffer.isEmpty()) return
            // Without a token nothing is taken from the buffer, so entries wait for a later flush.
            val token = prefs?.getToken() ?: return
            val stationId = prefs?.getStationId()
            val snapshot = mutableListOf<LogEntry>()
            var taken = 0
            // One request carries at most MAX_BUFFER entries. Anything beyond that stays queued
            // for the next flush.
            while (taken < MAX_BUFFER) {
                val e = buffer.pollFirst() ?: break
                snapshot.add(e); taken++
            }
            if (snapshot.isEmpty()) return
            try {
                val body = AppLogsRequest(token = token, stationId = stationId, logs = snapshot)
                val resp = ApiClient.api.appLogs(body)
                // Every entry was already written to disk when logged. After a successful send,
                // the file is rewritten to hold only what is still buffered, such as entries added
                // during the request. On failure the file is left as is.
                if (resp.isSuccessful) rewriteDiskFromBuffer() else {
                    // Reversing before addFirst puts the unsent entries back at the head in their
                    // original order, ahead of anything logged during the request. For example,
                    // [a, b, c] is re-added as c, b, a, so the head reads a, b, c again.
                    snapshot.reversed().forEach { buffer.addFirst(it) }
                    Log.w(TAG, "flush HTTP ${resp.code()}")
                }
            } catch (e: Exception) {
                snapshot.reversed().forEach { buffer.addFirst(it) } // survit à l'offline, sera retenté
                Log.w(TAG, "flush error: ${e.message}")
            }
        }
    }
}
