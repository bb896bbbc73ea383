package stubs

/**
 * Starts the stand-in for Twitch's API and sign-in and the FrankerFaceZ and BetterTTV emote APIs
 * (TwitchStandIn) on 127.0.0.1, and from main also the chat stand-in (ChatStandIn). Point the program at it with -Dtress.api=<the printed base address>.
 */
object StandIn {
  /** Starts the stand-in on the port, or on any free one with port 0; its base and port tell where. */
  def start(port: Int): TwitchStandIn = new TwitchStandIn(port)

  def stop(standIn: TwitchStandIn): Unit = standIn.stop()

  def main(args: Array[String]): Unit = {
    val standIn = start(args.headOption.map(_.toInt).getOrElse(8787))
    println(standIn.base)
    // The chat stand-in, on the second argument's port: point the program at it with -Dtwirk.server
    println("127.0.0.1:" + ChatStandIn.start(args.lift(1).map(_.toInt).getOrElse(ChatStandIn.DefaultPort)))
  }
}
