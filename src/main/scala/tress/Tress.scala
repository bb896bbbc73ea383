/*
 * Starts the JavaFX application with MainWindow as its primary stage.
 */
package tress

import gui.stages.MainWindow
import scalafx.application.JFXApp

object Tress extends JFXApp {
  stage = MainWindow
}
