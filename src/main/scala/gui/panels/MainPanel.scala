/*
 * Singleton anchor pane that shows one content panel at a time. Every display method builds a
 * panel and passes it to displayNode, which swaps it in, stretches it to all four edges, fades the
 * pane in and highlights the matching side-menu entry. currentNode keeps the shown panel so a
 * streams view can point back to it.
 */
package gui.panels

import gui.widgets.transitions.FadeIn
import scalafx.scene.Node
import scalafx.scene.layout.AnchorPane

object MainPanel extends AnchorPane {
	id = "main-panel"
	
	private var currentNode: Option[Node] = None
	
	private def playTransition(): Unit = {
		val transition = new FadeIn(400, MainPanel)
		transition.play()
	}
	
	def displayNode(node: Node): Unit = {
		currentNode = Some(node)
		// Assigning replaces all earlier children, so only the new panel stays attached.
		children      = node
		
		node.styleClass.add("panel")
		AnchorPane.setLeftAnchor(node, 0)
		AnchorPane.setRightAnchor(node, 0)
		AnchorPane.setTopAnchor(node, 0)
		AnchorPane.setBottomAnchor(node, 0)
		
		playTransition()
		
		// Panels with no menu entry, such as error or login, clear the highlight with an empty
		// key.
		node match {
			case _: FollowedPanel =>
				SideMenu.updateActive("followed")
			
			case _: FollowsPanel =>
				SideMenu.updateActive("live")
			
			case _: GamesPanel =>
				SideMenu.updateActive("games")
			
			case _: SettingsPanel =>
				SideMenu.updateActive("settings")
			
			case _: StreamsPanel =>
				SideMenu.updateActive("streams")
		
			case _ =>
				SideMenu.updateActive("")
		}
		
		System.gc()
	}
	
	def displayGames(): Unit = {
		displayNode(new GamesPanel("Top games"))
		SideMenu.updateActive("games")
	}
	
	def displayStreams(gameID: Option[String], gameName: String, prev: Node): Unit = {
		displayNode(new StreamsPanel(gameName, gameID, Some(prev)))
		SideMenu.updateActive("streams")
	}
	
	/**
	 * With the default true, the panel shown before this call becomes the back target, or None if
	 * nothing was shown yet.
	 */
	def displayStreams(gameID: Option[String], gameName: String, useCurrentNodeAsPrevious: Boolean = true): Unit = {
		displayNode(new StreamsPanel(gameName, gameID, if (useCurrentNodeAsPrevious) currentNode else None))
	}
	
	def displayStreams(): Unit = {
		displayNode(new StreamsPanel("Top streams"))
	}
	
	def displayFollowsPanel(): Unit = {
		displayNode(new FollowsPanel("Followed streams"))
	}
	
	def displayFollowedPanel(): Unit = {
		displayNode(new FollowedPanel("Followed users"))
	}
	
	def displaySettings(): Unit = {
		displayNode(new SettingsPanel)
	}
	
	def displayErrorPanel(): Unit = {
		displayNode(new ErrorPanel)
	}
	
	def displayLoginPanel(callback: () => Unit): Unit = {
		displayNode(new LoginPanel(callback))
	}
}
