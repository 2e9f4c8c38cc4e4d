/*
 * Part of the device stand-in (see DeviceStandIn): the state of the stand-in device and its Modbus
 * application layer. It takes a request PDU and gives the reply PDU, whatever carries them, so a
 * transport only frames: Modbus/TCP in ModbusTcpServer; a Modbus RTU transport over a serial line
 * would check and add the CRC around the same handle() call. Function codes beyond the standard
 * ones (such as the 0x44 bootloader) plug in through addFunction(); their state lives here too, so
 * it outlasts a reconnect.
 */
package device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceImage {

	/** Handles one function code: request PDU in (function code first), reply PDU out. */
	public interface PduHandler {
		byte[] handle(byte[] pdu);
	}

	/** One FIELD row of the device table, as far as the stand-in needs it. */
	public static class Field {
		final String name, objType, userType;
		final int address;
		final double step, min, max;
		final List<Integer> mapKeys = new ArrayList<>();

		Field(String name, String objType, String userType, int address, double step, double min, double max) {
			this.name = name;
			this.objType = objType;
			this.userType = userType;
			this.address = address;
			this.step = step;
			this.min = min;
			this.max = max;
		}

		int registers() {
			return switch (userType) {
				case "U32", "S32", "TCD" -> 2;
				case "IEC_TIME" -> 4;
				default -> 1;
			};
		}
	}

	public static final int EVENT_TABLE = 0xE000;
	public static final int EVENT_REGS = 10;

	final int[] holding = new int[0x10000];
	final int[] input = new int[0x10000];
	final boolean[] coils = new boolean[0x10000];
	final boolean[] discrete = new boolean[0x10000];
	final Map<Integer, String> identification = new LinkedHashMap<>();
	/** FC 0x08 counters, by sub-function 0x0B..0x12. */
	final int[] counters = new int[0x13];
	final Map<String, Field> fields = new LinkedHashMap<>();
	/** Event records, newest first, each EVENT_REGS registers. */
	final List<int[]> events = new ArrayList<>();
	private final Map<Integer, PduHandler> mExtraFunctions = new HashMap<>();

	public DeviceImage(String product, String productCode, InputStream table) throws Exception {
		identification.put(0x00, "Acme Devices");
		identification.put(0x01, productCode);
		identification.put(0x02, "1.2");
		identification.put(0x03, "http://qr.vendor.example");
		identification.put(0x04, product);
		identification.put(0x05, product);
		identification.put(0x06, "Main");
		identification.put(0x80, "3");
		identification.put(0x81, "SN2406000123");
		identification.put(0x82, "2025-01-15");
		identification.put(0x83, "12:00:00");
		if (table != null) {
			loadTable(table);
		}
		// A few records of its own, for the first fields of the State group (discrete inputs).
		LocalDateTime t = LocalDateTime.now().minusHours(3);
		int n = 0;
		for (Field f : fields.values()) {
			if (f.objType.equals("DISC_IN") && n < 3) {
				addEvent(f.address, 1, 0, t.plusMinutes(40L * n++));
			}
		}
	}

	/** Registers an extra function code, e.g. 0x44 for the bootloader. */
	public synchronized void addFunction(int functionCode, PduHandler handler) {
		mExtraFunctions.put(functionCode, handler);
	}

	private void loadTable(InputStream is) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = br.readLine()) != null) {
			String[] c = line.split(",");
			if (c.length < 9 || !c[0].trim().equalsIgnoreCase("FIELD")) {
				continue;
			}
			Field f = new Field(c[8].trim(), c[2].trim().toUpperCase(), c[3].trim().toUpperCase(),
					Integer.decode(c[1].trim()), num(c[5]), num(c[6]), num(c[7]));
			for (int i = 10; i + 1 < c.length; i += 2) {
				try {
					f.mapKeys.add(Integer.decode(c[i].trim()));
				} catch (NumberFormatException e) {
					break;
				}
			}
			fields.put(f.name.toLowerCase(), f);
			seed(f);
		}
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A value valid for the field: flags off, the first map entry, a date, numbers mid-range. */
	private void seed(Field f) {
		switch (f.userType) {
			case "STRING_MAP" -> setRaw(f, f.mapKeys.isEmpty() ? 0 : f.mapKeys.get(0));
			case "IEC_TIME" -> setDate(f, LocalDateTime.of(2024, 3, 1, 8, 0));
			case "BITFIELD" -> setRaw(f, 0);
			default -> setRaw(f, f.objType.endsWith("_REG") && f.step != 0
					? Math.round((f.min + f.max) / 2 / f.step) : 0);
		}
	}

	// ---- changes from outside (stdin commands, tests) ------------------------------------------

	/** The field with this name (any case) or address, or null. */
	public synchronized Field find(String nameOrAddress) {
		Field f = fields.get(nameOrAddress.toLowerCase());
		if (f == null) {
			try {
				int address = Integer.decode(nameOrAddress);
				for (Field g : fields.values()) {
					if (g.address == address) {
						return g;
					}
				}
			} catch (NumberFormatException ignored) {
			}
		}
		return f;
	}

	/** Sets a field from a value in its own unit (a date as yyyy-mm-dd for IEC_TIME). */
	public synchronized void set(Field f, String value) {
		if (f.userType.equals("IEC_TIME")) {
			setDate(f, java.time.LocalDate.parse(value).atStartOfDay());
		} else if (f.objType.endsWith("_REG") && f.step != 0 && !f.userType.equals("STRING_MAP")
				&& !f.userType.equals("BITFIELD")) {
			setRaw(f, Math.round(Double.parseDouble(value) / f.step));
		} else {
			setRaw(f, Long.decode(value));
		}
	}

	/** The field's value as the table would show it (raw times step), or the raw registers. */
	public synchronized String get(Field f) {
		if (f.objType.equals("COIL") || f.objType.equals("DISC_IN")) {
			return (f.objType.equals("COIL") ? coils : discrete)[f.address] ? "1" : "0";
		}
		int[] regs = f.objType.equals("HOLD_REG") ? holding : input;
		if (f.userType.equals("IEC_TIME")) {
			return String.format("%04d-%02d-%02d %02d:%02d", 2000 + (regs[f.address] & 0x7F),
					regs[f.address + 1] >> 8, regs[f.address + 1] & 0xFF,
					regs[f.address + 2] >> 8, regs[f.address + 2] & 0xFF);
		}
		long raw = 0;
		for (int i = 0; i < f.registers(); i++) {
			raw = (raw << 16) | regs[f.address + i];
		}
		if (f.userType.startsWith("S")) {
			raw = f.registers() == 1 ? (short) raw : (int) raw;
		}
		return f.step == 0 || f.userType.equals("STRING_MAP") || f.userType.equals("BITFIELD")
				? Long.toString(raw) : Double.toString(raw * f.step);
	}

	synchronized void setRaw(Field f, long raw) {
		switch (f.objType) {
			case "COIL" -> coils[f.address] = raw != 0;
			case "DISC_IN" -> discrete[f.address] = raw != 0;
			default -> {
				int[] regs = f.objType.equals("HOLD_REG") ? holding : input;
				for (int i = f.registers() - 1, r = 0; i >= 0; i--, r++) {
					regs[f.address + i] = (int) (raw >> (16 * r)) & 0xFFFF;
				}
			}
		}
	}

	private void setDate(Field f, LocalDateTime t) {
		int[] regs = f.objType.equals("HOLD_REG") ? holding : input;
		System.arraycopy(dateRegs(t), 0, regs, f.address, 4);
	}

	/** IEC time: reserved and year-2000, month and day, hour and minute, seconds*1000+ms. */
	static int[] dateRegs(LocalDateTime t) {
		return new int[] {t.getYear() - 2000, t.getMonthValue() << 8 | t.getDayOfMonth(),
				t.getHour() << 8 | t.getMinute(), t.getSecond() * 1000 + t.getNano() / 1_000_000};
	}

	/** Puts a new record at the head of the event log, with the next idx. */
	public synchronized void addEvent(int identifier, float value1, float value2, LocalDateTime t) {
		int idx = events.isEmpty() ? 1 : (events.get(0)[0] + 1) & 0xFFFF;
		int[] rec = new int[EVENT_REGS];
		rec[0] = idx;
		rec[1] = identifier;
		System.arraycopy(dateRegs(t), 0, rec, 2, 4);
		floatRegs(value1, rec, 6);
		floatRegs(value2, rec, 8);
		events.add(0, rec);
		int max = (0x10000 - EVENT_TABLE) / EVENT_REGS;
		if (events.size() > max) {
			events.remove(max);
		}
		for (int i = 0; i < events.size(); i++) {
			System.arraycopy(events.get(i), 0, input, EVENT_TABLE + i * EVENT_REGS, EVENT_REGS);
		}
	}

	/** A float as little-endian bytes, two bytes to a register, the first byte high. */
	private static void floatRegs(float v, int[] regs, int at) {
		int b = Float.floatToIntBits(v);
		regs[at] = (b & 0xFF) << 8 | (b >> 8 & 0xFF);
		regs[at + 1] = (b >> 16 & 0xFF) << 8 | (b >>> 24);
	}

	// ---- Modbus application layer ---------------------------------------------------------------

	/** One request PDU to its reply PDU (an exception reply for what it cannot serve). */
	public synchronized byte[] handle(byte[] pdu) {
		counters[0x0B]++;
		counters[0x0E]++;
		int fc = pdu[0] & 0xFF;
		byte[] reply;
		try {
			PduHandler extra = mExtraFunctions.get(fc);
			reply = extra != null ? extra.handle(pdu) : switch (fc) {
				case 0x01 -> readBits(pdu, coils);
				case 0x02 -> readBits(pdu, discrete);
				case 0x03 -> readRegs(pdu, holding);
				case 0x04 -> readRegs(pdu, input);
				case 0x0F -> writeCoils(pdu);
				case 0x10 -> writeRegs(pdu);
				case 0x08 -> diagnostic(pdu);
				case 0x2B -> identification(pdu);
				default -> throw new ModbusException(1);
			};
		} catch (ModbusException e) {
			reply = exception(fc, e.code);
		} catch (ArrayIndexOutOfBoundsException e) {
			reply = exception(fc, 3);
		}
		return reply;
	}

	private byte[] exception(int fc, int code) {
		counters[0x0D]++;
		return new byte[] {(byte) (fc | 0x80), (byte) code};
	}

	static class ModbusException extends RuntimeException {
		final int code;

		ModbusException(int code) {
			this.code = code;
		}
	}

	private static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	private static void range(int addr, int qty, int maxQty) {
		if (qty < 1 || qty > maxQty) {
			throw new ModbusException(3);
		}
		if (addr + qty > 0x10000) {
			throw new ModbusException(2);
		}
	}

	private byte[] readBits(byte[] pdu, boolean[] bits) {
		int addr = u16(pdu, 1), qty = u16(pdu, 3);
		range(addr, qty, 2000);
		byte[] r = new byte[2 + (qty + 7) / 8];
		r[0] = pdu[0];
		r[1] = (byte) (r.length - 2);
		for (int i = 0; i < qty; i++) {
			if (bits[addr + i]) {
				r[2 + i / 8] |= (byte) (1 << (i % 8));
			}
		}
		return r;
	}

	private byte[] readRegs(byte[] pdu, int[] regs) {
		int addr = u16(pdu, 1), qty = u16(pdu, 3);
		range(addr, qty, 125);
		byte[] r = new byte[2 + 2 * qty];
		r[0] = pdu[0];
		r[1] = (byte) (2 * qty);
		for (int i = 0; i < qty; i++) {
			r[2 + 2 * i] = (byte) (regs[addr + i] >> 8);
			r[3 + 2 * i] = (byte) regs[addr + i];
		}
		return r;
	}

	private byte[] writeCoils(byte[] pdu) {
		int addr = u16(pdu, 1), qty = u16(pdu, 3);
		range(addr, qty, 1968);
		for (int i = 0; i < qty; i++) {
			coils[addr + i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
		}
		System.out.printf("write COIL 0x%04X x%d%n", addr, qty);
		return java.util.Arrays.copyOf(pdu, 5);
	}

	private byte[] writeRegs(byte[] pdu) {
		int addr = u16(pdu, 1), qty = u16(pdu, 3);
		range(addr, qty, 123);
		for (int i = 0; i < qty; i++) {
			holding[addr + i] = u16(pdu, 6 + 2 * i);
		}
		System.out.printf("write HOLD_REG 0x%04X x%d%n", addr, qty);
		return java.util.Arrays.copyOf(pdu, 5);
	}

	private byte[] diagnostic(byte[] pdu) {
		int sub = u16(pdu, 1);
		if (sub < 0x0B || sub > 0x12) {
			throw new ModbusException(1);
		}
		int v = counters[sub] & 0xFFFF;
		return new byte[] {pdu[0], pdu[1], pdu[2], (byte) (v >> 8), (byte) v};
	}

	/** FC 0x2B MEI 0x0E, read device id code 4: one object a request. */
	private byte[] identification(byte[] pdu) {
		if ((pdu[1] & 0xFF) != 0x0E || pdu[2] != 4) {
			throw new ModbusException(3);
		}
		String value = identification.get(pdu[3] & 0xFF);
		if (value == null) {
			throw new ModbusException(2);
		}
		byte[] text = value.getBytes(StandardCharsets.US_ASCII);
		byte[] r = new byte[9 + text.length];
		r[0] = 0x2B;
		r[1] = 0x0E;
		r[2] = 4;
		r[3] = (byte) 0x83; // conformity: extended, individual access
		r[6] = 1; // more follows 0, next object 0, one object
		r[7] = pdu[3];
		r[8] = (byte) text.length;
		System.arraycopy(text, 0, r, 9, text.length);
		return r;
	}
}
