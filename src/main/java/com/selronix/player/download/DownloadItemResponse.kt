package com.selronix.player.download

import okhttp3.Request
import okhttp3.Response

/**
 * Executa a requisição do item de forma síncrona e devolve a resposta.
 */
private suspend fun DownloadManager.downloadItemResponse(requestBuilder: Request.Builder): Response =
    client.newCall(requestBuilder.build()).execute()
