package gui.widgets.popover

//Scala
import util.LoginManager

import org.controlsfx.control.PopOver
//JFX
import scalafx.geometry.Insets
import scalafx.scene.control.{Button, Label}
import scalafx.scene.layout.{Priority, VBox}

class LoggedUserPopover extends PopOver {
    private val content = new VBox {
        minWidth = 100.0
        margin   = Insets(10.0)
        spacing  = 10.0
        vgrow    = Priority.Always
    }

    /*
    Set the PopOver's attributes
    */
    this.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER)
    setContentNode(content)
    setDetachable(false)

    private val nameLabel = new Label {
        prefWidth <== content.width
    }

    private val logoffBtn = new Button("Logout") {
        prefWidth <== content.width
        //Logoff the user then close the PopOver
        onMouseClicked = _ => {
            // The user is logged off before the PopOver is hidden.
            LoginManager.logoff()
            hide()
        }
    }

    /*
    Set the content's items everytime the PopOver is shown
    */
    this.setOnShowing { _ =>
        // The same label and button instances are reused on every show, so text set through
        // updateLabel persists between shows.
        content.children = List(nameLabel, logoffBtn)
    }

    def updateLabel(username: String): Unit = nameLabel.setText(username)
}
