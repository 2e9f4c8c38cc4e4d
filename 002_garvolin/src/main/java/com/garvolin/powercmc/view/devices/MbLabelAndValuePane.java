/*
 * Shows a caption followed by a bold value in a horizontal box. The value starts as the given
 * string. Once bindWithField is called, it is rewritten with the field's cached text each time the
 * field's read event fires.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.modbus.table.MbField;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Un libellé accompagné d'une valeur
 * Bind du texte du label sur sa valeur dès que le champs est trouvé
 *
 */
public class MbLabelAndValuePane extends HBox
{
	private final Label mLabel = new Label();
	private final Label mValue = new Label();
	
	public MbLabelAndValuePane(String label, String value)
	{
		// The ": " separator is appended here, so callers pass the bare caption.
		mLabel.setText(label + ": ");
		// An unbounded max height lets both labels stretch to the full height of the box.
		mLabel.setMaxHeight(Double.MAX_VALUE);
		mValue.setStyle("-fx-font-weight: bold;");
		mValue.setText(value);
		mValue.setMaxHeight(Double.MAX_VALUE);
		getChildren().addAll(mLabel, mValue);
	}
	
	public MbLabelAndValuePane(String label, String value, String tooltiptxt)
	{
		mLabel.setText(label + ": ");
		mLabel.setMaxHeight(Double.MAX_VALUE);
		mLabel.setTooltip(new Tooltip(tooltiptxt));
		mValue.setStyle("-fx-font-weight: bold;");
		mValue.setText(value);
		mValue.setMaxHeight(Double.MAX_VALUE);
		getChildren().addAll(mLabel, mValue);
	}
	
	public Label getLabel()
	{
		return mLabel;
	}
	
	public Label getValue()
	{
		return mValue;
	}
	
	public void setValueColor(Color color)
	{
		mValue.setTextFill(color);
	}
	
	public void bindWithField(final MbField field)
	{
		// Each call registers one more observer. Until the first read event, the label keeps the
		// text given to the constructor.
		field.getEventRead().addObserverGui((obs) -> mValue.setText(field.getCacheAsSting()));
	}
}
