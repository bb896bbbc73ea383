package gui.widgets.chat.types

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.gikk.twirk.{Twirk, TwirkBuilder}
import com.gikk.twirk.events.TwirkListener
import com.gikk.twirk.types.roomstate.Roomstate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import stubs.{ChatStandIn, StandInData}

/**
 * ChatRoomstateBuilder on the ROOMSTATE lines that the Twirk replacement delivers from the chat
 * stand-in: the full one on joining, and the partial one after a moderator command.
 */
class ChatRoomstateBuilderTest {
  private val states = new LinkedBlockingQueue[Roomstate]()
  private var clients = List[Twirk]()

  @BeforeEach
  def startServer(): Unit = System.setProperty("twirk.server", "127.0.0.1:" + ChatStandIn.start(0))

  @AfterEach
  def stopServer(): Unit = {
    clients.foreach(_.close())
    ChatStandIn.stop()
  }

  private def join(nick: String, builder: Option[ChatRoomstateBuilder]): Twirk = {
    val b = new TwirkBuilder("#alice", nick, "oauth:" + StandInData.token)
    val twirk = builder.fold(b)(b.setRoomstateBuilder).build
    twirk.addIrcListener(new TwirkListener {
      override def onRoomstate(roomstate: Roomstate): Unit = states.put(roomstate)
    })
    twirk.connect()
    clients ::= twirk
    twirk
  }

  private def next(): Roomstate = states.poll(5, TimeUnit.SECONDS)

  /** (r9k, subs, slow, emote-only, followers) */
  private def modes(s: Roomstate) = (s.get9kMode(), s.getSubMode(), s.getSlowModeTimer(), s.getEmoteOnlyMode(), s.getFollowersMode())

  @Test
  def fullRoomstateOnJoinReadsEveryModeOff(): Unit = {
    join("Viewer", Some(new ChatRoomstateBuilder))
    // followers-only=-1 (off) reads as 0, which hides the indicator
    assertEquals((0, 0, 0, 0, 0), modes(next()))
  }

  @Test
  def partialRoomstateLeavesAbsentModesUnchanged(): Unit = {
    join("Viewer", Some(new ChatRoomstateBuilder))
    next()
    // the broadcaster turns slow mode on from a second connection: only the slow tag is sent
    join("alice", None).channelMessage("/slow 10")
    assertEquals((-1, -1, 10, -1, -1), modes(next()))
  }
}
