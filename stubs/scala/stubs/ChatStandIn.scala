package stubs

import java.io.{BufferedReader, IOException, InputStreamReader, OutputStreamWriter}
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import play.api.libs.json.JsObject

import scala.collection.mutable

/**
 * Stand-in for Twitch's chat server: a small IRC server on 127.0.0.1 for runs and tests. It accepts
 * only the tokens that the sign-in stand-in issued (Tokens), takes users' names, colours and badges
 * from StandInData, keeps each channel's modes, relays messages with Twitch's tags and answers the
 * moderator commands typed into chat. Clients reach it through the system property twirk.server.
 */
object ChatStandIn {
  val DefaultPort = 8788

  private val CheerWord = "(?i)cheer(\\d+)".r
  private val Word = "\\S+".r

  private class Room(val name: String) {
    val id: String = StandInData.userByLogin(name.drop(1)).map(u => (u \ "id").as[String]).getOrElse("")
    val modes = mutable.LinkedHashMap("emote-only" -> "0", "followers-only" -> "-1", "r9k" -> "0", "slow" -> "0", "subs-only" -> "0")
    /** Login to the end of the timeout in milliseconds, Long.MaxValue for a ban. */
    val bannedUntil = mutable.Map[String, Long]()
    val members = mutable.LinkedHashSet[Client]()
  }

  private class Client(val socket: Socket) {
    private val out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
    var token = ""
    var login = ""
    var tags = false
    var commands = false

    /** Sends a line, with its tags if the client asked for them; twitchOnly lines need the commands capability. */
    def send(lineTags: Seq[(String, String)], line: String, twitchOnly: Boolean = false): Unit = if (!twitchOnly || commands) {
      val prefix = if (tags && lineTags.nonEmpty) lineTags.map { case (k, v) => k + "=" + escape(v) }.mkString("@", ";", " ") else ""
      try { out.write(prefix + line + "\r\n"); out.flush() } catch { case _: IOException => }
    }
  }

  private val rooms = mutable.Map[String, Room]()
  private val clients = mutable.Set[Client]()
  @volatile private var server: ServerSocket = _

  /** Starts the server on the given port of 127.0.0.1 (0: a free one) and returns the bound port. */
  def start(port: Int = DefaultPort): Int = {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
    val listening = server
    val acceptor = new Thread(() => {
      try while (true) {
        val client = new Client(listening.accept())
        synchronized(clients += client)
        new Thread(() => serve(client), "chat-standin-client").start()
      } catch { case _: IOException => }
    }, "chat-standin")
    acceptor.setDaemon(true)
    acceptor.start()
    listening.getLocalPort
  }

  def stop(): Unit = synchronized {
    if (server != null) server.close()
    clients.foreach(_.socket.close())
    clients.clear()
    rooms.clear()
  }

  /** Asks every connection in a channel to reconnect, as Twitch does before a chat server goes down. */
  def reconnect(channel: String): Unit = synchronized {
    rooms.get(channel).foreach(_.members.foreach(_.send(Nil, ":tmi.twitch.tv RECONNECT", twitchOnly = true)))
  }

  def main(args: Array[String]): Unit = {
    val port = start(args.headOption.map(_.toInt).getOrElse(DefaultPort))
    println(s"Chat stand-in listening on 127.0.0.1:$port")
    Thread.sleep(Long.MaxValue)
  }

  private def serve(c: Client): Unit = {
    try {
      val in = new BufferedReader(new InputStreamReader(c.socket.getInputStream, UTF_8))
      var line = in.readLine()
      while (line != null) {
        synchronized(handle(c, line))
        line = in.readLine()
      }
    } catch { case _: IOException => }
    synchronized {
      rooms.values.foreach(_.members -= c)
      clients -= c
    }
    c.socket.close()
  }

