/*
 * Builds a small notice dialog with a type icon, or for CONFIRM a Yes button, at the left, the
 * title in the middle, a button at the right, and the wrapped message spanning the row below. The
 * static showNotification methods create and show it in one step. When it hides, the optional
 * listener gets mAction. That value is YES from the confirm button, NO from the right button, and
 * stays UNDEFINED if the dialog is hidden another way.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.observe.SingleObserver;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

public class DlgNotification extends Dlg {

	public static enum Action {
		CLOSE, YES, NO, UNDEFINED
	};

	public static enum Type {
		UNDEFINED, INFO, WARNING, ERROR, CONFIRM
	};

	private Label mLblMessage;
	private Label mLblTitle;
	private SingleObserver<Action> mListener = null;
	/**
	 * Written by the button handlers before they call hide, so the hide observer reads the button
	 * that closed the dialog.
	 */
	private Action mAction = Action.UNDEFINED;

	public static void showNotification(Scene scene, Type type, String title, String message, SingleObserver<Action> listener) {
		new DlgNotification(scene, type, title, message, listener).show(scene);
	}

	public static void showNotification(Scene scene, Type type, String title, String message) {
		new DlgNotification(scene, type, title, message, null).show(scene);
	}

	private DlgNotification(Scene scene, Type type, String title, String message, SingleObserver<Action> listener) {
		Pane pane = getContent(type, title, message);
		setPane(pane);
		mListener = listener;

		getEventHide().addObserver(obs -> {
			if (mListener != null)
				mListener.update(mAction);
		});
	}

	private Pane getContent(Type type, String title, String message) {
		FlowPane pane = new FlowPane();

		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);

		GridPane gridPane = new GridPane();
		gridPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		gridPane.setEffect(FxEffects.DROP_SHADOW);
		gridPane.setPadding(new Insets(4));
		gridPane.setHgap(2);
		gridPane.setVgap(2);
		gridPane.setMaxWidth(Double.MAX_VALUE);
		gridPane.setMaxHeight(Double.MAX_VALUE);

		Node topLeftNode = getTopLeftNode(type);
		if (topLeftNode != null) {
			gridPane.add(topLeftNode, 0, 0);
			GridPane.setHalignment(topLeftNode, HPos.LEFT);
		}
		// The three spaces on each side keep the title apart from the side buttons.
		mLblTitle = new Label("   " + title + "   ");
		gridPane.add(mLblTitle, 1, 0);
		GridPane.setHalignment(mLblTitle, HPos.CENTER);

		Button btnClose = null;

		// INFO gets a green check and every other type gets a red close icon, so btnClose is set
		// for each enum value.
		switch (type) {
		case UNDEFINED:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 30, Color.RED));
			break;
		case INFO:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK, 30, Color.GREEN));
			break;
		case WARNING:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 30, Color.RED));
			break;
		case ERROR:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 30, Color.RED));
			break;
		case CONFIRM:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 30, Color.RED));
			break;
		default:
			break;
		}
		// The right button reports NO whatever its icon, including INFO's green check.
		btnClose.setOnMouseClicked(event -> {
			mAction = Action.NO;
			hide();
		});

		gridPane.add(btnClose, 2, 0);
		GridPane.setHalignment(btnClose, HPos.RIGHT);
		GridPane.setFillWidth(btnClose, false);

		mLblMessage = new Label(message);
		mLblMessage.wrapTextProperty().set(true);
		mLblMessage.setAlignment(Pos.CENTER);
		mLblMessage.setMaxWidth(Double.MAX_VALUE);
		mLblMessage.setMaxHeight(Double.MAX_VALUE);

		// The message starts at column 0 and spans all three columns, so it can use the full width
		// under the header.
		gridPane.add(mLblMessage, 0, 1, 3, 1);

		// Only the middle column grows, so the icon and button keep their natural width and extra
		// space goes to the title.
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setHgrow(Priority.NEVER);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setHgrow(Priority.ALWAYS);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setHgrow(Priority.NEVER);

		gridPane.getColumnConstraints().addAll(col1, col2, col3);
		gridPane.setBorder(FxEffects.DEFAULT_BORDER);
		pane.getChildren().add(gridPane);
		return pane;
	}

	/**
	 * Returns null for UNDEFINED, and then column 0 of the header stays empty.
	 */
	private Node getTopLeftNode(Type type) {
		switch (type) {
		case CONFIRM: {
			Button btnYes = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK, 30, Color.GREEN));
			btnYes.setOnMouseClicked(event -> {
				mAction = Action.YES;
				hide();
			});
			return btnYes;
		}
		case ERROR: {
			Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignA.ALERT_CIRCLE, 30, Color.WHITE));
			lbl.setBackground(FxEffects.BACKGROUND_RED);
			lbl.setBorder(FxEffects.DEFAULT_BORDER);
			return lbl;
		}
		case INFO: {
			Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE, 30, Color.WHITE));
			lbl.setBackground(FxEffects.BACKGROUND_BLUE);
			lbl.setBorder(FxEffects.DEFAULT_BORDER);
			return lbl;
		}
		case UNDEFINED:
			break;
		case WARNING: {
			Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignA.ALERT, 30, Color.WHITE));
			lbl.setBackground(FxEffects.BACKGROUND_ORANGE);
			lbl.setBorder(FxEffects.DEFAULT_BORDER);
			return lbl;
		}
		default:
			break;
		}
		return null;
	}

	public void setMessage(String text) {
		// Queued on the JavaFX thread with runLater, so it can be called from a worker thread.
		Platform.runLater(() -> mLblMessage.setText(text));
	}
}
