package app.device

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import java.net.NetworkInterface
import java.util.Collections

/**
 * Provedor de endereço MAC
 * Tenta múltiplas estratégias de obtenção
 */
object MacAddressProvider {

    /**
     * Obtém o endereço MAC do dispositivo
     * Método robusto com múltiplas tentativas
     */
    fun getDeviceMacAddress(context: Context): String {
        // Estratégia 1: NetworkInterface wlan0
        val wifiMac = getMacFromInterface("wlan0")
        // The Wi-Fi interface is tried before ethernet, so a device with both reports the wlan0
        // address.
        if (wifiMac != null) {
            return wifiMac
        }

        // Estratégia 2: NetworkInterface eth0 (ethernet)
        val ethernetMac = getMacFromInterface("eth0")
        if (ethernetMac != null) {
            return ethernetMac
        }

        // Estratégia 3: Enumerar todas as interfaces
        try {
            // Any failure while enumerating is logged, and the method falls through to
            // WifiManager.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val mac = formatMacAddress(networkInterface.hardwareAddress)
                // formatMacAddress already drops all-zero and non-6-byte addresses. This check
                // also skips the same fixed value used as the last resort.
                if (mac != null && mac != "02:00:00:00:00:00" && mac != "00:00:00:00:00:00") {
                    return mac
                }
            }
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro enumerando interfaces: ${e.message}")
        }

        // Estratégia 4: WifiManager como fallback
        val wifiManagerMac = getMacFromWifiManager(context)
        if (wifiManagerMac != null) {
            return wifiManagerMac
        }

        // Estratégia 5: ANDROID_ID, ignorando o valor conhecido compartilhado por vários aparelhos
        try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if (!androidId.isNullOrBlank() && androidId.lowercase() != "9774d56d682e549c") {
                // The prefix keeps this value distinct from a colon-separated MAC.
                return "android_id:${androidId}"
            }
        } catch (_: Exception) {}

        // Último recurso: MAC fixo
        return "02:00:00:00:00:00"
    }

    /**
     * Obtém MAC de uma interface específica
     */
    private fun getMacFromInterface(interfaceName: String): String? {
        return try {
            val networkInterface = NetworkInterface.getByName(interfaceName)
            formatMacAddress(networkInterface?.hardwareAddress)
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC de $interfaceName: ${e.message}")
            null
        }
    }

    /**
     * Obtém MAC via WifiManager
     */
    private fun getMacFromWifiManager(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager

            // Uppercased to match the format that formatMacAddress produces.
            @Suppress("DEPRECATION")
            wifiManager?.connectionInfo?.macAddress
                ?.uppercase()
                ?.trim()
                ?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" }
        } catch (e: Exception) {
            Log.w("MacAddressProvider", "Erro lendo MAC via WifiManager: ${e.message}")
            null
        }
    }

    /**
     * Formata bytes do MAC para string padrão XX:XX:XX:XX:XX:XX
     */
    private fun formatMacAddress(bytes: ByteArray?): String? {
        // Only 6-byte addresses are formatted. Null or any other length gives null.
        if (bytes == null || bytes.size != 6) return null

        // The capacity of 17 is 6 pairs of hex digits plus 5 colons.
        val mac = buildString(17) {
            for ((index, byte) in bytes.withIndex()) {
                if (index > 0) append(':')
                // %02X on a negative Byte prints it unsigned, so (byte) -1 becomes "FF" and 0x0A
                // becomes "0A".
                append(String.format("%02X", byte))
            }
        }

        // Valida MAC antes de retornar
        return mac.takeIf { it != "00:00:00:00:00:00" }
    }
}
