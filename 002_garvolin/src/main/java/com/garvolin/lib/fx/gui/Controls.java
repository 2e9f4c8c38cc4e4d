/*
 * Builds JavaFX buttons, toggle buttons and labels around an icon graphic at a fixed size, plus a
 * text-input filter that admits only edits whose resulting text matches a regex. Every factory
 * creates a new control, sets the icon as its graphic and passes it to one of the two size
 * helpers, which pin the control by making its minimum and maximum sizes equal. The filter is
 * meant to be given to a TextFormatter, which calls it before each edit reaches the control and
 * drops the edit when it returns null.
 */
package com.garvolin.lib.fx.gui;

import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

public class Controls {
	
	/**
	 * Each fill has 4-pixel corner radii and no insets; the eight-digit web strings carry an alpha
	 * byte, so these backgrounds are partly see-through.
	 */
	public static final Background BACKGROUND_RED = new Background(new BackgroundFill( Color.web("FF0000A0"), new CornerRadii(4), Insets.EMPTY));
	public static final Background BACKGROUND_GREEN = new Background(new BackgroundFill( Color.web("009900A0"), new CornerRadii(4), Insets.EMPTY));
	public static final Background BACKGROUND_BLUE = new Background(new BackgroundFill( Color.web("0066FFA0"), new CornerRadii(4), Insets.EMPTY));
	public static final Background BACKGROUND_ORANGE = new Background(new BackgroundFill( Color.web("AA0000A0"), new CornerRadii(4), Insets.EMPTY));
	public static final Background BACKGROUND_YELLOW = new Background(new BackgroundFill( Color.web("EEEE00A0"), new CornerRadii(4), Insets.EMPTY));
	
	/**
	 * Equal min and max sizes of 32 by 32 stop any layout pane from stretching or shrinking the
	 * control, whatever the size of its graphic.
	 */
	private static void setControlProprieties(Control control){
		control.setMinSize(32,32);
		control.setMaxSize(32,32);
	}
	
/**
 * Same pinning as the 32-pixel helper but with caller-chosen dimensions; width comes before height
 * here.
 */
private static void setControlProprieties(Control control, int btnWidth, int btnHeight){
		control.setMinSize(btnWidth,btnHeight);
		control.setMaxSize(btnWidth,btnHeight);
	}
	
	public static Button getBtn(SvgIcons.Icon icon) {
			Button btn = new Button();
			btn.setGraphic(icon);
			setControlProprieties(btn);
			return btn;
	}
	
	public static Button getBtn(FontIcon icon) {
		Button btn = new Button();
		btn.setGraphic(icon); 
		setControlProprieties(btn);
		return btn;
	}
	

/**
 * Height comes before width in this signature, and the values are swapped into width, height order
 * for the size helper, so a call with 24, 40 gives a 40-wide, 24-high button.
 */
public static Button getBtn(FontIcon icon,	int btnHeight, int btnWidth) {
		
		Button btn = new Button();
		btn.setGraphic(icon); 
		setControlProprieties(btn, btnWidth, btnHeight);
		return btn;
	}
	
	public static ToggleButton getToggleBtn(SvgIcons.Icon icon) {
		ToggleButton btn = new ToggleButton();
		btn.setGraphic(icon); 
		setControlProprieties(btn);
		return btn;
	}

	public static ToggleButton getToggleBtn(FontIcon icon) {	
		ToggleButton btn = new ToggleButton();
		btn.setGraphic(icon);
		setControlProprieties(btn);
		return btn;
	}
	
	public static ToggleButton getToggleBtn(FontIcon icon, int btnHeight, int btnWidth) {
		ToggleButton btn = new ToggleButton();
		btn.setGraphic(icon);
		setControlProprieties(btn, btnWidth, btnHeight);
		return btn;
	}

	/**
	 * Labels are also centered so the icon sits in the middle of the fixed 32 by 32 box.
	 */
	public static Label getLbl( SvgIcons.Icon icon){
		Label lbl = new Label();
		lbl.setGraphic(icon);
		lbl.setAlignment(Pos.CENTER);
		setControlProprieties(lbl);
		return lbl;
	}
	
	public static Label getLbl( FontIcon icon){
		Label lbl = new Label();
		lbl.setGraphic(icon);
		lbl.setAlignment(Pos.CENTER);
		setControlProprieties(lbl);
		return lbl;
	}

	/** Creates text filter
	 * ("\\d+(,\\d+)?$")  Number
	 * Also converts to uppercase or lowercase according to formatter rules
	 * @param regex the pattern the resulting text must match, null or empty for no filter
	 * @return the filter
	 */
	public static UnaryOperator<TextFormatter.Change> createTextFieldFilter(String regex){
		return new UnaryOperator<TextFormatter.Change>() {			
			@Override
			public TextFormatter.Change apply(TextFormatter.Change t) {
				
				// The regex is captured when the filter is created, so a null or empty pattern
				// makes every call pass edits through untouched.
				if (regex == null) return t; // No filter
				if (regex.length() <= 0) return t; // No filter
		
				String controlText = "";
				// For controls that are not text inputs the current text is taken as empty, so the
				// result is just the inserted text.
				if (t.getControl() instanceof TextInputControl){
		    		controlText = ((TextInputControl)t.getControl()).getText();
		    	}	
		    	String resultText="";	
		    	// A paste or a deletion may fire many characters at a time, so the whole   
		    	// resulting string must be tested
		    	if (t.isReplaced()){
		    		// The resulting text is the part before the changed range, then the new text,
		    		// then the part after it; for a plain insertion the range start and end are
		    		// equal, so nothing is cut out.
		    		resultText = controlText.substring(0,t.getRangeStart());
		    		resultText += t.getText();
		    		resultText += controlText.substring(t.getRangeEnd());
		    	}
		    	else if (t.isAdded()){
		    		resultText = controlText.substring(0,t.getRangeStart());
		    		resultText += t.getText();
		    		resultText += controlText.substring(t.getRangeEnd());
		    	}
		    	else if (t.isDeleted()){
		    		resultText = controlText.substring(0,t.getRangeStart());
		    		resultText += controlText.substring(t.getRangeEnd());
		    	}
		    	else {
		    		// Changes that neither add nor delete text, such as caret or selection moves,
		    		// are always accepted.
		    		return t;
		    	}
			
		    	if (resultText.matches(regex)) {
		    		return t;
		    	}	
		    	else if (resultText.toUpperCase().matches(regex)) {
		    		t.setText(t.getText().toUpperCase());
		    		return t;
		    	}		  
		    	else if (resultText.toLowerCase().matches(regex)) {
		    		t.setText(t.getText().toLowerCase());
		    		return t;
		    	}		  
		    	
		    	// Returning null tells the TextFormatter to reject the edit, leaving the control's
		    	// text as it was.
		    	return null;
		    	
			}
		};
	}
}
