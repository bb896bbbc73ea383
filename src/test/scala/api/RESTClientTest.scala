/*
 * Checks that a request sent with a token the server rejects fails with RequestFailedException
 * carrying status 401.
 */
package api

import api.types.collection.Games
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import requests.RequestFailedException
import stubs.StandInData

class RESTClientTest {
  ApiStandIn.start()

  @Test def requestWithoutAValidTokenFailsWith401(): Unit = {
    // The token is shared by every test in the JVM, so the finally block restores it.
    RESTClient.setToken("not-a-token")
    try {
      val failure = assertThrows(classOf[RequestFailedException], () => Games.topGames())
      assertEquals(401, failure.response.statusCode)
    } finally RESTClient.setToken(StandInData.token)
  }
}
