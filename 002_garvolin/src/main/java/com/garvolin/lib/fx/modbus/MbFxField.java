/*
 * Builds the JavaFX widgets for one Modbus table entry: a label and, for FIELD entries, a read
 * button, a display or edit region picked by Modbus register kind and user type, and a write
 * button. The constructor runs initComponents, which branches on field type, then Modbus type,
 * then user type; each init helper registers read-event observers that refresh its control from
 * the field's cache. Write buttons copy the control's value into the field cache and then call
 * writeField on the shared MbFunctions. A serial-connection observer enables or disables the read
 * and write buttons, and callers fetch the built nodes through the getters.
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

import java.time.LocalDate;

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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

public class MbFxField {
	static final Logger LOG = Logger.getLogger(MbFxField.class);

	/**
	 * Pushes a numeric cache value into the editing control; only the bitfield, string-map and
	 * number holding-register setups assign one, so it stays null for every other kind.
	 */
	public interface ISetControlFromDouble {
		void set(double value);
	}
	
	/**
	 * Reads the editing control back as a number for setCacheFromDouble; assigned by the same
	 * three setups as the setter.
	 */
	public interface IGetDoubleFromControl {
		public double get();
	}
	
	private final MbFunctions mMbFunctions;
	private final MbField mMbField;
	
	//GUI
	private Label mLabel;
	/**
	 * Stays null for groups, subgroups, undefined types, TCS coils and holding registers with an
	 * unhandled user type; the pulse animation is attached only when it is set.
	 */
	private Region mMainRegion;
	/**
	 * Created only when a main region exists and replayed on every read and write event of the
	 * field.
	 */
	private Animation mMainRegionReadAnimation = null;
	/**
	 * Read button for FIELD type fields when possible.
	 */
	private Control mReadControl;
	/**
	 * A write Button for coils and handled holding registers; null for discrete inputs, input
	 * registers and other cases.
	 */
	private Control mWriteControl;

	private ISetControlFromDouble mSetControlFromDouble = null;
	private IGetDoubleFromControl mGetDoubleFromControl = null;
	
	public MbFxField(MbFunctions mbFunctions, MbField mbField) {
		this.mMbFunctions = mbFunctions;
		this.mMbField = mbField;
		
		initComponents();
	}
	
	private void initComponents() {
		switch (mMbField.getFieldType()) {
			case GROUP:
				mLabel = new Label(mMbField.getLocaleName());
				mMainRegion = null;
				mReadControl = null;
				mWriteControl = null;
				break;
			case SUBGROUP:
				mLabel = new Label(mMbField.getLocaleName());
				mMainRegion = null;
				mReadControl = null;
				mWriteControl = null;
				break;
			case FIELD: {
				mLabel = new Label(mMbField.getLocaleName());
				String fieldKey = mMbField.getKey();
				String fieldText = Bundle.getString(fieldKey);
				// The tooltip is added only when the bundle has non-empty text for the field key.
				if (fieldText != null && !fieldText.isEmpty()) {
					mLabel.setTooltip(new Tooltip(fieldText));
				}
				
				//Read button if possible.
				if (mMbField.getAttributes().contains(MbAttribute.SET_ONLY)) {
					// SET_ONLY fields cannot be read back, so they get no read button.
					mReadControl = null;
				} else {
					Button btnRead = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, 30, Color.rgb(0, 70, 173)), 40, 40);
					btnRead.setTooltip(new Tooltip("Read"));
					btnRead.setOnAction(event -> {
						mMbFunctions.readField(mMbField);
					});
					btnRead.getStyleClass().add("parameter_rw_button");
					mReadControl = btnRead;
				}
				
				switch (mMbField.getModbusType()) {
					case DISC_IN:
						initDiscIn();
						break;
					case COIL:
						initCoil();
						break;
					case IN_REG:
						initInReg();
						break;
					case HOLD_REG:
						initHoldReg();
						break;
					case UNDEFINED:
						// An undefined Modbus type also drops the read button built just above, so
						// the field shows only its label.
						mMainRegion = null;
						mReadControl = null;
						mWriteControl = null;
						break;
					default:
						break;
				}

				//Pulse for main region
				if (mMainRegion != null) {
					mMainRegionReadAnimation = FxEffects.addPulseAnimation(mMainRegion);
					// The lambda reads the animation field when the event fires, not when it is
					// registered.
					mMbField.getEventRead().addObserverGui(obs -> mMainRegionReadAnimation.play());
					mMbField.getEventWrite().addObserverGui(obs -> mMainRegionReadAnimation.play());
				}
				//Connection state for readControl and writeControl
				mMbFunctions.getObsSerialPortConnected().addObserverGui((observable, ov, nv) -> {
					// A null connection value is treated as disconnected.
					if (nv != null) {
						onSerialConnectionStateChanged(nv);
					} else {
						onSerialConnectionStateChanged(false);
					}
				});
				break;
			}

			// Undefined field types get no label either, so getLabel returns null for them.
			case UNDEFINED:
				mLabel = null;
				mMainRegion = null;
				mReadControl = null;
				mWriteControl = null;
				break;

			default:
				break;
		}
	}
	

	private void initDiscIn() {
		final Label lbl = new Label(mMbField.getCacheAsSting());
		mMainRegion = lbl;
		mMbField.getEventRead().addObserverGui(obs -> lbl.setText(mMbField.getCacheAsSting()));

		mWriteControl = null;
	}
	private void initCoil() {
		// TCS coils show no value label, only a write button.
		if (mMbField.getUserType() != MbUserType.TCS) {
			final Label lbl = new Label(mMbField.getCacheAsSting());
			mMainRegion = lbl;
			mMbField.getEventRead().addObserverGui(obs -> lbl.setText(mMbField.getCacheAsSting()));
		}
		Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);
		btnWrite.setTooltip(new Tooltip("Write"));
		mWriteControl = btnWrite;
		btnWrite.setOnAction(event -> {
			// The button acts only for TCS coils, and it always writes 1 into the cache before
			// sending; for other coils a click does nothing.
			if (mMbField.getUserType() == MbUserType.TCS) {
				mMbField.setCacheFromDouble(1);
				mMbFunctions.writeField(mMbField);
			}
		});
		btnWrite.getStyleClass().add("parameter_rw_button");
	}
	
	private void initInReg() {
		final Label lbl = new Label(mMbField.getCacheAsSting());
		mMainRegion = lbl;
		mMbField.getEventRead().addObserverGui(obs -> {
			// IEC_TIME input registers are decoded from the raw register cache and shown as a date
			// only, although the label's first text comes from getCacheAsSting.
			if (mMbField.getUserType() == MbUserType.IEC_TIME) {
				MbDateAndTime dateAndTime = new MbDateAndTime(mMbField.getRegsCache());
				lbl.setText(dateAndTime.toStringDateOnly());
			} else {
				lbl.setText(mMbField.getCacheAsSting());				
			}
		});

		mWriteControl = null;
	}
	
	private void initHoldReg() {
		// User types not listed here leave the main region and write control null.
		switch (mMbField.getUserType()) {
			case BITFIELD:
				initHoldRegBitfield();
				break;
				
			case IEC_TIME:
				initHoldRegIecTime();
				break;

			case STRING_MAP:
				initHoldRegStringMap();
				break;
				
			case U16:
			case U32:
			case S16:
			case S32:
				initHoldRegNumber();
				break;
				
			default:
				break;
		}
		
	}
	
	private void initHoldRegBitfield() {
		VBox pane = new VBox(2);
		pane.setPadding(new Insets(8));
		pane.getStyleClass().add("holdRegBitfield");
		
		// One checkbox per map entry, labelled "value: string"; both lambdas below parse the
		// number before the colon back out of this text, so the label format must keep that
		// prefix.
		for (MbStringMapEntry entry : mMbField.getStringsMap().values()) {
			CheckBox checkBox = new CheckBox(entry.getValue() + ": " + entry.getString());
			checkBox.setTooltip(new Tooltip(Bundle.getString(mMbField.getKey() + "." + entry.getValue())));
			pane.getChildren().add(checkBox);
		}
		mMainRegion = pane;
		
		mSetControlFromDouble = value -> {
			long longValue = (long)value;
			
			for (Node item : pane.getChildren()) {
				if (item instanceof CheckBox) {
					CheckBox checkBox = (CheckBox)item;
					String text = checkBox.getText().trim();
					// For example, the text "3: Alarm" gives bit 3, which becomes index 2 and mask
					// 4.
					long bit = Long.parseLong(text.substring(0, text.indexOf(':'))); //1..32
					bit--; //0..31
					checkBox.setSelected((longValue & (1 << bit)) != 0);
				}
			}
		};
		
		mGetDoubleFromControl = () -> {
			// The value is built as the sum of the masks of the selected boxes; with boxes 1 and 3
			// checked it is 1 + 4 = 5.
			long value = 0;
			
			for (Node item : pane.getChildren()) {
				if (item instanceof CheckBox) {
					CheckBox checkBox = (CheckBox)item;
					String text = checkBox.getText().trim();
					long bit = Long.parseLong(text.substring(0, text.indexOf(':'))); //1..32
					bit--; //0..31
					
					if (checkBox.isSelected()) {
						value = value + (1 << bit);
					}
				}
			}
			
			return value;
		};

		// After each read, the cache as a double is spread over the checkboxes.
		mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));
		Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);
		btnWrite.setTooltip(new Tooltip("Write"));
		mWriteControl = btnWrite;
		btnWrite.setOnAction(event -> {
			double newValue = mGetDoubleFromControl.get();
			mMbField.setCacheFromDouble(newValue);
			mMbFunctions.writeField(mMbField);
		});
		btnWrite.getStyleClass().add("parameter_rw_button");
	}
	
	private void initHoldRegStringMap() {
		// The combo items are the map's values in the map's iteration order.
		ComboBox<MbStringMapEntry> combo = new ComboBox<MbStringMapEntry>(FXCollections.observableArrayList(mMbField.getStringsMap().values()));
		mMainRegion = combo;
		
		mSetControlFromDouble = value -> {
			int key = (int)value;
			// The cache value is truncated to int and used as the map key, so 2.0 selects the
			// entry stored under key 2.
			combo.getSelectionModel().select(mMbField.getStringsMap().get(key));
		};
		
		mGetDoubleFromControl = () -> {
			// With nothing selected, the first entry is selected, so a write sends that entry's
			// value.
			if (combo.getSelectionModel().getSelectedItem() == null) {
				combo.getSelectionModel().selectFirst();
			}
			MbStringMapEntry selectedEntry = combo.getSelectionModel().getSelectedItem();
			// The entry's numeric value, not its text, is what goes to the cache.
			double value = selectedEntry.getValue();
			return value;
		};

		mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));
		Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);
		btnWrite.setTooltip(new Tooltip("Write"));
		mWriteControl = btnWrite;
		btnWrite.setOnAction(event -> {
			double newValue = mGetDoubleFromControl.get();
			mMbField.setCacheFromDouble(newValue);
			mMbFunctions.writeField(mMbField);
		});
		btnWrite.getStyleClass().add("parameter_rw_button");
	}
	
	private void initHoldRegIecTime() {
		DatePicker datePicker = new DatePicker();
		mMainRegion = datePicker;

		mMbField.getEventRead().addObserverGui(obs -> {
			MbDateAndTime dateAndTime = new MbDateAndTime(mMbField.getRegsCache());
			// Only the date part of the decoded register value is shown in the picker.
			datePicker.setValue(LocalDate.of(dateAndTime.getYear(), dateAndTime.getMonth(), dateAndTime.getDay()));
		});

		Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);
		btnWrite.setTooltip(new Tooltip("Write"));
		mWriteControl = btnWrite;
		btnWrite.setOnAction(event -> {
			// With no date chosen, the click is ignored and nothing is written.
			if (datePicker.getValue() == null) {
				return;
			}
			// The time part is zeroed so that only the picked date is written; the resulting
			// register image replaces the cache from offset 0 before writeField.
			MbDateAndTime dateAndTime = new MbDateAndTime();
			
			//Time
			dateAndTime.setHour(0);
			dateAndTime.setMinutes(0);
			dateAndTime.setMs(0);
			
			//Date
			dateAndTime.setDay(datePicker.getValue().getDayOfMonth());
			dateAndTime.setMonth(datePicker.getValue().getMonthValue());
			dateAndTime.setYear(datePicker.getValue().getYear());
			mMbField.setCacheFromRegs(dateAndTime.toRegs(), new Offset(0), true);
			mMbFunctions.writeField(mMbField);
		});
		btnWrite.getStyleClass().add("parameter_rw_button");
	}

	private void initHoldRegNumber() {
		// The range and step come from the field's user limits, and the spinner starts at the
		// minimum until the first read replaces it.
		Spinner<Double> spinner = new Spinner<Double>(mMbField.getUserValueMin(), mMbField.getUserValueMax(), mMbField.getUserValueMin(), mMbField.getUserValueStep());
		mMainRegion = spinner;
		spinner.setEditable(true);

		mSetControlFromDouble = value -> spinner.getValueFactory().setValue(Double.valueOf(value));
		
		mGetDoubleFromControl = () -> {
			spinner.increment(0); // won't change value, but will commit editor
			
			// The committed spinner value is returned, so typed text that the commit above
			// accepted is included.
			double value = spinner.valueProperty().getValue().doubleValue();
			return value;
		};

		mMbField.getEventRead().addObserverGui(obs -> mSetControlFromDouble.set(mMbField.getCacheAsDouble()));
		Button btnWrite = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, 30, Color.rgb(0, 70, 173)), 40, 40);
		btnWrite.setTooltip(new Tooltip("Write"));
		mWriteControl = btnWrite;
		btnWrite.setOnAction(event -> {
			double newValue = mGetDoubleFromControl.get();
			mMbField.setCacheFromDouble(newValue);
			mMbFunctions.writeField(mMbField);
		});
		btnWrite.getStyleClass().add("parameter_rw_button");
	}
	
	/**
	 * Both buttons are disabled when state is false and enabled when it is true.
	 */
	private void onSerialConnectionStateChanged(boolean state) {
		if (mReadControl != null) {
			mReadControl.setDisable(!state);
		}
		if (mWriteControl != null) {
			mWriteControl.setDisable(!state);
		}
	}

	/**
	 * Fires the write button, so a programmatic write follows the same path as a click; nothing
	 * happens when the write control is null or not a Button.
	 */
	public void onWrite() {
		if (mWriteControl instanceof Button) {
			Button btn = (Button)mWriteControl;
			btn.fire();
		}
	}

	public MbField getMbField() { return mMbField; }
	public Label getLabel() { return mLabel; }
	public Region getMainRegion() { return mMainRegion; }
	public Control getReadControl() { return mReadControl; }
	public Control getWriteControl() { return mWriteControl; }
	/**
	 * Returns null for kinds whose setup assigns no converter.
	 */
	public ISetControlFromDouble getSetControlFromDouble() { return mSetControlFromDouble; }
	public IGetDoubleFromControl getGetDoubleFromControl() { return mGetDoubleFromControl; }
}
