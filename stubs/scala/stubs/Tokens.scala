package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for Twitch's sign-in: the access tokens that the stand-in issued and has not revoked.
 * The token of the data's signed-in user ("token" in standin-data.json) is issued from the start.
 */
object Tokens {
  private val issued = ConcurrentHashMap.newKeySet[String]()
  issued.add(StandInData.token)

  def issue(): String = {
    val token = UUID.randomUUID().toString.replace("-", "")
    issued.add(token)
    token
  }

  def isValid(token: String): Boolean = issued.contains(token)

  def revoke(token: String): Unit = issued.remove(token)
}
