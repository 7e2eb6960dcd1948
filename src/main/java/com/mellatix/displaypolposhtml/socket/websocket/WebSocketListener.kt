/*
 * Callbacks the client uses to report connection, disconnection, errors and each numbered
 * reconnect attempt.
 */
package com.mellatix.displaypolposhtml.socket.websocket

interface WebSocketListener {
    fun onWebSocketConnected()
    fun onWebSocketDisconnected(reason: String?)
    fun onWebSocketError(error: String)
    fun onWebSocketReconnecting(attempt: Int)
}
