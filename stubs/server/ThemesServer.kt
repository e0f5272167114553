// Stand-in for the themes server: serves the JSON it is given at http://localhost:8080/themes.json.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ThemesServer(json: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
        createContext("/themes.json") { exchange ->
            val body = json.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
