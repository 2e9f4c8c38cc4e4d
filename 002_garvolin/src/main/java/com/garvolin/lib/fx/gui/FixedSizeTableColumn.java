/*
 * Pins a table column to one width by setting its minimum, maximum and preferred widths to the
 * same value, so neither the user nor the table can resize it.
 */
package com.garvolin.lib.fx.gui;

import javafx.scene.control.TableColumn;

/**
 * 
 * A TableColumn with fixed width
 *
 */
public class FixedSizeTableColumn<S, T> extends TableColumn<S, T> {
    
	public FixedSizeTableColumn(double size){
		setSize(size);
	}
	
    public FixedSizeTableColumn(String text, double size) {
        super(text);
        setSize(size);
    }
    
    private void setSize(double size){
    	setMinWidth(size);
        setMaxWidth(size);
        setPrefWidth(size);
    }
    
}
