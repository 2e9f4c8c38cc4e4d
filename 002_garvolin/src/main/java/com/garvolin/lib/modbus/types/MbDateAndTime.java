/*
 * Models an 8-byte device date and time: a reserved byte, the year as an offset from 2000, month,
 * day, hour, minute, and the milliseconds within the minute as a big-endian 16-bit value.
 * Instances are built from a long, four registers, bytes or a Date, and convert back to a Date,
 * four registers or text. A reserved byte of 0x38 marks a device without RTC, and toString then
 * prints the elapsed time since MS_START in place of a calendar date.
 */
package com.garvolin.lib.modbus.types;

import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;
import com.garvolin.lib.utils.Structure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MbDateAndTime extends Structure {

	//-------------------------------------------------------------------------
	// public
	//-------------------------------------------------------------------------

	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");
	public static final SimpleDateFormat DATE_FORMATTER_2L = new SimpleDateFormat("dd.MM.yyyy'\n'HH'h'mm'm'ss.SSS's'");
	public static final SimpleDateFormat DATE_FORMATTER_DATE_ONLY = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat DATE_FORMATTER_NO_MS = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss's'");
	/** 01.01.2000 00h00, UTC: the start from which a device without RTC counts its time. */
	public static final long MS_START = 946684800000L;

	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinutes;
	/**
	 * Seconds times 1000 plus milliseconds, at most 59999, which fits the two bytes it is stored
	 * in.
	 */
	int mMs;

	/**
	 * Set only by setFieldsFromArray and never cleared there, and the Date constructor leaves it
	 * false.
	 */
	boolean mIsWithoutRtc = false;

	//-------------------------------------------------------------------------
	// Structure
	//-------------------------------------------------------------------------

	@Override
	public int getArrayLength() {
		// Eight bytes, which is four 16-bit registers.
		return 8;
	}


	//-------------------------------------------------------------------------
	// +ctor
	//-------------------------------------------------------------------------

	public MbDateAndTime() {
		super();
	}

	/**
	 * The four 16-bit words of value are taken lowest word first, each high byte first, so
	 * 0x0001000200030004 yields bytes 00 04 00 03 00 02 00 01.
	 */
	public MbDateAndTime(long value) {
		super();
		byte[] buffer = new byte[8];
		buffer[0] = (byte) ((value >> 8) & 0xFF);
		buffer[1] = (byte) ((value >> 0) & 0xFF);
		buffer[2] = (byte) ((value >> 24) & 0xFF);
		buffer[3] = (byte) ((value >> 16) & 0xFF);
		buffer[4] = (byte) ((value >> 40) & 0xFF);
		buffer[5] = (byte) ((value >> 32) & 0xFF);
		buffer[6] = (byte) ((value >> 56) & 0xFF);
		buffer[7] = (byte) ((value >> 48) & 0xFF);
		setFieldsFromArray(buffer, 0);
	}

	
	/**
	 * Requires at least four registers; only the low 16 bits of each are used, high byte first.
	 */
	public MbDateAndTime(int[] regs) {
		super();
		byte[] buffer = new byte[8];
		buffer[0] = (byte) ((regs[0] >> 8) & 0xFF);
		buffer[1] = (byte) (regs[0] & 0xFF);
		buffer[2] = (byte) ((regs[1] >> 8) & 0xFF);
		buffer[3] = (byte) (regs[1] & 0xFF);
		buffer[4] = (byte) ((regs[2] >> 8) & 0xFF);
		buffer[5] = (byte) (regs[2] & 0xFF);
		buffer[6] = (byte) ((regs[3] >> 8) & 0xFF);
		buffer[7] = (byte) (regs[3] & 0xFF);
		setFieldsFromArray(buffer, 0);
	}

	public MbDateAndTime(byte[] buffer) {
		super();
		setFieldsFromArray(buffer,0);
	}

	public MbDateAndTime(byte[] buffer, Offset offset) {
		super();
		setFieldsFromArray(buffer, offset);
	}

	/**
	 * Fields come from the default time zone, and the reserved byte is never read here, so the RTC
	 * flag stays false.
	 */
	public MbDateAndTime(Date date) {
		super();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH) + 1;
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinutes = calendar.get(Calendar.MINUTE);
		mMs = calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
	}

	//-------------------------------------------------------------------------
	// Structure
	//-------------------------------------------------------------------------

	@Override
	public void setArrayFromFields(byte[] buffer, Offset offset) {
		// Writes a reserved byte of 0, so the no-RTC flag is not carried back out; a year is
		// written as its offset from 2000, so 2024 becomes 24.
		Converter.setU8(0, buffer, offset);
		Converter.setU8(mYear-2000, buffer, offset);
		Converter.setU8(mMonth, buffer, offset);
		Converter.setU8(mDay, buffer, offset);
		Converter.setU8(mHour, buffer, offset);
		Converter.setU8(mMinutes, buffer, offset);
		Converter.setU8((mMs>>8)&0xFF, buffer, offset);
		Converter.setU8(mMs&0xFF, buffer, offset);
	}

	@Override
	public void setFieldsFromArray(byte[] buffer, Offset offset) {
		// Masks keep 7 bits of year (2000 to 2127), 4 of month, 5 of day and hour, and 6 of
		// minutes, so upper bits are ignored.
		int reserved = Converter.getU8(buffer,offset);
		if(reserved == 0x38){
			mIsWithoutRtc = true;
		}
		mYear = (Converter.getU8(buffer,offset) & 0x7F) + 2000;
		mMonth = Converter.getU8(buffer,offset) & 0x0F;
		mDay = Converter.getU8(buffer,offset) & 0x1F;
		mHour = Converter.getU8(buffer,offset) & 0x1F;
		mMinutes = Converter.getU8(buffer,offset) & 0x3F;

		// Bytes 0x75 and 0x30 give 30000, meaning 30.000 seconds.
		mMs = Converter.getU8(buffer,offset)<<8;
		mMs += Converter.getU8(buffer, offset);
	}

	//-------------------------------------------------------------------------
	// +Fields set get
	//-------------------------------------------------------------------------

	public Date getDate() {
		// Calendar.getInstance uses the default time zone. A month or day of 0, read from a zeroed
		// buffer, is raised to 1, because a lenient Calendar would otherwise roll back into the
		// previous month or year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, mYear);
		calendar.set(Calendar.MONTH, (mMonth<=0?1:mMonth)-1);
		calendar.set(Calendar.DAY_OF_MONTH, mDay<=0?1:mDay);
		calendar.set(Calendar.HOUR_OF_DAY, mHour);
		calendar.set(Calendar.MINUTE, mMinutes);
		calendar.set(Calendar.SECOND, mMs/1000);
		calendar.set(Calendar.MILLISECOND, mMs%1000);
		return calendar.getTime();
	}

	/**
	 * Mirrors the int[] constructor: bytes are paired high byte first into four registers.
	 */
	public int[] toRegs() {
		int[] regs = new int[4];
		byte[] bytes = toByteArray();
		regs[0] = ((bytes[0]&0xFF)<<8) + (bytes[1]&0xFF);
		regs[1] = ((bytes[2]&0xFF)<<8) + (bytes[3]&0xFF);
		regs[2] = ((bytes[4]&0xFF)<<8) + (bytes[5]&0xFF);
		regs[3] = ((bytes[6]&0xFF)<<8) + (bytes[7]&0xFF);
		return regs;
	}

	public int getYear() {
		return mYear;
	}
	public void setYear(int year) {
		mYear = year;
	}
	public int getMonth() {
		return mMonth;
	}
	public void setMonth(int month) {
		mMonth = month;
	}
	public int getDay() {
		return mDay;
	}
	public void setDay(int day) {
		mDay = day;
	}
	public int getHour() {
		return mHour;
	}
	public void setHour(int hour) {
		mHour = hour;
	}
	public int getMinutes() {
		return mMinutes;
	}
	public void setMinutes(int minutes) {
		mMinutes = minutes;
	}
	public int getMs() {
		return mMs;
	}
	public void setMs(int ms) {
		mMs = ms;
	}

	//-------------------------------------------------------------------------
	// Object
	//-------------------------------------------------------------------------

	public String toStringNoMs() {
		return DATE_FORMATTER_NO_MS.format(getDate());
	}

	public String toStringDateOnly() {
		return DATE_FORMATTER_DATE_ONLY.format(getDate());
	}

	/**
	 * Without RTC, the two-line form falls back to the elapsed-time text.
	 */
	public String toString2L() {
		if(mIsWithoutRtc){
			return toString();
		} else {
			return DATE_FORMATTER_2L.format(getDate());
		}
	}

	@Override
	public String toString() {
		if(mIsWithoutRtc) {
			// Elapsed time is measured from MS_START, on the fields read as UTC so that neither the
			// zone nor daylight saving shifts it. For example, v=90061001 prints "1d 01h 01m
			// 01.001s".
			Date date = getDate();
			long v = date.getTime() + TimeZone.getDefault().getOffset(date.getTime()) - MS_START;

			long ms = v % 1000L;
			v = v / 1000L;

			long s = v % 60L;
			v = v / 60L;

			long m = v % 60L;
			v = v / 60L;

			long h = v % 24L;
			v = v / 24L;

			long d = v;

			return String.format("%dd %02dh %02dm %02d.%03ds", d, h, m, s, ms);
		} else {
			return DATE_FORMATTER.format(getDate());
		}
	}
}
