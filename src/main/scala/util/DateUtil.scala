package util

import java.time.{Duration, Instant}

object DateUtil {

  /**
   * Time since the given ISO-8601 instant, such as "2h 05m".
   */
  def uptimeAsString(startedAt: String): String = {
    val uptime = Duration.between(Instant.parse(startedAt), Instant.now)
    "%dh %02dm".format(uptime.toHours, uptime.toMinutesPart)
  }
}
