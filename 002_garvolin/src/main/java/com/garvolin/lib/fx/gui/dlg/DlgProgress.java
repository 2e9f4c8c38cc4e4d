/*
 * Shows a title label above a progress bar inside a Dlg, with setters that can be called off the
 * JavaFX thread. The bar starts indeterminate, because ProgressBar's no-argument constructor
 * creates it that way, until setProgressValue gives it a value.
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


	//*****************************************************************************************************
	public DlgProgress() {
		setPane(getContent());
		// Minimum and maximum get the same ratio, so the dialog width ratio is fixed at 0.5.
		setMinWidthRatio(0.5);
		setMaxWidthRatio(0.5);
	}

	private Pane getContent() {

		// MAIN PANE
		FlowPane pane = new FlowPane();
		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);

		// CENTER PANE
		BorderPane borderPane = new BorderPane();
		borderPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		borderPane.setEffect(FxEffects.DROP_SHADOW);
		borderPane.setPadding(new Insets(4.0));

		// TITLE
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

	public Label getLabel() {return mLabel;}

	public ProgressBar getProgress() {return mProgress;}

	/**
	 * Queued with Platform.runLater, so it returns before the label text changes.
	 */
	public  void setText(String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mLabel.setText(text);
			}});
	}

	/**
	 * The value goes to TlnFxUtils.runOnGuiThreadAndWait; ProgressBar shows 0 to 1 as a fill
	 * fraction, and a negative value returns it to indeterminate.
	 */
	public void setProgressValue(double progress) {
		TlnFxUtils.runOnGuiThreadAndWait(()->{mProgress.setProgress(progress);});
	}
}
