/*
 * Stacks message boxes vertically and shows each one only while its field's cached value is
 * non-zero. Hidden messages are also unmanaged, so they leave no gap. Visibility is set once from
 * the current cache and then again on every field change.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.fx.gui.FxEffects;

import java.util.List;

import javafx.scene.layout.VBox;

public class MbPaneMessages extends VBox
{
	private final List<MbMessage> mMessages;

	public MbPaneMessages(List<MbMessage> messages)
	{
		mMessages = messages;
		initComponents();
	}

	private void initComponents()
	{
		setSpacing(2d);
		setMinWidth(0);
		setMaxWidth(Double.MAX_VALUE);
		setFillWidth(true);
				
		for (MbMessage msg : mMessages)
		{
			msg.getField().getObservableFieldValueChanged().addObserverGui((obs, field) ->
			{
				// An exact comparison: a value such as 0.5 or -1 shows the message, and only 0.0
				// hides it.
				boolean newVisible = field.getCacheAsDouble() != 0.0;
				msg.setVisible(newVisible);
				msg.setManaged(newVisible);
			});
			// Applied at once, so each message starts in the right state before any change event.
			boolean isVisible = msg.getField().getCacheAsDouble() != 0.0;
			msg.setVisible(isVisible);
			msg.setManaged(isVisible);
			
			getChildren().add(msg);
			msg.setBorder(FxEffects.LIGHT_TOP_RADIUS_ONLY_BORDER);
		}
	}
}
