/*
 * Checks top games paging and game and channel search against the server's data.
 */
package api.types.collection

import api.ApiStandIn
import api.types.Pagination
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GamesTest {
  ApiStandIn.start()

  @Test def topGamesPageThroughTheCursor(): Unit = {
    val first = Games.topGames()
    assertEquals(20, first.objects.size)
    assertEquals(List("Just Chatting", "League of Legends", "Chess"), first.objects.take(3).map(_.name))
    // The cursor of the first page fetches the second: 20 plus 2 games make 22 distinct ids, and
    // the empty cursor marks the last page.
    val second = Games.topGames(Some(Pagination("after", first.cursor)))
    assertEquals(2, second.objects.size)
    assertEquals("", second.cursor)
    assertEquals(22, (first.objects ++ second.objects).map(_.id).distinct.size)
  }

  @Test def searchGamesMatchesTheQuery(): Unit = {
    assertEquals(List("League of Legends", "Apex Legends"), Games.search("legends").objects.map(_.name))
    // Adding a word to the query narrows the two matches down to one.
    assertEquals(List("Apex Legends"), Games.search("apex legends").objects.map(_.name))
  }

  @Test def searchChannelsMatchesTheQuery(): Unit = {
    // "ALI" finds alice, so the match ignores case.
    val alice = Channels.search("ALI").objects
    assertEquals(List(("alice", true, "Just Chatting")), alice.map(c => (c.broadcaster_login, c.is_live, c.game_name)))
    assertEquals(List(false), Channels.search("carol").objects.map(_.is_live))
    val all = Channels.search("a").objects.map(_.broadcaster_login)
    // The cursor "1" skips exactly the first result, so the second search equals the first one
    // without its head.
    assertEquals(all.tail, Channels.search("a", Some(Pagination("after", "1"))).objects.map(_.broadcaster_login))
  }
}