  private def handle(c: Client, line: String): Unit = {
    val (command, rest) = line.span(_ != ' ') match { case (cmd, r) => (cmd.toUpperCase, r.trim) }
    command match {
      case "PASS" => c.token = rest.stripPrefix("oauth:")
      case "NICK" if !Tokens.isValid(c.token) =>
        c.send(Nil, ":tmi.twitch.tv NOTICE * :Login authentication failed")
        c.socket.close()
      case "NICK" =>
        c.login = rest.toLowerCase
        c.send(Nil, s":tmi.twitch.tv 001 ${c.login} :Welcome, GLHF!")
      case "CAP" =>
        val caps = rest.dropWhile(_ != ':').drop(1)
        c.tags ||= caps.contains("twitch.tv/tags")
        c.commands ||= caps.contains("twitch.tv/commands")
        c.send(Nil, s":tmi.twitch.tv CAP * ACK :$caps")
      case "PING" => c.send(Nil, s":tmi.twitch.tv PONG tmi.twitch.tv $rest")
      case "QUIT" => c.socket.close()
      case _ if c.login.isEmpty =>
      case "JOIN" => rest.split(",").foreach { name =>
        val room = rooms.getOrElseUpdate(name, new Room(name))
        room.members += c
        c.send(Nil, s":${c.login}!${c.login}@${c.login}.tmi.twitch.tv JOIN $name")
        c.send(room.modes.toSeq :+ ("room-id" -> room.id), s":tmi.twitch.tv ROOMSTATE $name", twitchOnly = true)
      }
      case "PRIVMSG" =>
        val (name, text) = rest.span(_ != ' ') match { case (n, t) => (n, t.trim.stripPrefix(":").trim) }
        val room = rooms.getOrElseUpdate(name, new Room(name))
        if (text.startsWith("/")) moderate(c, room, text) else say(c, room, text, text)
      case _ =>
    }
  }

  private def user(c: Client): Option[JsObject] = StandInData.userByLogin(c.login)

  private def field(u: Option[JsObject], name: String): String = u.flatMap(o => (o \ name).asOpt[String]).getOrElse("")

  private def userTags(c: Client): Seq[(String, String)] = {
    val u = user(c)
    Seq("badges" -> field(u, "badges"), "color" -> field(u, "color"),
      "display-name" -> u.map(_ => field(u, "display_name")).getOrElse(c.login), "user-id" -> field(u, "id"))
  }

  /** The global Twitch emotes of the stand-in data, by name. */
  private lazy val emoteIds: Map[String, String] =
    StandInData.twitchEmotes.map(e => (e \ "name").as[String] -> (e \ "id").as[String]).toMap

  /** Twitch's emotes tag for a text, "id:start-end,start-end/id:start-end" with inclusive ends. */
  private def emotesTag(text: String): String = Word.findAllMatchIn(text).toList
    .flatMap(m => emoteIds.get(m.matched).map(_ -> s"${m.start}-${m.end - 1}"))
    .groupMap(_._1)(_._2).map { case (id, ranges) => id + ":" + ranges.mkString(",") }.mkString("/")

  private def notice(c: Client, room: Room, msgId: String, message: String): Unit =
    c.send(Seq("msg-id" -> msgId), s":tmi.twitch.tv NOTICE ${room.name} :$message")

  /** Relays a message to the channel's other connections; body is the text that emotes and bits count in. */
  private def say(c: Client, room: Room, text: String, body: String): Unit = {
    val now = System.currentTimeMillis
    room.bannedUntil.get(c.login).filter(_ > now) match {
      case Some(Long.MaxValue) => notice(c, room, "msg_banned", s"You are permanently banned from talking in ${room.name.drop(1)}.")
      case Some(until) => notice(c, room, "msg_timedout", s"You are timed out for ${(until - now + 999) / 1000} more seconds.")
      case None =>
        val bits = Word.findAllIn(body).collect { case CheerWord(n) => n.toInt }.sum
        val tags = userTags(c) ++ Seq("emotes" -> emotesTag(body), "id" -> UUID.randomUUID.toString,
          "room-id" -> room.id, "tmi-sent-ts" -> now.toString) ++ Option.when(bits > 0)("bits" -> bits.toString)
        room.members.filter(_ ne c).foreach(_.send(tags, s":${c.login}!${c.login}@${c.login}.tmi.twitch.tv PRIVMSG ${room.name} :$text"))
    }
  }

