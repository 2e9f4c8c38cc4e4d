package com.garvolin.lib.fx.gui;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** An helper class for JavaFx font metric similar to the AWT one which could be obtained from graphics 
 * but for JavaFX
 *
 */
public class FontMetrics{
	/**
	 * One Text node is reused for every measurement; computeStringWidth overwrites its text on
	 * each call.
	 */
	private final Text mText = new Text();
	  private final float mAscent;
	  private final float mDescent;
	  private final float mLineHeight;
	  public FontMetrics(Font fnt){
	    mText.setFont(fnt);
	    // Measured before any text is set. minY is negative above the baseline, so negating it
	    // gives the ascent.
	    Bounds b = mText.getLayoutBounds();
	    mLineHeight = (float)b.getHeight();
	    // ascent and descent are approximated from the layout bounds
	    mAscent = (float)-b.getMinY();
	    mDescent = (float)b.getMaxY();
	  }
	  /** Returns the width of a string */
	  public float computeStringWidth(String txt){
	    mText.setText(txt);
	    return (float)mText.getLayoutBounds().getWidth();
	  }
	  /** Returns the highest ascent */
	  public float getMaxAscent(){
	    return mAscent;
	  }
	  /** Returns the ascent of the font */
	  public float getAscent(){
	    return mAscent;
	  }
	  /** Returns the highest descent */
	  public float getMaxDescent(){
	    return mDescent;
	  }
	  /** Returns the descent of the font */
	  public float getDescent(){
	    return mDescent;
	  }
	  /** Returns the line height */
	  public float getLineHeight(){
	    return mLineHeight;
	  }
}
