// Stand-in for one ESP32 vibration board (a device, not rebuilt here), for the tests and the
// launcher: it answers the app's two HTTP calls on one address, port 80, and keeps each vibrate
// command it received.
package com.example.vibrotactileapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Esp32Board(address: String) {
    /** Each GET /vibrate received, as intensity to duration. */
    val vibrations = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val server = HttpServer.create(InetSocketAddress(address, 80), 0)

    init {
        server.createContext("/status") { reply(it, 200, "STATUS: ESP32 vibration board at ${it.localAddress.address.hostAddress}") }
        server.createContext("/vibrate") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val intensity = query["intensity"]?.toIntOrNull()
            val duration = query["duration"]?.toIntOrNull()
            if (intensity == null || duration == null) {
                reply(exchange, 400, "ERROR: intensity and duration required")
            } else {
                vibrations.add(intensity to duration)
                reply(exchange, 200, "VIB_OK $intensity $duration")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
