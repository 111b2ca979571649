package app.device

import android.app.Activity
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

/**
 * Controlador do scheduler de brilho automático
 */
class BrightnessScheduler(private val context: Context) {
    
    /**
     * One time-of-day band. From hour:minute until the next entry starts, the screen uses
     * brightnessPercent. parseEntries only builds entries with hour 0..23, minute 0..59 and
     * percent 0..100.
     */
    data class ScheduleEntry(
        val hour: Int,
        val minute: Int,
        val brightnessPercent: Int // 0-100
    ) {
        /**
         * Minutes since midnight, from 0 to 1439. For example, 20:00 gives 20*60+0 = 1200. This is
         * the only key used for ordering.
         */
        fun getMinuteOfDay() = hour * 60 + minute
    }
    
    private var entries: List<ScheduleEntry> = emptyList()
    private var scheduleJob: Job? = null
    /**
     * -1 is outside 0..100, so it means nothing has been applied yet. It forces the next
     * applySchedule to call setBrightness.
     */
    private var currentPercent: Int = -1
    
    companion object {
        private const val TAG = "BrightnessScheduler"
        private const val PREFS_KEY = "brightness_schedule_active"
    }
    
    /**
     * Aplicar o brilho correto para o horário atual
     * 
     * Lógica:
     * 1. Pegar hora atual (HH:MM)
     * 2. Encontrar entrada com maior minuteOfDay <= hora atual
     * 3. Se nenhuma encontrada, usar a última (wrap-around: faixa após 23:59 = faixa das 00:00)
     * 4. Aplicar brilho correspondente
     * 
     * Exemplo: Schedule [06:00→30%, 12:00→90%, 20:00→15%]
     * - 08:00 → 30% (última entrada ≤ 08:00 = 06:00)
     * - 14:00 → 90%
     * - 22:00 → 15%
     * - 02:00 → 15% (nenhuma ≤ 02:00 → wrap → última = 20:00)
     */
    fun applySchedule(activity: Activity) {
        if (entries.isEmpty()) return
        
        val now = Calendar.getInstance()
        // Device local time in minutes. For example, 14:05 gives 845.
        val currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        
        // Ordenar entradas por minuteOfDay
        val sorted = entries.sortedBy { it.getMinuteOfDay() }
        
        // Encontrar a entrada aplicável (última com minuteOfDay <= currentMinute)
        var applicable: ScheduleEntry? = null
        // Stops at the first later entry. With 845 and bands at [360, 720, 1200], the loop breaks
        // at 1200 and leaves 720 applicable.
        for (entry in sorted) {
            if (entry.getMinuteOfDay() <= currentMinute) {
                applicable = entry
            } else {
                break // Lista está ordenada, podemos parar
            }
        }
        
        // Wrap-around: se nenhuma encontrada, usar a última (abrange madrugada até a primeira)
        if (applicable == null) {
            // Before the first band of the day, the last band from the previous evening still
            // holds, e.g. 02:00 with a last band at 20:00. sorted is never empty here because of
            // the return at the top.
            applicable = sorted.last()
        }
        
        // setBrightness is called only when the percent changes. The ticker calls this every
        // minute.
        if (applicable.brightnessPercent != currentPercent) {
            Log.i(TAG, "Schedule: aplicando ${applicable.brightnessPercent}% " +
                        "(faixa ${String.format("%02d:%02d", applicable.hour, applicable.minute)}, " +
                        "agora ${String.format("%02d:%02d", currentMinute / 60, currentMinute % 60)})")
            BrightnessController.setBrightness(activity, applicable.brightnessPercent, persist = true)
            currentPercent = applicable.brightnessPercent
        }
    }
    
    /**
     * Limpar schedule (desativar)
     */
    fun clearSchedule() {
        // Cancels the ticker before emptying entries. A tick that still lands would also find
        // entries empty and leave its loop.
        stopTicker()
        entries = emptyList()
        currentPercent = -1
        
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("brightness_schedule_json")
            .putBoolean(PREFS_KEY, false)
            .apply()
        
        Log.i(TAG, "Schedule limpo")
    }
    
