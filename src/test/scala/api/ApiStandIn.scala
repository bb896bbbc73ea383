package api

import stubs.{StandIn, StandInData, TwitchStandIn}

/**
 * Starts the Twitch stand-in once per JVM on a free port and points the API layer at it, signed in as
 * the data's user. A test class that uses the API calls ApiStandIn.start() before RESTClient or APIConfig
 * is first touched.
 */
object ApiStandIn {
  val standIn: TwitchStandIn = StandIn.start(0)
  sys.props("tress.api") = standIn.base
  RESTClient.setToken(StandInData.token)

  def start(): TwitchStandIn = standIn
}
