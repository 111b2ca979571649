package com.selronix.player.sync

/** Estado da conexão do WebSocketManager. */
enum class WebSocketState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
