/*
 * A labelled read-out row: plain "label: " text followed by a bold value, optionally with a
 * tooltip on the label, which can be wired to a Modbus field so that the value text follows each
 * read of that field.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.modbus.table.MbField;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class MbLabelAndValuePane extends HBox {
    private final Label mLabel = new Label();
    private final Label mValue = new Label();

    public MbLabelAndValuePane(String label, String value) {
        mLabel.setText(label + ": ");
        // An unbounded max height lets both labels stretch to the full height of the row.
        mLabel.setMaxHeight(Double.MAX_VALUE);
        mValue.setStyle("-fx-font-weight: bold;");
        mValue.setText(value);
        mValue.setMaxHeight(Double.MAX_VALUE);
        getChildren().addAll(mLabel, mValue);
    }

    public MbLabelAndValuePane(String label, String value, String tooltiptxt) {
        mLabel.setText(label + ": ");
        mLabel.setMaxHeight(Double.MAX_VALUE);
        Tooltip mLabelTp = new Tooltip(tooltiptxt);
        // Keeps the tooltip up for one minute instead of the default display time.
        mLabelTp.setShowDuration(Duration.minutes(1));
        mLabel.setTooltip(mLabelTp);
        mValue.setStyle("-fx-font-weight: bold;");
        mValue.setText(value);
        mValue.setMaxHeight(Double.MAX_VALUE);
        getChildren().addAll(mLabel, mValue);
    }

    public Label getLabel() {
        return mLabel;
    }

    public Label getValue() {
        return mValue;
    }

    public void setValueColor(Color color) {
        mValue.setTextFill(color);
    }

    public void bindWithField(MbField field) {
        // Every read event of the field rewrites the value text from the field's cache, so the row
        // shows the last value read; it does not start a read itself.
        field.getEventRead().addObserverGui((n) -> {
            mValue.setText(field.getCacheAsString());
        });
    }
}
