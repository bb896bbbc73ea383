/*
 * Stand-in replacement of the Twirk IRC library (com.gikk.twirk), which no registry here serves:
 * a small Twitch chat client on a socket, with only the members that the chat calls.
 * The server is the system property twirk.server ("host:port"), by default Twitch's chat server.
 */
package com.gikk.twirk

import java.io.{BufferedReader, IOException, InputStreamReader, OutputStreamWriter, Writer}
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CopyOnWriteArrayList

import com.gikk.twirk.enums.CLEARCHAT_MODE
import com.gikk.twirk.events.TwirkListener
import com.gikk.twirk.types.cheer.Cheer
import com.gikk.twirk.types.clearChat.ClearChat
import com.gikk.twirk.types.emote.{Emote, EmoteIndices}
import com.gikk.twirk.types.notice.Notice
import com.gikk.twirk.types.roomstate.RoomstateBuilder
import com.gikk.twirk.types.twitchMessage.TwitchMessage
import com.gikk.twirk.types.usernotice.Usernotice
import com.gikk.twirk.types.users.TwitchUser

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

class TwirkBuilder(channel: String, nick: String, oauth: String) {
  private var roomstateBuilder: Option[RoomstateBuilder] = None

  /** Without a RoomstateBuilder, the client hands no ROOMSTATE to its listeners. */
  def setRoomstateBuilder(builder: RoomstateBuilder): TwirkBuilder = { roomstateBuilder = Some(builder); this }

  def build: Twirk = new Twirk(channel, nick.toLowerCase, oauth, roomstateBuilder)
}

/**
 * One connection to one channel. connect() blocks until the server confirms the JOIN; afterwards
 * a reader thread hands each event to the listeners, on that thread.
 */
class Twirk private[twirk] (channel: String, nick: String, oauth: String, roomstateBuilder: Option[RoomstateBuilder]) {
  private val listeners = new CopyOnWriteArrayList[TwirkListener]()
  @volatile private var socket: Socket = _
  @volatile private var out: Writer = _
  @volatile private var connected = false

  def addIrcListener(listener: TwirkListener): Unit = listeners.add(listener)

  def isConnected: Boolean = connected

  def connect(): Unit = synchronized {
    val server = sys.props.getOrElse("twirk.server", "irc.chat.twitch.tv:6667")
    val sep = server.lastIndexOf(':')
    socket = new Socket(server.take(sep), server.drop(sep + 1).toInt)
    out = new OutputStreamWriter(socket.getOutputStream, UTF_8)
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))
    List(s"PASS $oauth", s"NICK $nick", "CAP REQ :twitch.tv/tags twitch.tv/commands", s"JOIN $channel").foreach(send)
    var joined = false
    while (!joined) {
      val line = in.readLine()
      if (line == null) { close(); throw new IOException("Chat server closed the connection") }
      val msg = IrcLine(line)
      if (msg.command == "NOTICE" && msg.params.headOption.contains("*")) { close(); throw new IOException(msg.trailing) }
      joined = msg.command == "JOIN" && msg.login == nick && msg.params.headOption.contains(channel)
      if (!joined) handle(msg)
    }
    connected = true
    val reader = new Thread(() => read(in, socket), "twirk-" + channel)
    reader.setDaemon(true)
    reader.start()
  }

  /** Says goodbye to the server, then closes the connection. */
  def disconnect(): Unit = {
    if (connected) try send("QUIT") catch { case _: IOException => }
    close()
  }

  def close(): Unit = {
    connected = false
    if (socket != null) socket.close()
  }

  def channelMessage(message: String): Unit = send(s"PRIVMSG $channel :$message")

  private def send(line: String): Unit = out.synchronized { out.write(line + "\r\n"); out.flush() }

  private def read(in: BufferedReader, from: Socket): Unit = {
    try {
      var line = in.readLine()
      while (line != null) {
        handle(IrcLine(line))
        line = in.readLine()
      }
    } catch { case _: IOException => }
    if (socket eq from) connected = false
  }

  private def each(event: TwirkListener => Unit): Unit = listeners.forEach { l =>
    try event(l) catch { case NonFatal(e) => e.printStackTrace() }
  }

  private def handle(msg: IrcLine): Unit = msg.command match {
    case "PING" => send("PONG :" + msg.trailing)
    case "PRIVMSG" =>
      val cheers = if (msg.tags.contains("bits")) msg.trailing.split(" ").toList.collect {
        case w @ Twirk.CheerWord(bits) => new Cheer(w, bits.toInt)
      } else Nil
      each(_.onPrivMsg(msg.user, new TwitchMessage(msg.trailing, msg.emotes, cheers.asJava)))
    case "USERNOTICE" =>
      each(_.onUsernotice(msg.user, new Usernotice(msg.tag("system-msg"), msg.trailing, msg.emotes)))
    case "CLEARCHAT" =>
      val mode = if (msg.trailing.isEmpty) CLEARCHAT_MODE.CHAT else CLEARCHAT_MODE.USER
      each(_.onClearChat(new ClearChat(mode, msg.trailing, msg.tags.get("ban-duration").map(_.toInt).getOrElse(-1))))
    case "ROOMSTATE" => roomstateBuilder.foreach(b => each(_.onRoomstate(b.build(msg.tags, msg.raw))))
    case "NOTICE" => each(_.onNotice(new Notice(msg.tag("msg-id"), msg.trailing)))
    case "RECONNECT" => each(_.onReconnect())
    case _ =>
  }
}

