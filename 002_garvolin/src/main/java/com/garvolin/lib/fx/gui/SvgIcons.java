/*
 * Builds small vector icons for JavaFX screens. Each icon is a Region holding shapes and SVG paths
 * drawn in a 24 by 24 unit space. The shared Icon base class fixes that 24-unit size and gives
 * every icon chained helpers to recolour, mirror and rescale it. Each subclass constructor sets up
 * its shapes and then adds them as children in the order they should paint, so later children draw
 * on top. Battery, BatterySolid and Rf also keep state that callers update after construction to
 * show a level or a charging mode.
 */
package com.garvolin.lib.fx.gui;

import javafx.animation.Interpolator;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.collections.ObservableList;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * Serves only as a namespace for the static nested icon classes; it has no fields or methods of
 * its own.
 */
public class SvgIcons {
	/**
	 * Base class for every icon: a fixed-size Region whose children use coordinates from 0 to 24.
	 * The setters return this, so calls can be chained, for example new
	 * Ok().setColor(Color.RED).setSize(16).
	 */
	public static class Icon extends Region {
		public Icon() {
			// Min, max and preferred sizes are all pinned to 24, so layout panes that respect min
			// and max cannot stretch or shrink the icon; setSize is the supported way to change
			// its size.
			setMinWidth(24.0);setMinHeight(24.0);setMaxWidth(24.0);setMaxHeight(24.0);setPrefWidth(24.0);setPrefHeight(24.0);
		}
		/**
		 * Recolours the icon by visiting only its direct children. A child that is not a Shape is
		 * skipped.
		 */
		public Icon setColor(Color color) {
        	ObservableList<Node> array=getChildren();
        	for (Node n:array) {
        		if (n instanceof Shape) {
        			Shape shape=(Shape)n;
        			// A null fill stays null, so outline-only shapes such as unfilled circles stay
        			// hollow. Shapes left with their default black fill, such as SVGPath,
        			// Rectangle and Arc, do get the new colour.
        			if (shape.getFill()!=null) {shape.setFill(color);}
        			// Likewise, a stroke is replaced only where one was set. A filled SVGPath with
        			// no stroke keeps no outline after recolouring.
        			if (shape.getStroke()!=null) {shape.setStroke(color);}
        		}
        	}
        	return this;
		}
		/**
		 * Switching the region to right-to-left orientation mirrors its drawing horizontally;
		 * children that inherit orientation are flipped with it.
		 */
		public Icon mirrorH() {
			setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
			return this;
		}
		/**
		 * Shows the 24-unit drawing at size by size pixels. The layout box is resized, and the
		 * children are scaled and shifted so that the drawing fills that box. Each call starts
		 * again from the 24-unit base rather than building on an earlier call.
		 */
		public Icon setSize(double size) {
			// Scale factor from drawing units to pixels: size 48 gives 2.0, size 12 gives 0.5, and
			// size 24 gives 1.0.
			double scale=size/24.0;
			// Node scaling pivots on the centre of the layout box, which is size/2, so the scaled
			// drawing would sit off-centre; this shift moves it back to the origin. For size 48:
			// scale 2 and extra 24, so drawing x 0 maps to (0-24)*2+24 = -24 and is shifted to 0.
			// For size 12: extra is -3, 0 maps to 3 and is shifted to 0.
			double extra=size*(scale-1.0)/2.0;
			// Replaces the 24-unit size pinned by the constructor, so layout reserves exactly size
			// pixels each way.
			setMinWidth(size);setMinHeight(size);setMaxWidth(size);setMaxHeight(size);setPrefWidth(size);setPrefHeight(size);
			setScaleX(scale);setScaleY(scale);
			setTranslateX(extra);setTranslateY(extra);
			return this;
		}
	}
	
	/**
	 * Three concentric rings around the drawing centre (12,12). The rings have no fill, so
	 * setColor changes only their strokes.
	 */
	public static class Cu extends Icon {
		/**
		 * Radii of 2.5, 6.5 and 10.5 leave 4 units between rings; with a 1-unit stroke, the outer
		 * ring reaches 23 and stays inside the 24 box.
		 */
		private Circle mCircle1=new Circle(12,12,2.5,null);
		private Circle mCircle2=new Circle(12,12,6.5,null);
		private Circle mCircle3=new Circle(12,12,10.5,null);		
		public Cu() {
			super();
			mCircle1.setStrokeWidth(1.0);
			mCircle1.setStroke(Color.BLACK);
			mCircle2.setStrokeWidth(1.0);
			mCircle2.setStroke(Color.BLACK);
			mCircle3.setStrokeWidth(1.0);
			mCircle3.setStroke(Color.BLACK);
			// Every ring is hollow, so the add order does not change what is visible.
			getChildren().addAll(mCircle1,mCircle2,mCircle3);
		}		
	}
	
	/**
	 * Four hollow circles connected by one filled path. The path is added first so that the
	 * circles paint over its ends.
	 */
	public static class Snmp extends Icon {
		/**
		 * Circle centres sit at the ends of the connector's branches: (4.5,4) above its left edge,
		 * and (15,9.5), (20,14.5) and (15,19.5) at its right-hand ends.
		 */
		private Circle mCircle1=new Circle(4.5,4,1.5,null);
		private Circle mCircle2=new Circle(15,9.5,1.5,null);
		private Circle mCircle3=new Circle(15,19.5,1.5,null);
		private Circle mCircle4=new Circle(20,14.5,1.5,null);
		private SVGPath mConnector1=new SVGPath();
		public Snmp() {
			super();
			mCircle1.setStrokeWidth(1.0);
			mCircle1.setStroke(Color.BLACK);
			mCircle2.setStrokeWidth(1.0);
			mCircle2.setStroke(Color.BLACK);
			mCircle3.setStrokeWidth(1.0);
			mCircle3.setStroke(Color.BLACK);
			mCircle4.setStrokeWidth(1.0);
			mCircle4.setStroke(Color.BLACK);
			// This path keeps the default SVGPath fill of black and has no stroke, so setColor
			// recolours its fill.
			mConnector1.setContent("m 4,6 v 14 h 9 V 19 H 5 V 15 H 18 V 14 H 5 v -4 h 8 V 9 H 5 V 6 Z");
			getChildren().addAll(mConnector1,mCircle1,mCircle2,mCircle3,mCircle4);
		}
	}
	/**
	 * Icon made of three filled paths and three hollow circles. mCircle2 has radius 7.5, the same
	 * radius as the two arc paths.
	 */
	public static class SnmpTrap extends Icon {
		private SVGPath mComponent1=new SVGPath();
		private SVGPath mComponent2=new SVGPath();
		private SVGPath mComponent3=new SVGPath();
		private Circle mCircle1=new Circle(9,15,2,null);
		private Circle mCircle2=new Circle(9,15,7.5,null);
		private Circle mCircle3=new Circle(20.5,13,1.5,null);
		public SnmpTrap() {
			super();
			mComponent1.setContent("m 20,14 v 8 H 9 v 1 h 12 v -9 z");
			// The literal is split in the middle of a number; the parts join into one constant at
			// compile time, so no space may be inserted at the joins here or in the other split
			// path strings in this file.
			mComponent2.setContent("m 12.954427,3.5001385 a 7.5,7.5 0 0 1 7.431631,6.19750"+"03");
			// Same relative arc as mComponent2, starting 2 units right and 2 units up (from
			// 12.95,3.50 to 14.95,1.50).
			mComponent3.setContent("m 14.954427,1.5001385 a 7.5,7.5 0 0 1 7.431631,6.19750"+"03");	
			mCircle1.setStrokeWidth(1.0);
			mCircle1.setStroke(Color.BLACK);
			mCircle2.setStrokeWidth(1.0);
			mCircle2.setStroke(Color.BLACK);
			mCircle3.setStrokeWidth(1.0);
			mCircle3.setStroke(Color.BLACK);
			// The paths go in first and the circles after, so the circles paint over any overlap.
			getChildren().addAll(mComponent1,mComponent2,mComponent3,mCircle1,mCircle2,mCircle3);
		}
	}
	
	/**
	 * Inside SvgIcons, and in code that imports its nested classes, the simple name String
	 * resolves to this icon class; java.lang.String must then be written in full. Error, File and
	 * Parent below shadow other common names in the same way.
	 */
	public static class String extends Icon {
		private SVGPath mPerimeterBat1=new SVGPath();
		private SVGPath mPerimeterBat2=new SVGPath();
		private SVGPath mPerimeterBat3=new SVGPath();
		public String() {
			super();
			// Each of the three outlines is built from an outer contour and an inner contour.
			mPerimeterBat1.setContent("M 2,2 V 2.5 8 H 14 V 7 h 2 V 3 H 14 V 2 Z m 1,1 h 10 v 1 h 2 V 6 H 13 V 7 H 3 Z");
			// Same shape as mPerimeterBat1, moved by (+3,+7): it starts at 5,9 instead of 2,2.
			mPerimeterBat2.setContent("M 5,9 V 9.5 15 h 12 v -1 h 2 V 10 H 17 V 9 Z m 1,1 h 10 v 1 h 2 v 2 h -2 v 1 H 6 Z");
			// Moved by another (+3,+7), to 8,16. The last outline reaches x 22 and y 22.
			mPerimeterBat3.setContent("M 8,16 v 0.5 5.5 h 12 v -1 h 2 v -4 h -2 v -1 z m 1,1 h 10 v 1 h 2 v 2 h -2 v 1 H 9 Z");
			getChildren().addAll(mPerimeterBat1,mPerimeterBat2,mPerimeterBat3);
		}
	}
	
