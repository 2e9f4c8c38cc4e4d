/*
 * Collects shared JavaFX styling constants (effects, backgrounds, borders) and helpers that attach
 * or build animations on a node. The click and mouse-over helpers register event filters at once,
 * while the pulse and rotate helpers only return an Animation the caller must play and stop. The
 * two continuous animations override stop() so stopping them puts the node back to full opacity or
 * zero rotation.
 */
package com.garvolin.lib.fx.gui;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class FxEffects {
	/**
	 * Arguments are hue, saturation, brightness and contrast, so this only raises brightness by
	 * 0.6.
	 */
	public static final Effect BACKGROUND = new ColorAdjust(0, 0, 0.6, 0);
	/**
	 * One shared Glow instance at the highest level is set on every node that uses the mouse-over
	 * effect.
	 */
	public static final Effect GLOW = new Glow(1);	
	/**
	 * Radius 4 with the shadow shifted 2 pixels right and 2 down.
	 */
	public static final Effect DROP_SHADOW = new DropShadow(4, 2, 2, Color.BLACK);
	
	/** Default light background color */
	public static final Background DEFAULT_BACKGROUND = new Background(new BackgroundFill(Color.rgb(236, 236, 236),new CornerRadii(4),Insets.EMPTY));
	/** Default dark background color */
	public static final Background BLACK_BACKGROUND = new Background(new BackgroundFill(Color.BLACK,new CornerRadii(4),Insets.EMPTY));
	
	/**
	 * Half-transparent gray with square corners.
	 */
	public static final Background TRANSLUCID_BACKGROUND = new Background(new BackgroundFill(new Color(0.5,0.5,0.5,0.5),CornerRadii.EMPTY,Insets.EMPTY));
	
	/** Default border */
	public static final Border DEFAULT_BORDER = new Border(new BorderStroke(Color.BLACK,
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,4,4,false), BorderWidths.DEFAULT ));
	public static final Border DEFAULT_BLUE_BORDER = new Border(new BorderStroke(Color.BLUE,
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,4,4,false), BorderWidths.DEFAULT ));
	/** Border with rounded top corners only */
	public static final Border TOP_RADIUS_ONLY_BORDER = new Border(new BorderStroke(Color.BLACK,
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,0,0,false), BorderWidths.DEFAULT ));
	/** Solid borders **/
	public static final Border SOLID_BORDER = new Border(new BorderStroke(Color.BLACK,
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,4,4,false), BorderWidths.DEFAULT ));
	

	/**
	 * Black at 20% opacity gives a faint outline; the second variant rounds only the top corners.
	 */
	public static final Border LIGHT_BORDER = new Border(new BorderStroke(Color.rgb(0,0,0,0.2),
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,4,4,false), BorderWidths.DEFAULT ));
	public static final Border LIGHT_TOP_RADIUS_ONLY_BORDER = new Border(new BorderStroke(Color.rgb(0,0,0,0.2),
			   BorderStrokeStyle.SOLID, new CornerRadii(4,4,0,0,false), BorderWidths.DEFAULT ));
		
	
	/**
	 * The trailing FF alpha makes these fills fully opaque; the AA variants below share the colors
	 * but are partly see-through.
	 */
	public static final Background BACKGROUND_RED = new Background(new BackgroundFill( Color.web("FF0000FF"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_GREEN = new Background(new BackgroundFill( Color.web("009900FF"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_BLUE = new Background(new BackgroundFill( Color.web("0066FFFF"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_ORANGE = new Background(new BackgroundFill( Color.web("FFAC4AFF"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_YELLOW = new Background(new BackgroundFill( Color.web("EEEE00FF"), new CornerRadii(4), Insets.EMPTY)); 	
	
	
	public static final Background BACKGROUND_RED_TRANSLUCID = new Background(new BackgroundFill( Color.web("FF0000AA"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_GREEN_TRANSLUCID = new Background(new BackgroundFill( Color.web("009900AA"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_BLUE_TRANSLUCID = new Background(new BackgroundFill( Color.web("0066FFAA"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_ORANGE_TRANSLUCID = new Background(new BackgroundFill( Color.web("FFAC4AAA"), new CornerRadii(4), Insets.EMPTY)); 	
	public static final Background BACKGROUND_YELLOW_TRANSLUCID = new Background(new BackgroundFill( Color.web("EEEE00AA"), new CornerRadii(4), Insets.EMPTY)); 	
	
	
	/** Adds a flat animation that will be triggered on click. **/
	public static void addClickAnimation(Node node){
		// One keyframe fading opacity to 0.2 over 150 ms; two cycles with auto-reverse take the
		// node down and back up, 300 ms in all, starting from its opacity at the time play is
		// called.
		final Timeline timeline = new Timeline();
		
		KeyValue kv = new KeyValue(node.opacityProperty(), 0.2);
	    KeyFrame kf = new KeyFrame(Duration.millis(150), kv);
	    timeline.getKeyFrames().add(kf);
	    timeline.setCycleCount(2);
	    timeline.setAutoReverse(true);
				
	    node.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
		   @Override
		   public void handle(MouseEvent event) {
			   // Only clicks where the mouse did not move since the press play the flash, so drags
			   // that end on the node do not trigger it; as a filter it runs before any handler
			   // can consume the click.
			   if (event.isStillSincePress())
				   timeline.play();
			   }
	    });		
	}
	
	
	/**
	 * Nothing is attached to the node; the caller must call play, which fades from 1.0 to 0.4 and
	 * back over 400 ms.
	 */
	public static Animation addPulseAnimation(Node node){
		FadeTransition ft = new FadeTransition(Duration.millis(200), node);
        ft.setFromValue(1.0);
        ft.setToValue(0.4);
        ft.setCycleCount(2);
        ft.setAutoReverse(true);		
		return ft;
	}
	
	/** Creates a continuous pulse animation; stopping it restores full opacity **/
	public static Animation addContinousPulseAnimation(final Node node){
		
		Transition ft = new Transition() {
	        {
	            this.setCycleDuration(Duration.millis(500));
	            setAutoReverse(true);
	            // A cycle count of -1 is Animation.INDEFINITE, so the pulse runs until stop is
	            // called.
	            setCycleCount(-1);
	            setInterpolator(Interpolator.LINEAR);
	        }
	        
	        @Override
	        protected void interpolate(double i) {
	            // The linear fraction from 0 to 1 is used directly as opacity, so with
	            // auto-reverse the node fades fully out and back in once per second.
	            node.setOpacity(i);
	        }
	        @Override
	        public void stop(){
	        	super.stop();
	        	// Only stop restores opacity; pause leaves the node at whatever value it had
	        	// reached.
	        	node.setOpacity(1);
	        }
	    };
	    
		return ft;
	}
	
	/** Creates a continuous rotate animation; stopping it resets the rotation **/
	public static Animation addContinousRotateAnimation(final Node node){
		
		Transition ft = new Transition() {
	        {
	            this.setCycleDuration(Duration.millis(1000));
	            setAutoReverse(false);
	            setCycleCount(-1);
	            setInterpolator(Interpolator.LINEAR);	      
	           }
	        
	        @Override
	        protected void interpolate(double i) {
	            // One full counter-clockwise turn per second; since -360 and 0 degrees look the
	            // same, restarting each cycle without auto-reverse gives seamless spinning.
	            node.setRotate(-360*i);
	        }
	        @Override
	        public void stop(){
	        	super.stop();
	        	// Rotation is forced to 0, not to any angle the node had before the animation
	        	// started.
	        	node.setRotate(0);
	        }
	    };
	    
		return ft;
	}
	
	
	
	/** Glow node on mouse over, useful on images nodes **/
	public static void addMouseOverAnimation(final Node node){
		node.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
			   @Override
			   public void handle(MouseEvent event) {
				  node.setEffect(GLOW);
			   }
		});
		node.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
		   @Override
		   public void handle(MouseEvent event) {
			   // Clearing the effect on exit also removes any effect the node carried before the
			   // mouse entered; it is not restored.
			   node.setEffect(null);
		   }
	    });
	}
}
