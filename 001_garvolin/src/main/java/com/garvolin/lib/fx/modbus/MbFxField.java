/*
 * Builds the JavaFX controls for one Modbus table entry: a name label, an optional read button, a
 * main region that shows or edits the value, and an optional write button. Which controls exist
 * depends on the entry's field type, its Modbus type and, for coils and holding registers, its
 * user type. Observers on the entry's read and write events refresh the main region from the field
 * cache and play a pulse animation. Write buttons copy the control's value into the cache and then
 * call writeField, while an observer on the serial connection state enables or disables both
 * buttons. All wiring happens in the constructor, and the getters expose the built nodes, several
 * of which may be null.
 */
package com.garvolin.lib.fx.modbus;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbAttribute;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbStringMapEntry;
import com.garvolin.lib.modbus.table.MbUserType;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.lib.utils.Offset;

import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

/**
 * Each instance wraps one MbField and owns the nodes built for it, so a layout places getLabel,
 * getMainRegion, getReadControl and getWriteControl side by side.
 */
public class MbFxField {
    /**
     * Pushes a numeric cache value into the main control; only bitfield, string map and number
     * holding registers install one.
     */
    public interface ISetControlFromDouble {
        void set(double value);
    }
    /**
     * Reads the main control back as a double for writing; installed for the same three holding
     * register kinds as the setter.
     */
    public interface IGetDoubleFromControl {
        double get();
    }

    static final Logger LOG = Logger.getLogger(MbFxField.class);

    /**
     * Performs readField and writeField and supplies the serial connection observable used to
     * toggle the buttons.
     */
    private final
    MbFunctions mMbFunctions;

    private final
    MbField mMbField;

    /**
     * Null only when the field type is UNDEFINED.
     */
    private
    Label mLabel;

    /**
     * Stays null for groups, subgroups, undefined field or Modbus types, TCS coils and holding
     * registers whose user type has no editor.
     */
    private
    Region mMainRegion;

    /**
     * Created only when a main region exists, and replayed on every read and write event.
     */
    private
    Animation mMainRegionReadAnimation = null;

    /**
     * Null for groups, subgroups, SET_ONLY fields and an UNDEFINED Modbus type.
     */
    private
    Control mReadControl;

    /**
     * Set only for coils and for holding registers whose user type has an editor.
     */
    private
    Control mWriteControl;

    private
    ISetControlFromDouble mSetControlFromDouble = null;

    private
    IGetDoubleFromControl mGetDoubleFromControl = null;


    /**
     * All controls and observers are created and registered right here, so the getters return
     * final nodes as soon as construction ends.
     */
    public MbFxField(MbFunctions mbFunctions, MbField field) {
        mMbFunctions = mbFunctions;
        mMbField = field;

        initComponents();
    }

