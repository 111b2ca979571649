package com.selronix.player

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log

import app.device.PreferencesManager

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.selronix.player.monitoring.CrashReporter
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDatabase

import java.io.File

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Classe Application para inicialização de componentes no início do ciclo de vida do app
 * 
 * Esta classe é responsável por inicializar componentes essenciais como banco de dados,
 * notification channels e outros recursos que devem estar disponíveis quando o app inicia.
 */
class PlayTVApplication : Application(), ImageLoaderFactory {

    companion object {
        /**
         * Global exception handler that logs coroutine exceptions to Logcat
         */
        val exceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler(CoroutineExceptionHandler.Key)
    }
    
    /**
     * CoroutineExceptionHandler implementation that logs exceptions to Logcat
     */
    private class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key) : 
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("PlayTVApplication", "Coroutine exception caught: ${exception.message}", exception)
        }
    }
    
    override fun newImageLoader(): ImageLoader {
        // Estimativa de memória disponível para cache
        val maxMemory = Runtime.getRuntime().maxMemory()
        // Memory cache share follows the max heap: under 128 MB gives 10%, under 256 MB gives 15%,
        // otherwise 20%. For example, a 192 MB heap gets 0.15, about 28.8 MB.
        val cacheSizePercent = if (maxMemory < 128 * 1024 * 1024) 0.10 else 
                               if (maxMemory < 256 * 1024 * 1024) 0.15 else 0.20
        
        Log.d("PlayTVApplication", "Available memory: ${maxMemory / (1024 * 1024)}MB, using ${(cacheSizePercent * 100).toInt()}% for image cache")
        
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(cacheSizePercent)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "image_cache"))
                    .maxSizeBytes(50L * 1024L * 1024L) // 50MB
                    .build()
            }
            .components {
                // ImageDecoder exists from API 28 and handles animated images. Older devices fall
                // back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .respectCacheHeaders(false) // Ignore cache headers
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        
        // The crash reporter goes first so it is in place before the other steps run. Any
        // exception here skips the remaining steps but is only logged, so startup continues.
        try {
            // Inicializar crash reporter
            installCrashReporter()
            RemoteLogger.init(this, PreferencesManager(this))
            RemoteLogger.start()
            
            // Inicializa o banco de dados
            initDatabase()
            
            // Cria notification channels
            createNotificationChannels()
            
            Log.i("PlayTVApplication", "Application initialized successfully")
        } catch (e: Exception) {
            Log.e("PlayTVApplication", "Error during application initialization: ${e.message}", e)
        }
    }
    
    /**
     * Inicializa o banco de dados
     */
    private fun initDatabase() {
        try {
            // Obtém instância do banco de dados (Cria se não existir)
            AppDatabase.getDatabase(this)
            Log.d("PlayTVApplication", "Database initialized successfully")
        } catch (e: Exception) {
            Log.e("PlayTVApplication", "Error initializing database: ${e.message}", e)
            
            // Tentativa de recuperação: Se houver erro, tenta recriar o banco de dados
            try {
                // Recovery deletes the database file with this name and retries once, so any
                // stored data is lost. A second failure is only logged, and the app runs without a
                // working database.
                deleteDatabase("playtv_player_db")
                AppDatabase.getDatabase(this)
                Log.d("PlayTVApplication", "Database recreated after error")
            } catch (recoveryEx: Exception) {
                Log.e("PlayTVApplication", "Failed to recreate database: ${recoveryEx.message}")
            }
        }
    }
    
    /**
     * Inicializa o sistema de relatório de crashes
     */
    private fun installCrashReporter() {
        CrashReporter.install(this)
    }
    
    /**
     * Cria todos os notification channels necessários
     */
    private fun createNotificationChannels() {
        // Channels exist only from API 26, and below that this does nothing. Creating an existing
        // channel id again does not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationManager = getSystemService(NotificationManager::class.java)
                
                // Canal para serviço em foreground
                val keepAliveChannel = NotificationChannel(
                    "keep_alive_channel",
                    "PlayTV Service Channel",
                    NotificationManager.IMPORTANCE_MIN // Importância mínima
                ).apply {
                    description = "Canal para manter o aplicativo rodando em segundo plano"
                    setShowBadge(false) // Sem badge no ícone do app
                }
                
                // Cria o canal de notificação
                notificationManager?.createNotificationChannel(keepAliveChannel)
                
                // Canal para notificações de reinício automático
                val reopenChannel = NotificationChannel(
                    "reopen_channel",
                    "Reabertura autom\u00e1tica",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Canal para reabrir o aplicativo automaticamente"
                    setShowBadge(false)
                    // Public visibility shows the full notification on the lock screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                
                notificationManager?.createNotificationChannel(reopenChannel)
                
                Log.d("PlayTVApplication", "Notification channels created")
            } catch (e: Exception) {
                Log.e("PlayTVApplication", "Error creating notification channels: ${e.message}")
            }
        }
    }
}
