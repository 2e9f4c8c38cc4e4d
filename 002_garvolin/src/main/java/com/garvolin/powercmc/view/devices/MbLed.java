/*
 * Draws a named LED as a coloured circle above a centred label, with its brightness set by a
 * four-value state. Every instance joins a static list. Two animations, started once when the
 * class loads, sweep circle opacity up and down between 0 and 1. One sweeps for LEDs in
 * FAST_BLINK, taking 250 ms each way, and the other for SLOW_BLINK, taking 500 ms. ON and OFF set
 * a fixed opacity at once.
 */
package com.garvolin.powercmc.view.devices;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class MbLed extends BorderPane
{
	/**
	 * Holds every LED built so far; both animations walk this whole list on every frame.
	 */
	private static final List<MbLed> LEDS = new ArrayList<>();
	
	static
	{
		Transition ft = new Transition()
		{
			{
				setCycleDuration(Duration.millis(250));
				setAutoReverse(true);
				setCycleCount(Transition.INDEFINITE);
			}

			@Override
			protected void interpolate(double frac)
			{
				// Runs on each frame; frac goes 0→1 and then back 1→0 because of auto-reverse.
				for (MbLed led : LEDS)
				{
					if (led.mState == State.FAST_BLINK)
					{
						led.setLedOpacity(frac);
					}
				}
			}
		};
		ft.play();
		
		Transition ft1 = new Transition()
		{
			{
				setCycleDuration(Duration.millis(500));
				setAutoReverse(true);
				setCycleCount(Transition.INDEFINITE);
			}

			@Override
			protected void interpolate(double frac)
			{
				for (MbLed led : LEDS)
				{
					if (led.mState == State.SLOW_BLINK)
					{
						led.setLedOpacity(frac);
					}
				}
			}
		};
		ft1.play();
	}
	
	public enum State
	{
		OFF,
		ON,
		FAST_BLINK,
		SLOW_BLINK
	}
	
	private State mState = State.OFF;
	private Circle mCircle;
	
	public MbLed(final String name, final Color color)
	{
		setPadding(new Insets(2));
		mCircle = new Circle(12);
		mCircle.setFill(color);
		mCircle.setStroke(Color.web("000000AA"));
		setCenter(mCircle);
		Label lbl = new Label(name);
		lbl.setMaxWidth(Double.MAX_VALUE);
		lbl.setAlignment(Pos.CENTER);
		setBottom(lbl);
		
		LEDS.add(this);
		
		// Starts dim at opacity 0.1 rather than fully hidden, so an off LED stays visible.
		setState(State.OFF);
	}
	
	public State getState()
	{
		return mState;
	}
	
	private void setLedOpacity(double value)
	{
		mCircle.setOpacity(value);
	}
	
	public void setState(State state)
	{
		mState = state;
		switch (mState)
		{
		case OFF:
			setLedOpacity(0.1);
			break;
		case ON:
			setLedOpacity(1.0);
			break;
		case FAST_BLINK:
		// Blinking states leave opacity unchanged here; the matching static animation sets it on
		// its next frame.
		case SLOW_BLINK:
			break;
		}
	}
}
