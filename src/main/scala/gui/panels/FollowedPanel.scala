/*
 * Lists the followed channels as UserCards, with pagination off. initialize first lets ListPanel
 * clear the cards and show the spinner, then fetches the users on a background thread and passes
 * them to displayObjects on the FX thread.
 */
package gui.panels

import api.types.User
import api.types.collection.{Follows, Users}
import gui.stages.MainWindow
import gui.widgets.cards.UserCard
import scalafx.application.Platform

/**
  * The channels that the signed-in user follows.
  *
  * @param title the panel title
  */
class FollowedPanel(title: String) extends ListPanel[User](title, false) {

  override def createElement(obj: User): UserCard = new UserCard(obj, MainWindow)

  /**
   * The cursor is ignored and the whole list is fetched again; with usePagination false the
   * load-more button stays hidden anyway.
   */
  override def getNextObjects(pageCursor: String): Users = Follows.getSubscriptions().getUsers()

  override def initialize(): Unit = {
    super.initialize()
    new Thread() {
      override def run(): Unit = {
        val users = Follows.getSubscriptions().getUsers()
        Platform.runLater {
          displayObjects(users)
        }
      }
    }.start()
  }
}
