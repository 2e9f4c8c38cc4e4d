/*
 * Shows JavaFX alert dialogs: an error dialog that carries the full stack trace as expandable text
 * plus a "Don't show again" check box, and plain blocking or non-blocking alerts. Each public
 * method has overloads that take no owner, a Node or a Window. The first two resolve to a Window,
 * either the current window from TlnFxUtils or the node's scene window, and delegate to the Window
 * version, which builds the dialog. The error dialog returns the check box state so the caller can
 * decide whether to suppress later reports.
 */
package com.garvolin.lib.fx.gui;

import com.garvolin.lib.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class Alerts {    
    static final Logger LOG = Logger.getLogger(Alerts.class);
    
    /**
     * Builds up to three lines: the message, the top stack frame and the cause's top frame. Each
     * part has its own try, so a missing piece such as an empty trace or a null cause only drops
     * that line.
     */
    private static String getDefaultMessage(Exception e) {
    		String message = "";
    		
    		try {
    			message = "Exception: " + e.getMessage();
    		} catch (Exception ex) {
    		}
    		
    		try {
    			// The padding makes "From:" as wide as "Caused by:", 11 characters each, so the
    			// frames line up in the monospaced dialog font.
    			message += "\r\nFrom:      " + e.getStackTrace()[0];
    		} catch (Exception ex) {
    		}
    		
    		try {
    			message += "\r\nCaused by: " + e.getCause().getStackTrace()[0];
    		} catch (Exception ex) {
    		}
    		
    		return message;
	}
    
    public static boolean exception(String header, Exception e) {
        return exception(TlnFxUtils.getCurrentWindow(), header, getDefaultMessage(e), e);
    }
    
    public static boolean exception(String header, String message, Exception e) {
        return exception(TlnFxUtils.getCurrentWindow(), header, message, e);
    }
    
    public static boolean exception(Node owner, String header, Exception e) {
        // A null node gives a null owner; a non-null node must already be in a scene, since
        // getScene() is dereferenced.
        return exception(owner == null ? null : owner.getScene().getWindow(), header, getDefaultMessage(e), e);
    }
    
    public static boolean exception(Node owner, String header, String message, Exception e) {
        return exception(owner == null ? null : owner.getScene().getWindow(), header, message, e);
    }
    
    /**
     * Blocks until the dialog closes and returns true only if the user ticked the check box.
     */
    public static boolean exception(Window owner, String header, String message, Exception e) {
        Alert alert = new Alert(AlertType.ERROR);
        
        alert.setTitle("Exception Dialog");
        alert.setHeaderText(header);
        alert.setContentText(message);
        
        alert.getDialogPane().setMinWidth(800);
        alert.getDialogPane().setPrefWidth(1000);
        alert.getDialogPane().setStyle("-fx-font-family: 'monospaced';");
        
        // With an owner, the dialog is placed 100 pixels right of and below the owner's top-left
        // corner; without one, the platform default position applies.
        if (owner != null) {
            alert.setX(owner.getX() + 100);
            alert.setY(owner.getY() + 100);
        }
        
        // The full trace, causes included, is rendered to a string for the read-only text area.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionText = sw.toString();
        
        Label label = new Label("The exception stacktrace was:");
        
        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setMinWidth(600);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        
        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);
        
        CheckBox dontShowAgainCheckBox = new CheckBox("Don't show again");
        
        VBox vbox = new VBox(10);
        
        // setContent below replaces the pane's content, so any content node already present is
        // first moved into the VBox above the check box.
        Node content = alert.getDialogPane().getContent();
        
        if (content != null) {
            vbox.getChildren().add(content);
        }
        
        vbox.getChildren().add(dontShowAgainCheckBox);
        alert.getDialogPane().setContent(vbox);
        
        // The trace stays hidden until the user expands the dialog.
        alert.getDialogPane().setExpandableContent(expContent);
        // initOwner has to run before the dialog is shown; a null owner leaves the dialog unowned.
        alert.initOwner(owner);
        alert.showAndWait();
        
        return dontShowAgainCheckBox.isSelected();
    }
    
    /**
     * Blocks until the alert closes and returns the result of Alert.showAndWait, the button the
     * user chose.
     */
    public static Optional<ButtonType> showAndWait(AlertType type, String title, String header, String message) {
        return showAndWait(TlnFxUtils.getCurrentWindow(), type, title, header, message);
    }
    
    public static Optional<ButtonType> showAndWait(Node owner, AlertType type, String title, String header, String message) {
        return showAndWait(owner == null ? null : owner.getScene().getWindow(), type, title, header, message);
    }
    
    public static Optional<ButtonType> showAndWait(Window owner, AlertType type, String title, String header, String message) {
        Alert alert = new Alert(type);
        
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        alert.initOwner(owner);
        
        return alert.showAndWait();
    }
    
    public static void show(AlertType type, String title, String header, String message) {
        show(TlnFxUtils.getCurrentWindow(), type, title, header, message);
    }
    
    public static void show(Node owner, AlertType type, String title, String header, String message) {
        show(owner == null ? null : owner.getScene().getWindow(), type, title, header, message);
    }
    
    /**
     * Non-blocking: returns as soon as the alert appears, so no button choice is reported.
     */
    public static void show(Window owner, AlertType type, String title, String header, String message) {
        Alert alert = new Alert(type);
        
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        alert.initOwner(owner);
        
        alert.show();
    }
}
