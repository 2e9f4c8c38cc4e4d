/*
 * Builds the view for a device with the channels listed in CHANNELS. getCenterPane gets fields by
 * name from mFieldsReader and shows the input voltage and a summed input current in a common
 * section. It then adds one MbPaneDflmChannel per channel, all sharing the same reader. Shown
 * values are updated by observers on the reader's refresh event rather than by binding.
 * fillMessages adds device-wide messages and five per-channel messages whose localized texts have
 * the channel letter substituted.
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
     * Channel letters used to build field names such as "Output current CH A", section titles and
     * message texts. The current sum calls getFirst, so this array must not be empty.
     */
    private final static String[] CHANNELS = {"A","B"};

    public MbPaneDflm(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);
    }

    /**
     * Nothing is loaded up front; fields are obtained from mFieldsReader where getCenterPane and
     * fillMessages need them.
     */
    @Override
    protected void loadFields() {

    }

    @Override
    protected Region getCenterPane() {
        FlowPane pane;

        VBox mainPane = new VBox(2);
        mainPane.setFillWidth(true);

        {
            pane = new FlowPane(10, 2);
            mainPane.getChildren().add(new TitledPane(Bundle.getString("powercmc.dflm.common"), pane));

            MbField fieldInputVoltage = mFieldsReader.addField("Input voltage");
            MbLabelAndValuePane lblAndValue = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.input.voltage"), "...");
            pane.getChildren().add(lblAndValue);
            // On each refresh, the label text is replaced with the field's cached value as a
            // string.
            mFieldsReader.getEventRefresh().addObserverGui(o -> lblAndValue.getValue().setText(fieldInputVoltage.getCacheAsString()));

            // One output-current field per channel, in CHANNELS order.
            List<MbField> currents = new ArrayList<>();
            for(String channel : CHANNELS) {
                currents.add(mFieldsReader.addField("Output current CH " + channel));
            }
            MbLabelAndValuePane lblAndValueCurrent = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.input.current"), "...");
            pane.getChildren().add(lblAndValueCurrent);
            // Input current is the sum of all channel output currents
            mFieldsReader.getEventRefresh().addObserverGui(o -> {
                // With cached values A = 1.5 and B = 2.25, the label shows 3.75, formatted by the
                // first channel's field.
                double value = 0;
                for(MbField current : currents) {
                    value += current.getCacheAsDouble();
                }
                lblAndValueCurrent.getValue().setText(currents.getFirst().formatDouble(value));
            });

            for(String channel : CHANNELS) {
                // Each channel pane gets the shared mMbFunctions and mFieldsReader. Its TitledPane
                // is titled with the bundle text, a space and the letter.
                MbPaneDflmChannel chPane = new MbPaneDflmChannel(channel, mMbFunctions, mFieldsReader);
                mainPane.getChildren().add(new TitledPane(Bundle.getString("powercmc.dflm.channel") + " " + channel , chPane));
            }
        }

        // Fit to width keeps the stack at the viewport width, so the FlowPane wraps its value
        // panes.
        ScrollPane scroll = new ScrollPane(mainPane);
        scroll.setFitToWidth(true);
        scroll.setBorder(FxEffects.SOLID_BORDER);
        return scroll;
    }

    @Override
    protected void fillMessages(List<MbMessage> messages) {
        // Title and text keys share a suffix, for example powercmc.dflm.msg.title.usb.powered. The
        // first two messages apply to the whole device.
        String titleLocaleRoot = "powercmc.dflm.msg.title";
        String textLocaleRoot = "powercmc.dflm.msg.text";

        messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
                Bundle.getString(titleLocaleRoot + ".usb.powered"),
                Bundle.getString(textLocaleRoot + ".usb.powered")
        ));

        messages.add(new MbMessage(mFieldsReader.addField("Input undervoltage"),
                Bundle.getString(titleLocaleRoot + ".input.undervoltage"),
                Bundle.getString(textLocaleRoot + ".input.undervoltage")
        ));

        // Five messages are added per channel. Each localized string has $channel$ replaced by the
        // letter, and field names follow the same pattern, for example "Failure CH B" and "Current
        // CH B > 90%". With two channels this yields ten channel messages.
        for(String channel : CHANNELS) {
            messages.add(new MbMessage(mFieldsReader.addField("Failure CH " + channel),
                    Bundle.getString(titleLocaleRoot + ".channel.internal.failure").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot + ".channel.internal.failure").replace("$channel$", channel)
            ));
            messages.add(new MbMessage(mFieldsReader.addField("Overtemperature CH " + channel),
                    Bundle.getString(titleLocaleRoot + ".channel.overtemperature").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot + ".channel.overtemperature").replace("$channel$", channel)
            ));
            messages.add(new MbMessage(mFieldsReader.addField("Overload CH " + channel),
                    Bundle.getString(titleLocaleRoot + ".channel.overload").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot + ".channel.overload").replace("$channel$", channel)
            ));
            messages.add(new MbMessage(mFieldsReader.addField("Undervoltage lockout CH " + channel),
                    Bundle.getString(titleLocaleRoot + ".channel.undervoltage").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot + ".channel.undervoltage").replace("$channel$", channel)
            ));
            messages.add(new MbMessage(mFieldsReader.addField("Current CH " + channel + " > 90%"),
                    Bundle.getString(titleLocaleRoot + ".channel.load.higher90").replace("$channel$", channel),
                    Bundle.getString(textLocaleRoot + ".channel.load.higher90").replace("$channel$", channel)
            ));
        }
    }

}
