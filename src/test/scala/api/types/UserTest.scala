/*
 * Exercises the signed-in user, token revocation and following against the server that ApiStandIn
 * starts.
 */
package api.types

import api.{ApiStandIn, RESTClient}
import api.types.collection.Users
import errors.NotLoggedInError
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.{StandInData, Tokens}

import scala.concurrent.Await
import scala.concurrent.duration._

class UserTest {
  ApiStandIn.start()

  @Test def signedInUser(): Unit = {
    // The signed-in user is cached, so the cache is cleared to make the next read use the current
    // token.
    User.clearCache()
    assertEquals("viewer", User.authenticatedUser.login)
    assertEquals("1001", Users.getAuthenticatedUser.id)
  }

  @Test def revokedTokenIsNotLoggedIn(): Unit = {
    // A freshly issued token is revoked here, which leaves the shared StandInData.token valid for
    // the other tests.
    RESTClient.setToken(Tokens.issue())
    try {
      User.clearCache()
      assertEquals("Viewer", User.authenticatedUser.display_name)
      RESTClient.revokeToken
      User.clearCache()
      assertThrows(classOf[NotLoggedInError], () => User.authenticatedUser)
    } finally {
      RESTClient.setToken(StandInData.token)
      User.clearCache()
    }
  }

  /**
   * The follow state lives on the server and outlasts the test, so the test expects "1006"
   * unfollowed at the start and unfollows it again at the end.
   */
  @Test def followThenUnfollow(): Unit = {
    val user = User.authenticatedUser
    // A def, so each use queries the subscription again.
    def followed = Await.result(Follow.getSubscription(user.id, "1006"), 10.seconds).map(_.broadcaster_name)
    assertEquals(None, followed)
    Await.result(user.follow("1006"), 10.seconds)
    assertEquals(Some("Erin"), followed)
    Await.result(user.unfollow("1006"), 10.seconds)
    assertEquals(None, followed)
  }
}