	/**
	 * Outline plus five bars that appear one by one as the charge rises. Before setChargePercent
	 * is first called, all bars are visible.
	 */
	public static class Battery extends Icon {
		private SVGPath mPerimeter=new SVGPath();
		private SVGPath mBar1=new SVGPath();
		private SVGPath mBar2=new SVGPath();
		private SVGPath mBar3=new SVGPath();
		private SVGPath mBar4=new SVGPath();
		private SVGPath mBar5=new SVGPath();
		/**
		 * Parallel to mLevels: bar i is lit when the percentage reaches mLevels[i]. Both arrays
		 * must keep the same length and order.
		 */
		private SVGPath mBars[]={mBar1,mBar2,mBar3,mBar4,mBar5};
		/**
		 * Thresholds in percent, one per bar, from left to right.
		 */
		private double mLevels[]={10.0,30.0,50.0,70.0,90.0};
		public Battery() {
			super();
			mPerimeter.setContent("M 3,8 v 8 h 16 v -3 h 2 V 11 H 19 V 8 Z M 2,7 h 18 v 3 h"+" 2 v 4 h -2 v 3 H 2 Z ");
			// Bars are 2 units wide and 6 tall, placed every 3 units from x 4 to x 16, inside the
			// outline's inner edge.
			mBar1.setContent("M 4,9 v 6 h 2 v -6 Z");
			mBar2.setContent("M 7,9 v 6 h 2 v -6 Z");
			mBar3.setContent("M 10,9 v 6 h 2 v -6 Z");
			mBar4.setContent("M 13,9 v 6 h 2 v -6 Z");
			mBar5.setContent("M 16,9 v 6 h 2 v -6 Z");
			getChildren().addAll(mPerimeter,mBar1,mBar2,mBar3,mBar4,mBar5);
		}
		/**
		 * Shows one bar for every threshold the value reaches. For example, 55 lights bars 1 to 3
		 * (10, 30 and 50), 9 lights none, and anything from 90 up lights all five. Values outside
		 * 0 to 100 need no clamping, since they only compare against the thresholds.
		 */
		public void setChargePercent(double percent) {
			for (int i=0;i<mBars.length;i++) {
				// Hidden bars use setVisible rather than removal, so they stay children and
				// setColor still recolours them.
				mBars[i].setVisible(percent>=mLevels[i]);
			}
		}
	}
	
	/**
	 * Battery outline with one solid fill bar whose width shows the charge. In the CHARGE and
	 * DISCHARGE states the bar sweeps over and over; in FLOAT it stays still.
	 */
	public static class BatterySolid extends Icon {
		/**
		 * FLOAT holds the fill at the charge level, CHARGE sweeps it from the charge level up to
		 * full, and DISCHARGE sweeps it from the charge level down to zero.
		 */
		public enum STATE {FLOAT,CHARGE,DISCHARGE};
		private SVGPath mPerimeter=new SVGPath();
		/**
		 * Starts 14 units wide, so the bar shows full until setChargePercent is called. x 4 to 18
		 * and y 9 to 15 sit inside the outline's inner contour.
		 */
		private Rectangle mFill=new Rectangle(4,9,14,6);
		/**
		 * Full width of the fill in drawing units. It matches the fill rectangle's starting width
		 * and the outline's inner span.
		 */
		private final static int MAX_FILL_WIDTH=14;
		/**
		 * Width for the current charge, always kept between 0 and MAX_FILL_WIDTH. It is shared by
		 * setChargePercent, the animation frames and the stop override.
		 */
		private double mChargeWidth=0;
		/**
		 * Read by interpolate on each frame, so a state change is picked up by an animation that
		 * is already running.
		 */
		private STATE mState=STATE.FLOAT;
		/**
		 * Built once in the constructor; setState only stops it and plays it.
		 */
		private Transition mAnimation;
		public BatterySolid() {
			super();
			mPerimeter.setContent("M 3,8 v 8 h 16 v -3 h 2 V 11 H 19 V 8 Z M 2,7 h 18 v 3 h"+" 2 v 4 h -2 v 3 H 2 Z ");
			// With no stroke, setColor recolours only the bar's fill.
			mFill.setStroke(null);
			getChildren().addAll(mPerimeter,mFill);
			// Endless sweep of the fill: grows to full while charging, shrinks to empty while discharging
			mAnimation=new Transition() {
				{
	               // Each sweep lasts 1.5 seconds and starts over from frac 0 without reversing.
	               // The cycle count is INDEFINITE, so the sweep runs until stop is called.
	               setCycleDuration(Duration.millis(1500));
	               setAutoReverse(false);
	               setCycleCount(Timeline.INDEFINITE);
	               setInterpolator(Interpolator.LINEAR);
				}
				// frac runs linearly from 0 to 1 across each cycle; the width is worked out from
				// the current mChargeWidth, so charge updates take effect on the next frame.
				@Override protected void interpolate(double frac) {
					switch (mState) {
						case FLOAT: 				mFill.setWidth(mChargeWidth);break;
						// Grows from the charge width to full. With a charge of 7: frac 0 gives 7,
						// frac 0.5 gives 10.5, frac 1 gives 14.
						case CHARGE: 				mFill.setWidth(mChargeWidth+(MAX_FILL_WIDTH-mChargeWidth)*frac);break;
						// Shrinks from the charge width to zero. With a charge of 7: frac 0.5
						// gives 3.5, frac 1 gives 0.
						case DISCHARGE: 	mFill.setWidth(mChargeWidth*(1.0-frac));break;
						default: break;
					}
				}
				// Overrides stop so that stopping the sweep part-way through snaps the bar back to
				// the still charge width, rather than leaving it wherever the last frame put it.
				@Override public void stop() {
					super.stop();
					mFill.setWidth(mChargeWidth);
				}
			};
		}
		/**
		 * Sets the charge level used by every state.
		 */
		public void setChargePercent(double percent) {
			// Turns a percentage into units of width: 50 gives 7, 150 gives 21 and -10 gives -1.4,
			// before clamping.
			double width=(percent*MAX_FILL_WIDTH)/100.0;
			// Clamps to the range 0 to 14, so 21 becomes 14 and -1.4 becomes 0.
			if (width>MAX_FILL_WIDTH) {width=MAX_FILL_WIDTH;}
			else if (width<0) {width=0;}
			mChargeWidth=width;
			// While animating, the bar is not touched here; the next frame uses the new width.
			if (mState==STATE.FLOAT) {mFill.setWidth(mChargeWidth);}
		}
		/**
		 * Changes mode. Setting the current state again does nothing, so a running sweep is not
		 * restarted.
		 */
		public void setState(STATE state) {
			if (mState!=state) {
				switch (state) {
					// Stopping calls the override, which also resets the bar to the charge width
					// for FLOAT.
					case FLOAT: 			mAnimation.stop();break;
					// stop followed by play restarts the sweep from the beginning of a cycle, even
					// when switching straight between CHARGE and DISCHARGE.
					case CHARGE: 			mAnimation.stop();mAnimation.play();break;
					case DISCHARGE: 	mAnimation.stop();mAnimation.play();break;
					default: break;
				}
				// Stored after the animation calls; frames read this field to choose the sweep
				// direction.
				mState=state;
			}
		}
	}
	
	/**
	 * Outline alone, using the same path as Battery and BatterySolid but with no bars or fill.
	 */
	public static class BatteryModel extends Icon {
		private SVGPath mPerimeter=new SVGPath();
		public BatteryModel() {
			super();
			mPerimeter.setContent("M 3,8 v 8 h 16 v -3 h 2 V 11 H 19 V 8 Z M 2,7 h 18 v 3 h"+" 2 v 4 h -2 v 3 H 2 Z ");
			getChildren().addAll(mPerimeter);
		}
	}
	
