/*
 * Builds the monitoring pane for a device whose channels are listed in CHANNELS. loadFields does
 * nothing; instead getCenterPane registers fields on the inherited reader while it lays out a
 * common section and one titled pane per channel, and fillMessages registers the status fields
 * behind each alarm message. Displayed values are pushed by observers on the reader's refresh
 * event, each closing over the field and label it updates. The channel panes receive the same
 * reader and MbFunctions, so their fields are registered on the same reader.
 */
package com.garvolin.powercmc.view.devices.dflm;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.powercmc.view.devices.MbLabelAndValuePane;
import com.garvolin.powercmc.view.devices.MbMessage;
import com.garvolin.powercmc.view.devices.MbPaneDevice;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MbPaneDflm extends MbPaneDevice {

    /**
     * Suffixes appended to field names such as "Output current CH A" and substituted for $channel$
     * in message texts; each entry adds its own fields, pane and messages.
     */
    private static final String[] CHANNELS = { "A", "B" };

    public MbPaneDflm(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);
    }

    /**
     * Left empty because every field is registered inside getCenterPane and fillMessages.
     */
    @Override
    protected void loadFields() {
    }

    @Override
    protected Region getCenterPane() {
        final var pane = new VBox(2);
        pane.setFillWidth(true);
        // Device-wide values go in a wrapping flow with a 10 px horizontal and a 2 px vertical
        // gap.
        final var commonPane = new FlowPane(10, 2);
        pane.getChildren().add(new TitledPane(Bundle.getString("powercmc.dflm.common"), commonPane));
        {
            // Each braced block scopes its own field and lblAndValue for the lambda to capture; on
            // every refresh the field's cached value is written as text.
            final var field = mFieldsReader.addField("Input voltage");
            final var lblAndValue = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.input.voltage"), "...");
            commonPane.getChildren().add(lblAndValue);
            mFieldsReader.getEventRefresh().addObserverGui(obs -> lblAndValue.getValue().setText(field.getCacheAsString()));
        }
        {
            // Total current is the sum of all channel output currents
            List<MbField> currents = new ArrayList<>();
            for (final var channel : CHANNELS) {
                currents.add(mFieldsReader.addField("Output current CH " + channel));
            }
            final var lblAndValue = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.input.current"), "...");
            commonPane.getChildren().add(lblAndValue);
            // The sum is recomputed from each channel's cached value on every refresh and
            // formatted with channel A's field format; for example, A = 1.2 and B = 0.8 give 2.0.
            // currents.get(0) exists because CHANNELS is non-empty.
            mFieldsReader.getEventRefresh().addObserverGui(obs -> {
                double value = 0.0;
                for (final var current : currents) {
                    value += current.getCacheAsDouble();
                }
                lblAndValue.getValue().setText(currents.get(0).formatDouble(value));
            });
        }
        for (final var channel : CHANNELS) {
            // Each channel pane registers its fields on the shared mFieldsReader, and its title is
            // the localized channel word followed by a space and the suffix.
            final var chPane = new MbPaneDflmChannel(channel, mMbFunctions, mFieldsReader);
            pane.getChildren().add(new TitledPane(Bundle.getString("powercmc.dflm.channel") + " " + channel, chPane));
        }
        // fitToWidth keeps the sections at the viewport width so that the flow pane wraps instead
        // of scrolling sideways.
        final var scroll = new ScrollPane(pane);
        scroll.setFitToWidth(true);
        scroll.setBorder(FxEffects.SOLID_BORDER);
        return scroll;
    }

    @Override
    protected void fillMessages(List<MbMessage> messages) {
        String titleLocaleRoot = "powercmc.dflm.msg.title";
        String textLocaleRoot = "powercmc.dflm.msg.text";
        // Two device-wide messages come first, then five per channel, so A and B give twelve in
        // all.
        messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
                Bundle.getString(titleLocaleRoot+".usb.powered"),
                Bundle.getString(textLocaleRoot+".usb.powered")));
        messages.add(new MbMessage(mFieldsReader.addField("Input undervoltage"),
                Bundle.getString(titleLocaleRoot+".input.undervoltage"),
                Bundle.getString(textLocaleRoot+".input.undervoltage")));
        for (final var channel : CHANNELS) {
            // $channel$ in both localized strings is replaced by the suffix, so one key serves
            // every channel.
            messages.add(new MbMessage(mFieldsReader.addField("Failure CH " + channel),
                    Bundle.getString(titleLocaleRoot+".channel.internal.failure").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot+".channel.internal.failure").replace("$channel$", channel)));
            messages.add(new MbMessage(mFieldsReader.addField("Overtemperature CH " + channel),
                    Bundle.getString(titleLocaleRoot+".channel.overtemperature").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot+".channel.overtemperature").replace("$channel$", channel)));
            messages.add(new MbMessage(mFieldsReader.addField("Overload CH " + channel),
                    Bundle.getString(titleLocaleRoot+".channel.overload").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot+".channel.overload").replace("$channel$", channel)));
            messages.add(new MbMessage(mFieldsReader.addField("Undervoltage lockout CH " + channel),
                    Bundle.getString(titleLocaleRoot+".channel.undervoltage").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot+".channel.undervoltage").replace("$channel$", channel)));
            // The field name embeds both the channel and the "> 90%" text, for example "Current CH
            // B > 90%".
            messages.add(new MbMessage(mFieldsReader.addField("Current CH " + channel + " > 90%"),
                    Bundle.getString(titleLocaleRoot+".channel.load.higher90").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot+".channel.load.higher90").replace("$channel$", channel)));
        }
    }
}
