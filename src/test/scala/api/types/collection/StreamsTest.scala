/*
 * Checks that streams get their user_login filled in by withUser and that the followed channels'
 * streams include only the live ones.
 */
package api.types.collection

import api.ApiStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StreamsTest {
  ApiStandIn.start()

  @Test def topStreamsOfAGameHaveTheirUsersLogin(): Unit = {
    val streams = Streams.topStreams(gameID = Some("21779")).withUser().objects
    // Each stream's login is Some once withUser has run; the list order is the order of the top
    // streams.
    assertEquals(List(Some("bobplays"), Some("davespeedruns")), streams.map(_.user_login))
    assertEquals("League of Legends", streams.head.getGameName)
  }

  @Test def followedChannelsLiveStreams(): Unit = {
    val follows = Follows.getSubscriptions()
    assertEquals(Set("Alice", "BobPlays", "Carol", "FrankChess"), follows.objects.map(_.broadcaster_name).toSet)
    // carol is offline
    val streams = follows.getStreams().withUser().objects
    // flatMap drops any stream without a login; Carol is followed but offline, so her login is
    // absent.
    assertEquals(Set("alice", "bobplays", "frankchess"), streams.flatMap(_.user_login).toSet)
  }
}