    /**
     * Carregar schedule do SharedPreferences
     */
    fun loadSchedule() {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        
        // When the flag is false, the stored JSON is ignored even if it is present.
        if (!prefs.getBoolean(PREFS_KEY, false)) {
            entries = emptyList()
            return
        }
        
        val scheduleJson = prefs.getString("brightness_schedule_json", null)
        if (scheduleJson.isNullOrEmpty()) {
            entries = emptyList()
            return
        }
        
        try {
            entries = parseEntries(JSONArray(scheduleJson))
            if (entries.isNotEmpty()) {
                Log.i(TAG, "Schedule carregado: ${entries.size} faixas")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao carregar schedule", e)
            entries = emptyList()
        }
    }
    
    /**
     * Parsear entries do JSON
     */
    private fun parseEntries(json: JSONArray): List<ScheduleEntry> {
        val result = mutableListOf<ScheduleEntry>()
        for (i in 0 until json.length()) {
            // Items are skipped silently if they are not objects, lack a parseable "HH:MM"
            // start_time, or have brightness outside 0..100. A missing brightness reads as -1.
            val obj = json.optJSONObject(i) ?: continue
            val timeStr = obj.optString("start_time", "")
            val brightness = obj.optInt("brightness_percent", -1)
            
            if (brightness < 0 || brightness > 100) continue
            
            // Parsear "HH:MM"
            val parts = timeStr.split(":")
            if (parts.size != 2) continue
            val hour = parts[0].toIntOrNull() ?: continue
            val minute = parts[1].toIntOrNull() ?: continue
            if (hour !in 0..23 || minute !in 0..59) continue
            
            result.add(ScheduleEntry(hour, minute, brightness))
        }
        
        // Ordenar por minuteOfDay
        return result.sortedBy { it.getMinuteOfDay() }
    }
    
    /**
     * Salvar schedule no SharedPreferences
     */
    private fun saveSchedule(json: JSONArray) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The flag follows the raw array length, not the parsed entries. An array whose items are
        // all invalid still sets it true, and loadSchedule then yields no entries.
        prefs.edit()
            .putString("brightness_schedule_json", json.toString())
            .putBoolean(PREFS_KEY, json.length() > 0)
            .apply()
    }
    
    /**
     * Atualizar schedule
     * 
     * @param scheduleJson JSONArray com formato:
     * [{"start_time":"HH:MM","brightness_percent":90}]
     */
    fun updateSchedule(scope: CoroutineScope, activity: Activity, scheduleJson: JSONArray) {
        // Saves the array as received, not the filtered list.
        entries = parseEntries(scheduleJson)
        saveSchedule(scheduleJson)
        
        if (entries.isEmpty()) {
            // Desativar schedule
            stopTicker()
            Log.i(TAG, "Schedule vazio recebido — desativado")
            return
        }
        
        Log.i(TAG, "Schedule atualizado: ${entries.size} faixas")
        
        // Reset para forçar aplicação imediata
        currentPercent = -1
        applySchedule(activity)
        
        // Garantir que o ticker está rodando
        startTicker(scope, activity)
    }
    
    /**
     * Restaurar schedule ativo
     */
    fun restoreSchedule(scope: CoroutineScope, activity: Activity) {
        loadSchedule()
        if (entries.isEmpty()) return
        
        // The ticker waits 60 s before its first recalculation, so nothing is applied here until
        // then.
        startTicker(scope, activity)
    }
    
    /**
     * Iniciar ticker que recalcula brilho a cada minuto
     */
    private fun startTicker(scope: CoroutineScope, activity: Activity) {
        // Cancelling first means repeated updates leave a single loop running. The loop ends when
        // entries become empty or the scope is cancelled.
        scheduleJob?.cancel()
        scheduleJob = scope.launch {
            while (true) {
                delay(60_000L) // Recalcular a cada minuto
                if (entries.isEmpty()) break
                applySchedule(activity)
            }
        }
    }
    
    /**
     * Parar ticker
     */
    fun stopTicker() {
        scheduleJob?.cancel()
        scheduleJob = null
    }
    
    /**
     * Verificar se há schedule ativo
     */
    fun hasSchedule(): Boolean = entries.isNotEmpty()
    
    /**
     * Serializar schedule para JSON
     */
    @Throws(JSONException::class)
    fun toJson(): JSONArray {
        val array = JSONArray()
        for (entry in entries) {
            val obj = JSONObject()
            // Uses the zero-padded "HH:MM" form that parseEntries reads, so the output can be fed
            // back to updateSchedule.
            obj.put("start_time", String.format("%02d:%02d", entry.hour, entry.minute))
            obj.put("brightness_percent", entry.brightnessPercent)
            array.put(obj)
        }
        return array
    }
}
