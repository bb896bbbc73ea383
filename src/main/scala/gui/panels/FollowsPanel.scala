/*
 * Shows followed streams as stream cards. initialize fetches the subscriptions' streams with user
 * data on a background thread, then hands them to displayObjects through Platform.runLater, and
 * later pages use the 'after' cursor. A daemon thread, started at construction only when
 * auto-refresh is enabled, calls refresh every five minutes while the panel still has a parent.
 */
package gui.panels

import api.types.collection.Follows
import gui.stages.MainWindow
import gui.widgets.cards.StreamCard
import api.types.collection.Streams
import api.types.Stream
import util.config.UserConfig

import com.typesafe.scalalogging.LazyLogging
import scalafx.application.Platform

class FollowsPanel(title: String) extends ListPanel[Stream](title, false) with LazyLogging {

  override def createElement(obj: Stream): StreamCard = new StreamCard(obj, MainWindow, followed = true)

  override def getNextObjects(pageCursor: String): Streams = {
    val follows = Follows.getSubscriptions()
    follows.getStreams(Some(api.types.Pagination("after", pageCursor)))
  }

  override def initialize(): Unit = {
    super.initialize()
    new Thread() {
      override def run(): Unit = {
        val follows = Follows.getSubscriptions().getStreams().withUser()
        Platform.runLater {
          displayObjects(follows)
        }
      }
    }.start()
  }

  // This thread refreshes the component every 5 minutes if util.config.UserConfig#getRefreshFollows is true
  private val thread = new Thread() {
    override def run(): Unit = {
      logger.debug("Starting refresh thread for follows panel")
      // 5*60*1000 = 300000 ms, and the first sleep delays the first refresh by five minutes after
      // construction.
      val timeout = 5*60*1000
      Thread.sleep(timeout)
      while (parent.isNotNull().get()) {
        // Refresh
        logger.info("Refreshing follow Panel")
        Platform.runLater{ refresh() }
        Thread.sleep(timeout)
        logger.debug("Checking if follows panel is still visible.")
      }
      logger.debug("Shutting down refresh thread for follows panel")
    }
  }
  // As a daemon thread, it never keeps the JVM running on exit.
  thread.setDaemon(true)

  if (UserConfig.getRefreshFollows)
    thread.start()

}