	/**
	 * Seven rising bars for signal strength. Each bar is drawn at full opacity or dimmed,
	 * depending on an RSSI value.
	 */
	public static class Rf extends Icon {
		private SVGPath mBar1=new SVGPath();
		private SVGPath mBar2=new SVGPath();
		private SVGPath mBar3=new SVGPath();
		private SVGPath mBar4=new SVGPath();
		private SVGPath mBar5=new SVGPath();
		private SVGPath mBar6=new SVGPath();
		private SVGPath mBar7=new SVGPath();
		/**
		 * Parallel to mLevels, from the shortest bar on the left to the tallest on the right.
		 */
		private SVGPath mBars[]={mBar1,mBar2,mBar3,mBar4,mBar5,mBar6,mBar7};
		/**
		 * RSSI thresholds 5 apart, from -90 up to -60; a bar lights when the value is at or above
		 * its threshold.
		 */
		private int mLevels[]={-90,-85,-80,-75,-70,-65,-60};
		public Rf() {
			super();
			// Each bar starts at the baseline y 22, 3 units to the right of the one before, with a
			// slanted 2-unit top; bar 1 is a small triangle.
			mBar1.setContent("M 2,22 l 2,-2 v 2 z");
			mBar2.setContent("M 5,22 v -3 l 2,-2 v 5 z");
			mBar3.setContent("M 8,22 v -6 l 2,-2 v 8 z");
			mBar4.setContent("M 11,22 v -9 l 2,-2 v 11 z");
			mBar5.setContent("M 14,22 v -12 l 2,-2 v 14 z");
			mBar6.setContent("M 17,22 v -15 l 2,-2 v 17 z");
			mBar7.setContent("M 20,22 v -18 l 2,-2 v 20 z");
			getChildren().addAll(mBar1,mBar2,mBar3,mBar4,mBar5,mBar6,mBar7);
		}
		/**
		 * For example, -72 passes -90, -85, -80 and -75, so four bars show at full opacity and
		 * three are dimmed; -95 dims all seven and -60 or above lights all seven.
		 */
		public void setRfValue(int rssi) {
			for (int i=0;i<mBars.length;i++) {
				// Dimming to 0.2 instead of hiding keeps the outline of all seven bars faintly
				// visible.
				mBars[i].setOpacity((rssi>=mLevels[i])?1:0.2);
			}
		}
	}
	
	/**
	 * Single filled path with the default black fill and no stroke; setColor changes its fill.
	 */
	public static class Email extends Icon {
		private SVGPath mLetter=new SVGPath();
		public Email() {
			super();
			mLetter.setContent("M 4,6 V 18 H 20 V 6 Z M 5.8613281,7 H 18.138672 L 12,11.38"+"4766 Z M 5,7.6152344 12,12.615234 19,7.6152344 V 17 H 5 Z");
			getChildren().addAll(mLetter);
		}
	}
	