    private void initComponents() {
        switch (mMbField.getFieldType()) {
            // Groups and subgroups produce a heading label only, with no value, buttons or
            // connection listener.
            case GROUP -> {
                mLabel = new Label(mMbField.getLocaleName());
                mMainRegion = null;
                mReadControl = null;
                mWriteControl = null;
            }
            case SUBGROUP -> {
                mLabel = new Label(mMbField.getLocaleName());
                mMainRegion = null;
                mReadControl = null;
                mWriteControl = null;
            }
            case FIELD -> {
                mLabel = new Label(mMbField.getLocaleName());

                // Set translated field text as the tooltip
                String fieldKey = mMbField.getKey();
                // An empty translation means no tooltip is attached.
                String fieldText = Bundle.getString(fieldKey);
                if (!fieldText.isEmpty()) {
                    Tooltip fieldTextTp = new Tooltip(fieldText);
                    fieldTextTp.setShowDuration(Duration.minutes(1));
                    mLabel.setTooltip(fieldTextTp);
                }

                // Set read button if needed
                if(mMbField.getAttributes().contains(MbAttribute.SET_ONLY)) {
                    mReadControl = null;
                } else {
                    Button btnRead = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, 30, Color.rgb(0, 70, 173)),
                            40, 40);

                    Tooltip btnReadTp = new Tooltip("Read");
                    btnReadTp.setShowDuration(Duration.minutes(1));
                    btnRead.setTooltip(btnReadTp);
                    // The button only requests the read; the new value reaches the GUI through the
                    // field's read event observers.
                    btnRead.setOnAction(event -> mMbFunctions.readField(mMbField));
                    btnRead.getStyleClass().add("parameter_rw_button");
                    mReadControl = btnRead;
                }

                switch (mMbField.getModbusType()) {
                    case DISC_IN -> initDiscIn();
                    case COIL -> initCoil();
                    case IN_REG -> initInReg();
                    case HOLD_REG -> initHoldReg();
                    // Clears the read button built above, so such a field shows only its label.
                    case UNDEFINED -> {
                        mMainRegion = null;
                        mReadControl = null;
                        mWriteControl = null;
                    }
                }

                // Set animation
                if (mMainRegion != null) {
                    // Pulsing on both events makes the region flash after a completed read and
                    // after a write.
                    mMainRegionReadAnimation = FxEffects.addPulseAnimation(mMainRegion);
                    mMbField.getEventRead().addObserverGui(obs -> mMainRegionReadAnimation.play());
                    mMbField.getEventWrite().addObserverGui(obs -> mMainRegionReadAnimation.play());
                }

                // Connection state listener
                mMbFunctions.getObsSerialPortConnected().addObserverGui((observable, ov, nv) -> {
                    // A null connection state is handled as disconnected.
                    if(nv != null) {
                        onSerialConnectionStateChanged(nv);
                    } else {
                        onSerialConnectionStateChanged(false);
                    }
                });
            }
            case UNDEFINED -> {
                // Nothing is built, not even a label, so callers must handle null from every
                // getter.
                mLabel = null;
                mMainRegion = null;
                mReadControl = null;
                mWriteControl = null;
            }
        }


    }

    /**
     * Read-only text label refreshed from the cached string on each read; no write button.
     */
    private void initDiscIn() {

        Label lbl = new Label(mMbField.getCacheAsString());
        mMainRegion = lbl;

        mMbField.getEventRead().addObserverGui(obs -> lbl.setText(mMbField.getCacheAsString()));

        mWriteControl = null;
    }

    /**
     * Non-TCS coils get a label refreshed on read; every coil gets a write button.
     */
    private void initCoil() {
        // A TCS coil is only written to and has no main region
        if (mMbField.getUserType() != MbUserType.TCS) {
            Label lbl = new Label(mMbField.getCacheAsString());
            mMainRegion = lbl;

            mMbField.getEventRead().addObserverGui(obs -> lbl.setText(mMbField.getCacheAsString()));
        }

        Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);

        Tooltip btnWriteTp = new Tooltip("Write");
        btnWriteTp.setShowDuration(Duration.minutes(1));
        btnWrite.setTooltip(btnWriteTp);
        mWriteControl = btnWrite;

        btnWrite.setOnAction(event -> {
            // Only a TCS coil is written
            if (mMbField.getUserType() == MbUserType.TCS) {
                // A TCS write always sends 1, whatever the current cache holds.
                mMbField.setCacheFromDouble(1D);
                mMbFunctions.writeField(mMbField);
            }
        });
        btnWrite.getStyleClass().add("parameter_rw_button");
    }

    /**
     * Read-only label; for IEC_TIME only the date part decoded from the raw registers is shown
     * after a read, while the initial text is the plain cache string.
     */
    private void initInReg() {
        Label lbl = new Label(mMbField.getCacheAsString());
        mMainRegion = lbl;

        mMbField.getEventRead().addObserverGui(obs -> {
            if (mMbField.getUserType() == MbUserType.IEC_TIME) {
                MbDateAndTime dateAndTime = new MbDateAndTime(mMbField.getRegsCache());
                lbl.setText(dateAndTime.toStringDateOnly());
            } else {
                lbl.setText(mMbField.getCacheAsString());
            }
        });

        mWriteControl = null;
    }

    private void initHoldReg() {
        // Other user types build nothing here, leaving main region and write control null.
        switch (mMbField.getUserType()) {
            case BITFIELD -> initHoldRegBitfield();
            case IEC_TIME -> initHoldRegIecTime();
            case STRING_MAP -> initHoldRegStringMap();
            case U16, U32, S16, S32 -> initHoldRegNumber();
        }
    }

    /**
     * One checkbox per string-map entry, packed into a bit mask on write and unpacked on read.
     */
    private void initHoldRegBitfield() {
        VBox pane = new VBox(2);
        pane.setPadding(new Insets(8));
        pane.getStyleClass().add("holdRegBitfield");

        for (MbStringMapEntry entry : mMbField.getStringsMap().values()) {
            // The text must begin with the entry value and a colon, because both lambdas below
            // parse the bit number back out of it.
            CheckBox checkBox = new CheckBox(entry.getValue() + ": " + entry.getString());
            Tooltip checkBoxTp = new Tooltip(Bundle.getString(mMbField.getKey() + "." + entry.getValue()));
            checkBoxTp.setShowDuration(Duration.minutes(1));
            checkBox.setTooltip(checkBoxTp);
            pane.getChildren().add(checkBox);
        }

        mMainRegion = pane;

        mSetControlFromDouble = (value) -> {
            long longValue = (long)value;
            for (Node item : pane.getChildren()) {
                if (item instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox)item;
                    String text = checkBox.getText().trim();
                    // Entry values are 1-based bit numbers: text "3: Alarm" gives bit 3, then
                    // index 2 and mask 4, so a cache value of 5 (binary 101) ticks entries 1 and
                    // 3.
                    long bit = Long.parseLong(text.substring(0, text.indexOf(':')));
                    bit--;
                    checkBox.setSelected((longValue & (1 << bit)) != 0);
                }
            }
        };
        mGetDoubleFromControl = () -> {
            long value = 0;
            for (Node item : pane.getChildren()) {
                if (item instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox)item;
                    String text = checkBox.getText().trim();
                    long bit = Long.parseLong(text.substring(0, text.indexOf(':')));
                    bit--;
                    if (checkBox.isSelected()) {
                        // Summing masks of distinct entries builds the word; ticking entries 1 and
                        // 3 gives 1 + 4 = 5.
                        value += (1 << bit);
                    }
                }
            }
            return (double)value;
        };

        // Each read rewrites every checkbox from the cache, discarding unsaved ticks.
        mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));

        Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);

        Tooltip btnWriteTp = new Tooltip("Write");
        btnWriteTp.setShowDuration(Duration.minutes(1));
        btnWrite.setTooltip(btnWriteTp);
        mWriteControl = btnWrite;

        btnWrite.setOnAction(event -> {
            mMbField.setCacheFromDouble(mGetDoubleFromControl.get());
            mMbFunctions.writeField(mMbField);
        });
        btnWrite.getStyleClass().add("parameter_rw_button");
    }

    private void initHoldRegStringMap() {
        // Items are the map's values, so the combo shows entries in the map's iteration order.
        ComboBox<MbStringMapEntry> combo = new ComboBox<>(FXCollections.observableArrayList(mMbField.getStringsMap().values()));
        mMainRegion = combo;

        mSetControlFromDouble = (value) -> {
            // The cache value is truncated to an int and used as the map key to find the entry to
            // select.
            int key = (int)value;
            combo.getSelectionModel().select(mMbField.getStringsMap().get(key));
        };
        mGetDoubleFromControl = () -> {
            if (combo.getSelectionModel().getSelectedItem() != null) {
                return combo.getSelectionModel().getSelectedItem().getValue();
            } else {
                // With nothing selected, the first entry is selected and its value written, so a
                // write never sends an empty choice.
                combo.getSelectionModel().selectFirst();
                return combo.getSelectionModel().getSelectedItem().getValue();
            }
        };

        mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));

        Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);

        Tooltip btnWriteTp = new Tooltip("Write");
        btnWriteTp.setShowDuration(Duration.minutes(1));
        btnWrite.setTooltip(btnWriteTp);
        mWriteControl = btnWrite;

        btnWrite.setOnAction(event -> {
            mMbField.setCacheFromDouble(mGetDoubleFromControl.get());
            mMbFunctions.writeField(mMbField);
        });
        btnWrite.getStyleClass().add("parameter_rw_button");
    }

    private void initHoldRegIecTime() {
        // Edits a date only; the time of day is not shown.
        DatePicker datePicker = new DatePicker();
        mMainRegion = datePicker;

        mMbField.getEventRead().addObserverGui(obs -> {
            MbDateAndTime dateAndTime = new MbDateAndTime(mMbField.getRegsCache());
            // The decoded day, month and year must form a valid calendar date for LocalDate.of.
            datePicker.setValue(LocalDate.of(dateAndTime.getYear(), dateAndTime.getMonth(), dateAndTime.getDay()));
        });

        Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);

        Tooltip btnWriteTp = new Tooltip("Write");
        btnWriteTp.setShowDuration(Duration.minutes(1));
        btnWrite.setTooltip(btnWriteTp);
        mWriteControl = btnWrite;

        btnWrite.setOnAction(event -> {
            // An empty picker makes the write button do nothing.
            if (datePicker.getValue() == null) {
                return;
            }
            MbDateAndTime dateAndTime = new MbDateAndTime();
            // Hour, minutes and milliseconds are zeroed, so only the chosen date is written.
            dateAndTime.setHour(0);
            dateAndTime.setMinutes(0);
            dateAndTime.setMs(0);
            dateAndTime.setDay(datePicker.getValue().getDayOfMonth());
            dateAndTime.setMonth(datePicker.getValue().getMonthValue());
            dateAndTime.setYear(datePicker.getValue().getYear());

            // The encoded registers replace the cache starting at offset 0 before the write is
            // sent.
            mMbField.setCacheFromRegs(dateAndTime.toRegs(), new Offset(0), true);
            mMbFunctions.writeField(mMbField);
        });
        btnWrite.getStyleClass().add("parameter_rw_button");
    }

    private void initHoldRegNumber() {

        // The double overload gives a DoubleSpinnerValueFactory bounded by the field's user min
        // and max, starting at the minimum until the first read.
        Spinner<Double> spinner = new Spinner<>(mMbField.getUserValueMin(), mMbField.getUserValueMax(),
                mMbField.getUserValueMin(), mMbField.getUserValueStep());
        mMainRegion = spinner;

        spinner.setEditable(true);

        // Values outside the factory's range are handled by the factory, not clamped here.
        mSetControlFromDouble = (value) -> spinner.getValueFactory().setValue(value);
        mGetDoubleFromControl = () -> {
            spinner.increment(0); // Trigger editor update
            return spinner.getValue();
        };

        // Each read overwrites the spinner, dropping any unsent edit.
        mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));

        // Set locale-specific filter
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        char decimalSeparator = symbols.getDecimalSeparator();
        String integerRegexString = "-?\\d*";
        // With a comma locale this becomes -?\d*(\,\d*)?, accepting "-12,5" or an empty string
        // while typing.
        StringBuilder doubleRegexString = new StringBuilder("-?\\d*(\\").append(decimalSeparator).append("\\d*)?");
        spinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            SpinnerValueFactory<?> valueFactory = spinner.getValueFactory();
            // The factory type decides the pattern; any other factory accepts all text.
            boolean valid = switch (valueFactory) {
                case SpinnerValueFactory.IntegerSpinnerValueFactory ignored -> newValue.matches(integerRegexString);
                case SpinnerValueFactory.DoubleSpinnerValueFactory ignored -> newValue.matches(doubleRegexString.toString());
                default -> true;
            };
            if (!valid) {
                // A rejected edit puts the previous text back, so with a comma locale typing
                // "12.5" leaves the editor at "12".
                spinner.getEditor().setText(oldValue);
            } else {
                spinner.getEditor().setText(newValue);
            }
        });

        Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);

        Tooltip btnWriteTp = new Tooltip("Write");
        btnWriteTp.setShowDuration(Duration.minutes(1));
        btnWrite.setTooltip(btnWriteTp);
        mWriteControl = btnWrite;

        btnWrite.setOnAction(event -> {
            mMbField.setCacheFromDouble(mGetDoubleFromControl.get());
            mMbFunctions.writeField(mMbField);
        });
        btnWrite.getStyleClass().add("parameter_rw_button");
    }

    /**
     * Disconnecting disables both buttons, and reconnecting enables them again; the main region
     * stays editable.
     */
    private void onSerialConnectionStateChanged(boolean state) {
        if(mReadControl != null) {
            mReadControl.setDisable(!state);
        }
        if(mWriteControl != null) {
            mWriteControl.setDisable(!state);
        }
    }

    /**
     * Triggers the same write as pressing the button, which Button.fire skips while the button is
     * disabled; fields without a write button ignore the call.
     */
    public void onWrite() {
        if(mWriteControl instanceof Button) {
            Button btn = (Button)mWriteControl;
            btn.fire();
        }
    }

    // Getters
// --------------------------------------------------------------------------------------------------------------------
    public MbField getMbField() {
        return mMbField;
    }

    public Label getLabel() {
        return mLabel;
    }

    /**
     * May be null; see the field comment for the cases.
     */
    public Region getMainRegion() {
        return mMainRegion;
    }

    /**
     * Null when the field cannot or should not be read.
     */
    public Control getReadControl() {
        return mReadControl;
    }

    public Control getWriteControl() {
        return mWriteControl;
    }

    /**
     * Null unless the field is a bitfield, string map or number holding register.
     */
    public ISetControlFromDouble getSetControlFromDouble() {
        return mSetControlFromDouble;
    }

    public IGetDoubleFromControl getGetDoubleFromControl() {
        return mGetDoubleFromControl;
    }
// --------------------------------------------------------------------------------------------------------------------

}
