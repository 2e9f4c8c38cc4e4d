/*
 * Shows a modal-style prompt holding a caption, one text field, and OK and close buttons, then
 * reports the entered text to a caller-supplied observer. The caller passes the caption, initial
 * text and observer to show, which stores them in fields before delegating to the base dialog. The
 * show-event observer registered in the constructor copies those fields into the controls, so each
 * showing starts from fresh values. OK hands the field's text to the observer and hides the
 * dialog; close only hides it.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.SvgIcons;
import com.garvolin.lib.observe.SingleObserver;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

public class DlgStringInput extends Dlg {

    private Label mTextName;
    private TextField mTextValue;
    private SingleObserver<String> mListener;
    /**
     * Defaults to empty so the show observer never concatenates a null caption when show was never
     * called with one.
     */
    private String mName = "";
    private String mIntialValue = "";

    public DlgStringInput() {
        super();
        setPane(getContent());
        // Runs on every showing, not once, so text the user left in the field from a previous
        // showing is replaced by the new initial value.
        getEventShow().addObserverGui((e) -> {
            // The caption is padded with one space on each side.
            mTextName.setText(" " + mName + " ");
            mTextValue.setText(mIntialValue);
        });
    }

    /**
     * Builds a vertical FlowPane that centres a bordered 3-column grid: row 0 holds OK, caption
     * and close; row 1 holds the text field spanning all three columns.
     */
    private Pane getContent() {
        final FlowPane pane = new FlowPane();
        pane.setOrientation(Orientation.VERTICAL);
        pane.setColumnHalignment(HPos.CENTER);
        pane.setRowValignment(VPos.CENTER);
        pane.setAlignment(Pos.CENTER);

        final GridPane gridPane = new GridPane();
        gridPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
        gridPane.setEffect(FxEffects.DROP_SHADOW);
        gridPane.setPadding(new Insets(2));
        gridPane.setHgap(2);
        gridPane.setVgap(2);
        gridPane.setMaxWidth(Double.MAX_VALUE);
        gridPane.setMaxHeight(Double.MAX_VALUE);

        final Button btnOk = Controls.getBtn(new SvgIcons.Ok().setColor(Color.GREEN));
        GridPane.setHalignment(btnOk, HPos.LEFT);
        GridPane.setFillWidth(btnOk, false);
        btnOk.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Ignores a release after the pointer moved since the press, so dragging off or
                // across the button does not confirm.
                if (!event.isStillSincePress()) {
                    return;
                }

                // A null listener is allowed; the dialog then just closes without reporting the
                // text.
                if (mListener != null) {
                    mListener.update(mTextValue.getText());
                }
                hide();
            }
        });
        gridPane.add(btnOk, 0, 0);

        // text name
        {
            mTextName = new Label("...");
            mTextName.setAlignment(Pos.CENTER);
            mTextName.setMinHeight(32);
            mTextName.setMaxWidth(312);

            GridPane.setHalignment(mTextName, HPos.CENTER);
            gridPane.add(mTextName, 1, 0);
        }

        final Button btnClose = Controls.getBtn(new SvgIcons.Close().setColor(Color.RED));
        GridPane.setHalignment(btnClose, HPos.RIGHT);
        GridPane.setFillWidth(btnClose, false);
        btnClose.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                hide();
            }
        });
        gridPane.add(btnClose, 2, 0);

        // text value
        {
            mTextValue = new TextField("...");
            mTextValue.setAlignment(Pos.CENTER);
            mTextValue.setMinHeight(32);

            GridPane.setHalignment(mTextValue, HPos.CENTER);
            gridPane.add(mTextValue, 0, 1, 3, 1);
        }

        // Only the middle caption column grows, keeping both buttons at their natural width at the
        // outer edges.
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

    public void show(Scene scene, String name, String initialValue, SingleObserver<String> listener) {
        // These must be stored before super.show, because the show observer reads them when the
        // dialog appears.
        mListener = listener;
        mName = name;
        mIntialValue = initialValue;
        super.show(scene);
    }
}
