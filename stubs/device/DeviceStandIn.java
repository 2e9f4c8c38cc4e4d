/*
 * Stand-in for the device: the DIN-rail power supply or DC-UPS that PowerCMC configures and
 * watches (MbFunctions over SerialPortTcp). It is told which product it is, seeds a register
 * image from that product's table (the CSV the program ships), and answers Modbus/TCP on a
 * loopback port: FC 1/2/3/4 reads, FC 15/16 writes that read back, FC 0x2B/0x0E identification
 * (product name = the product it was told), FC 0x08 diagnostic counters, and the event log in
 * input registers from 0xE000. Lines on standard input change it while it runs (see help()).
 * README, "Device stand-in":
 *
 *   java stubs/device/DeviceStandIn.java --product DUSH960-1248-0M --port 5020 [--table FILE]
 *
 * Extension points: a transport calls DeviceImage.handle(pdu) (ModbusTcpServer here; a Modbus RTU
 * serial transport would do the same with the CRC); more function codes (the 0x44 bootloader) go
 * in through DeviceImage.addFunction.
 */
package device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;

public class DeviceStandIn implements AutoCloseable {

	static final String TABLES = "com/garvolin/lib/devices/modbus/tables/";
	static final String RESOURCES = "001_garvolin/src/main/resources/";

	/** Product name: table file, product code. */
	static final Map<String, String[]> PRODUCTS = Map.of(
			"DUSH960-1248-0M", new String[] {"Dush960ModbusTable.csv", "A49D"},
			"DUSH960-1248-1M", new String[] {"Dush960LightModbusTable.csv", "C93B"},
			"DDSM240", new String[] {"Ddsm240ModbusTable.csv", "6DC6"},
			"DDSM120", new String[] {"Ddsm120ModbusTable.csv", "9276"},
			"DFLM-xx2", new String[] {"DflmModbusTable.csv", "7700"});

	private final DeviceImage mImage;
	private final ModbusTcpServer mServer;
	private final Bootloader mBootloader;

	/**
	 * @param product the product name it answers with; its table is read from the classpath or
	 *                from the source folder, unless table names a file
	 * @param port    TCP port on 127.0.0.1, 0 for a free one
	 */
	public DeviceStandIn(String product, int port, String table) throws Exception {
		String[] p = PRODUCTS.getOrDefault(product, new String[] {null, "0000"});
		try (InputStream is = openTable(table, p[0])) {
			mImage = new DeviceImage(product, p[1], is);
		}
		mServer = new ModbusTcpServer(mImage, port);
		mBootloader = new Bootloader(p[1], product);
		mImage.addFunction(Bootloader.FUNCTION, mBootloader::handle);
	}

	public Bootloader getBootloader() {
		return mBootloader;
	}

	/** Also answers Modbus RTU, unit id 1, on a serial line such as a socat pty (RtuLink). */
	public RtuLink serveSerial(String path) {
		RtuLink link = new RtuLink(path, 1, mImage::handle);
		link.start();
		return link;
	}

	private static InputStream openTable(String table, String name) throws Exception {
		if (table != null) {
			return Files.newInputStream(Path.of(table));
		}
		if (name == null) {
			return null;
		}
		InputStream is = DeviceStandIn.class.getClassLoader().getResourceAsStream(TABLES + name);
		return is != null ? is : Files.newInputStream(Path.of(RESOURCES + TABLES + name));
	}

	public int getPort() {
		return mServer.getPort();
	}

	public DeviceImage getImage() {
		return mImage;
	}

	/** Runs one command line and returns what it prints. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
				case "set" -> {
					String target = String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length - 1));
					DeviceImage.Field f = mImage.find(target);
					if (f == null) {
						mImage.holding[Integer.decode(target)] = Integer.decode(w[w.length - 1]) & 0xFFFF;
						return "holding register " + target + " = " + w[w.length - 1];
					}
					mImage.set(f, w[w.length - 1]);
					return f.name + " = " + mImage.get(f);
				}
				case "get" -> {
					String target = line.trim().substring(3).trim();
					DeviceImage.Field f = mImage.find(target);
					return f != null ? f.name + " = " + mImage.get(f)
							: "holding register " + target + " = " + mImage.holding[Integer.decode(target)];
				}
				case "event" -> {
					// event <field name or address> [value1 [value2]]
					// The longest leading words that name a field ("Relay 1" in "event Relay 1 0").
					int n = w.length;
					int values = 0;
					while (values < 2 && n - values > 2 && isNumber(w[n - 1 - values])) {
						values++;
					}
					while (values > 0 && mImage.find(String.join(" ", java.util.Arrays.copyOfRange(w, 1, n - values + 1))) != null) {
						values--;
					}
					String target = String.join(" ", java.util.Arrays.copyOfRange(w, 1, n - values));
					DeviceImage.Field f = mImage.find(target);
					int id = f != null ? f.address : Integer.decode(target);
					float v1 = values > 0 ? Float.parseFloat(w[n - values]) : 1;
					float v2 = values > 1 ? Float.parseFloat(w[n - 1]) : 0;
					mImage.addEvent(id, v1, v2, LocalDateTime.now());
					return String.format("event 0x%04X %s %s added", id, v1, v2);
				}
				case "id" -> {
					mImage.identification.put(Integer.decode(w[1]), line.trim().split("\\s+", 3)[2]);
					return "identification " + w[1] + " = " + mImage.identification.get(Integer.decode(w[1]));
				}
				default -> {
					return help();
				}
			}
		} catch (Exception e) {
			return "error: " + e + "\n" + help();
		}
	}

	private static boolean isNumber(String s) {
		try {
			Float.parseFloat(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static String help() {
		return """
				commands:
				  set <field name or address> <value>   value in the field's unit (yyyy-mm-dd for a date);
				                                        an address no field has sets that holding register raw
				  get <field name or address>
				  event <field name or address> [value1 [value2]]   adds a newest event record (value1 1)
				  id <object id> <text>                 sets an identification object, e.g. id 0x02 1.3""";
	}

	@Override
	public void close() throws Exception {
		mServer.close();
	}

	public static void main(String[] args) throws Exception {
		String product = null, table = null, serial = null;
		int port = 5020;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--product" -> product = args[i + 1];
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--table" -> table = args[i + 1];
				case "--serial" -> serial = args[i + 1];
				default -> throw new IllegalArgumentException(args[i]);
			}
		}
		if (product == null) {
			System.err.println("usage: java stubs/device/DeviceStandIn.java --product NAME [--port 5020] [--table FILE] [--serial PATH]");
			System.exit(2);
		}
		DeviceStandIn device = new DeviceStandIn(product, port, table);
		System.out.println(product + " (" + device.mImage.fields.size() + " table fields) listening on 127.0.0.1:"
				+ device.getPort());
		if (serial != null) {
			device.serveSerial(serial);
			System.out.println("Modbus RTU, unit id 1, on " + serial);
		}
		System.out.println(help());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) {
				System.out.println(device.command(line));
			}
		}
		// Standard input closed (e.g. started in the background): keep serving.
		Thread.currentThread().join();
	}
}
