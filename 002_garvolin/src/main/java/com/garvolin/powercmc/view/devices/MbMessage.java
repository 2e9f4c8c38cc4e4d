/*
 * Shows a titled message tied to one Modbus field. A centred, wrapping header sits above a
 * wrapping body aligned top-left. Both are bound to string properties, so their text follows those
 * properties. The field is only stored and handed out through getField, which lets a container
 * decide when to show the message.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.modbus.table.MbField;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

public class MbMessage extends BorderPane
{
	private final MbField mField;

	public MbMessage(MbField field, String title, String message)
	{
		// Plain strings are wrapped in properties so both constructors share one binding path.
		this(field, new SimpleStringProperty(title), new SimpleStringProperty(message));
	}

	public MbMessage(MbField field, SimpleStringProperty title, SimpleStringProperty txt)
	{
		mField = field;
		
		// Zero minimum widths on the box and both labels let them shrink below their text width,
		// so text wraps instead of widening the parent.
		setMinWidth(0d);

		Label lblTitle = new Label();
		lblTitle.getStyleClass().add("messageHeader");
		lblTitle.setWrapText(true);

		lblTitle.setMaxWidth(Double.MAX_VALUE);
		lblTitle.setMinWidth(0d);
		lblTitle.setAlignment(Pos.CENTER);
		lblTitle.textProperty().bind(title);
		lblTitle.setPadding(new Insets(2));
		setTop(lblTitle);

		Label lblTxt = new Label();
		lblTxt.setWrapText(true);
		lblTxt.getStyleClass().add("messageInfo");
		lblTxt.setMaxWidth(Double.MAX_VALUE);
		lblTxt.setMinWidth(0d);
		lblTxt.setAlignment(Pos.TOP_LEFT);
		lblTxt.textProperty().bind(txt);
		lblTxt.setPadding(new Insets(2));
		setCenter(lblTxt);
	}

	public MbField getField()
	{
		return mField;
	}
}