  private def moderate(c: Client, room: Room, text: String): Unit = {
    def mode(tag: String, value: String, msgId: String, message: String): Unit = {
      room.modes(tag) = value
      room.members.foreach { m =>
        m.send(Seq(tag -> value, "room-id" -> room.id), s":tmi.twitch.tv ROOMSTATE ${room.name}", twitchOnly = true)
        notice(m, room, msgId, message)
      }
    }
    def clear(target: String, seconds: Option[Int]): Unit = {
      val login = target.stripPrefix("@").toLowerCase
      room.bannedUntil(login) = seconds.fold(Long.MaxValue)(System.currentTimeMillis + _ * 1000L)
      val tags = seconds.map("ban-duration" -> _.toString).toSeq ++ Seq("room-id" -> room.id,
        "target-user-id" -> field(StandInData.userByLogin(login), "id"))
      room.members.foreach(_.send(tags, s":tmi.twitch.tv CLEARCHAT ${room.name} :$login", twitchOnly = true))
    }
    val arg = text.dropWhile(_ != ' ').trim
    def number(default: Int) = arg.split(' ').last.toIntOption.getOrElse(default)
    text.split(" +").toList match {
      case "/me" :: _ => say(c, room, s"\u0001ACTION $arg\u0001", arg)
      case "/slow" :: _ => val n = number(30)
        mode("slow", n.toString, "slow_on", s"This room is now in slow mode. You may send messages every $n seconds.")
      case "/slowoff" :: _ => mode("slow", "0", "slow_off", "This room is no longer in slow mode.")
      case "/subscribers" :: _ => mode("subs-only", "1", "subs_on", "This room is now in subscribers-only mode.")
      case "/subscribersoff" :: _ => mode("subs-only", "0", "subs_off", "This room is no longer in subscribers-only mode.")
      case "/r9kbeta" :: _ => mode("r9k", "1", "r9k_on", "This room is now in unique-chat mode.")
      case "/r9kbetaoff" :: _ => mode("r9k", "0", "r9k_off", "This room is no longer in unique-chat mode.")
      case "/emoteonly" :: _ => mode("emote-only", "1", "emote_only_on", "This room is now in emote-only mode.")
      case "/emoteonlyoff" :: _ => mode("emote-only", "0", "emote_only_off", "This room is no longer in emote-only mode.")
      case "/followers" :: _ => val n = number(0)
        if (n == 0) mode("followers-only", "0", "followers_on_zero", "This room is now in followers-only mode.")
        else mode("followers-only", n.toString, "followers_on", s"This room is now in $n minutes followers-only mode.")
      case "/followersoff" :: _ => mode("followers-only", "-1", "followers_off", "This room is no longer in followers-only mode.")
      case "/timeout" :: target :: rest => clear(target, Some(rest.headOption.flatMap(_.toIntOption).getOrElse(600)))
      case "/ban" :: target :: _ => clear(target, None)
      case "/announce" :: _ :: _ => room.members.foreach(_.send(userTags(c) ++ Seq("emotes" -> emotesTag(arg), "login" -> c.login,
        "msg-id" -> "announcement", "room-id" -> room.id, "system-msg" -> "Announcement"),
        s":tmi.twitch.tv USERNOTICE ${room.name} :$arg", twitchOnly = true))
      case cmd :: _ => notice(c, room, "unrecognized_cmd", s"Unrecognized command: $cmd")
    }
  }

  private def escape(value: String): String =
    value.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s").replace("\r", "\\r").replace("\n", "\\n")
}
