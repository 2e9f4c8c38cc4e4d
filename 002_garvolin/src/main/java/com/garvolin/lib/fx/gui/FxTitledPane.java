/*
 * A TitledPane whose header colour can be set before or after its skin exists. The colour is
 * remembered and reapplied to the ".title" node each time a skin is installed.
 */
package com.garvolin.lib.fx.gui;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

public class FxTitledPane extends TitledPane {

    private Node mTitle;
    private Color mTitleColor;

    public FxTitledPane() {
        // The title node exists only once the skin has been created
        skinProperty().addListener( (obs, ov, nv) -> {
            if( nv != null ) {
                mTitle = lookup( ".title" );
                if( mTitleColor != null )
                    setTitleBackground( mTitleColor );
            }
        });
    }

    public FxTitledPane setTitleBackground(Color color) {
        mTitleColor = color;
        if(mTitle == null)
            return this;

        // -fx-base lets the header derive all its shades from one colour; for example, Color.RED
        // gives "-fx-base: #FF0000;".
        mTitle.setStyle("-fx-base: " + TlnFxUtils.toWebColorString(color) + ";");
        return this;
    }

}
