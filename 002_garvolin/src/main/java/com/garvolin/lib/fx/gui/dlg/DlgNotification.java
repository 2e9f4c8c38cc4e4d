/*
 * Shows a notice with a type icon, a title, a message and buttons, and reports which button closed
 * it. Each showNotification call builds a fresh instance and shows it. The close button records
 * NO, the check button that only CONFIRM gets records YES, and the hide event passes the recorded
 * Action to the optional listener. The listener receives UNDEFINED if neither button set it.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.observe.SingleObserver;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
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

public class DlgNotification extends Dlg{

	public static enum Type{UNDEFINED, INFO, WARNING, ERROR, CONFIRM};
	public static enum Action{CLOSE, YES, NO, UNDEFINED};

	private Label mLblMessage;
	private Label mLblTitle;
	private SingleObserver<Action> mListener = null;
	/**
	 * Stays UNDEFINED unless a button handler overwrites it before hide.
	 */
	private Action mAction = Action.UNDEFINED;

	public static void showNotification(Scene scene,
			Type type, String title,
			String message,
			SingleObserver<Action> listener) {

		DlgNotification notification = new DlgNotification(scene,type, title, message, listener);
		notification.show(scene);
	}

	/**
	 * Variant without a listener, so the chosen action is not reported.
	 */
	public static void showNotification(Scene scene,
			Type type, String title,
			String message
			) {

		DlgNotification notification = new DlgNotification(scene,type, title, message, null);
		notification.show(scene);
	}

	private DlgNotification(Scene scene, Type type, String title, String message, SingleObserver<Action> listener) {
		Pane pane = getContent(type, title, message);
		setPane(pane);
		mListener = listener;
		// Reports the action on hide; a null listener is skipped.
		getEventHide().addObserver(obs -> {
			if(mListener != null) mListener.update(mAction);
		});
	}

	// PANE *******************************************************************************************************************************************

	private Pane getContent(Type type, String title, String message) {

		// MAIN PANE
		FlowPane pane = new FlowPane();
		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);

		// CENTER PANE
		GridPane gridPane = new GridPane();
		gridPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		gridPane.setEffect(FxEffects.DROP_SHADOW);
		gridPane.setPadding(new Insets(4.0));
		gridPane.setHgap(2.0);
		gridPane.setVgap(2.0);
		gridPane.setMaxWidth(Double.MAX_VALUE);
		gridPane.setMaxHeight(Double.MAX_VALUE);

		// TOP LEFT
		Node topLeftNode = getTopLeftNode(type);
		if(topLeftNode != null) {
			gridPane.add(topLeftNode, 0, 0);
			GridPane.setHalignment(topLeftNode, HPos.LEFT);
		}

		// TOP CENTER
		mLblTitle = new Label("   " + title+"   ");
		gridPane.add(mLblTitle, 1, 0);
		GridPane.setHalignment(mLblTitle, HPos.CENTER);

		// TOP RIGHT
		Button btnClose = null;
		// The switch only picks the close icon: a green check for INFO, a red cross otherwise.
		// Every close button records NO, so acknowledging an INFO notice also reports NO.
		switch(type)
		{
		case UNDEFINED:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE,30, Color.RED));
			break;
		case INFO:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK,30, Color.GREEN));
			break;
		case WARNING:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE,30, Color.RED));
			break;
		case ERROR:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE,30, Color.RED));
			break;
		case CONFIRM:
			btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE,30, Color.RED));
			break;
		default:
			btnClose = null;
		}
		btnClose.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				mAction = Action.NO;				
				hide();
			}
		});
		gridPane.add(btnClose, 2, 0);
		GridPane.setHalignment(btnClose, HPos.RIGHT);
		GridPane.setFillWidth(btnClose, false);

		// MESSAGE
		mLblMessage = new Label(message);
		mLblMessage.wrapTextProperty().set(true);
		mLblMessage.setAlignment(Pos.CENTER);
		mLblMessage.setMaxWidth(Double.MAX_VALUE);
		mLblMessage.setMaxHeight(Double.MAX_VALUE);
		// The message fills row 1 across all three columns, under the icon, title and close
		// button.
		gridPane.add(mLblMessage, 0, 1, 3, 1);

		// Only the middle, title column grows, so the icon and close button keep their natural
		// width at the edges.
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setHgrow(Priority.NEVER);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setHgrow(Priority.ALWAYS);
		ColumnConstraints col3= new ColumnConstraints();
		col3.setHgrow(Priority.NEVER);

		gridPane.getColumnConstraints().addAll(col1, col2, col3);

		gridPane.setBorder(FxEffects.DEFAULT_BORDER);


		pane.getChildren().add(gridPane);

		return pane;
	}

	/**
	 * INFO, WARNING and ERROR get a colored icon label; CONFIRM gets the YES button; UNDEFINED
	 * leaves column 0 empty.
	 */
	private Node getTopLeftNode(Type type) {
		switch(type)
		{
		case INFO:
			{
				Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE,30, Color.WHITE));
				lbl.setBackground(FxEffects.BACKGROUND_BLUE);
				lbl.setBorder(FxEffects.DEFAULT_BORDER);
				return lbl;
			}
		case WARNING:
			{
				Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignA.ALERT,30, Color.WHITE));
				lbl.setBackground(FxEffects.BACKGROUND_ORANGE);
				lbl.setBorder(FxEffects.DEFAULT_BORDER);
				return lbl;}
		case ERROR:
			{
				Label lbl = Controls.getLbl(FontIcon.of(MaterialDesignA.ALERT_CIRCLE,30, Color.WHITE));
				lbl.setBackground(FxEffects.BACKGROUND_RED);
				lbl.setBorder(FxEffects.DEFAULT_BORDER);
				return lbl;}
		case CONFIRM:
			{
				Button btnYes = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK,30, Color.GREEN));
				btnYes.setOnMouseClicked(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						mAction = Action.YES;
						hide();
					}});
				return btnYes;
			}
		case UNDEFINED:
		default:
			return null;
		}
	}

	/**
	 * Posted with Platform.runLater, so it can be called from any thread, and the label changes
	 * after this returns.
	 */
	public void setMessage(String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mLblMessage.setText(text);
			}
		});
	}
}
