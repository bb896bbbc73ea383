package gui.panels

import api.types.{Pagination, Stream}
import api.types.collection.{Channels, Streams}
import gui.stages.MainWindow
import gui.widgets.cards.StreamCard
import scalafx.application.Platform
import scalafx.scene.Node

/**
  * A panel that displays a list of streams.
  *
  * @param title the panel title
  * @param gameID retrieve only streams that belong to this category
  * @param previous the optional Node to return to
  */
class StreamsPanel(title: String, gameID: Option[String] = None, previous: Option[Node] = None)
  extends SearchableListPanel[Stream](title, usePagination = true, previous) {

  override def searchDialogMsg: String = "Search a specific stream."

  override def createElement(obj: Stream): StreamCard = new StreamCard(obj, MainWindow, followed = false)

  override def getSearchResult(query: String): Streams = {
    // A query matches channels, not streams, so streams are looked up by the matched channel ids.
    val channels = Channels.search(query)
    val channelIds = channels.objects.map(c => c.id)
    Streams.getStreams(channelIds).withUser()
  }

  override def getNextObjects(pageCursor: String): Streams = {
    val pagination = Pagination("after", pageCursor)
    Streams.topStreams(Some(pagination), gameID).withUser()
  }

  override def initialize(): Unit = {
    super.initialize()
    // Fetch the first page on a background thread so the network call does not block the JavaFX
    // application thread.
    new Thread() {
      override def run(): Unit = {
        val streams = Streams.topStreams(gameID = gameID).withUser()
        // Widgets may only be changed on the JavaFX application thread, so the display is handed
        // back to it.
        Platform.runLater {
          displayObjects(streams)
        }
      }
    }.start()
  }

}
