/*
 * Adapts a field to java.text.NumberFormat so code that takes a NumberFormat can display field
 * values. Both format overloads delegate to the field's formatDouble and mark the appended text in
 * the FieldPosition. formatLogValue2 builds a second log value from the field's string map when
 * the field carries HAS_LOG_VALUE2_FORMATTER.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.log.Logger;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

// Formats numbers using the formatting rules of a modbus field.
public class MbFormat extends NumberFormat {

	// =========================================================================
	// STATIC ATTRIBUTES
	// =========================================================================
	static final Logger LOG = Logger.getLogger(MbFormat.class);

	// =========================================================================
	// ATTRIBUTES
	// =========================================================================
	private final MbField mMbField;


	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================
	public MbFormat(final MbField _mbField) {
		// The field is kept by reference, so later attribute or map lookups see the field's
		// current state.
		this.mMbField = _mbField;
	}

	// =========================================================================
	// OVERRIDED METHODS
	// =========================================================================

	//
	// Methods that we really need to overide because they are abstract. 
	//

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo,
			FieldPosition pos) {
		final String value = this.mMbField.formatDouble(number);
		// Begin and end bracket only the text appended by this call, not what toAppendTo already
		// held.
		pos.setBeginIndex(toAppendTo.length());
		toAppendTo.append(value);
		pos.setEndIndex(toAppendTo.length());
		return toAppendTo;
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo,
			FieldPosition pos) {
		// The long is widened to double, so large longs beyond 2^53 can lose precision before
		// formatting.
		final String value = this.mMbField.formatDouble(number);
		pos.setBeginIndex(toAppendTo.length());
		toAppendTo.append(value);
		pos.setEndIndex(toAppendTo.length());
		return toAppendTo;
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return 0.0;
	}

	//
	// Extra methods
	//
	public String formatLogValue1(final double value1) {
		// Value 1 is shown with the field's own rules.
		return format(value1);
	}

	/**
	 * Returns an empty string when the field lacks the HAS_LOG_VALUE2_FORMATTER attribute.
	 */
	public String formatLogValue2(final double value1, final double value2) {
		String str = "";
		try {
			if (this.mMbField.getAttributes().contains(MbAttribute.HAS_LOG_VALUE2_FORMATTER)) {
				// For a string-map field value2 alone selects the entry text; value1 is ignored.
				if (this.mMbField.getUserType() == MbUserType.STRING_MAP) {
					str = this.mMbField.getStringsMap().get((int) value2).getString();
				} else {
					// Otherwise value1 selects an entry whose text is a format pattern applied to
					// value2; for example entry "%.1f bar" with value2 2.5 gives "2.5 bar".
					str = String.format(this
							.mMbField.getStringsMap()
							.get((int) value1)
							.getString(), value2);
				}
			}
		} catch (Exception e) {
			LOG.warning(e);
		}
		return str;
	}

}
