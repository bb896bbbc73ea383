package api.webserver

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
  * The local page that Twitch's sign-in redirects to: it serves HTML.tokenExtractor, which hands the token
  * from the URL fragment to GET /token/<token>.
  * Its port is the system property tress.webserver.port, 7878 by default.
  */
object WebServer {
  private val port: Int = sys.props.getOrElse("tress.webserver.port", "7878").toInt
  private var server: Option[HttpServer] = None

  /** The address that the sign-in redirects to. */
  val address: String = f"http://localhost:$port%d/"

  /**
    * Starts the server, unless it runs already.
    *
    * @param onToken called with each token that arrives
    */
  def start(onToken: String => Unit): Unit = synchronized {
    if (server.isEmpty) {
      val httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
      httpServer.createContext("/", (exchange: HttpExchange) => {
        val path = exchange.getRequestURI.getPath
        if (path.startsWith("/token/")) {
          onToken(path.stripPrefix("/token/"))
          respond(exchange, "OK")
        } else respond(exchange, HTML.tokenExtractor)
      })
      httpServer.start()
      server = Some(httpServer)
    }
  }

  private def respond(exchange: HttpExchange, body: String): Unit = {
    val bytes = body.getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.add("Content-Type", "text/html; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def stop(): Unit = synchronized {
    server.foreach(_.stop(0))
    server = None
  }
}
