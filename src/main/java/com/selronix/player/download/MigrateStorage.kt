package com.selronix.player.download

import app.device.MediaStorage

/**
 * Move os arquivos e reaponta os caminhos do Room para a nova raiz após
 * uma troca de armazenamento.
 *
 * Usa renameTo quando possível; se falhar, cai para cópia+delete.
 * Retorna true quando os arquivos foram movidos e os caminhos reapontados.
 */
internal suspend fun DownloadManager.migrateStorageBody(
    oldRoot: java.io.File,
    newRoot: java.io.File
): Boolean {
    try {
        val subdirs = listOf(
            "playtv_media",
            "PlayTV_Content",
            "PlayTV_Layouts"
        )

        // Verifica o espaço livre no destino antes de migrar; se não couber
        // com a margem mínima, a migração é pulada.
        val totalBytes = subdirs.sumOf { sub ->
            java.io.File(oldRoot, sub).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
        }
        // A StatFs failure becomes 0, which the check below treats as unknown, not full.
        val freeBytes = try { android.os.StatFs(newRoot.absolutePath).availableBytes } catch (e: Exception) { 0L }
        // Skips only when free space is known and below total plus MIN_FREE_DISK_SPACE; zero free
        // or zero total lets migration proceed.
        if (totalBytes > 0 && freeBytes in 1L until (totalBytes + MIN_FREE_DISK_SPACE)) {
            android.util.Log.w("DownloadManager", "↩️ Migração pulada: precisa ${totalBytes / 1024 / 1024}MB, livre ${freeBytes / 1024 / 1024}MB")
            com.selronix.player.monitoring.RemoteLogger.log(
                "warning", "storage",
                "Migracao de arquivos pulada por espaco (precisa ${totalBytes / 1024 / 1024}MB, livre ${freeBytes / 1024 / 1024}MB) - midias serao rebaixadas"
            )
            // Nothing has moved yet, so database paths still point at the old root.
            return false
        }

        var fileMoved = 0
        subdirs.forEach { sub ->
            val srcDir = java.io.File(oldRoot, sub)
            if (!srcDir.isDirectory) return@forEach
            val dstDir = java.io.File(newRoot, sub).apply { mkdirs() }
            srcDir.listFiles()?.forEach { src ->
                if (!src.isFile || src.name.endsWith(".tmp")) return@forEach
                try {
                    val dst = java.io.File(dstDir, src.name)
                    // Destino já tem o arquivo com o mesmo tamanho: conta
                    // como migrado sem mexer na origem.
                    if (dst.exists() && dst.length() == src.length()) {
                        fileMoved++
                        return@forEach
                    }
                    // renameTo fails across volumes; then copy, overwriting any partial
                    // destination, and delete the source.
                    if (!src.renameTo(dst)) {
                        src.copyTo(dst, overwrite = true)
                        src.delete()
                    }
                    // An empty destination is not counted as moved.
                    if (dst.exists() && dst.length() > 0) fileMoved++
                } catch (e: Exception) {
                    // Falha em um arquivo não interrompe os demais. A cópia parcial sai, senão o
                    // Room seria reapontado para ela; a origem intacta segue valendo.
                    java.io.File(dstDir, src.name).delete()
                    android.util.Log.w("DownloadManager", "migração falhou para ${src.name}: ${e.message}")
                }
            }
        }

        // Os layouts salvos citam os arquivos das áreas pela raiz antiga: regrava com a nova
        subdirs.forEach { sub ->
            java.io.File(newRoot, sub).listFiles { f -> f.name.endsWith("_layout.json") }?.forEach {
                it.writeText(it.readText().replace(oldRoot.absolutePath, newRoot.absolutePath))
            }
        }

        // Reaponta no Room os caminhos que estavam na raiz antiga e cujo
        // arquivo existe na nova raiz.
        var pointed = 0
        val oldPrefix = oldRoot.absolutePath
        dao.getAllMedia().forEach { cache ->
            val path = cache.filePath
            if (path.isNullOrEmpty() || !path.startsWith(oldPrefix)) return@forEach
            // Example: oldRoot /a and newRoot /b turn /a/playtv_media/x.mp4 into
            // /b/playtv_media/x.mp4.
            val newPath = newRoot.absolutePath + path.removePrefix(oldPrefix)
            // Rows whose file did not reach the new root keep their old path.
            if (java.io.File(newPath).exists()) {
                dao.saveMedia(cache.copy(filePath = newPath))
                pointed++
            }
        }
        android.util.Log.i("DownloadManager", "📦 Migração concluída: $fileMoved arquivo(s), $pointed caminho(s) reapontado(s)")
        com.selronix.player.monitoring.RemoteLogger.log(
            "info", "storage",
            "Migracao para ${MediaStorage.getStorageLabel()}: $fileMoved arquivo(s) movido(s), $pointed caminho(s) atualizado(s)"
        )
        return true
    } catch (e: Exception) {
        // Failures are logged, not rethrown; files already moved stay at the new root.
        android.util.Log.e("DownloadManager", "Erro na migração de armazenamento", e)
        return false
    }
}
