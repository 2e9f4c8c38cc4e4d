package com.garvolin.lib.fx.updater;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Window showing the progress of the update download. Closing it cancels the download (the owner
 * sets the close request handler).
 */
public class DlgUpdateProgress extends Stage {

	private final ProgressBar mProgress = new ProgressBar(0);

	public DlgUpdateProgress(Image icon) {
		setTitle("Update");
		if (icon != null) {
			getIcons().add(icon);
		}
		mProgress.setPrefWidth(300);
		VBox box = new VBox(8, new Label("Downloading update..."), mProgress);
		box.setPadding(new Insets(12));
		setScene(new Scene(box));
		setResizable(false);
	}

	/**
	 * A value from 0 to 1; a negative value (unknown total) shows an indeterminate bar.
	 */
	public void setProgress(double progress) {
		mProgress.setProgress(progress < 0 ? ProgressBar.INDETERMINATE_PROGRESS : progress);
	}
}
