package com.garvolin.lib.fx.updater;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Tells the user that the update failed, with the reason.
 */
public class DlgError extends Alert {

	public DlgError(Image icon, String message) {
		super(AlertType.ERROR, message, ButtonType.OK);
		setTitle("Update");
		setHeaderText("The update failed");
		if (icon != null) {
			((Stage) getDialogPane().getScene().getWindow()).getIcons().add(icon);
		}
	}
}
