package com.selronix.player.util

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import android.util.Log
import okhttp3.OkHttpClient

/**
 * Helper centralizado para configuração de SSL/TLS
 * Usa a validação de certificados padrão da plataforma
 */
object SslHelper {

    /**
     * TrustManager padrão do sistema (valida a cadeia de certificados)
     */
    private val systemTrustManager: X509TrustManager by lazy {
        // Passing a null KeyStore makes the factory use the platform's default trusted CAs.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // first() throws if no X509TrustManager is returned. Kotlin's lazy does not cache that
        // exception, so every later access throws again.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * SSLSocketFactory TLS baseado no TrustManager do sistema
     * Lazy para tentar criar apenas uma vez
     */
    private val socketFactoryLazy by lazy {
        // Any failure falls back to the platform default factory, including one thrown while
        // building systemTrustManager. The lazy then keeps whichever factory it got.
        try {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(systemTrustManager), SecureRandom())
            sslContext.socketFactory
        } catch (e: Exception) {
            Log.e("SslHelper", "Failed to create custom SSLSocketFactory, using default", e)
            SSLContext.getDefault().socketFactory
        }
    }

    /**
     * Configura OkHttpClient.Builder com o SSL/TLS do helper
     *
     * @return Builder configurado com validação de certificados e hostname padrão
     */
    fun OkHttpClient.Builder.configureSsl(): OkHttpClient.Builder {
        // OkHttp uses this trust manager to clean certificate chains. Hostname verification keeps
        // OkHttp's default because no verifier is set here.
        sslSocketFactory(socketFactoryLazy, systemTrustManager)
        return this
    }

    /**
     * Cria um OkHttpClient.Builder padrão já configurado com SSL
     *
     * Timeouts configurados para uso geral:
     * - Connect: 15s
     * - Read: 30s
     * - Write: 30s
     * - Call: 60s
     */
    fun defaultBuilder(): OkHttpClient.Builder {
        // SSL is applied first and the timeouts after it. Callers receive the builder, so they can
        // still override any of these before build().
        return OkHttpClient.Builder()
            .configureSsl()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
    }

    /**
     * Cria OkHttpClient com timeouts longos para downloads/streaming
     */
    fun longTimeoutBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .configureSsl()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS) // Sem timeout para chamadas longas
            .retryOnConnectionFailure(true)
    }

    /**
     * Cria OkHttpClient para WebSocket
     */
    fun webSocketBuilder(): OkHttpClient.Builder {
        // No connect or call timeout is set here, so OkHttp's defaults apply.
        return OkHttpClient.Builder()
            .configureSsl()
            .readTimeout(0, TimeUnit.MILLISECONDS) // WebSocket precisa de read timeout = 0
            .pingInterval(30, TimeUnit.SECONDS) // Mantém conexão viva
    }

    /**
     * Obtém o SSLSocketFactory customizado para uso manual
     */
    fun getSocketFactory(): SSLSocketFactory = socketFactoryLazy

    /**
     * Obtém o TrustManager customizado para uso manual
     */
    fun getTrustManager(): X509TrustManager = systemTrustManager
}
