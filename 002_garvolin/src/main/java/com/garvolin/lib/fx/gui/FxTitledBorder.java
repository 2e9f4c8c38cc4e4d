/*
 * Surrounds a region with a rounded, translucent outline and a text label above it. A StackPane
 * holds a BorderPane whose top is the label and whose centre is the content; both are fixed at
 * construction.
 */
package com.garvolin.lib.fx.gui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class FxTitledBorder extends StackPane {

    /**
     * One border shared by every instance: 20%-opaque black, 4 px corners, default widths. JavaFX
     * Border objects are immutable, so the instances can share it.
     */
    public static final Border BORDER = new Border(new BorderStroke(Color.rgb(0, 0, 0, .2), BorderStrokeStyle.SOLID, new CornerRadii(4), BorderWidths.DEFAULT));

    private final Label mTitle = new Label();
    private final BorderPane mPane = new BorderPane();

    private final Region mContent;

    public Node getContent() {
        return mContent;
    }

    public String getTitle() {
        return mTitle.getText();
    }

    public FxTitledBorder(String title, Region content) {
        // The 2 px padding keeps the inner pane off the outline.
        setPadding(new Insets(2));
        mContent = content;

        mTitle.setText(title);
        mPane.setTop(mTitle);
        mPane.setCenter(mContent);

        setBorder(BORDER);
        getChildren().addAll(mPane);
    }

}
