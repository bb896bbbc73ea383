/*
 * Serves imitation Twitch, FrankerFaceZ and BetterTTV endpoints from one loopback HttpServer:
 * respond splits each request path into host and segments, merges query and form parameters, keeps
 * the Authorization token only if Tokens issued it, and hands all of it to route, whose helix
 * lists pass through page.
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.{InetAddress, InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.concurrent.Executors
import javax.imageio.ImageIO

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

/**
 * Stand-in for the Twitch API (helix and the kraken follow call), Twitch's sign-in (id.twitch.tv),
 * the FrankerFaceZ and BetterTTV emote APIs and the image hosts of all of them, on a loopback port.
 * It follows APIConfig's address scheme: https://host/path is served at <base>/host/path.
 * Answers are computed from standin-data.json (StandInData); follows change in memory, every image is
 * a plain grey square PNG and the sign-in hands out tokens without asking anything.
 */
class TwitchStandIn(requestedPort: Int) {
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort), 0)
  val port: Int = server.getAddress.getPort
  val base: String = s"http://127.0.0.1:$port"

  private type Params = List[(String, String)]
  private case class Answer(status: Int, body: Array[Byte] = Array(), contentType: String = "application/json",
                            location: Option[String] = None)

  private val data = StandInData.data
  private val imageHosts = Set("static-cdn.jtvnw.net", "cdn.frankerfacez.com", "cdn.betterttv.net")
  private val blankPng: Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val image = new BufferedImage(28, 28, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, 28, 28, Array.fill(28 * 28)(0x808080), 0, 28)
    ImageIO.write(image, "png", out)
    out.toByteArray
  }

  /** The follows, (from_id, to_id, followed_at), in the order they were made. */
  private var follows: List[(String, String, String)] =
    (data \ "follows").as[List[JsObject]].map(f => (str(f, "from_id"), str(f, "to_id"), str(f, "followed_at")))

  server.createContext("/", (exchange: HttpExchange) => respond(exchange))
  server.setExecutor(Executors.newCachedThreadPool())
  server.start()

  def stop(): Unit = server.stop(0)

  private def str(json: JsValue, key: String): String = (json \ key).as[String]
  private def image(host: String, path: String): String = s"$base/$host/$path"
  private def json(status: Int, body: JsValue): Answer = Answer(status, Json.toBytes(body))
  private def error(status: Int, message: String): Answer =
    json(status, Json.obj("error" -> message, "status" -> status, "message" -> message))
  private def values(params: Params, key: String): List[String] = params.collect { case (`key`, v) => v }
  private def value(params: Params, key: String): Option[String] = values(params, key).headOption

  private def decode(query: String): Params =
    Option(query).toList.flatMap(_.split("&")).filter(_.nonEmpty).map { pair =>
      val (k, v) = pair.span(_ != '=')
      (URLDecoder.decode(k, UTF_8), URLDecoder.decode(v.drop(1), UTF_8))
    }

  private def respond(exchange: HttpExchange): Unit = {
    val answer =
      try {
        val uri = exchange.getRequestURI
        val path = uri.getRawPath.split("/").toList.filter(_.nonEmpty).map(URLDecoder.decode(_, UTF_8))
        val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
        val params = decode(uri.getRawQuery) ++ (if (body.contains("=")) decode(body) else Nil)
        val token = Option(exchange.getRequestHeaders.getFirst("Authorization"))
          .map(_.replaceFirst("^(Bearer|OAuth) ", "")).filter(Tokens.isValid)
        route(exchange.getRequestMethod, path, params, token)
      } catch {
        case e: Exception => error(500, e.toString)
      }
    answer.location.foreach(exchange.getResponseHeaders.set("Location", _))
    exchange.getResponseHeaders.set("Content-Type", answer.contentType)
    exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty) -1 else answer.body.length)
    if (answer.body.nonEmpty) exchange.getResponseBody.write(answer.body)
    exchange.close()
  }

  private def route(method: String, path: List[String], params: Params, token: Option[String]): Answer =
    (method, path) match {
      // Every path on the image hosts gets the same grey 28-pixel PNG, while the real hosts serve
      // the requested picture or a 404.
      case ("GET", host :: _) if imageHosts(host) => Answer(200, blankPng, "image/png")
      case ("GET", List("id.twitch.tv", "oauth2", "authorize")) => authorize(params)
      // Any issued token validates as the data's signed-in user, with empty scopes and no
      // client_id, while Twitch reports the token's own user, client and scopes.
      case ("GET", List("id.twitch.tv", "oauth2", "validate")) =>
        if (token.isEmpty) error(401, "invalid access token")
        else json(200, Json.obj("login" -> str(me, "login"),
          "scopes" -> Json.arr(), "user_id" -> StandInData.me, "expires_in" -> 5000000))
      case ("POST", List("id.twitch.tv", "oauth2", "revoke")) =>
        value(params, "token").filter(Tokens.isValid) match {
          case Some(revoked) => Tokens.revoke(revoked); Answer(200)
          case None => error(400, "Invalid token")
        }
      // No Client-Id header is checked here, though Twitch's helix requires one next to the token.
      case (_, "api.twitch.tv" :: _) if token.isEmpty => error(401, "Unauthorized")
      case ("GET", "api.twitch.tv" :: "helix" :: endpoint) => helix(endpoint, params)
      case (verb @ ("PUT" | "DELETE"), List("api.twitch.tv", "kraken", "users", from, "follows", "channels", to)) =>
        editFollow(from, to, verb == "DELETE")
      case ("GET", List("api.frankerfacez.com", "v1", "room", "id", id)) =>
        (data \ "ffz" \ "rooms" \ id).asOpt[JsObject] match {
          case Some(sets) => json(200, Json.obj("room" -> Json.obj("twitch_id" -> id.toInt), "sets" -> ffzSets(sets)))
          case None => error(404, "No such room")
        }
      case ("GET", List("api.frankerfacez.com", "v1", "set", "global")) =>
        json(200, Json.obj("default_sets" -> (data \ "ffz" \ "default_sets").as[JsArray],
          "sets" -> ffzSets((data \ "ffz" \ "global").as[JsObject])))
      case ("GET", List("api.betterttv.net", "2", "emotes")) =>
        json(200, Json.obj("emotes" -> (data \ "bttv" \ "global").as[JsArray]))
      case ("GET", List("api.betterttv.net", "2", "channels", login)) =>
        val emotes: JsArray = (data \ "bttv" \ login.toLowerCase).asOpt[JsArray].getOrElse(Json.arr())
        if (StandInData.userByLogin(login).isEmpty) error(404, "channel not found")
        else json(200, Json.obj("emotes" -> emotes))
      case _ => error(404, "Not Found")
    }

  /** Signs in at once: redirects to redirect_uri with a new token in the fragment, as the implicit flow does. */
  private def authorize(params: Params): Answer = value(params, "redirect_uri") match {
    case Some(redirect) =>
      val fragment = List("access_token" -> Tokens.issue(), "scope" -> value(params, "scope").getOrElse(""),
        "state" -> value(params, "state").getOrElse(""), "token_type" -> "bearer")
        .map { case (k, v) => k + "=" + URLEncoder.encode(v, UTF_8) }.mkString("&")
      Answer(302, location = Some(redirect + "#" + fragment))
    case None => error(400, "missing redirect_uri")
  }

  private def helix(endpoint: List[String], params: Params): Answer = endpoint match {
    case List("streams") =>
      val games = values(params, "game_id")
      val users = values(params, "user_id")
      page(streams.filter(s => (games.isEmpty || games.contains(str(s, "game_id"))) &&
        (users.isEmpty || users.contains(str(s, "user_id")))).map(streamJson), params)
    case List("games", "top") =>
      page(games.sortBy(g => -streams.filter(s => str(s, "game_id") == str(g, "id")).map(viewers).sum).map(gameJson), params)
    case List("games") =>
      val ids = values(params, "id")
      page(games.filter(g => ids.contains(str(g, "id"))).map(gameJson), params)
    case List("search", "categories") =>
      page(games.filter(g => matches(str(g, "name"), params)).map(gameJson), params)
    case List("search", "channels") =>
      page(StandInData.users.filter(u => matches(str(u, "login"), params) || matches(str(u, "display_name"), params))
        .map(channelJson), params)
    case List("users") =>
      val ids = values(params, "id")
      // Only id is read, so a login parameter, which helix also accepts, is ignored and the
      // request gets the signed-in user.
      page(if (ids.isEmpty) List(userJson(me)) else ids.flatMap(StandInData.userById).map(userJson), params)
    case List("channels", "followed") =>
      val made = synchronized(follows)
      val selected = (value(params, "user_id"), value(params, "from_id"), value(params, "to_id")) match {
        case (Some(user), _, _) => made.filter(_._1 == user)
        case (None, Some(from), Some(to)) => made.filter(f => f._1 == from && f._2 == to)
        case _ => Nil
      }
      page(selected.map(followJson), params)
    case List("chat", "badges", "global") => badges("global")
    case List("chat", "badges") => badges(value(params, "broadcaster_id").getOrElse(""))
    case List("chat", "emotes", "global") =>
      json(200, Json.obj("data" -> StandInData.twitchEmotes.map { e =>
        val url = (size: String) => image("static-cdn.jtvnw.net", s"emoticons/v2/${str(e, "id")}/static/light/$size")
        e ++ Json.obj("images" -> Json.obj("url_1x" -> url("1.0"), "url_2x" -> url("2.0"), "url_4x" -> url("3.0")))
      }))
    case _ => error(404, "Not Found")
  }

  private def editFollow(from: String, to: String, delete: Boolean): Answer =
    if (StandInData.userById(from).isEmpty || StandInData.userById(to).isEmpty) error(404, "user not found")
    else synchronized {
      follows = follows.filterNot(f => f._1 == from && f._2 == to)
      if (!delete) follows = follows :+ ((from, to, Instant.now.toString))
      Answer(204)
    }

  /** One page of items: `first` of them after the `after` cursor, which is the offset of the page. */
  private def page(items: List[JsValue], params: Params): Answer = {
    // first has no upper bound here, unlike helix, which allows at most 100, and the cursor is a
    // plain offset, not Twitch's opaque string.
    val first = value(params, "first").flatMap(_.toIntOption).getOrElse(20).max(1)
    val offset = value(params, "after").flatMap(_.toIntOption).getOrElse(0)
    val next = offset + first
    json(200, Json.obj("data" -> items.slice(offset, next),
      "pagination" -> (if (next < items.size) Json.obj("cursor" -> next.toString) else Json.obj())))
  }

  private def me: JsObject = StandInData.userById(StandInData.me).get
  private def games: List[JsObject] = (data \ "games").as[List[JsObject]]
  private def streams: List[JsObject] = (data \ "streams").as[List[JsObject]].sortBy(s => -viewers(s))
  private def viewers(stream: JsObject): Int = (stream \ "viewer_count").as[Int]
  private def user(id: String): JsObject = StandInData.userById(id).get
  private def matches(text: String, params: Params): Boolean =
    value(params, "query").exists(q => text.toLowerCase.contains(q.toLowerCase))

  private def gameJson(game: JsObject): JsObject =
    game + ("box_art_url" -> JsString(image("static-cdn.jtvnw.net", s"ttv-boxart/${str(game, "id")}-{width}x{height}.jpg")))

  private def avatar(user: JsObject): String =
    image("static-cdn.jtvnw.net", s"jtv_user_pictures/${str(user, "login")}-profile_image-300x300.png")

  private def userJson(user: JsObject): JsObject = Json.obj("id" -> str(user, "id"), "login" -> str(user, "login"),
    "display_name" -> str(user, "display_name"), "type" -> "", "broadcaster_type" -> "", "profile_image_url" -> avatar(user))

  /** A stream as helix gives it, without user_login, which the client fills in from the users. */
  private def streamJson(stream: JsObject): JsObject = {
    val streamer = user(str(stream, "user_id"))
    stream ++ Json.obj("user_name" -> str(streamer, "display_name"), "type" -> "live",
      "thumbnail_url" -> image("static-cdn.jtvnw.net", s"previews-ttv/live_user_${str(streamer, "login")}-{width}x{height}.jpg"))
  }

  private def channelJson(channel: JsObject): JsObject = {
    val live = streams.find(s => str(s, "user_id") == str(channel, "id"))
    val game = live.flatMap(s => games.find(g => str(g, "id") == str(s, "game_id")))
    Json.obj("id" -> str(channel, "id"), "broadcaster_login" -> str(channel, "login"),
      "display_name" -> str(channel, "display_name"), "game_id" -> game.fold("")(str(_, "id")),
      "game_name" -> game.fold("")(str(_, "name")), "is_live" -> live.isDefined, "thumbnail_url" -> avatar(channel),
      "title" -> live.fold("")(str(_, "title")), "started_at" -> live.fold("")(str(_, "started_at")))
  }

  private def followJson(follow: (String, String, String)): JsObject = {
    val channel = user(follow._2)
    Json.obj("broadcaster_id" -> follow._2, "broadcaster_login" -> str(channel, "login"),
      "broadcaster_name" -> str(channel, "display_name"), "followed_at" -> follow._3)
  }

  /** FFZ sets keyed by set id, each emote with its image addresses. */
  private def ffzSets(sets: JsObject): JsObject = JsObject(sets.fields.map { case (id, emotes) =>
    id -> Json.obj("id" -> id.toInt, "emoticons" -> emotes.as[List[JsObject]].map { e =>
      val urls = List("1", "2", "4").map(size => size -> JsString(image("cdn.frankerfacez.com", s"emote/${(e \ "id").as[Int]}/$size")))
      // Every FrankerFaceZ emote is given as 32 by 32, while the real API reports each emote's own
      // size.
      e ++ Json.obj("height" -> 32, "width" -> 32, "urls" -> JsObject(urls))
    })
  })

  /** Chat badges of "global" or of a broadcaster id: every set with its versions' images. */
  private def badges(owner: String): Answer = {
    val sets = (data \ "badges" \ owner).asOpt[JsObject].getOrElse(Json.obj())
    json(200, Json.obj("data" -> sets.fields.map { case (set, versions) =>
      Json.obj("set_id" -> set, "versions" -> versions.as[List[String]].map { version =>
        val url = (scale: Int) => image("static-cdn.jtvnw.net", s"badges/v1/${set}_$version/$scale")
        Json.obj("id" -> version, "image_url_1x" -> url(1), "image_url_2x" -> url(2), "image_url_4x" -> url(3),
          "title" -> set.capitalize, "description" -> s"${set.capitalize} $version", "click_action" -> JsNull, "click_url" -> JsNull)
      })
    }))
  }
}
