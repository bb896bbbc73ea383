package stubs

/**
 * Stand-in for the streamlink program (started through the stubs/streamlink script): it prints the
 * channel, quality and player it was given and exits 0, or fails for a channel that the stand-in's data
 * doesn't hold. Arguments as the program passes them: [--player PLAYER] twitch.tv/CHANNEL QUALITY
 */
object StreamLinkStandIn {
  def main(args: Array[String]): Unit = {
    val (player, rest) = args.toList match {
      case "--player" :: p :: tail => (p, tail)
      case other => ("default player", other)
    }
    val channel = rest.headOption.getOrElse("").stripPrefix("twitch.tv/")
    val quality = rest.lift(1).getOrElse("best")
    if (StandInData.userByLogin(channel).isEmpty) {
      println(f"error: No playable streams found on this URL: twitch.tv/$channel%s")
      sys.exit(1)
    }
    println(f"Opening stream: twitch.tv/$channel%s ($quality%s) with $player%s")
  }
}
