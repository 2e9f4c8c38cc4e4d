/*
 * Parses a comma-separated device table from a stream, once, in the constructor, into a tree of
 * group, subgroup and field objects plus lookup maps. The first column of each line picks the row
 * kind, and lines whose kind looks up as UNDEFINED are skipped. A GROUP row becomes the current
 * group and clears the current subgroup. A SUBGROUP row is attached to the current group, and a
 * FIELD row to the current subgroup, or to the group when there is none, so row order matters.
 * Fields are also indexed by address and by lower-cased name. An exception that reaches the outer
 * handler only gets logged and ends loading, leaving whatever rows were built.
 */
package com.garvolin.lib.modbus.table;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.spec.MbModbusType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MbTable {

	static final Logger LOG = Logger.getLogger(MbTable.class);

	private final String mDeviceName;

	/**
	 * Holds one field per decoded address; a later field with the same address replaces the
	 * earlier one here but stays in the lists.
	 */
	private Map<Integer, MbField> mMapAddresses = new HashMap<Integer, MbField>();
	/**
	 * Keyed by lower-cased name, so names differing only in case collide and the last one read
	 * wins.
	 */
	private Map<String, MbField> mMapNames = new HashMap<String, MbField>();
	/**
	 * Holds top-level groups only; subgroups and fields are reachable through each group's
	 * children.
	 */
	private List<MbField> mGrouppedFields = new ArrayList<MbField>();
	private List<MbField> mAllFields = new ArrayList<MbField>();
	/**
	 * Holds fields only, never groups or subgroups, in table order.
	 */
	private List<MbField> mReadableFields = new ArrayList<MbField>();

	public MbTable(String deviceName, InputStream is) {
		mDeviceName = deviceName;
		loadTableFromIs(is);
	}

	private void loadTableFromIs(InputStream is) {
		try {

			String line = null;
			String[] split = null;
			MbField group = null, subgroup = null;


			// The reader decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while((line = br.readLine()) != null) {
				// The split has no quoting, so a comma inside a name splits it. String.split also
				// drops trailing empty columns, so short rows have fewer entries, which is why
				// most later columns are read inside try blocks.
				split = line.split(",");

				for(int i=0 ; i<split.length ; ++i) {
					// Escapes are decoded before trimming, so a decoded whitespace character at
					// either end is trimmed too.
					split[i] = processUnicodeChars(split[i]);
					split[i] = split[i].trim();
				}

				final MbFieldType fieldType = MbFieldType.lookup(split[COL_IDX_TYPE]);
				if(fieldType==MbFieldType.UNDEFINED) {
					continue;
				}

				int address = 0;
				try {
					// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal: "0x10"
					// gives 16 and "010" gives 8; a missing or bad value leaves 0.
					address = Integer.decode(split[COL_IDX_ADDR]);
				}
				catch (Exception e) { }
				final MbModbusType modbusType = MbModbusType.lookup(split[COL_IDX_OBJ_TYPE]);
				final MbUserType userType = MbUserType.lookup(split[COL_IDX_USR_TYPE]);
				final List<MbAttribute> attributes = new ArrayList<>();
				// The regex "[|]" is needed because a bare | would mean alternation; names that
				// look up as UNDEFINED are dropped.
				for(final String attributeString : split[COL_IDX_ATTRIBUTE].split("[|]")) {
					final MbAttribute attribute = MbAttribute.lookup(attributeString.trim());
					if(attribute!=MbAttribute.UNDEFINED) {
						attributes.add(attribute);
					}
				}


				// Step, min and max each default to 0 when the column is missing or not numeric.
				double userValueStep = 0;
				try {
					userValueStep = Double.parseDouble(split[COL_IDX_USR_VALUE_STEP]);
				}
				catch (Exception e) { }

				double userValueMin = 0;
				try {
					userValueMin = Double.parseDouble(split[COL_IDX_USER_VALUE_MIN]);
				}
				catch (Exception e) { }

				double userValueMax = 0;
				try {
					userValueMax = Double.parseDouble(split[COL_IDX_USER_VALUE_MAX]);
				}
				catch (Exception e) { }

				String name = "";
				try {
					name = split[COL_IDX_NAME];
				}
				catch (Exception e) {
					LOG.info(e);
				}

				String unit = "";
				try {
					unit = split[COL_IDX_UNIT];
				}
				catch (Exception e) { }

				Map<Integer, MbStringMapEntry> stringsMap = new HashMap<Integer, MbStringMapEntry>();

				if(userType==MbUserType.STRING_MAP || userType==MbUserType.BITFIELD || attributes.contains(MbAttribute.HAS_LOG_VALUE2_FORMATTER)) {
					// Pairs of value and label start at column 10. Reading stops at the first
					// column that is not a decodable integer or lacks a label after it, so
					// ",0,Off,1,On" gives {0=Off, 1=On}; 1024 caps the scan.
					for(int col=COL_IDX_STRING_MAP ; col<1024 ; ) {
						// check if entry begins with a number
						try {
							int value = Integer.decode(split[col]);
							stringsMap.put(value, new MbStringMapEntry(value, split[col+1]));
							col += 2;
						}
						catch(Exception e) {
							break;
						}
					}
				}

				switch (fieldType) {
				case GROUP: {
						// For device "pump" and name "Main settings" the key is
						// "pump.group.Main.settings".
						String key = mDeviceName + ".group." + nameFieldCleaner(name);
						group = new MbFieldGroup(fieldType, address, userType, attributes, key,
								userValueStep, userValueMin, userValueMax, name, unit,
								stringsMap, null);
						// Clearing the subgroup stops fields under the new group from attaching to
						// the previous group's subgroup.
						subgroup = null;
						mGrouppedFields.add(group);
						mAllFields.add(group);
					}
					break;

				case SUBGROUP: {
						String key = mDeviceName + ".subgroup." + nameFieldCleaner(name);
						// A subgroup row that comes before any group is dropped.
						if(null!=group) {
							subgroup = new MbFieldSubGroup(fieldType, address, userType, attributes, key,
									userValueStep, userValueMin, userValueMax, name, unit,
									stringsMap, group);
							group.getChildren().add(subgroup);
							mAllFields.add(subgroup);
						}
					}
					break;

				case FIELD: {
						// The key uses the raw address text, not the decoded number, for example
						// "pump.0x10.Flow.rate".
						String key = mDeviceName + "." + split[COL_IDX_ADDR] + "." + nameFieldCleaner(name);
						MbField parent = null;
						if(null!=subgroup) {
							parent = subgroup;
						}
						else if(null!=group) {
							parent = group;
						}

						// A field row that comes before any group is dropped.
						if(null!=parent) {
							MbField field = null;
							switch(modbusType) {
							case COIL:
								// Coils and discrete inputs are forced to the range 0 to 1,
								// whatever the table states.
								userValueMin=0;
								userValueMax=1;
								field = new MbFieldCoil(fieldType, address, userType, attributes, key,
										userValueStep, userValueMin, userValueMax, name, unit,
										stringsMap, parent);
								break;

							case DISC_IN:
								userValueMin=0;
								userValueMax=1;
								field = new MbFieldDiscIn(fieldType, address, userType, attributes, key,
										userValueStep, userValueMin, userValueMax, name, unit,
										stringsMap, parent);
								break;

							case HOLD_REG:
								field = new MbFieldHoldReg(fieldType, address, userType, attributes, key,
										userValueStep, userValueMin, userValueMax, name, unit,
										stringsMap, parent);
								break;

							case IN_REG:
								field = new MbFieldInReg(fieldType, address, userType, attributes, key,
										userValueStep, userValueMin, userValueMax, name, unit,
										stringsMap, parent);
								break;

							// Other Modbus types produce no field, so the row is dropped.
							default:
								field = null;
								break;
							}

							if(null!=field) {
								mMapNames.put(field.getName().toLowerCase(), field);
								mMapAddresses.put(field.getAddress(), field);
								parent.getChildren().add(field);
								mReadableFields.add(field);
								mAllFields.add(field);
							}
						}
					}
					break;

				default:
					break;
				}
			}

			br.close();
		}
		catch (Exception e) {
			LOG.info(e);
		}
	}

	private String processUnicodeChars(String str) {
		String result = "";
		while(true) {
			int idx = str.indexOf("\\u");
			if(idx<0) {
				result += str;
				break;
			}
			result += str.substring(0, idx);
			str = str.substring(idx);
			int value = Integer.parseInt(str.substring(2, 6), 16);
			String unicode = new String(Character.toChars(value));
			result += unicode;
			if(str.length() > 6) {
				str = str.substring(6);
			}
			else {
				break;
			}
		}
		return result;
	}

	/**
	 * Drops space-separated fragments that contain '<' and lone '-' fragments. It then removes '.'
	 * and '%', turns '/' into '.', and joins the rest with '.': "Temp. in/out - <x>" gives
	 * "Temp.in.out". If every fragment is dropped, substring(0, -1) throws and loading ends.
	 */
	private String nameFieldCleaner(String name) {
		String[] nameFragments = name.split(" ");
		String cleanName = "";
		for(String nameFragment : nameFragments) {
			if(nameFragment.contains("<") || (nameFragment.contains("-") && nameFragment.length() == 1)) {
				continue;
			}
			nameFragment = nameFragment.replace(".", "");
			nameFragment = nameFragment.replace("/", ".");
			nameFragment = nameFragment.replace("%", "");
			cleanName = cleanName + nameFragment + ".";
		}
		return cleanName.substring(0, cleanName.length() - 1);
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * The returned list cannot be changed, but the group objects and their children lists are
	 * shared.
	 */
	public List<MbField> getGroupedFields() {
		return Collections.unmodifiableList(mGrouppedFields);
	}

	public List<MbField> getAllFields() {
		return Collections.unmodifiableList(mAllFields);
	}

	public List<MbField> getReadableFields() {
		return Collections.unmodifiableList(mReadableFields);
	}

	public MbField getFieldFromAddress(int address) {
		return mMapAddresses.get(address);
	}

	public MbField getFieldFromName(String name) {
		return mMapNames.get(name.toLowerCase());
	}

	/**
	 * Returns the field only when both lookups yield the same object; if either is missing or they
	 * differ, the result is null.
	 */
	public MbField getFieldFromAddressAndName(int address, String name) {
		MbField fieldByAddress = getFieldFromAddress(address);
		MbField fieldByName = getFieldFromName(name);
		if(fieldByName!=fieldByAddress) {
			return null;
		}
		return fieldByName;
	}

	/**
	 * Column positions in each table row; every column from index 10 on holds string map pairs.
	 */
	private static final int COL_IDX_TYPE = 0;
	private static final int COL_IDX_ADDR = 1;
	private static final int COL_IDX_OBJ_TYPE = 2;
	private static final int COL_IDX_USR_TYPE = 3;
	private static final int COL_IDX_ATTRIBUTE = 4;
	private static final int COL_IDX_USR_VALUE_STEP = 5;
	private static final int COL_IDX_USER_VALUE_MIN = 6;
	private static final int COL_IDX_USER_VALUE_MAX = 7;
	private static final int COL_IDX_NAME = 8;
	private static final int COL_IDX_UNIT = 9;
	private static final int COL_IDX_STRING_MAP = 10;
}
