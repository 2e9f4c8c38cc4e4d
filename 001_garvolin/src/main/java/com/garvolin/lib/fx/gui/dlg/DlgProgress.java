/*
 * Shows a centred, shadowed panel with a text label above a progress bar, sized to half the width
 * ratio by equal minimum and maximum settings. The label and bar are exposed directly, and they
 * can also be updated through setText and setProgressValue. A new ProgressBar starts
 * indeterminate, so the bar animates until a value from 0 to 1 is set.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.TlnFxUtils;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.Effect;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class DlgProgress extends Dlg {
	Scene mScene;
	Label mLabel;
	ProgressBar mProgress;
	Parent mPreviousParent;
	Effect mPreviousEffect;

	StackPane mStackPane;

	public DlgProgress() {
		Pane pane = getContent();
		setPane(pane);
		setMinWidthRatio(0.5);
		setMaxWidthRatio(0.5);
	}

	private Pane getContent() {
		FlowPane pane = new FlowPane();

		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);

		BorderPane borderPane = new BorderPane();
		borderPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		borderPane.setEffect(FxEffects.DROP_SHADOW);
		borderPane.setPadding(new Insets(4));
		mLabel = new Label();
		mLabel.setAlignment(Pos.CENTER);
		mLabel.setMaxWidth(Double.MAX_VALUE);
		borderPane.setTop(mLabel);

		mProgress = new ProgressBar();
		mProgress.setMaxWidth(Double.MAX_VALUE);
		borderPane.setBottom(mProgress);
		pane.getChildren().add(borderPane);
		return pane;
	}

	public Label getLabel() {
		return mLabel;
	}

	public ProgressBar getProgress() {
		return mProgress;
	}

	public void setText(String text) {
		// runLater makes the call safe from background work, and the text appears on a later
		// pulse.
		Platform.runLater(() -> mLabel.setText(text));
	}

	public void setProgressValue(double value) {
		// Uses TlnFxUtils.runOnGuiThreadAndWait instead of runLater. A negative value switches the
		// bar back to indeterminate, following the JavaFX ProgressBar rules.
		TlnFxUtils.runOnGuiThreadAndWait(() -> mProgress.setProgress(value));
	}

}
