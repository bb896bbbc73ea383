/*
 * Checks the FFZ, BTTV and Twitch emote lists and the badge lists against the server's data,
 * including that emote URLs point at that server.
 */
package api.types.collection

import api.ApiStandIn
import api.types.collection.badges.Badges
import api.types.collection.bttv.BttvEmotes
import api.types.collection.ffz.FfzEmotes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class EmotesTest {
  /**
   * Emote URLs built from APIConfig's templates begin with this base once tress.api is set, which
   * is what the startsWith checks rely on.
   */
  private val base = ApiStandIn.start().base

  private def await[A](future: Future[A]): A = Await.result(future, 10.seconds)

  @Test def ffzEmotes(): Unit = {
    val room = await(FfzEmotes.getEmotes("1002"))
    // The map is keyed by emote code.
    assertEquals(Set("OMEGALUL", "LULW"), room.keySet)
    assertTrue(room("LULW").url("2").startsWith(base))
    // only the default sets are global
    assertEquals(Set("CatBag", "ZreknarF"), await(FfzEmotes.getGlobalEmotes).keySet)
  }

  @Test def bttvEmotes(): Unit = {
    assertEquals(Set("catJAM"), await(BttvEmotes.getEmotes("alice")).keySet)
    val global = await(BttvEmotes.getGlobalEmotes)
    assertEquals(Set(":tf:", "OhMyGoodness"), global.keySet)
    assertTrue(global(":tf:").url().startsWith(base))
  }

  @Test def twitchEmotes(): Unit = {
    val emotes = await(TwitchEmotes.getEmotes("1001")).objects
    // The order of the list is the server's order.
    assertEquals(List("Kappa", "PogChamp", "4Head", "Kreygasm"), emotes.map(_.name))
    assertTrue(emotes.head.url().startsWith(base))
  }

  @Test def badges(): Unit = {
    val channel = await(Badges.getBadges("1002")).data
    // The channel has a single badge set, "subscriber", with versions "0" and "3".
    assertEquals(List(("subscriber", List("0", "3"))), channel.map(b => (b.set_id, b.versions.map(_.id))))
    val global = await(Badges.getGeneralBadges).data
    assertEquals(List("premium", "broadcaster", "moderator", "subscriber"), global.map(_.set_id))
  }
}
