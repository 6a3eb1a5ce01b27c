/*
 * Holds the application's UI controls and event handlers as static singletons, so handlers in
 * other files can change button text, disabled state and dialogs without being given references.
 */
package com.galvadex.motionphotoutil;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.DirectoryChooser;

final class Controls {

    static final Button scanButton = new Button();
    static final Button chooseDirButton = new Button();
    static final Button exportButton = new Button();
    /**
     * Both lists start empty, and each has its own observable list.
     */
    static final ListView sourceList = new ListView(
        FXCollections.observableArrayList());
    static final ListView outputList = new ListView(
        FXCollections.observableArrayList());

    static final DirectoryChooser dirChooser = new DirectoryChooser();

    /**
     * These handlers keep no state, so one instance of each can serve every control that uses it.
     */
    static final EventHandler fileOpenHandler = new FileOpenHandler();
    static final EventHandler helpHandler = new HelpLinkHandler();
    static final EventHandler donateHandler = new DonateLinkHandler();
}