	/**
	 * Single filled path built from outer and inner contours, so the space between them is what
	 * paints.
	 */
	public static class Sms extends Icon {
		private SVGPath mPath=new SVGPath();
		public Sms() {
			super();
			mPath.setContent("M 6,5 C 5.0995244,4.9366756 4.1593791,5.5340862 4.0468586,6."+"4726898 3.9498192,7.5938422 4.0225497,8.7254012 4,9.8510547 c 0.010107,1.4900033 -0.020823"+",2.9814063 0.016603,4.4704813 0.03232,0.883286 0.7785749,1.629542 1.6618607,1.661861 C 7"+".8678733,16.021365 10.059658,15.9895 12.25,16 c 1.25,1.666667 2.5,3.333333 3.75,5 0,-1.666"+"667 0,-3.333333 0,-5 0.875243,-0.02642 1.759779,0.06327 2.627167,-0.06801 C 19.559882,15.77"+"2865 20.078191,14.796053 20,13.90949 19.989358,11.499322 20.02156,9.0876971 19.983397,6.6784"+"636 19.951078,5.7951778 19.204822,5.0489224 18.321536,5.0166029 15.666111,4.9784149 13.008292"+",5.0106608 10.351933,5 8.9012885,5 7.4506442,5 6,5 Z m 0,1 c 4.049098,0.00293 8.09837,-0."+"00586 12.147359,0.0044 C 18.913902,5.953103 19.067394,6.7692147 19,7.3620387 c -0.011,2.3"+"050219 0.02228,4.6118183 -0.01712,6.9157033 C 18.948011,15.008209 18.14595,15.031915 17.5"+"92706,15 16.728471,15 15.864235,15 15,15 c 0,1 0,2 0,3 -0.75,-1 -1.5,-2 -2.25,-3 -2.34"+"2364,-0.0111 -4.6865157,0.02241 -7.0277423,-0.01712 C 4.9917906,14.948012 4.9680854,14.1"+"4595 5,13.592706 5.0109992,11.302769 4.9777321,9.0110588 5.0171221,6.7222577 5.0350328,6."+"1957227 5.5336136,5.9661711 6,6 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Single filled path; the shape is drawn as outer contours with inner contours inside them.
	 */
	public static class Db extends Icon {
		private SVGPath mPath=new SVGPath();
		public Db() {
			super();
			mPath.setContent("M 12,4 C 10.072917,4.047422 8.0931769,4.2149581 6.2962305,4."+"9599449 5.5945387,5.2499607 4.8952051,5.8842761 5,6.7126029 c 0.00351,3.6341631 -0.00703,7"+".2686481 0.00529,10.9026091 0.1421764,1.020082 1.244333,1.457475 2.1061734,1.731221 3.136"+"111,0.860991 6.50806,0.864052 9.651791,0.03734 0.874929,-0.270251 1.974827,-0.659815 2.2"+"15971,-1.657285 0.04737,-1.56241 0.0078,-3.129822 0.02078,-4.69421 -0.0035,-2.215788 0.007"+"1,-4.4319003 -0.0053,-6.6474857 C 18.852534,5.3647063 17.750378,4.9273124 16.888537,4.65"+"35664 15.305013,4.1951771 13.644446,4.0219742 12,4 Z m 0,1 c 1.782977,0.050539 3.61529,0"+".1926578 5.282902,0.8708237 C 17.758711,6.0203916 18.107834,6.419461 18,6.925205"+"9 c -0.13154,0.6548559 -0.981246,0.7816629 -1.517489,0.9951132 -2.919681,0.7678488 -6.04"+"5341,0.7678487 -8.9650226,0 C 6.9805872,7.7057542 6.1186066,7.5785533 6,6.914958"+"8 5.8911044,6.4118786 6.248436,6.0205029 6.717098,5.8708237 8.3795201,5.1932317 10.222416"+",5.0501676 12,5 Z M 6,8.3847656 C 7.6123389,9.2021493 9.462341,9.3582424 11.239006,9.48"+"13643 13.298783,9.5417856 15.40187,9.3567622 17.358918,8.6831765 17.772338,8.4739256 18.1"+"25985,8.2453103 18,8.852492 c -0.01386,0.5824814 0.02825,1.170933 -0.02201,1.749531 -0.4"+"91278,0.628919 -1.361439,0.764987 -2.089313,0.972196 -2.82414,0.605936 -5.809018,0.579779 -"+"8.5914165,-0.222143 C 6.814918,11.147701 5.9815211,10.984344 6,10.329918 6,9.6815336 6,9"+".0331496 6,8.3847656 Z m 0,3.5000004 c 1.6123393,0.817383 3.4623409,0.973477 5.23900"+"6,1.096598 2.059777,0.06042 4.162864,-0.124602 6.119912,-0.798188 0.41342,-0.20925 0.7670"+"67,-0.437865 0.641082,0.169316 -0.01386,0.582482 0.02825,1.170933 -0.02201,1.749531 -0.49"+"1278,0.628919 -1.361439,0.764987 -2.089313,0.972196 -2.82414,0.605936 -5.809018,0.579779 -8"+".5914165,-0.222143 C 6.814918,14.647701 5.9815211,14.484344 6,13.829918 6,13.181534 6,12."+"53315 6,11.884766 Z m 0,3.5 c 1.6123393,0.817383 3.4623409,0.973477 5.239006,1.096598 2."+"059777,0.06042 4.162864,-0.124602 6.119912,-0.798188 0.41342,-0.20925 0.767067,-0.437865 0."+"641082,0.169316 -0.01388,0.58248 0.02828,1.170936 -0.02201,1.749531 -0.491278,0.628919 -1"+".361439,0.764987 -2.089313,0.972196 -2.82414,0.605936 -5.809018,0.579779 -8.5914165,-0.2221"+"43 C 6.814918,18.147701 5.9815211,17.984344 6,17.329918 6,16.681534 6,16.03315 6,15.384766 "+"Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Single filled path with the default fill; its outer contour and inner contour leave a band
	 * that paints.
	 */
	public static class Mqtt extends Icon {
		private SVGPath mPath=new SVGPath();
		public Mqtt() {
			super();
			mPath.setContent("M 14.503906,6 C 12.899657,5.9574662 11.233032,6.6538538 10.32421"+"9,8.0136719 8.477362,7.8145736 6.5335021,8.8472916 5.71875,10.527344 4.2238561,10.418899"+" 2.6103888,11.246888 2.165793,12.746322 c -0.6602938,2.050001 0.567095,4.523211 2.665137"+"1,5.117749 1.000087,0.263035 2.0469863,0.08242 3.0683621,0.135237 3.4420008,-0.0066 6.88"+"54928,0.03907 10.3265728,-0.01391 1.90065,-0.159901 3.78999,-1.720501 3.785375,-3.724502 0"+".02219,-1.589783 -1.157054,-2.973015 -2.581517,-3.54996 C 19.051002,8.9749983 18.208838,7"+".0958127 16.460439,6.3776294 15.844796,6.1133126 15.17178,5.9998502 14.503906,6 Z m -0.0098"+",1 c 1.309816,-0.065484 2.600146,0.6479085 3.200578,1.8226901 0.451562,0.7905551 0.6964"+"99,1.6775179 0.877591,2.5640289 1.477678,0.363619 2.779428,1.914369 2.362603,3.479376 -0.4"+"5137,1.451298 -2.064328,2.258857 -3.519473,2.136819 -3.961829,0.0075 -7.9258419,0.0099 -1"+"1.8863351,-0.01783 C 3.6039743,16.74582 2.3879942,14.351797 3.2890069,12.650865 3.8948155"+",11.600249 5.231788,11.33771 6.3457031,11.539054 6.7634337,9.9661824 8.4371152,8.9718153 1"+"0.002688,8.9474792 10.359762,8.9168926 10.830753,9.2614529 10.935547,8.7460938 11.61348,7.4"+"694326 13.121588,6.9519524 14.494106,7 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Single filled path made of several contours, all painted with the default black fill.
	 */
	public static class OpenFile extends Icon {
		private SVGPath mPath=new SVGPath();
		public OpenFile() {
			super();
			mPath.setContent("M 4,5 C 3.0186572,4.9263782 2.0411318,5.6537313 2.0166029,6.67"+"84636 1.9782142,9.9871942 2.0108082,13.298336 2,16.608003 2.0534514,17.57839 1.7806678,18."+"696932 2.5214844,19.478516 3.3236746,20.230399 4.4669968,19.941552 5.4588067,20 c 3.285"+"4575,-0.01072 6.5723743,0.02157 9.8569083,-0.01639 1.402951,-0.139537 2.216763,-1.390243 "+"3.176043,-2.268333 1.162197,-1.181717 2.366017,-2.326596 3.501662,-3.531817 0.597468,-0."+"904312 -0.248012,-2.108693 -1.249311,-2.167905 C 19.830576,11.981198 18.914548,12.008965"+" 18,12 17.973365,11.124797 18.063521,10.240166 17.931991,9.3728328 17.761984,8.3568923 "+"16.67756,7.9076441 15.748482,8 14.072205,7.9898069 12.394384,8.0207531 10.719107,7.98385"+"79 9.6203438,7.8456443 10.243081,6.476093 9.7194371,5.8306425 9.1564078,4.8424374 7.9224"+"387,5.0017875 6.9638392,5.0003528 5.9758928,5.0004187 4.9879464,5.0000468 4,5 Z M 4,6 C "+"5.4669012,6.0219965 6.9396131,5.9549117 8.4026545,6.0364741 9.3667527,6.3178536 8.75736"+"31,7.5582717 9.2939664,8.1955483 9.8657195,9.1568036 11.055113,8.9887236 12.006074,9 c 1"+".42369,0.010637 2.849109,-0.021774 4.271668,0.017122 C 17.030305,9.0568956 17.027548,9.88"+"89957 17,10.452733 17,10.968489 17,11.484244 17,12 14.104265,12.019248 11.206309,11.97080"+"5 8.3120029,12.026322 6.8404248,12.126676 5.9577405,13.394 4.9726721,14.320297 4.315114"+"7,14.977854 3.6575574,15.635412 3,16.292969 3.002918,13.146215 2.9941544,9.9992864 3.004"+"3989,6.8526415 2.9748283,6.2818607 3.4659148,5.9459229 4,6 Z m 4.9960938,7 c 3.87413"+"82,0.01531 7.7490602,-0.01471 11.6228342,0.0072 0.741985,0.06792 0.628862,0.758633 0.13"+"6283,1.030602 -1.546747,1.529059 -3.058449,3.095718 -4.629685,4.598513 C 15.417654,19."+"195973 14.472888,18.941892 13.641801,19 10.378769,18.99708 7.1155635,19.005849 3.852641"+"5,18.995601 3.1351978,19.073581 2.8136663,18.155795 3.0711402,17.635891 4.4913307,16.237"+"754 5.8676866,14.792903 7.3184523,13.427328 7.7711463,12.987934 8.405455,12.966486 8.996"+"0938,13 Z");
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * The explicit black fill matches the SVGPath default; setColor recolours it.
	 */
	public static class Ok extends Icon {
		private SVGPath mPath=new SVGPath();
		public Ok() {
			super();
			mPath.setFill(Color.BLACK);
			// A single closed polygon with six points, filled.
			mPath.setContent("M 8,20 3,15 5,13 8,16 19,5 21,7 Z");
			getChildren().addAll(mPath);
		}
	}	
	
	public static class Close extends Icon {
		private SVGPath mPath=new SVGPath();
		public Close() {
			super();
			mPath.setFill(Color.BLACK);
			// A single closed polygon with twelve points, filled and unstroked.
			mPath.setContent("m 3,5 7,7 -7,7 2,2 7,-7 7,7 2,-2 -7,-7 7,-7 -2,-2 -7,7 -7,-7 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Vertical mirror of Expand about y 12: each y becomes 24 - y.
	 */
	public static class Collapse extends Icon {
		private SVGPath mPath=new SVGPath();
		public Collapse() {
			super();
			mPath.setContent("M 5.5,14.5 7,16 12,11 17,16 18.5,14.5 12,8 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Same points as Collapse reflected across y 12, for example 14.5 becomes 9.5 and 8 becomes
	 * 16.
	 */
	public static class Expand extends Icon {
		private SVGPath mPath=new SVGPath();
		public Expand() {
			super();
			mPath.setContent("M 18.5,9.5 17,8 12,13 7,8 5.5,9.5 12,16 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Horizontal mirror of ExpandLeft about x 12: each x becomes 24 - x.
	 */
	public static class CollapseLeft extends Icon {
		private SVGPath mPath=new SVGPath();
		public CollapseLeft() {
			super();
			mPath.setContent("M 14.5,18.5 16,17 11,12 16,7 14.5,5.5 8,12 Z");
			getChildren().addAll(mPath);
		}
	}
	
	public static class ExpandLeft extends Icon {
		private SVGPath mPath=new SVGPath();
		public ExpandLeft() {
			super();
			mPath.setContent("M 9.5,5.5 8,7 13,12 8,17 9.5,18.5 16,12 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * mPath1 is the same frame used by Minimize; only the second path differs.
	 */
	public static class Maximize extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Maximize() {
			super();
			mPath1.setContent("M 4,4 h 7 V 6 H 6 v 12 h 12 v -5 h 2 v 7 H 4 Z");
			mPath2.setContent("M 13,6 V 4 h 7 v 7 H 18 V 8 l -8,8 -2,-2 8,-8 z");
			getChildren().addAll(mPath1,mPath2);
		}
	}
	
	/**
	 * Shares its frame path with Maximize, followed by its own second path.
	 */
	public static class Minimize extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Minimize() {
			super();
			mPath1.setContent("M 4,4 h 7 V 6 H 6 v 12 h 12 v -5 h 2 v 7 H 4 Z");
			mPath2.setContent("M 15,14 v 2 H 8 V 9 h 2 v 3 l 8,-8 2,2 -8,8 z");
			getChildren().addAll(mPath1,mPath2);
		}
	}	
	
	/**
	 * Outer and inner contours form a filled outline 20 units wide and 14 tall.
	 */
	public static class Folder extends Icon {
		private SVGPath mPath=new SVGPath();
		public Folder() {
			super();
			mPath.setContent("M 22,19 H 2 V 5 h 8 V 8 H 22 Z M 21,18 V 9 H 9 V 6 H 3 v 12 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * An outline drawn only with a stroke: with no fill, setColor changes only the stroke colour.
	 */
	public static class Home extends Icon {
		private SVGPath mPath=new SVGPath();
		public Home() {
			super();
			mPath.setFill(null);mPath.setStroke(Color.BLACK);
			mPath.setContent("M 6.5,19.5 v -7 H 4 l 8,-8 2.5,2.5 V 4.5 h 3 v 5 l 2.5,3 h -2"+".5 v 7 h -11");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Two contours; the second, from 16,15 onward, is left open but still fills, because filling
	 * closes it.
	 */
	public static class NewFolder extends Icon {
		private SVGPath mPath=new SVGPath();
		public NewFolder() {
			super();
			mPath.setContent("M 11,18 H 3 V 6 H 9 V 9 H 21 V 14 H 22 V 8 H 10 V 5 H 2 V 19 "+"H 11 V 18 M 16,15 V 17 H 14 V 19 H 16 V 21 H 18 V 19 H 20 V 17 H 18 V 15");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Like NewFolder, this ends with the same open contour from 16,15.
	 */
	public static class NewFile extends Icon {
		private SVGPath mPath=new SVGPath();
		public NewFile() {
			super();
			mPath.setContent("M 18,14 V 8 H 13 V 3 H 6 V 21 H 15 V 22 H 5 V 2 H 13 L 19,8 V 14 Z M 16,15 V 17 H 14 V 19 H 16 V 21 H 18 V 19 H 20 V 17 H 18 V 15");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Outer contour plus an inner contour inset inside it, so only the band between them paints.
	 */
	public static class Parent extends Icon {
		private SVGPath mPath=new SVGPath();
		public Parent() {
			super();
			mPath.setContent("m 12,4 -8,9 h 4 v 7 h 8 v -7 h 4 z m 0,1.5 6,6.5 h -3 v 7 H 9 V"+" 12 H 6 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Outer and inner contours leave a 1-unit filled border.
	 */
	public static class File extends Icon {
		private SVGPath mPath=new SVGPath();
		public File() {
			super();
			mPath.setContent("M 5,2 V 22 H 19 V 8 L 13,2 Z m 1,1 h 7 v 5 h 5 V 21 H 6 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Two filled arrows, one in the upper half and one in the lower half.
	 */
	public static class Rtl extends Icon {
		private SVGPath mPath=new SVGPath();
		public Rtl() {
			super();
			mPath.setContent("M 20,8 16,12 V 10 H 8 V 6 H 16 V 4 Z M 4,16 8,12 V 14 H 16 V 18 H 8 V 20 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Uses the arrows from Rtl moved 2 units to the right, plus extra contours near the top-left
	 * corner.
	 */
	public static class AutoRtl extends Icon {
		private SVGPath mPath=new SVGPath();
		public AutoRtl() {
			super();
			mPath.setContent("M 5,2.8828125 1.552734375,9.77734375 2.447265625,10.22265625 3."+"30859375,8.5 H 6.69140625 L 7.552734375,10.22265625 8.447265625,9.77734375 Z M 5,5.1171875"+" 6.19140625,7.5 H 3.80859375 Z M 22,8 18,12 V 10 H 10 V 6 H 18 V 4 Z M 6,16 10,12 V 14 H"+" 18 V 18 H 10 V 20 Z");
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * Filled outline with an arrow contour on the right edge; paired with WriteToFile below.
	 */
	public static class ReadFromFile extends Icon {
			private SVGPath mPath=new SVGPath();
			public ReadFromFile() {
				super();
				mPath.setContent("M 2,2 V 22 H 16 V 19 H 15 V 21 H 3 V 3 H 10 V 8 H 15 V 13 H 16 V 8 L 10,2 Z M 22,16 18,20 V 18 H 8 V 14 H 18 V 12 Z");
				getChildren().addAll(mPath);
			}
	}
	
	/**
	 * Its path is character for character the same as the one in SaveDataToLocalFile.
	 */
	public static class WriteToFile extends Icon {
			private SVGPath mPath=new SVGPath();
			public WriteToFile() {
				super();
				mPath.setContent("M 8,2 V 13 H 9 V 3 H 16 V 8 H 21 V 21 H 9 V 19 H 8 V 22 H 22 V 8 L 16,2 Z M 15,16 11,20 V 18 H 2 V 14 H 11 V 12 Z");
				getChildren().addAll(mPath);
			}
	}	

	/**
	 * Single filled path spanning y 1 to 23, with an arrow contour reaching x 23.
	 */
	public static class ReadFromDevice extends Icon {
		private SVGPath mPath=new SVGPath();
		public ReadFromDevice() {
			super();
			mPath.setContent("M 4,23 V 21 H 2 V 19 H 4 V 17 H 2 V 15 H 4 V 13 H 2 V 11 H 4 V 9 H 2 "+"V 7 H 4 V 5 H 2 V 3 H 4 V 1 H 16 V 3 H 18 V 5 H 16 V 7 H 18 V 9 H 16 V 11 H 18 V 1"+"3 H 14 V 3 H 6 V 21 H 14 V 19 H 18 V 21 H 16 V 23 Z M 23,16 19,20 V 18 H 9 V 14 H 19 V 12 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Single filled path paired with ReadFromDevice, with its arrow contour on the left side.
	 */
	public static class WriteToDevice extends Icon {
		private SVGPath mPath=new SVGPath();
		public WriteToDevice() {
			super();
			mPath.setContent("M 20,23 V 21 H 22 V 19 H 20 V 17 H 22 V 15 H 20 V 13 H 22 V 11 H 20 V 9 H 22 V 7 H 20 V 5 H 22 V 3 H 20 V 1 H 8 V 3 H 6 V 5 H 8 V 7 H 6 V 9 H 8 V 11 H 6 V 13 H 10 V 3 H 18 V 21 H 10 V 19 H 6 V 21 H 8 V 23 Z M 15,16 11,20 V 18 H 2 V 14 H 11 V 12 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * A hollow ring of radius 6 with a 2-unit stroke, plus a filled four-point path that starts
	 * just outside it.
	 */
	public static class StartDiscovery extends Icon {
		/**
		 * The null fill keeps the circle hollow, so setColor recolours only its stroke.
		 */
		private Circle mCircle=new Circle(9,9,6,null);
		private SVGPath mPath=new SVGPath();
		public StartDiscovery() {
			super();
			mCircle.setStrokeWidth(2.0);mCircle.setStroke(Color.BLACK);
			mPath.setContent("M 14,12 12,14 20,22 22,20 14,12");
			getChildren().addAll(mCircle,mPath);
		}
	}
	
	/**
	 * Single filled path drawn from two curved arrow contours.
	 */
	public static class Refresh extends Icon {
		private SVGPath mPath=new SVGPath();
		public Refresh() {
			super();
			mPath.setContent("M 12.36328125,3.0078125 C 9.62100519972,2.88291908386 6.857162488"+"91,4.09960643472 5.10546875,6.21484375 L 6.63671875,7.5 C 8.42352425291,5.30971801349 1"+"1.6028714596,4.4246785009 14.2645220007,5.37598408223 16.9514033317,6.2530732861 18.9"+"28433821,9.17448325916 19,12 H 17 L 20,15 23,12 H 21 C 21.0306906736,8.78732241071 19.1"+"772471727,5.65106393719 16.3524439586,4.12251159316 15.1331605193,3.44791397642 13.7558"+"464923,3.06202772081 12.36328125,3.0078125 Z M 11.63671875,20.9921874999 C 14.37899480"+"02,21.1170809161 17.142837511,19.9003935652 18.89453125,17.78515625 L 17.36328125,16.5 "+"C 15.576475747,18.6902819864 12.3971285404,19.575321499 9.7354779993,18.6240159177 7.0"+"485966683,17.7469267139 5.071566179,14.8255167409 5,12 H 7 L 4,9 0.99999999995,12 H 3 C"+" 2.9693093264,15.2126775893 4.8227528273,18.3489360627 7.6475560414,19.8774884068 8.866"+"8394807,20.5520860235 10.2441535077,20.9379722791 11.63671875,20.9921874999 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Single filled path whose inner contour around (12,12) is left unpainted.
	 */
	public static class Settings extends Icon {
		private SVGPath mPath=new SVGPath();
		public Settings() {
			super();
			mPath.setContent("M 22,13.4278571429 V 10.5714285714 H 18.9992857143 C 18.8207142"+"857,9.695 18.4785714286,8.88 18.0114285714,8.15285714286 L 20.1528571429,6.01071428571"+" 18.1314285714,3.99071428571 16.0221428571,6.09928571429 C 15.2521428571,5.57285714286 1"+"4.3742857143,5.19285714286 13.4285714286,5.00071428571 V 2 H 10.5714285714 V 5.0007142"+"8571 C 9.65928571429,5.18642857143 8.81214285714,5.54714285714 8.06285714286,6.04285714"+"286 L 6.01,3.99071428571 3.98928571429,6.01 6.04214285714,8.06428571429 C 5.54642857"+"143,8.81357142857 5.18571428571,9.66 5.00071428571,10.5714285714 H 2 V 13.428571428"+"6 H 5.00142857143 C 5.19357142857,14.3742857143 5.57357142857,15.2521428571 6.1,16.022"+"1428571 L 3.99,18.1314285714 6.01142857143,20.1528571429 8.15285714286,18.0107142857 C "+"8.88071428571,18.4778571429 9.6957142857,18.8207142857 10.5721428571,18.9992857143 V "+"22 H 13.4285714286 V 18.9992857143 C 14.34,18.8135714286 15.1878571429,18.4535714286 1"+"5.9371428571,17.9571428571 L 18.1321428571,20.1528571429 20.1535714286,18.1314285714"+" 17.9578571429,15.9364285714 C 18.4535714286,15.1864285714 18.8142857143,14.34 18.999"+"2857143,13.4278571429 Z M 12,16.285 C 9.63357142857,16.2807142857 7.71857142857,14."+"365 7.71357142857,12 7.71928571429,9.63357142857 9.63357142857,7.71857142857 12,7.71428"+"571429 14.3657142857,7.71857142857 16.2807142857,9.63285714286 16.285,12 16.280714"+"2857,14.3657142857 14.3657142857,16.2807142857 12,16.285 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Same two parts as Connected, with the left part moved 2 units left and the right part 2
	 * units right, leaving a gap.
	 */
	public static class Disconnected extends Icon {
		private SVGPath mPath=new SVGPath();
		public Disconnected() {
			super();
			mPath.setContent("M 1,11 V 13 H 3 L 5,15 6,16 H 9 V 14 H 12 V 13 H 9 V 11 H 12 V 1"+"0 H 9 V 8 H 6 L 3,11 Z M 23,13 V 11 H 21 L 19,9 18,8 H 15 V 16 H 18 L 21,13 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Its left part spans x 3 to 14 and its right part x 13 to 21, so the two overlap between 13
	 * and 14.
	 */
	public static class Connected extends Icon {
		private SVGPath mPath=new SVGPath();
		public Connected() {
			super();
			mPath.setContent("M 3,11 V 13 H 5 L 7,15 8,16 H 11 V 14 H 14 V 13 H 11 V 11 H 14"+" V 10 H 11 V 8 H 8 L 5,11 Z M 21,13 V 11 H 19 L 17,9 16,8 H 13 V 16 H 16 L 19,13 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Same path as Connected, with fill and stroke set to white; since both are non-null, setColor
	 * recolours both.
	 */
	public static class ConnectedWhite extends Icon {
		private SVGPath mPath=new SVGPath();
		public ConnectedWhite() {
			super();
			mPath.setContent("M 3,11 V 13 H 5 L 7,15 8,16 H 11 V 14 H 14 V 13 H 11 V 11 H 14"+" V 10 H 11 V 8 H 8 L 5,11 Z M 21,13 V 11 H 19 L 17,9 16,8 H 13 V 16 H 16 L 19,13 Z");
			mPath.setStroke(Color.WHITE);
			mPath.setFill(Color.WHITE);
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Same path as Disconnected, with fill and stroke set to white.
	 */
	public static class DisconnectedWhite extends Icon {
		private SVGPath mPath=new SVGPath();
		public DisconnectedWhite() {
			super();
			mPath.setContent("M 1,11 V 13 H 3 L 5,15 6,16 H 9 V 14 H 12 V 13 H 9 V 11 H 12 V 1"+"0 H 9 V 8 H 6 L 3,11 Z M 23,13 V 11 H 21 L 19,9 18,8 H 15 V 16 H 18 L 21,13 Z");
			mPath.setStroke(Color.WHITE);
			mPath.setFill(Color.WHITE);
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * Drawn larger than the 24 box: the radius-16 circle spans -4 to 28 and the paths reach x 25.
	 * A Region does not clip its children by default, so these shapes spill past the layout box.
	 */
	public static class DisconnectedTln extends Icon {
		private Circle mCircle=new Circle(12,12,16,null);
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public DisconnectedTln() {
			super();
			mPath1.setContent("m 25,20 c 0,0 -18,0 -18,0 0,0 4.9999999,5 3.9999999,4");mPath1.setStroke(Color.CORNFLOWERBLUE);mPath1.setStrokeWidth(3);mPath1.setFill(null);
			mPath2.setContent("m 7.0000003,14 c 0,0 18,0 18,0 0,0 -4,-4 -4,-4");mPath2.setStroke(Color.CORNFLOWERBLUE);mPath2.setStrokeWidth(3);mPath2.setFill(null);
			// The circle is given a fill, so setColor replaces the green fill as well as the blue
			// strokes.
			mCircle.setStrokeWidth(3.0);mCircle.setStroke(Color.CORNFLOWERBLUE);mCircle.setFill(Color.LIGHTGREEN);
			// The circle is added first so that the two stroked paths paint over it.
			getChildren().addAll(mCircle,mPath1,mPath2);
		}
	}
	
	/**
	 * Hollow ring of radius 9 with a 2-unit stroke, and a filled path inside it.
	 */
	public static class Info extends Icon {
		private Circle mCircle=new Circle(12,12,9,null);
		private SVGPath mPath=new SVGPath();
		public Info() {
			super();
			mCircle.setStrokeWidth(2.0);mCircle.setStroke(Color.BLACK);
			mPath.setContent("M 10,9 V 10 H 11 V 17 H 9 V 18 H 15 V 17 H 13 V 9 Z M 11,8 H "+"13 V 6 H 11 Z");
			getChildren().addAll(mCircle,mPath);
		}
	}

	/**
	 * Four small filled dots, an open arc and a filled path. Only the arc is hollow.
	 */
	public static class Dashboard extends Icon {
		private Circle mCircle1=new Circle(6,12,1,Color.BLACK);
		private Circle mCircle2=new Circle(8,8,1,Color.BLACK);
		private Circle mCircle3=new Circle(12,6,1,Color.BLACK);
		private Circle mCircle4=new Circle(18,12,1,Color.BLACK);
		/**
		 * An arc starting at 70 degrees and sweeping 310 leaves a 50-degree gap; Arc's default
		 * type is OPEN, so no chord is drawn.
		 */
		private Arc mArc=new Arc(12,12,9,9,70,310);
		private SVGPath mPath=new SVGPath();
		public Dashboard() {
			super();
			mArc.setStrokeWidth(2);mArc.setStroke(Color.BLACK);mArc.setFill(null);
			mPath.setContent("M 20 3 L 12.119141 10.005859 A 2 2 0 0 0 12 10 A 2 2 0 0 0 "+"10 12 A 2 2 0 0 0 12 14 A 2 2 0 0 0 14 12 A 2 2 0 0 0 13.994141 11.880859 L 21 4 L 20 3 z ");
			getChildren().addAll(mCircle1,mCircle2,mCircle3,mCircle4,mArc,mPath);
		}
	}

	/**
	 * An open arc plus one line, both with a 2-unit stroke.
	 */
	public static class OnOff extends Icon {
		/**
		 * A start angle of 115 with a sweep of 310 leaves a 50-degree gap between 65 and 115
		 * degrees.
		 */
		private Arc mArc=new Arc(12,12,8,8,115,310);
		/**
		 * A Line has a black stroke and no fill by default, so only the width is set here;
		 * setColor recolours its stroke.
		 */
		private Line mLine=new Line(12,10,12,2);
		public OnOff() {
			super();
			mArc.setStrokeWidth(2);mArc.setStroke(Color.BLACK);mArc.setFill(null);
			mLine.setStrokeWidth(2);
			getChildren().addAll(mArc,mLine);
		}
	}
	
	/**
	 * A stroked triangle outline plus a filled path of two contours.
	 */
	public static class Warning extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Warning() {
			super();
			mPath1.setFill(null);mPath1.setStroke(Color.BLACK);mPath1.setStrokeWidth(2);mPath1.setContent("M 12,3 3,21 H 21 Z");
			mPath2.setContent("M 11,9 V 16 H 13 V 9 Z M 11,19 H 13 V 17 H 11 Z");
			getChildren().addAll(mPath1,mPath2);
		}
	}
	
	/**
	 * Draws the same two paths with the same settings as Warning.
	 */
	public static class Error extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Error() {
			super();
			mPath1.setFill(null);mPath1.setStroke(Color.BLACK);mPath1.setStrokeWidth(2);mPath1.setContent("M 12,3 3,21 H 21 Z");
			mPath2.setContent("M 11,9 V 16 H 13 V 9 Z M 11,19 H 13 V 17 H 11 Z");
			getChildren().addAll(mPath1,mPath2);
		}
	}	
	
	/**
	 * Its path content is the same as Connected's.
	 */
	public static class Connection extends Icon {
		private SVGPath mPath=new SVGPath();
		public Connection() {
			super();
			mPath.setContent("M 3,11 V 13 H 5 L 7,15 8,16 H 11 V 14 H 14 V 13 H 11 V 11 H 14"+" V 10 H 11 V 8 H 8 L 5,11 Z M 21,13 V 11 H 19 L 17,9 16,8 H 13 V 16 H 16 L 19,13 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Two rounded hollow rectangles plus a stroked polyline; everything is outlined and nothing is
	 * filled.
	 */
	public static class Monitoring extends Icon {
		private Rectangle mRect1=new Rectangle(3,4,18,14);
		private Rectangle mRect2=new Rectangle(9,18,6,2);
		private SVGPath mPath=new SVGPath();
		public Monitoring() {
			super();
			// Arc width and height of 4 give corners with a 2-unit radius.
			mRect1.setStrokeWidth(2);mRect1.setStroke(Color.BLACK);mRect1.setFill(null);mRect1.setArcHeight(4);mRect1.setArcWidth(4);
			mRect2.setStrokeWidth(2);mRect2.setStroke(Color.BLACK);mRect2.setFill(null);mRect2.setArcHeight(4);mRect2.setArcWidth(4);
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 6,14 10,10 13,13 18,8");
			getChildren().addAll(mRect1,mRect2,mPath);
		}
	}	

	/**
	 * One stroked path with several subpaths, using a thinner 1-unit stroke than the other
	 * outlined icons.
	 */
	public static class Lan extends Icon {
		private SVGPath mPath=new SVGPath();
		public Lan() {
			super();
			mPath.setFill(null);mPath.setStrokeWidth(1);mPath.setStroke(Color.BLACK);
			mPath.setContent("M 12,11.5 V 8 M 6,12.5 V 16 m 12,0 V 12.5 M 1,12 h 22 m -9.5,"+"4.5 v 6 h 9 v -6 z m -12,0 v 6 h 9 v -6 z m 6,-15 v 6 h 9 v -6 z");
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * Hollow circle of radius 8, two filled half-discs and a stroked path.
	 */
	public static class Alarms extends Icon {
		private Circle mCircle1=new Circle(12,13,8,null);
		private Arc mArc1=new Arc(6,6,3,3,45,180);
		private Arc mArc2=new Arc(18,6,3,3,315,180);
		private SVGPath mPath=new SVGPath();
		public Alarms() {
			super();
			mCircle1.setStrokeWidth(2);mCircle1.setStroke(Color.BLACK);mCircle1.setFill(null);
			// ROUND type closes each 180-degree arc through its centre, giving a filled half-disc
			// of radius 3; with no stroke, setColor recolours only its fill.
			mArc1.setStroke(null);mArc1.setFill(Color.BLACK);mArc1.setType(ArcType.ROUND);
			mArc2.setStroke(null);mArc2.setFill(Color.BLACK);mArc2.setType(ArcType.ROUND);
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 12,8 V 13 L 15,16");
			getChildren().addAll(mCircle1,mArc1,mArc2,mPath);
		}
	}	

	/**
	 * Rounded hollow rectangle plus one stroked path that has four subpaths.
	 */
	public static class Events extends Icon {
		private Rectangle mRect=new Rectangle(3,5,18,16);
		private SVGPath mPath=new SVGPath();
		public Events() {
			super();
			mRect.setStrokeWidth(2);mRect.setStroke(Color.BLACK);mRect.setFill(null);mRect.setArcHeight(4);mRect.setArcWidth(4);
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 3,9 H 21 M 8,3 V 6 M 16,3 V 6 M 8,14 11,17 16,12");
			getChildren().addAll(mRect,mPath);
		}
	}	

	/**
	 * Hollow rounded rectangle with three stroked horizontal rules.
	 */
	public static class Data extends Icon {
		private Rectangle mRect=new Rectangle(5,3,14,18);
		private SVGPath mPath=new SVGPath();
		public Data() {
			super();
			mRect.setStrokeWidth(2);mRect.setStroke(Color.BLACK);mRect.setFill(null);mRect.setArcHeight(4);mRect.setArcWidth(4);
			// Each subpath goes from x 8 to 15.5 and then on to 16 along the same y.
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 8,7 H 15.5 16 M 8,12 H 15.5 16 M 8,17 H 15.5 16");
			getChildren().addAll(mRect,mPath);
		}
	}	

	/**
	 * Hollow circle of radius 8 plus a stroked two-segment path from its centre region.
	 */
	public static class Review extends Icon {
		private Circle mCircle1=new Circle(12,12,8,null);
		private SVGPath mPath=new SVGPath();
		public Review() {
			super();
			mCircle1.setStrokeWidth(2);mCircle1.setStroke(Color.BLACK);mCircle1.setFill(null);
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 12,7 V 13 L 15,16");
			getChildren().addAll(mCircle1,mPath);
		}
	}	
	
	/**
	 * Four open arcs and a hollow centre circle, all with a 2-unit stroke.
	 */
	public static class Sniffer extends Icon {
		/**
		 * Arcs 1 and 3 share radius 10 and arcs 2 and 4 share radius 6; the start angles 130 and
		 * 310 are 180 degrees apart, so each pair sits on opposite sides of (12,12).
		 */
		private Arc mArc1=new Arc(12,12,10,10,130,100);
		private Arc mArc2=new Arc(12,12,6,6,130,100);
		private Arc mArc3=new Arc(12,12,10,10,310,100);
		private Arc mArc4=new Arc(12,12,6,6,310,100);
		private Circle mCircle1=new Circle(12,12,2,null);
		public Sniffer() {
			super();
			mArc1.setStroke(Color.BLACK);mArc1.setFill(null);mArc1.setStrokeWidth(2);mArc1.setType(ArcType.OPEN);
			mArc2.setStroke(Color.BLACK);mArc2.setFill(null);mArc2.setStrokeWidth(2);mArc2.setType(ArcType.OPEN);
			mArc3.setStroke(Color.BLACK);mArc3.setFill(null);mArc3.setStrokeWidth(2);mArc3.setType(ArcType.OPEN);
			mArc4.setStroke(Color.BLACK);mArc4.setFill(null);mArc4.setStrokeWidth(2);mArc4.setType(ArcType.OPEN);
			mCircle1.setStroke(Color.BLACK);mCircle1.setStrokeWidth(2);
			getChildren().addAll(mArc1,mArc2,mArc3,mArc4,mCircle1);
		}
	}		
	
	/**
	 * Three horizontal stroked lines, each with a hollow circle sitting on it.
	 */
	public static class Options extends Icon {
		/**
		 * With a null fill, the line behind each circle shows through its middle.
		 */
		private Circle mCircle1=new Circle(7,5,2,null);
		private Circle mCircle2=new Circle(17,12,2,null);
		private Circle mCircle3=new Circle(11,19,2,null);
		private SVGPath mPath=new SVGPath();
		public Options() {
			super();
			mCircle1.setStroke(Color.BLACK);mCircle1.setStrokeWidth(2);
			mCircle2.setStroke(Color.BLACK);mCircle2.setStrokeWidth(2);
			mCircle3.setStroke(Color.BLACK);mCircle3.setStrokeWidth(2);
			mPath.setFill(null);mPath.setStrokeWidth(2);mPath.setStroke(Color.BLACK);mPath.setContent("M 2,5 H 22 M 2,12 H 22 M 2,19 H 22");
			getChildren().addAll(mCircle1,mCircle2,mCircle3,mPath);
		}
	}		

	/**
	 * Single filled path with the default black fill.
	 */
	public static class Update extends Icon {
		private SVGPath mPath=new SVGPath();
		public Update() {
			super();
			mPath.setContent("M 18,5 12,1 V 3 C 7,3 3,7 3,12 3,17 7,21 12,21 17,21 21,17 2"+"1,12 H 17 C 17,15 15,17 12,17 9,17 7,15 7,12 7,9 9,7 12,7 V 9 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * The explicit black fill equals the SVGPath default.
	 */
	public static class Delete extends Icon {
		private SVGPath mPath=new SVGPath();
		public Delete() {
			super();
			mPath.setFill(Color.BLACK);
			mPath.setContent("M 6,8 V 22 H 18 V 8 H 16 V 20 H 14 V 8 H 13 V 20 H 11 V "+"8 H 10 V 20 H 8 V 8 6 H 6 V 5 H 18 V 6 H 8 V 8 H 20 V 3 H 14 V 2 H 10 V 3 H 4 v 5 z");
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * Filled path made of two closed contours.
	 */
	public static class Download extends Icon {
		private SVGPath mPath=new SVGPath();
		public Download() {
			super();
			mPath.setContent("M 12,15 8,11 H 10 V 2 H 14 V 11 H 16 Z M 2,14 V 22 H 22 V 14"+" H 18 V 18 H 6 V 14 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Frame contour plus an arrow contour entering it from x 2.
	 */
	public static class Input extends Icon {
		private SVGPath mPath=new SVGPath();
		public Input() {
			super();
			mPath.setContent("M 6,22 H 22 V 2 H 6 V 6 H 18 V 18 H 6 Z M 15,12 11,16 V 14 H 2 V 10 H 11 V 8 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Frame contour plus an arrow contour leaving it, reaching x 22.
	 */
	public static class Output extends Icon {
		private SVGPath mPath=new SVGPath();
		public Output() {
			super();
			mPath.setContent("M 18,2 H 2 V 22 H 18 V 18 H 6 V 6 H 18 Z M 22,12 18,8 V 10 H 9 V 14 H 18 V 16 Z");
			getChildren().addAll(mPath);
		}
	}	
	
	/**
	 * One filled path holding the frame, the arrow and several 1-unit grid strips; "ZM" joins
	 * contours with no space, which SVG path syntax allows.
	 */
	public static class ExportToCsv extends Icon {
		private SVGPath mPath=new SVGPath();
		public ExportToCsv() {
			super();
			mPath.setContent("M 8,2 V 13 H 9 V 4 H 21 V 21 H 9 V 19 H 8 v 3 H 22 V 2 Z M 15,16 1"+"1,20 V 18 H 2 V 14 H 11 V 12 ZM 21,6 H 9 v 1 h 12 Z M 21,9 H 9 v 1 h 12 Z M 21,12 h -7"+" v 1 h 7 Z M 21,15 h -4 v 1 h 4 Z M 21,18 h -6 v 1 h 6 Z M 12,4 v 7 h 1 V 4 Z M 17,4 "+"v 17 h 1 V 4 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * Same frame and arrow contours as ExportToCsv, with short vertical 1-unit bars in place of
	 * the grid.
	 */
	public static class ExportToReport extends Icon {
		private SVGPath mPath=new SVGPath();
		public ExportToReport() {
			super();
			mPath.setContent("M 8,2 V 13 H 9 V 4 H 21 V 21 H 9 V 19 H 8 v 3 H 22 V 2 Z M 15,16 11,20 V 18 H 2 V 14 H 11 V 12 ZM 16,15 v 5 h 1 v -5 ZM 18,13 v 7 h 1 v -7 ZM 10,7 v 4 h 1 V 7 ZM 12,5 v 6 h 1 V 5 ZM 14,8 v 3 h 1 V 8 ZM 16,6 v 5 h 1 V 6 ZM 18,9 v 2 h 1 V 9 Z");
			getChildren().addAll(mPath);
		}
	}
	
	/**
	 * Single filled path with a central column and two hanging pans drawn with cubic curves.
	 */
	public static class Scale extends Icon {
		private SVGPath mPath=new SVGPath();
		public Scale() {
			super();
			mPath.setContent("M 13,20 h 7 v 2 H 4 v -2 h 7 V 7 H 8 5 2 V 5 h 9 V 2 h 2 v 3 h 9"+" v 2 h -9 ZM 4,7 H 5 L 3,15 H 7 L 5,7 h 1 l 2,8 c 0,0 0,2 -3,2 -3,0 -3,-2 -3,-2 ZM 18,7 h"+" 1 l -2,8 h 4 L 19,7 h 1 l 2,8 c 0,0 0,2 -3,2 -3,0 -3,-2 -3,-2 Z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * Same path string as WriteToFile.
	 */
	public static class SaveDataToLocalFile extends Icon {
		private SVGPath mPath=new SVGPath();
		public SaveDataToLocalFile() {
			super();
			mPath.setContent("M 8,2 V 13 H 9 V 3 H 16 V 8 H 21 V 21 H 9 V 19 H 8 V 22 H 22"+" V 8 L 16,2 Z M 15,16 11,20 V 18 H 2 V 14 H 11 V 12 Z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * A plus-shaped polygon; its horizontal arm, x 4 to 20 and y 10 to 14, is exactly the bar
	 * drawn by Remove.
	 */
	public static class Add extends Icon {
		private SVGPath mPath=new SVGPath();
		public Add() {
			super();
			mPath.setContent("m 4,10 v 4 h 6 v 6 h 4 v -6 h 6 V 10 H 14 V 4 h -4 v 6 z");
			getChildren().addAll(mPath);
		}
	}

	/**
	 * A single 16 by 4 filled rectangle drawn as a path.
	 */
	public static class Remove extends Icon {
		private SVGPath mPath=new SVGPath();
		public Remove() {
			super();
			mPath.setContent("m 4,10 v 4 h 16 v -4 z");
			getChildren().addAll(mPath);
		}
	}	

	/**
	 * A filled outline path plus a separate stroked line.
	 */
	public static class Manual extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Manual() {
			super();
			// The fill is set explicitly and the stroke cleared, so setColor recolours only this
			// path's fill.
			mPath1.setStroke(null);mPath1.setFill(Color.BLACK);
			mPath1.setContent("M 10.667969,1.3632812 C 10.171441,1.4447917 9.5552518,1.6628038 8.7"+"753906,2.0527344 7.4246966,2.7280814 5.6365338,2.7475355 4.1875,2.5664062 2.7384662,2"+".385277 1.6582031,2.0253906 1.6582031,2.0253906 L 1,1.8046875 V 20.861328 l 0.3417969,0.113"+"281 c 0,0 1.1697369,0.390114 2.7207031,0.583985 1.5509662,0.193871 3.5128034,0.213325 5."+"1621094,-0.611328 1.1148566,-0.557429 1.7152356,-0.515449 2.0117186,-0.417969 0.148242,"+"0.04874 0.231008,0.114993 0.279297,0.162109 0.04829,0.04712 0.04102,0.03906 0.04102,0.0"+"3906 L 12,21.583984 12.443359,20.730469 c 0,0 -0.0073,0.0081 0.04102,-0.03906 0.04829"+",-0.04712 0.131055,-0.113369 0.279297,-0.162109 0.296483,-0.09748 0.896862,-0.13946 2.0"+"11719,0.417969 1.649306,0.824653 3.611143,0.805199 5.162109,0.611328 1.550966,-0.193871 2"+".720703,-0.583985 2.720703,-0.583985 L 23,20.861328 V 1.8046875 l -0.658203,0.2207031 c"+" 0,0 -1.080263,0.3598864 -2.529297,0.5410156 C 18.363466,2.7475355 16.575303,2.7280814"+" 15.224609,2.0527344 13.664887,1.2728732 12.76428,1.1832896 12.150391,1.4902344 12.06714"+"1,1.531859 12.063408,1.6047374 12,1.6582031 11.936592,1.6047374 11.932859,1.531859 11.8"+"49609,1.4902344 11.542665,1.336762 11.164497,1.2817708 10.667969,1.3632812 Z m 0.132812,"+"1.0078126 c 0.347222,-0.059115 0.531554,-0.020356 0.59961,0.013672 C 11.536501,2.45282"+"09 11.5,2.5 11.5,2.5 h 1 c 0,0 -0.0365,-0.047179 0.09961,-0.1152344 0.136111,-0.0680"+"55 0.735504,-0.1576388 2.175782,0.5625 1.649306,0.824653 3.611143,0.8051989 5.162109,0.6"+"113282 C 21.113327,3.4116154 21.605829,3.2323956 22,3.1152344 V 20.097656 c -0.241064,0"+".07552 -0.934183,0.312086 -2.1875,0.46875 -1.449034,0.181129 -3.237197,0.161675 -4.58789"+"1,-0.513672 -1.2654,-0.6327 -2.164984,-0.674661 -2.773437,-0.474609 C 12.244893,19.64594"+"7 12.130918,19.750759 12,19.847656 11.869082,19.750759 11.755107,19.645947 11.548828,19."+"578125 10.940375,19.378073 10.040791,19.420034 8.7753906,20.052734 7.4246966,20.728081 5"+".6365338,20.747535 4.1875,20.566406 2.9341826,20.409742 2.2410641,20.173173 2,20.097656 V"+" 3.1152344 C 2.3941711,3.2323956 2.886673,3.4116154 4.0625,3.5585938 5.6134662,3.752464"+"5 7.5753034,3.7719186 9.2246094,2.9472656 9.9447482,2.5871962 10.453559,2.4302083 10.800"+"781,2.3710938 ZM 16,6 v 2 h 2 V 6 h -2M 15,9 v 1 h 1 v 7 h -2 v 1 h 6 V 17 H 18 V 9 Z");
			mPath2.setStroke(Color.BLACK);mPath2.setFill(null);
			// A vertical stroke at x 12 from y 2 to 20, drawn over mPath1 because it is added
			// later.
			mPath2.setContent("M 12,2 V 20");
			getChildren().addAll(mPath1,mPath2);
		}
	}	

	/**
	 * A filled path plus a stroked, unfilled path; setColor recolours the fill of the first and
	 * the stroke of the second.
	 */
	public static class Manual2 extends Icon {
		private SVGPath mPath1=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public Manual2() {
			super();
			mPath1.setStroke(null);mPath1.setFill(Color.BLACK);
			mPath1.setContent("m 10.5,16 c 0,0.535898 0.285898,1.031089 0.75,1.299038 0.464102,"+"0.267949 1.035898,0.267949 1.5,0 C 13.214102,17.031089 13.5,16.535898 13.5,16 v -6 0 C "+"14.582231,9.5294326 14.984293,8.919277 14.999743,7.7392687 15.01519,6.5592605 14.33739"+"7,5.4798123 13.133928,4.7405382 L 13,8 H 11 L 10.875579,4.7361457 C 9.6747089,5.4651282 "+"8.9887738,6.544947 9.0001382,7.7287973 9.0115027,8.9126476 9.4142881,9.5279191 10.5,10"+" Z");
			mPath2.setStroke(Color.BLACK);mPath2.setFill(null);
			mPath2.setContent("M 19,19 H 6 c -0.5358984,0 -1.0310889,0.285898 -1.2990381,0.75 "+"-0.2679492,0.464102 -0.2679492,1.035898 0,1.5 C 4.9689111,21.714102 5.4641016,22 6,22 H "+"19 V 2 H 6 C 5.1715729,2 4.5000001,2.6715728 4.5,3.4999999 V 20.5");
			getChildren().addAll(mPath1,mPath2);
		}
	}	
	
	/**
	 * The path runs from about x 0 to about x 100, well past the 24-unit box; setSize still scales
	 * by size/24, so it extends about four times wider than the icon.
	 */
	public static class StraightLine extends Icon {
		private SVGPath mPath=new SVGPath();
		public StraightLine() {
			super();
			// A stroke width of 4 gives the horizontal segment its visible thickness.
			mPath.setFill(Color.BLACK);mPath.setStroke(Color.BLACK);mPath.setStrokeWidth(4);
			mPath.setContent("m -0.05247375,20.63433 c 0,0 99.91142575,0 99.91142575,0");
			getChildren().addAll(mPath);
		}
	}		

	/**
	 * Coordinates again go up to x 100, outside the 24 box; both paths keep the default black fill
	 * and no stroke.
	 */
	public static class StraightLineWithArrow extends Icon {
		private SVGPath mPath=new SVGPath();
		private SVGPath mPath2=new SVGPath();
		public StraightLineWithArrow() {
			super();
			mPath.setContent("m 0,20 c 0,0 100,0 100,0");
			mPath2.setContent("m 60.960001,20.447719 c 0,0 -19.023725,-11.666479 -19.023725"+",-11.666479 0,0 0.105104,22.702341 0.105104,22.702341 0,0 18.918621,-11.035862 18.91"+"8621,-11.035862 z");
			getChildren().addAll(mPath,mPath2);
		}
	}

	/**
	 * A circular arc of radius 20 from (20,0) to (0,20), with the default black fill and no
	 * stroke.
	 */
	public static class ArcLine extends Icon {
		private SVGPath mPath=new SVGPath();
		public ArcLine() {
			super();
			mPath.setContent("M 20,0 A 20,20 0 0 1 0,20");
			getChildren().addAll(mPath);
		}
	}	
}