object Twirk {
  private val CheerWord = "(?i)cheer(\\d+)".r
}

/** One IRC line: "@tags :prefix COMMAND params :trailing", its tag values unescaped. */
private case class IrcLine(raw: String, tags: Map[String, String], prefix: String, command: String, params: List[String], trailing: String) {
  def tag(name: String): String = tags.getOrElse(name, "")

  def login: String = tags.getOrElse("login", prefix.takeWhile(_ != '!'))

  def user: TwitchUser = new TwitchUser(login, tags.get("display-name").filter(_.nonEmpty).getOrElse(login),
    tags.get("color").filter(_.startsWith("#")).map(c => Integer.parseInt(c.drop(1), 16)).getOrElse(0),
    tags.get("badges").filter(_.nonEmpty).map(_.split(",")).getOrElse(Array()))

  /** The text that the emote indices count in: a "/me" message's without its CTCP ACTION wrapping. */
  private def text: String = if (trailing.startsWith("\u0001ACTION ")) trailing.drop(8).stripSuffix("\u0001") else trailing

  /** The emotes tag, "id:start-end,start-end/id:start-end", with inclusive ends. */
  def emotes: java.util.List[Emote] = tag("emotes").split("/").toList.filter(_.contains(':')).map { e =>
    val Array(id, ranges) = e.split(":", 2)
    val indices = ranges.split(",").toList.map { r =>
      val Array(start, end) = r.split("-")
      new EmoteIndices(start.toInt, end.toInt + 1)
    }
    new Emote(id, text.slice(indices.head.beingIndex, indices.head.endIndex), indices.asJava)
  }.asJava
}

private object IrcLine {
  private val escapes = Map('s' -> " ", ':' -> ";", '\\' -> "\\", 'r' -> "\r", 'n' -> "\n")

  def unescape(value: String): String = "\\\\(.)?".r.replaceAllIn(value, m =>
    java.util.regex.Matcher.quoteReplacement(Option(m.group(1)).map(c => escapes.getOrElse(c.head, c)).getOrElse("")))

  def apply(raw: String): IrcLine = {
    var rest = raw
    def word(): String = { val w = rest.takeWhile(_ != ' '); rest = rest.drop(w.length).dropWhile(_ == ' '); w }
    val tags = if (rest.startsWith("@")) word().drop(1).split(";").toList.map { t =>
      val kv = t.split("=", 2)
      kv(0) -> unescape(kv.lift(1).getOrElse(""))
    }.toMap else Map.empty[String, String]
    val prefix = if (rest.startsWith(":")) word().drop(1) else ""
    val command = word()
    val (middle, trailing) = rest.indexOf(" :") match {
      case _ if rest.startsWith(":") => ("", rest.drop(1))
      case -1 => (rest, "")
      case i => (rest.take(i), rest.drop(i + 2))
    }
    IrcLine(raw, tags, prefix, command, middle.split(" ").toList.filter(_.nonEmpty), trailing)
  }
}
