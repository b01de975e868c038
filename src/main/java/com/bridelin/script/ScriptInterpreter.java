/*
 * Runs a compact bytecode where every statement and every expression starts with an opcode byte
 * and reads its operands from the same stream in order, so each case must consume exactly its own
 * bytes for the next one to line up. executeBlock walks statements and recurses into
 * length-prefixed sub-readers for branches, loops and function bodies. readValue evaluates
 * expressions recursively, and the small to* helpers coerce any result to text, number, boolean,
 * bytes or table. Variables, storage, I/O and device state sit behind abstract hooks that a
 * subclass supplies. The public entry points wrap a byte array in a DataReader and start either a
 * statement block or one expression; callFunction runs a byte[] value as a function between
 * beginScope and endScope.
 */
package com.bridelin.script;

import com.bridelin.codec.Hex;
import com.bridelin.crypto.digest.BlockDigest;
import com.bridelin.crypto.digest.DefaultDigest;
import com.bridelin.crypto.digest.Digest;
import com.bridelin.crypto.digest.Sha1Hash;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ByteSliceStream;
import com.bridelin.util.DataReader;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.DelimiterParser;
import com.bridelin.util.ImageSize;
import com.bridelin.util.PowerMath;
import com.bridelin.util.StringUtils;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Interprets compiled script bytecode: statements are run by executeBlock,
 * expressions are evaluated by readValue.
 */
public abstract class ScriptInterpreter {

	/**
	 * When true, mergeTables throws on a mode it does not know; when false, such keys end up with
	 * the second table's value.
	 */
	private final boolean strictMerge;

	/**
	 * Decides whether opcode -44 fills its salt from SALT_RANDOM or keeps the fresh array as
	 * allocated.
	 */
	private final boolean fixedSalt;

	/**
	 * Non-null only while applyTable runs. During that time every global read by opcode 13 records
	 * its name and every clock read by opcode -30 adds a new marker object, and the collected
	 * table then goes to storeTable.
	 */
	private Hashtable seenObjects = null;

	/**
	 * Shared by all instances and used only for the encryption salt of opcode -44.
	 */
	private static final SecureRandom SALT_RANDOM = new SecureRandom();

	public ScriptInterpreter(boolean strictMerge, boolean fixedSalt) {
		this.strictMerge = strictMerge;
		this.fixedSalt = fixedSalt;
	}

	/**
	 * Rounds half away from zero by moving 0.5 toward the value's sign before the truncating cast:
	 * 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. Zero is cast directly.
	 */
	private static long toRoundedLong(double value) {
		return (value > 0.0D) ? (long) (value + 0.5D) : ((value < 0.0D) ? (long) (value - 0.5D)
				: (long) value);
	}

	/**
	 * Rounds to 7 decimal places, half away from zero. A value too large for that many places in
	 * a long is returned as it is.
	 */
	private static double toRoundedDecimal(double value) {
		// Example: 1.23456789 scales to 12345678.9, rounds to 12345679 and divides back to
		// 1.2345679.
		return (Math.abs(value * 1E07) < Long.MAX_VALUE) ? toRoundedLong(value * 1E07) / 1E07 : value;
	}

	/**
	 * Runs statements until the stream ends or a return statement is hit.
	 */
	private ExecutionResult executeBlock(DataReader reader) {
		// Any failure, including checked exceptions from the reader or from Thread.sleep, leaves
		// through rethrow unwrapped, so callers see the original exception type.
		try {
			// Counts completed statements and is used only in the error message for an unknown
			// opcode.
			int statementIndex = 0;
			while (reader.available() > 0) {
				int op = reader.readByte();
				switch (op) {
					case 2: {
						// The value is evaluated before the target is read. The stream therefore
						// holds the expression, then a target byte (12 temporary register, 13
						// global name, 14 local register), then the key path that writeNestedValue
						// consumes.
						Object value = readValue(reader);
						byte target = reader.readByte();
						switch (target) {
							case 12: {
								short register = reader.readShort();
								// writeNestedValue gets the register's current value, so an
								// assignment through keys updates that table in place of replacing
								// it; with an empty path the register simply takes the value.
								setTemporaryVariableValue(register, writeNestedValue(reader, getTemporaryVariableValue(register), value));
								break;
							}
							case 13: {
								String name = Serializer.readNonNullString(reader);
								setGlobalVariableValue(name, writeNestedValue(reader, getGlobalVariableValue(name), value));
								// Only global assignments are announced through
								// notifyGlobalChanged; register writes are not.
								notifyGlobalChanged(name);
								break;
							}
							case 14: {
								short register = reader.readShort();
								setLocalVariableValue(register, writeNestedValue(reader, getLocalVariableValue(register), value));
								break;
							}
							default:
								throw new IllegalArgumentException("var assignment  " + (int) target);
						}
						break;
					}
					case 15: {
						// for each key of a table
						short register = reader.readShort();
						// The table is evaluated once, before the loop, so the keys are fixed when
						// iteration starts. Each key goes into the temporary register before the
						// body runs.
						Hashtable table = readTable(reader);
						int length = reader.readUnsignedShort();
						// The body gets its own sub-reader and the outer reader skips past it at
						// once, so after the loop the outer stream resumes at the next statement
						// whatever the body did.
						DataReader body = reader.subReader(length);
						int bodyStart = body.getPosition();
						reader.skipBytes(length);
						Enumeration keys = ArrayUtils.copyEnumeration(table.keys());
						while (keys.hasMoreElements()) {
							setTemporaryVariableValue(register, keys.nextElement());
							// Rewinding to bodyStart lets the same body bytes run once per key; an
							// empty table runs the body zero times.
							body.setPosition(bodyStart);
							ExecutionResult inner = executeBlock(body);
							// A return inside the body ends the loop and is passed outward
							// unchanged, up to callFunction or runBytecode.
							if (inner.isReturn())
								return inner;
						}
						break;
					}
					case 16: {
						// if / else: the first block runs when the condition holds, the second otherwise
						boolean condition = readBool(reader);
						// Both branches are always present, each with its own length prefix, and
						// only the one matching the condition runs. With a false condition, branch
						// 0 is skipped unread and branch 1 runs.
						for (int branch = 0; branch < 2; branch++) {
							int length = reader.readUnsignedShort();
							if ((branch == 0) == condition) {
								ExecutionResult inner = executeBlock(reader.subReader(length));
								if (inner.isReturn())
									return inner;
							}
							// Skipping after running keeps the outer position right, because the
							// branch ran on a sub-reader and not on reader itself.
							reader.skipBytes(length);
						}
						break;
					}
					// A call used as a statement; its result is dropped.
					case 17:
						readCall(reader);
						break;
					case 19:
						// The value travels back as an ExecutionResult marked as a return, so
						// every enclosing block and loop stops at once.
						return new ExecutionResult(readValue(reader), true);
					case 36: {
						// while loop
						short conditionLength = reader.readShort();
						DataReader condition = reader.subReader(conditionLength);
						int conditionStart = condition.getPosition();
						reader.skipBytes(conditionLength);
						int bodyLength = reader.readUnsignedShort();
						DataReader body = reader.subReader(bodyLength);
						int bodyStart = body.getPosition();
						reader.skipBytes(bodyLength);
						while (true) {
							// The condition is evaluated again from its start on every pass, so
							// changes made by the body are seen; a condition that is false at
							// first runs the body zero times.
							condition.setPosition(conditionStart);
							if (!readBool(condition))
								break;
							body.setPosition(bodyStart);
							ExecutionResult inner = executeBlock(body);
							if (inner.isReturn())
								return inner;
						}
						break;
					}
					case 37: {
						// for each key of a table, in sorted order
						boolean order = reader.readBoolean();
						short register = reader.readShort();
						String[] keys = ArrayUtils.sortKeys(readTable(reader), order);
						int length = reader.readUnsignedShort();
						DataReader body = reader.subReader(length);
						int bodyStart = body.getPosition();
						reader.skipBytes(length);
						for (String key : keys) {
							setTemporaryVariableValue(register, key);
							body.setPosition(bodyStart);
							ExecutionResult inner = executeBlock(body);
							if (inner.isReturn())
								return inner;
						}
						break;
					}
					case 38:
						// Java evaluates arguments left to right, so in this and the following
						// hook statements the operands appear in the stream in parameter order;
						// here the register comes first, then the data.
						setAnswerValueData((short) readLong(reader), null, readByteArray(reader));
						break;
					case 39:
						setAnswerValueDataByClientKey((short) readLong(reader), readText(reader), null, readByteArray(reader));
						break;
					case 40:
						setPlaceholder(readText(reader), readText(reader));
						break;
					case 41:
						clearAnswerValues();
						break;
					case 42:
						triggerOnlineSync();
						break;
					case 43:
						flush();
						break;
					case 44:
						// readNullableText gives null for a null value, and toText then turns that
						// into an empty string, so the hook gets text here.
						setAnswerValueData((short) readLong(reader), toText(readNullableText(reader)), (byte[]) null);
						break;
					case 45:
						setAnswerValueDataByClientKey((short) readLong(reader), readText(reader), toText(readText(reader)),
								(byte[]) null);
						break;
					case 46:
						setRegisterTable((short) readLong(reader), readTable(reader));
						break;
					case 47:
						setNamedText((short) readLong(reader), readText(reader), readText(reader));
						break;
					case 48:
						setNamedTable((short) readLong(reader), readNullableText(reader), readTable(reader));
						break;
					case 49:
						setNamedTriple((short) readLong(reader), readNullableText(reader), readText(reader),
								readText(reader));
						break;
					case 50:
						logMessage(readText(reader));
						break;
					case 51:
						removeGlobal(readNullableText(reader));
						break;
					case 52:
						setData(readLong(reader), readByteArray(reader));
						break;
					case 59:
						// An interrupt surfaces as InterruptedException and leaves through the
						// catch below.
						Thread.sleep(readLong(reader));
						break;
					case 60:
						writeProperties(readText(reader), readTable(reader));
						break;
					case 61:
						writeProperty(readText(reader), readText(reader), readText(reader));
						break;
					case 62:
						setNamedValue((short) readLong(reader), null, readValue(reader));
						break;
					case 63:
						setNamedByte((short) readLong(reader), readNullableText(reader),
								(byte) readLong(reader));
						break;
					case 64:
						setLabel2((short) readLong(reader), readNullableText(reader));
						break;
					case 65:
						stopTimer();
						break;
					case 66:
						setNamedBytes((short) readLong(reader), readNullableText(reader),
								(byte) readLong(reader), (byte) readLong(reader),
								(byte) readLong(reader), (byte) readLong(reader));
						break;
					case 67:
						setLabel((short) readLong(reader), readNullableText(reader));
						break;
					case 68:
						setRegisterByte((short) readLong(reader), (byte) readLong(reader));
						break;
					case 69:
						setNamedFlag((short) readLong(reader), readNullableText(reader),
								(byte) readLong(reader));
						break;
					case 70:
						closeConnection((short) readLong(reader));
						break;
					case 71:
						writeTextToStream((short) readLong(reader), readText(reader), null);
						break;
					case 72:
						writeTextToStream((short) readLong(reader), readText(reader), readText(reader));
						break;
					case 73:
						// Opcodes 73 and 74 append a newline to the text and otherwise match 71
						// and 72.
						writeTextToStream((short) readLong(reader), readText(reader) + "\n", null);
						break;
					case 74:
						writeTextToStream((short) readLong(reader), readText(reader) + "\n", readText(reader));
						break;
					case 75:
						setRegisterData((short) readLong(reader), readByteArray(reader));
						break;
					case 76:
						startTimer();
						break;
					case 77:
						setNamedValue((short) readLong(reader), readNullableText(reader), readValue(reader));
						break;
					case 80:
						writeDataContainer(readText(reader), readValue(reader), (short) readLong(reader));
						break;
					case 84:
						writeOnlineDataContainer(readText(reader), readValue(reader));
						break;
					case 86:
						resetTimers();
						break;
					case 90:
					case 91:
					case 92:
					case 93:
						// Opcodes 90-93 carry their operand in the opcode itself: disableMenuOption
						// receives 0 to 3. Opcodes 94-97 do the same for enableMenuOption.
						op -= 90;
						disableMenuOption((byte) op);
						break;
					case 94:
					case 95:
					case 96:
					case 97:
						op -= 94;
						enableMenuOption((byte) op);
						break;
					case 98:
						// Opcode 98 stores -1 without reading a value; 99 reads the value to
						// store.
						setGlobalShort(readText(reader), (short) -1);
						break;
					case 99:
						setGlobalShort(readText(reader), (short) readLong(reader));
						break;
					case 100:
						// Unlike opcode 2 with target 13, this write takes no key path and does
						// not call notifyGlobalChanged.
						setGlobalVariableValue(readText(reader), readValue(reader));
						break;
					case 110:
						setFlag(readBool(reader), readText(reader));
						break;
					case 111:
						popGlobal(readText(reader));
						break;
					default:
						throw new IllegalArgumentException("Unknown Assignment " + statementIndex + ": " + op);
				}
				statementIndex++;
			}
			// Reaching the end of the stream yields a non-return result with a null value.
			return new ExecutionResult(null, false);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Returns null unless the array holds exactly length bytes. littleEndian puts bytes[0] lowest:
	 * {0x01, 0x02} gives 513 little-endian and 258 big-endian. When signed, the top bit of the most
	 * significant byte is the sign: {0xFF, 0x7F} gives 32767 little-endian and -129 big-endian.
	 */
	private static Long bytesToLong(byte[] bytes, int length, boolean signed, boolean littleEndian) {
		Long result;
		if (bytes.length != length) {
			result = null;
		} else {
			long value = 0L;
			for (int index = 0; index < length; index++) {
				int position = littleEndian ? index : (length - 1 - index);
				long part = bytes[index] & 0xFF;
				// Only the most significant byte is sign-extended, and only below 8 bytes, because
				// at 8 bytes its top bit already lands in bit 63.
				if (position == length - 1 && signed && length < 8 && (0x80L & part) != 0L)
					part |= 0xFFFFFFFFFFFFFF00L;
				// Each byte is shifted to bit offset position times 8 and ORed in, so a
				// sign-extended top byte also fills every higher bit.
				value = part << (position << 3) | value;
			}
			result = new Long(value);
		}
		return result;
	}

	/**
	 * Follows a key path stored as repeated flag 1 plus key expression and ended by flag 0. A null
	 * key, or a step onto a value that is not a table, makes the result null, but the loop still
	 * reads every remaining key so the stream stays aligned. Keys are matched by their text, so
	 * the Long key 1 finds the entry "1".
	 */
	private Object readNestedValue(DataReader reader, Object root) throws IOException {
		Object object = root;
		while (readFlag(reader)) {
			Object subKey = readValue(reader);
			if (subKey != null && object instanceof Hashtable) {
				object = ((Hashtable) object).get(toText(subKey));
			} else {
				object = null;
			}
		}
		return object;
	}

	/**
	 * Stores a value at the key path read from the stream and returns the updated container.
	 */
	private Object writeNestedValue(DataReader reader, Object current, Object value) throws IOException {
		// Uses the same flag-and-key layout as readNestedValue, one recursion per key. Example:
		// path a, b with value 5 into null yields {a:{b:5}}. Assigning null along the same path
		// into {a:{b:5}} removes b; the emptied inner table becomes null, so a is removed too and
		// the whole result is null.
		if (readFlag(reader)) {
			Object key = readValue(reader);
			if (key != null) {
				Hashtable table;
				// A current value that is not a table is replaced by a new table, so writing
				// through a key turns a scalar variable into a table.
				if (current instanceof Hashtable) {
					table = (Hashtable) current;
				} else {
					table = new Hashtable();
				}
				current = table;
				String keyName = toText(key);
				Object child = writeNestedValue(reader, table.get(keyName), value);
				if (child == null) {
					table.remove(keyName);
				} else {
					table.put(keyName, child);
				}
				// Returning null for an emptied table lets the parent level remove its key as
				// well, so assignments leave no empty tables behind.
				if (table.size() <= 0) {
					current = null;
				}
			} else {
				// With a null key the rest of the path is still consumed, but nothing is written
				// and current comes back unchanged.
				writeNestedValue(reader, null, null);
			}
		} else if (value instanceof Hashtable) {
			// A table value passes through ArrayUtils.deepCopy before it is stored.
			current = ArrayUtils.deepCopy((Hashtable) value);
		} else {
			current = value;
		}
		return current;
	}

	/**
	 * Reads path as keys by depth: "0" for the top level, "1" for the next, and so on. Where a
	 * depth has a key it steps into that entry; where it has none it maps over every entry of the
	 * current table at the next depth and drops null results. Example: {x:{v:1}, y:{v:2}} with
	 * path {"1":"v"} gives {x:1, y:2}. A value that is not a table is returned as it is.
	 */
	private static Object resolveNested(Object value, Hashtable path, int depth) {
		while (value instanceof Hashtable) {
			Hashtable table = toTable(value);
			String key = toNullableString(path.get(Integer.toString(depth)));
			if (key != null) {
				value = table.get(key);
				depth++;
				continue;
			}
			Hashtable result = new Hashtable();
			value = result;
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				Object entryKey = keys.nextElement();
				Object entryValue = resolveNested(table.get(entryKey), path, depth + 1);
				if (entryValue != null)
					result.put(entryKey, entryValue);
			}
			break;
		}
		return value;
	}

	/**
	 * Null and tables become "", byte arrays are decoded as UTF-8, and Doubles go through
	 * formatDecimal with "*0.0*", which keeps at least one fraction digit and at most seven.
	 * Everything else uses toString.
	 */
	public static String toText(Object value) {
		return (value == null || value instanceof Hashtable) ? "" : ((value instanceof byte[]) ? StringUtils.bytesToUtf8String((byte[]) value) : ((value instanceof Double) ? formatDecimal("*0.0*", ((Double) value)
				.doubleValue()) : value.toString()));
	}

	/**
	 * Formats a number by a pattern: '*' allows any number of digits, '?' marks
	 * digits that are padded with spaces instead of zeros.
	 */
	private static String formatDecimal(String pattern, double value) {
		// NaN and infinities give an empty string.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "";
		StringBuffer buffer = new StringBuffer();
		String integerPattern = null;
		String fractionPattern = null;
		char separator = '\0';
		// The first '.' or ',' splits the pattern into integer and fraction parts and is also the
		// separator written to the output. A pattern without one has no fraction part.
		for (int index = 0; index < pattern.length(); index++) {
			char ch = pattern.charAt(index);
			if (ch == '.' || ch == ',') {
				separator = ch;
				fractionPattern = pattern.substring(index + 1);
				integerPattern = pattern.substring(0, index);
				break;
			}
		}
		if (integerPattern != null || fractionPattern != null)
			pattern = integerPattern;
		// A leading '*' lets the integer part grow past the pattern's width, and the '*' itself is
		// not counted as a digit, so "*0" shows any number of digits but at least one.
		boolean unlimitedInteger = pattern == null || pattern.startsWith("*");
		int integerDigits = (pattern == null) ? 0 : pattern.length();
		if (unlimitedInteger)
			integerDigits--;
		// The number of '?' marks is the length lost by deleting every '?' from the pattern.
		int optionalInteger = (pattern == null) ? 0 : (pattern.length() - StringUtils.replaceAll(pattern, "?", "").length());
		int fractionDigits = (fractionPattern == null) ? 0 : fractionPattern.length();
		int optionalFraction = (fractionPattern == null) ? 0 : (fractionPattern.length() - StringUtils.replaceAll(fractionPattern, "?", "").length());
		// A trailing '*' in the fraction allows up to 7 places, as many as the value itself needs.
		int maxFraction = (fractionPattern != null && fractionPattern.endsWith("*")) ? 7 : 0;
		if (maxFraction > 0) {
			// The places the value needs are read from its own text. For 1.5E-5 the mantissa "1.5"
			// has one decimal and the exponent adds five, giving 6. For 1.0E-5 the trailing zero
			// is no real decimal, so the exponent is raised to -4 and 1 - (-4) gives 5.
			String text = "" + value;
			int exponent = 0;
			int exponentIndex = text.toUpperCase().indexOf("E");
			if (exponentIndex >= 0) {
				String mantissa = text.substring(0, exponentIndex);
				String exponentText = text.substring(exponentIndex + 1);
				text = mantissa;
				try {
					exponent = Integer.parseInt(exponentText);
					if (exponent < 0 && text.endsWith("0"))
						exponent++;
				} catch (NumberFormatException numberFormatException) {
				}
			}
			String decimals = "";
			for (int index = 0; index < text.length(); index++) {
				char ch = text.charAt(index);
				if (ch == '.' || ch == ',') {
					decimals = text.substring(index + 1);
					break;
				}
			}
			// Keeps at least the pattern's fixed places, which is its fraction length less the
			// '*', and at most 7.
			fractionDigits = Math.max(Math.min(maxFraction, decimals.length() - exponent), fractionDigits - 1);
		}
		int precision = Math.max(fractionDigits, maxFraction);
		// Fewer places where the scaled value would outgrow what a double holds exactly; the
		// fraction is padded with zeros back to the pattern's places.
		while (precision > 0 && Math.abs(value) * PowerMath.pow(10.0D, precision) >= 9.007199254740992E15)
			precision--;
		// Adds half a unit of the last place plus a small bias, away from zero, then scales and
		// truncates. Rounding is thus half away from zero: with pattern "0.0", 1.25 becomes 13
		// scaled and 1.3 shown.
		long scaled = (long) ((((value > 0.0D) ? (0.5D * PowerMath.pow(10.0D, -precision) + 5e-09D)
				: (-(0.5D * PowerMath.pow(10.0D, -precision)) - 5e-09D)) + value) * PowerMath.pow(10.0D, precision));
		double rounded = scaled / PowerMath.pow(10.0D, precision);
		String sign = null;
		if (rounded < 0.0D)
			sign = "-";
		// Digits supplies the integer part's digit strings; the loop below fills the fixed-width
		// positions from the right, one per pattern digit.
		Digits digits = new Digits((long) rounded);
		Vector parts = new Vector();
		for (int index = 0; index < integerDigits; index++) {
			String digit = digits.next();
			if (digit != null) {
				// In the '?' zone, a 0 that is the last remaining digit is printed as a space.
				if (index >= integerDigits - optionalInteger && digit.endsWith("0") && !digits.hasMore()) {
					parts.insertElementAt(" ", 0);
				} else {
					parts.insertElementAt(digit, 0);
				}
			} else if (index >= integerDigits - optionalInteger) {
				if (sign != null) {
					parts.insertElementAt(sign, 0);
					sign = null;
				} else {
					parts.insertElementAt(" ", 0);
				}
			} else {
				parts.insertElementAt("0", 0);
			}
		}
		// With a leading '*', digits beyond the fixed width are prepended; a zero integer part
		// adds nothing here.
		if ((long) rounded != 0L && unlimitedInteger) {
			String digit;
			while ((digit = digits.next()) != null) {
				parts.insertElementAt(digit, 0);
			}
		}
		// A sign not yet placed in a '?' slot goes in front of everything.
		if (sign != null)
			parts.insertElementAt(sign, 0);
		for (int index = 0; index < parts.size(); index++)
			buffer.append(parts.elementAt(index));
		if (fractionDigits > 0) {
			buffer.append("" + separator);
			// The fraction is the scaled remainder, left-padded to precision places and then
			// widened with zeros to the pattern's places.
			String fraction = StringUtils.padLeft(precision,
					"" + Math.abs((long) (scaled % PowerMath.pow(10.0D, precision))));
			while (fraction.length() < fractionDigits)
				fraction = fraction + "0";
			// With a trailing '*', trailing zeros are trimmed, but never below the pattern's fixed
			// places.
			while (maxFraction > 0 && fraction.length() > fractionDigits && fraction.endsWith("0"))
				fraction = fraction.substring(0, fraction.length() - 1);
			int removed = 0;
			// Each '?' in the fraction turns one trailing zero into a trailing space, so the width
			// stays the same.
			for (int index = 0; index < optionalFraction; index++) {
				if (fraction.endsWith("0")) {
					fraction = fraction.substring(0, fraction.length() - 1);
					removed++;
				}
			}
			for (int index = 0; index < removed; index++)
				fraction = fraction + " ";
			buffer.append(fraction);
		}
		return buffer.toString();
	}

	/**
	 * Returns the segment of the text before the separator, after skipping the given number of separators.
	 */
	private static String substringBefore(String text, String separator, long skip) {
		// Example: with separator "," and text "a,b,c", skip 0 gives "a", skip 1 gives "b", skip 2
		// gives "c" (the last segment, with no separator after it) and skip 3 gives null. Text
		// without the separator comes back whole only when skip is 0.
		int index;
		while (true) {
			index = text.indexOf(separator);
			if (index < 0) {
				if (skip != 0L)
					text = null;
				return text;
			}
			if (skip == 0L)
				break;
			text = text.substring(index + separator.length());
			skip--;
		}
		return text.substring(0, index);
	}

	/**
	 * Writes each entry as quoted key, key separator and quoted value, joins entries with
	 * entrySeparator and wraps them in open and close. Nested tables are written recursively with
	 * the same delimiters and are not quoted, and null delimiters are left out. Example: {a:"1"}
	 * with {, :, comma, } and a double quote gives {"a":"1"}. Entry order follows the Hashtable's
	 * enumeration, and every key must be a String because of the cast.
	 */
	private static String serializeTable(Hashtable table, String open, String keyValueSeparator,
										 String entrySeparator, String close, String quote) {
		StringBuffer buffer = new StringBuffer();
		if (open != null)
			buffer.append(open);
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = table.get(key);
			buffer.append(wrapWith(key, quote));
			if (keyValueSeparator != null)
				buffer.append(keyValueSeparator);
			if (value instanceof Hashtable) {
				buffer.append(serializeTable((Hashtable) value, open, keyValueSeparator, entrySeparator, close, quote));
			} else {
				buffer.append(wrapWith(toText(value), quote));
			}
			if (entrySeparator != null && keys.hasMoreElements())
				buffer.append(entrySeparator);
		}
		if (close != null)
			buffer.append(close);
		return buffer.toString();
	}

	/**
	 * Merges two tables; keys present in both are combined by the mode
	 * (-1 sum, -2 product, -3 concatenation, -6 keep the first).
	 */
	private Hashtable mergeTables(Hashtable first, Hashtable second, short mode) {
		// Sums and products are stored as text from String.valueOf, so {a:1} and {a:2} under -1
		// give {a:"3.0"}. Keys found in only one table are copied unchanged.
		Hashtable merged = new Hashtable();
		Enumeration keys = first.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// Mode -6 skips combining, so the first table's value stands and the second loop adds
			// only the keys the first lacks.
			if (mode != -6 && second.containsKey(key)) {
				Object v1 = first.get(key);
				Object v2 = second.get(key);
				switch (mode) {
					case -3:
						merged.put(key, toText(v1).concat(toText(v2)));
						continue;
					case -2: {
						double d1 = toDouble(v1);
						merged.put(key, String.valueOf(toDouble(v2) * d1));
						continue;
					}
					case -1: {
						double d1 = toDouble(v1);
						merged.put(key, String.valueOf(toDouble(v2) + d1));
						continue;
					}
					default:
						if (strictMerge) {
							throw new IllegalArgumentException("Trying to merge arrays but encountered an unknown merge mode: "
									+ (int) mode);
						}
						// In non-strict mode an unknown mode leaves the key out here, so the
						// second loop fills it with the second table's value.
						continue;
				}
			}
			merged.put(key, first.get(key));
		}
		Enumeration secondKeys = second.keys();
		while (secondKeys.hasMoreElements()) {
			Object key = secondKeys.nextElement();
			if (!merged.containsKey(key))
				merged.put(key, second.get(key));
		}
		return merged;
	}

	/**
	 * Reads the one-byte markers that continue (1) or end (0) key paths and table literals; any
	 * other byte means the stream is out of step and evaluation stops with an exception.
	 */
	private static boolean readFlag(DataInput input) throws IOException {
		boolean flag;
		byte b = input.readByte();
		switch (b) {
			case 0:
				flag = false;
				break;
			case 1:
				flag = true;
				break;
			default:
				throw new IllegalArgumentException("END or PARA: " + (int) b);
		}
		return flag;
	}

	/**
	 * Picks a comparison by the first of these types found in either operand: Double, Long,
	 * Boolean, byte array, String, and otherwise equals. So Long 2 equals String "2.0", because
	 * the text is read as a number and truncated, and Double 2.0 equals "2". Two nulls are equal;
	 * null never equals a non-null value.
	 */
	private static boolean valuesEqual(Object v1, Object v2) {
		boolean equal;
		if (v1 != null && v2 != null) {
			if ((v1 instanceof Double) || (v2 instanceof Double)) {
				equal = (toDouble(v1) == toDouble(v2));
			} else if ((v1 instanceof Long) || (v2 instanceof Long)) {
				equal = (toLong(v1) == toLong(v2));
			} else if ((v1 instanceof Boolean) || (v2 instanceof Boolean)) {
				equal = (toBoolean(v1) == toBoolean(v2));
			} else if ((v1 instanceof byte[]) || (v2 instanceof byte[])) {
				equal = ArrayUtils.equals(toByteArray(v1), toByteArray(v2));
			} else if ((v1 instanceof String) || (v2 instanceof String)) {
				equal = (toText(v1).equals(toText(v2)));
			} else {
				equal = v1.equals(v2);
			}
		} else {
			equal = (v1 == v2);
		}
		return equal;
	}

	/**
	 * Keeps only the low length bytes, laid out the way bytesToLong reads them: 258 in 2 bytes is
	 * {0x02, 0x01} little-endian and {0x01, 0x02} big-endian.
	 */
	private static byte[] longToBytes(long value, int length, boolean littleEndian) {
		byte[] bytes = new byte[length];
		for (int index = 0; index < length; index++) {
			int position = littleEndian ? index : (length - 1 - index);
			bytes[index] = (byte) (value >> (position << 3) & 0xFFL);
		}
		return bytes;
	}

	/**
	 * Evaluates one expression and coerces it through toText, so a null value becomes an empty
	 * string.
	 */
	private String readText(DataReader reader) throws IOException {
		return toText(readValue(reader));
	}

	/**
	 * Keys continue from the table's current size as "0", "1", .... A trailing separator adds an
	 * empty last entry, so "a,b," gives {0:"a", 1:"b", 2:""}. Text without the separator, or an
	 * empty separator, becomes a single entry.
	 */
	private static void splitIntoTable(String text, String separator, Hashtable table) {
		int index = (separator.length() > 0) ? text.indexOf(separator) : -1;
		if (index == -1) {
			table.put(Long.toString(table.size()), text);
		} else {
			while (index >= 0) {
				String part = text.substring(0, index);
				table.put(Long.toString(table.size()), part);
				// Each cut drops the part and the separator, so adjacent separators leave an empty
				// entry between them: "a,,b" gives {0:"a", 1:"", 2:"b"}.
				text = text.substring(index + separator.length());
				index = text.indexOf(separator);
				if (index == -1)
					table.put(Long.toString(table.size()), text);
			}
		}
	}

	/**
	 * Longs are true when non-zero, and other values only when their trimmed text is "true" in any
	 * case. A Double is not read as a number here, so 1.0 gives false, and null gives false too.
	 */
	private static boolean toBoolean(Object value) {
		boolean result = false;
		if (value != null)
			if (value instanceof Boolean) {
				result = ((Boolean) value).booleanValue();
			} else if (value instanceof Long) {
				result = (((Long) value).longValue() != 0L);
			} else {
				result = value.toString().trim().toLowerCase().equals("true");
			}
		return result;
	}

	/**
	 * Doubles truncate toward zero (2.9 gives 2, -2.9 gives -2) and true gives 1. Other values are
	 * parsed as a double and then truncated, so "2.9" gives 2; text that does not parse gives 0,
	 * as does null.
	 */
	private static long toLong(Object value) {
		long result = 0L;
		if (value != null)
			if (value instanceof Long) {
				result = ((Long) value).longValue();
			} else if (value instanceof Double) {
				result = ((Double) value).longValue();
			} else if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue())
					result = 1L;
			} else {
				try {
					result = (long) toDouble(value.toString().trim());
				} catch (Exception exception) {
				}
			}
		return result;
	}

	private String readNullableText(DataReader reader) throws IOException {
		return toNullableString(readValue(reader));
	}

	/**
	 * Text that does not parse yields 0.0 with no error, so arithmetic on bad input goes on with
	 * zero.
	 */
	private static double toDouble(Object value) {
		double result = 0.0D;
		if (value != null)
			if (value instanceof Long) {
				result = ((Long) value).doubleValue();
			} else if (value instanceof Double) {
				result = ((Double) value).doubleValue();
			} else if (value instanceof Boolean) {
				if (((Boolean) value).booleanValue())
					result = 1.0D;
			} else {
				try {
					result = Double.parseDouble(value.toString().trim());
				} catch (Exception exception) {
				}
			}
		return result;
	}

	private static String wrapWith(String text, String wrapper) {
		return wrapper + text + wrapper;
	}

	private byte[] readByteArray(DataReader reader) throws IOException {
		return toByteArray(readValue(reader));
	}

	private static String toNullableString(Object value) {
		return (value == null) ? null : toText(value);
	}

	private boolean readBool(DataReader reader) throws IOException {
		return toBoolean(readValue(reader));
	}

	private long readLong(DataReader reader) throws IOException {
		return toLong(readValue(reader));
	}

	/**
	 * Anything other than a byte array becomes the UTF-8 bytes of its toText text.
	 */
	private static byte[] toByteArray(Object value) {
		return (value instanceof byte[]) ? (byte[]) value : StringUtils.toUtf8Bytes(toText(value));
	}

	private double readDouble(DataReader reader) throws IOException {
		return toDouble(readValue(reader));
	}

	/**
	 * Values that are not tables, null included, become a new empty table, so table opcodes never
	 * see null; anything written to that table is not kept anywhere.
	 */
	private static Hashtable toTable(Object value) {
		return (value instanceof Hashtable) ? (Hashtable) value : new Hashtable();
	}

	private Hashtable readTable(DataReader reader) throws IOException {
		return toTable(readValue(reader));
	}

	/**
	 * Evaluates one expression from the stream.
	 */
	@SuppressWarnings("deprecation")
	private Object readValue(DataReader reader) throws IOException {
		// The opcode byte picks the case, and its operands follow in the order the case's calls
		// are written, since Java evaluates arguments left to right. An unknown opcode throws.
		byte b = reader.readByte();
		Object object;
		// The label lets opcodes 24 and 25 leave the whole switch from inside the nested switch on
		// a zero divisor, so object stays null.
		opcodes:
		switch (b) {
			case -128:
				// Operands are the byte array and then the signed flag; one byte has no byte
				// order, so littleEndian is fixed. An array of the wrong length gives null.
				object = bytesToLong(readByteArray(reader), 1, readBool(reader), true);
				break;
			case -127:
				object = bytesToLong(readByteArray(reader), 2, readBool(reader), readBool(reader));
				break;
			case -126:
				object = bytesToLong(readByteArray(reader), 4, readBool(reader), readBool(reader));
				break;
			case -125:
				// Eight bytes are read with no sign extension, since bit 63 already carries the
				// sign.
				object = bytesToLong(readByteArray(reader), 8, false, readBool(reader));
				break;
			case -124: {
				byte[] bytes = readByteArray(reader);
				String encoding = readText(reader);
				// A blank encoding falls back to getDefaultEncoding. If that is blank too, or the
				// name is not supported, the platform default charset is used.
				if (StringUtils.isBlank(encoding)) {
					encoding = getDefaultEncoding();
				}
				try {
					if (!StringUtils.isBlank(encoding)) {
						object = new String(bytes, encoding);
						// This break leaves the switch with the decoded text and skips the
						// fallback below.
						break;
					}
				} catch (UnsupportedEncodingException uee) {
					logMessage("The specified encoding: " + encoding
							+ " is not supported on your device. castDataToString was executed using the device's default encoding instead");
				}
				object = new String(bytes);
				break;
			}
			case -123:
				object = longToBytes(readLong(reader), 1, true);
				break;
			case -122:
				object = longToBytes(readLong(reader), 2, readBool(reader));
				break;
			case -121:
				object = new Boolean(isConnected());
				break;
			case -120: {
				long bound = readLong(reader);
				long random = Math.abs(new Random().nextLong()) % bound;
				object = new Long(random);
				break;
			}
			case -119:
				object = longToBytes(readLong(reader), 4, readBool(reader));
				break;
			case -118:
				object = longToBytes(readLong(reader), 8, readBool(reader));
				break;
			case -117: {
				String text = readText(reader);
				String encoding = readText(reader);
				if (StringUtils.isBlank(encoding)) {
					encoding = getDefaultEncoding();
				}
				try {
					if (!StringUtils.isBlank(encoding)) {
						object = text.getBytes(encoding);
						break;
					}
				} catch (UnsupportedEncodingException uee) {
					logMessage("The specified encoding: " + encoding
							+ " is not supported on your device. castStringToData was executed using the device's default encoding instead");
				}
				object = text.getBytes();
				break;
			}
			case -116: {
				// The timer snapshot's width and height serve as plain numbers for opcodes -116
				// and -115.
				long time = getTimerSnapshot().getWidth();
				object = new Long(time);
				break;
			}
			case -115: {
				long count = getTimerSnapshot().getHeight();
				object = new Long(count);
				break;
			}
			case -113:
				object = getByteBlob((byte) readLong(reader));
				break;
			case -112: {
				long id = lookupId(readText(reader));
				object = new Long(id);
				break;
			}
			case -111:
				object = getGlobalVariableValueWithNamespace(readText(reader), readText(reader));
				break;
			case -110:
				object = readOnlineDataContainer(readText(reader));
				break;
			case -109:
				object = new Long(getUptime());
				break;
			case -108:
			case -107: {
				ImageSize counter = getCounter((short) readLong(reader));
				if (counter == null) {
					object = null;
					break;
				}
				// Opcode -107 yields the counter's height and -108 its width; a missing counter
				// gives null.
				long result = (b == -107) ? (long) counter.getHeight() : counter.getWidth();
				object = new Long(result);
				break;
			}
			// Operand order matches queryLong's parameters: id, then five nullable texts, then
			// three ints.
			case -105: {
				long result = queryLong(readLong(reader), readNullableText(reader), readNullableText(reader),
						readNullableText(reader), readNullableText(reader), readNullableText(reader),
						(int) readLong(reader), (int) readLong(reader), (int) readLong(reader));
				object = new Long(result);
				break;
			}
			case -104:
				object = getDataTable(readLong(reader), readText(reader));
				break;
			case -103:
				object = queryTable(readLong(reader), readNullableText(reader), readNullableText(reader),
						readNullableText(reader), readNullableText(reader), readNullableText(reader),
						(int) readLong(reader), (int) readLong(reader), (int) readLong(reader),
						(int) readLong(reader), (int) readLong(reader), (int) readLong(reader),
						(int) readLong(reader));
				break;
			case -102:
				object = getTable(readText(reader));
				break;
			case -101:
				object = readDataContainer(readText(reader));
				break;
			case -100:
				object = getGlobalVariableValue(readText(reader));
				break;
			case -99:
				object = mergeImages(readByteArray(reader), readByteArray(reader), (int) readLong(reader),
						(int) readLong(reader), readText(reader));
				break;
			case -98:
				object = convertBytes(readByteArray(reader));
				break;
			case -97:
				object = DelimiterParser.parse(readText(reader), readText(reader), readText(reader),
						readText(reader), readText(reader), readText(reader));
				break;
			case -96: {
				long length = available((short) readLong(reader));
				object = new Long(length);
				break;
			}
			case -94: {
				// Measures the value as bytes, so a String counts its UTF-8 bytes, unlike opcode
				// -18, which counts characters.
				long length = readByteArray(reader).length;
				object = new Long(length);
				break;
			}
			case -93: {
				// index of a byte, searching from the given start
				byte[] bytes = readByteArray(reader);
				int index = (int) readLong(reader);
				byte target = (byte) readLong(reader);
				// Yields the first index from start whose byte matches, or -1 once the end is
				// reached; a start at or past the end gives -1 at once.
				while (true) {
					if (index >= bytes.length) {
						index = -1;
						break;
					}
					if (bytes[index] == target)
						break;
					index++;
				}
				object = new Long(index);
				break;
			}
			case -92:
				object = readBinaryAll((short) readLong(reader), -1);
				break;
			case -91:
				object = getQuestionKeyOld();
				break;
			case -90:
				object = getQuestionKeyNew();
				break;
			case -89:
				object = getAnswerValueOld((short) readLong(reader));
				break;
			case -88:
				object = getAnswerValueNew((short) readLong(reader));
				break;
			case -87:
				object = getQuestionValueOld();
				break;
			case -86:
				object = getQuestionValueNew();
				break;
			case -85:
				object = getParameterValue((byte) readLong(reader));
				break;
			case -84: {
				long index = readLong(reader);
				Object other = readValue(reader);
				// The parameter is fetched after both operands are read. If it or the other value
				// is null, the result is false and no error occurs.
				String name = getParameterValue((byte) index);
				if (name != null && other != null) {
					object = new Boolean(name.equals(toText(other)));
					break;
				}
				object = new Boolean(false);
				break;
			}
			case -83:
				object = new Boolean(getAnswerValueOld((short) readLong(reader)) != null);
				break;
			case -82:
				object = new Boolean(getAnswerValueNew((short) readLong(reader)) != null);
				break;
			case -81:
				object = getQuestionClientKeyOld();
				break;
			case -80:
				object = getQuestionClientKeyNew();
				break;
			case -79: {
				byte[] bytes = readByteArray(reader);
				int start = (int) readLong(reader);
				int count = (int) readLong(reader);
				// Copies at most count bytes from start, clipped at the array's end: 5 bytes with
				// start 3 and count 10 yield 2 bytes. A start outside the array or a negative
				// count gives null.
				if (start < bytes.length && start >= 0 && count >= 0) {
					int length = Math.min(count, bytes.length - start);
					object = new byte[length];
					System.arraycopy(bytes, start, object, 0, length);
					break;
				}
				object = null;
				break;
			}
			case -78:
				object = ArrayUtils.concat(readByteArray(reader), readByteArray(reader));
				break;
			case -77:
				object = getAnswerDataOld((short) readLong(reader));
				break;
			case -76:
				object = getAnswerDataNew((short) readLong(reader));
				break;
			case -75:
				object = getAnswerDataOld((short) readLong(reader), readText(reader));
				break;
			case -74:
				object = getAnswerDataNew((short) readLong(reader), readText(reader));
				break;
			case -73:
				object = new Boolean(getAnswerValueOld((short) readLong(reader), readText(reader)) != null);
				break;
			case -72:
				object = new Boolean(getAnswerValueNew((short) readLong(reader), readText(reader)) != null);
				break;
			case -71:
				object = getAnswerValueOld((short) readLong(reader), readText(reader));
				break;
			case -70:
				object = getAnswerValueNew((short) readLong(reader), readText(reader));
				break;
			case -67:
				object = new Long(getRowCount());
				break;
			case -66:
				object = new Long(getColumnCount());
				break;
			case -65:
				object = getDeviceId();
				break;
			case -64:
				object = readProperty(readText(reader), readText(reader));
				break;
			case -63:
				object = discover(readText(reader));
				break;
			case -62:
				object = new Boolean(isDirectory(readText(reader)));
				break;
			case -61:
				object = new Long(getEndTime());
				break;
			case -60:
				object = new Long(getStartTime());
				break;
			case -59:
				object = new Boolean(isReady());
				break;
			case -58:
				object = new Boolean(isConnectionOpen((short) readLong(reader)));
				break;
			case -57:
				object = readProperties(readText(reader));
				break;
			case -56:
				object = readTextLine((short) readLong(reader), readText(reader));
				break;
			case -55:
				object = readTextAll((short) readLong(reader), readText(reader));
				break;
			case -54:
				object = readTextLine((short) readLong(reader), null);
				break;
			case -53:
				object = readTextAll((short) readLong(reader), null);
				break;
			case -52:
				object = new Short(connect(readText(reader), readText(reader), readTable(reader)));
				break;
			case -51:
				object = new Short(connect(readText(reader), readText(reader), (Hashtable) null));
				break;
			case -50: {
				long number = readLong(reader);
				int radix = (int) readLong(reader);
				object = null;
				try {
					// Long.toString treats a radix outside 2 to 36 as 10.
					object = Long.toString(number, radix);
				} catch (Exception exception) {
				}
				break;
			}
			case -49: {
				long time = readLong(reader);
				String zoneId = readText(reader);
				boolean flag = readBool(reader);
				// A blank zone id uses the device's default zone; the flag is passed through to
				// DateTimeUtils unchanged.
				TimeZone timeZone = StringUtils.isBlank(zoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
				object = DateTimeUtils.formatDateTime(DateTimeUtils.shiftToZone(new Date(time), timeZone, true),
						timeZone, flag);
				break;
			}
			case -48: {
				long time = readLong(reader);
				String zoneId = readText(reader);
				boolean flag = readBool(reader);
				TimeZone timeZone = StringUtils.isBlank(zoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
				object = DateTimeUtils.formatDate(DateTimeUtils.shiftToZone(new Date(time), timeZone, false),
						timeZone, flag);
				break;
			}
			case -47:
				object = parseDate(readText(reader));
				break;
			case -46: {
				long time = readLong(reader);
				String zoneId = readText(reader);
				boolean flag = readBool(reader);
				TimeZone timeZone = StringUtils.isBlank(zoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
				object = DateTimeUtils.formatTime(DateTimeUtils.shiftToZone(new Date(time), timeZone, false),
						timeZone, flag);
				break;
			}
			case -45: {
				// decrypt "salt#data"
				String text = readText(reader);
				CipherBase cipher = getCipher();
				String saltText = StringUtils.substringBefore(text, "#");
				String dataText = StringUtils.substringAfter(text, "#");
				// The input must be "salt#data" with both parts encoded as hex; if either part
				// is missing the result is null.
				if (saltText != null && dataText != null) {
					// Both halves are hex, and the salt that -44 wrote in front is passed back to
					// the same getCipher().transform, which serves both directions given the same
					// salt.
					byte[] salt = Hex.decode(saltText);
					object = StringUtils.bytesToUtf8String(cipher.transform(Hex.decode(dataText), salt));
					break;
				}
				object = null;
				break;
			}
			case -44: {
				// encrypt to "salt#data"
				String text = readText(reader);
				byte[] salt;
				// The salt is drawn from SALT_RANDOM only without fixedSalt. Either way it is 4
				// bytes and is written in front of the data so that opcode -45 can find it.
				if (fixedSalt) {
					salt = new byte[4];
				} else {
					salt = new byte[4];
					SALT_RANDOM.nextBytes(salt);
				}
				String encrypted = StringUtils.bytesToUtf8String(Hex.encode(getCipher().transform(StringUtils.toUtf8Bytes(text), salt)));
				// The output has the form saltHex#dataHex, which is the input form of opcode -45.
				object = StringUtils.bytesToUtf8String(Hex.encode(salt)) + "#" + encrypted;
				break;
			}
			case -43:
				object = formatDecimal(readText(reader), readDouble(reader));
				break;
			case -42: {
				String text = readText(reader);
				object = text;
				// Strips every leading '0': "007" gives "7" and "000" gives "".
				while (text.startsWith("0")) {
					text = text.substring(1);
					object = text;
				}
				break;
			}
			case -41:
				// True for empty or whitespace-only text, and for null, which reads as "".
				object = new Boolean(readText(reader).trim().length() <= 0);
				break;
			case -40:
			case -39:
			case -38: {
				byte[] bytes = readByteArray(reader);
				Digest hash = null;
				// The opcode picks the digest, and the result is the hex text of the hash of the
				// bytes.
				switch (b) {
					case -40:
						hash = new Sha1Hash();
						break;
					case -39:
						hash = new BlockDigest();
						break;
					case -38:
						hash = new DefaultDigest();
						break;
				}
				if (hash == null) {
					object = null;
					break;
				}
				hash.reset();
				hash.update(bytes);
				object = StringUtils.bytesToUtf8String(Hex.encode(hash.digest()));
				break;
			}
			case -37: {
				String text = readText(reader);
				String separator = readText(reader);
				// Always a new table, so the keys start at "0".
				Hashtable table = new Hashtable();
				object = table;
				splitIntoTable(text, separator, table);
				break;
			}
			case -36:
				object = substringBefore(readText(reader), readText(reader), readLong(reader));
				break;
			case -35:
				// Compares the texts ignoring case by lowering both.
				object = new Boolean(toText(readText(reader)).toLowerCase().equals(toText(readText(reader)).toLowerCase()));
				break;
			case -34:
				// Both operands become text first, so Long 2 and String "2" are equal here, while
				// Long 2 and String "2.0" are not, unlike under opcode 28.
				object = new Boolean(valuesEqual(toText(readValue(reader)), toText(readValue(reader))));
				break;
			case -33: {
				// both values are evaluated; the first one wins unless it is null
				Object first = readValue(reader);
				object = readValue(reader);
				if (first != null)
					object = first;
				break;
			}
			case -32:
				object = new Boolean(readText(reader).endsWith(readText(reader)));
				break;
			case -31:
				object = new Boolean(readText(reader).startsWith(readText(reader)));
				break;
			case -30: {
				if (seenObjects != null) {
					// During applyTable each clock read adds a new object, keyed by itself, to
					// seenObjects.
					Object marker = new Object();
					seenObjects.put(marker, marker);
				}
				object = new Long(System.currentTimeMillis());
				break;
			}
			case -29: {
				// Both branches are evaluated so the stream is fully consumed and side effects of
				// both happen; the condition only picks which result is kept.
				boolean condition = readBool(reader);
				object = readValue(reader);
				Object otherwise = readValue(reader);
				if (!condition)
					object = otherwise;
				break;
			}
			case -28:
				object = new Boolean(readValue(reader) != null);
				break;
			case -27:
				// Half away from zero: 2.5 gives 3 and -2.5 gives -3.
				object = new Long(toRoundedLong(readDouble(reader)));
				break;
			case -26: {
				String text = readText(reader);
				long radix = readLong(reader);
				object = null;
				try {
					// Text that does not parse in the given radix, or a radix Long.parseLong
					// rejects, yields null.
					object = new Long(Long.parseLong(text, (int) radix));
				} catch (Exception exception) {
				}
				break;
			}
			case -25:
				object = readText(reader).trim();
				break;
			case -24: {
				// -1 when the second text is not found; an empty second text gives 0.
				long index = readText(reader).indexOf(readText(reader));
				object = new Long(index);
				break;
			}
			case -23:
				object = StringUtils.replaceAll(readText(reader), readText(reader), readText(reader));
				break;
			case -22:
				// Out-of-range indexes make String.substring throw, which ends the evaluation.
				object = readText(reader).substring((int) readLong(reader), (int) readLong(reader));
				break;
			case -21:
				object = readText(reader) + readText(reader);
				break;
			case -20: {
				// A value that is not a table counts as 0 entries, since toTable gives an empty
				// table.
				long size = readTable(reader).size();
				object = new Long(size);
				break;
			}
			case -19: {
				// number of decimal places
				String text = Double.toString(readDouble(reader));
				// Counts characters after the point in Double.toString: 2 gives 1 ("2.0") and 0.25
				// gives 2. Exponent notation is written out first, so 0.00012 gives 5.
				if (text.indexOf('E') >= 0)
					text = new BigDecimal(text).stripTrailingZeros().toPlainString();
				int index = text.indexOf('.');
				if (index < 0) {
					object = new Long(0L);
					break;
				}
				object = new Long((text.length() - 1) - index);
				break;
			}
			case -18: {
				long length = readText(reader).length();
				object = new Long(length);
				break;
			}
			case -17:
				object = new Double(Math.sqrt(readDouble(reader)));
				break;
			case -16: {
				double value = readDouble(reader);
				object = new Double((value < 0.0D) ? -value : value);
				break;
			}
			case -15: {
				Enumeration values = readTable(reader).elements();
				// An empty table leaves Double.MAX_VALUE as the minimum; opcode -14 likewise gives
				// -Double.MAX_VALUE.
				double min = Double.MAX_VALUE;
				while (values.hasMoreElements()) {
					double value = toDouble(values.nextElement());
					if (value < min)
						min = value;
				}
				object = new Double(min);
				break;
			}
			case -14: {
				Enumeration values = readTable(reader).elements();
				double max = -Double.MAX_VALUE;
				while (values.hasMoreElements()) {
					double value = toDouble(values.nextElement());
					if (value > max)
						max = value;
				}
				object = new Double(max);
				break;
			}
			case -13: {
				Enumeration values = readTable(reader).elements();
				double sum = 0.0D;
				int count = 0;
				while (values.hasMoreElements()) {
					sum += toDouble(values.nextElement());
					count++;
				}
				object = new Double(sum / count);
				break;
			}
			case -12:
				// Keys are tested by the text of the second operand, the same way table literals
				// store them.
				object = new Boolean(readTable(reader).containsKey(readText(reader)));
				break;
			case -11: {
				Hashtable table = readTable(reader);
				Object value = readValue(reader);
				if (value != null) {
					// Hashtable.contains compares stored values with equals, so a Long 1 does not
					// match a stored String "1"; a null operand gives false.
					object = new Boolean(table.contains(value));
					break;
				}
				object = new Boolean(false);
				break;
			}
			case -10: {
				Enumeration values = readTable(reader).elements();
				double sum = 0.0D;
				while (values.hasMoreElements()) {
					sum += toDouble(values.nextElement());
				}
				object = new Double(sum);
				break;
			}
			case -9: {
				Object value = readValue(reader);
				Calendar calendar = Calendar.getInstance();
				// A Long is read as epoch milliseconds and text goes through parseDate; any other
				// value leaves the Calendar at the current time. The result runs from 1 for Sunday
				// to 7 for Saturday, as Calendar defines it.
				if (value instanceof Long) {
					long time = (Long) value;
					calendar.setTime(new Date(time));
				} else if (value instanceof String) {
					long time = parseDate((String) value);
					calendar.setTime(new Date(time));
				}
				long dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				object = new Long(dayOfWeek);
				break;
			}
			case -8:
				// The ID string of the device's default time zone.
				object = TimeZone.getDefault().getID();
				break;
			case -7:
				object = readBinaryAll((short) readLong(reader), (int) readLong(reader));
				break;
			case -6:
			case -3:
			case -2:
			case -1:
				// The opcode itself is passed on as the merge mode.
				object = mergeTables(readTable(reader), readTable(reader), (short) b);
				break;
			case -5:
				object = resolveNested(readValue(reader), readTable(reader), 0);
				break;
			case -4:
				// Operand order: table, open, key separator, entry separator, close, quote.
				object = serializeTable(readTable(reader), readText(reader), readText(reader),
						readText(reader), readText(reader), readText(reader));
				break;
			case 4:
				// Literal opcodes read their raw value straight from the stream with no nested
				// expression; 4, 5 and 6 all produce a Long.
				object = new Long(reader.readLong());
				break;
			case 5:
				object = new Long(reader.readShort());
				break;
			case 6:
				object = new Long(reader.readByte());
				break;
			case 7:
				object = new Boolean(reader.readBoolean());
				break;
			case 8:
				object = Serializer.readNonNullString(reader);
				break;
			case 9: {
				Hashtable table = new Hashtable();
				object = table;
				// Each entry is written as flag 1, key, flag 1, value, and a 0 flag ends the
				// literal. Entries with a null key or value are dropped, and keys are stored by
				// their text.
				while (readFlag(reader)) {
					Object key = readValue(reader);
					if (!readFlag(reader)) {
						throw new IllegalArgumentException("PARA !=" + (int) b);
					}
					Object value = readValue(reader);
					if (key != null && value != null)
						table.put(toText(key), value);
				}
				break;
			}
			case 10:
				object = null;
				break;
			case 11:
				object = new Double(reader.readDouble());
				break;
			case 12:
			case 14: {
				// Opcode 12 starts from getTemporaryVariableValue and 14 from getLocalVariableValue;
				// both then follow a key path.
				short register = reader.readShort();
				Object root = null;
				switch (b) {
					case 12:
						root = getTemporaryVariableValue(register);
						break;
					case 14:
						root = getLocalVariableValue(register);
						break;
				}
				object = readNestedValue(reader, root);
				break;
			}
			case 13: {
				String name = Serializer.readNonNullString(reader);
				// During applyTable, the name of every global read is recorded.
				if (seenObjects != null) {
					seenObjects.put(name, name);
				}
				object = readNestedValue(reader, getGlobalVariableValue(name));
				break;
			}
			case 17:
				object = readCall(reader);
				break;
			case 18:
				object = Serializer.readBytes(reader);
				break;
			case 20:
			case 21:
			case 22: {
				Object left = readValue(reader);
				Object right = readValue(reader);
				// Only two Longs stay in exact long arithmetic; any other mix, such as Long 2 with
				// Double 0.5, goes through doubles.
				if (left instanceof Long && right instanceof Long) {
					long l1 = toLong(left);
					long l2 = toLong(right);
					long result = 0L;
					switch (b) {
						case 20:
							result = l1 + l2;
							break;
						case 21:
							result = l1 - l2;
							break;
						case 22:
							result = l1 * l2;
							break;
					}
					object = new Long(result);
					break;
				}
				// Example: 0.1 + 0.2 is 0.30000000000000004 in doubles and comes back as 0.3 after
				// rounding to 7 places.
				double d1 = toDouble(left);
				double d2 = toDouble(right);
				double result = 0.0D;
				switch (b) {
					case 20:
						result = d1 + d2;
						break;
					case 21:
						result = d1 - d2;
						break;
					case 22:
						result = d1 * d2;
						break;
				}
				// rounded to 7 decimal places
				object = new Double(toRoundedDecimal(result));
				break;
			}
			case 23: {
				double dividend = readDouble(reader);
				double divisor = readDouble(reader);
				object = null;
				try {
					// A Double rounded to 7 places, e.g. 1 / 3 gives 0.3333333; a zero divisor
					// gives null, as in integer division, which is opcode 24.
					if (divisor != 0.0D)
						object = new Double(toRoundedDecimal(dividend / divisor));
				} catch (Exception exception) {
				}
				break;
			}
			case 24:
			case 25:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58: {
				// Both operands are truncated to longs first, so 7.9 / 2 gives 3 and 7 % 2 gives
				// 1.
				long left = readLong(reader);
				long right = readLong(reader);
				object = null;
				try {
					long result;
					switch (b) {
						case 24:
							if (right == 0L) {
								object = null;
								break opcodes;
							}
							result = left / right;
							break;
						case 25:
							if (right == 0L) {
								object = null;
								break opcodes;
							}
							result = left % right;
							break;
						case 53:
							// Java uses only the low six bits of a long shift count, so 1 << 65
							// gives 2.
							result = left << (int) right;
							break;
						case 54:
							result = left >> (int) right;
							break;
						case 55:
							result = left >>> (int) right;
							break;
						case 56:
							result = left ^ right;
							break;
						case 57:
							result = left | right;
							break;
						case 58:
							result = left & right;
							break;
						default:
							result = 0L;
							break;
					}
					object = new Long(result);
				} catch (Exception exception) {
				}
				break;
			}
			case 26: {
				// Both operands are always read, with no short-circuit, because each takes up
				// bytes in the stream that must be consumed.
				boolean first = readBool(reader);
				boolean second = readBool(reader);
				object = new Boolean(first && second);
				break;
			}
			case 27: {
				boolean first = readBool(reader);
				boolean second = readBool(reader);
				object = new Boolean(first || second);
				break;
			}
			case 28:
			case 29:
				// Opcode 28 yields equality and 29 its negation, both by valuesEqual's type-driven
				// rules.
				object = new Boolean(valuesEqual(readValue(reader), readValue(reader)) == (b == 28));
				break;
			case 30:
				object = new Double(-readDouble(reader));
				break;
			case 31:
				object = new Boolean(!readBool(reader));
				break;
			case 32:
			case 33:
			case 34:
			case 35: {
				// Operands are compared as doubles, so text is parsed and text that does not parse
				// counts as 0.
				double d1 = readDouble(reader);
				double d2 = readDouble(reader);
				boolean result = false;
				switch (b) {
					case 32:
						result = d1 > d2;
						break;
					case 33:
						result = d1 < d2;
						break;
					case 34:
						result = d1 >= d2;
						break;
					case 35:
						result = d1 <= d2;
						break;
				}
				object = new Boolean(result);
				break;
			}
			case 126:
				object = transformBytes(readByteArray(reader), (int) readLong(reader), (int) readLong(reader),
						readBool(reader));
				break;
			case 127:
				object = encodeBytes(readByteArray(reader), readBool(reader));
				break;
			default:
				throw new IllegalArgumentException("Invalid Opcode: " + (int) b);
		}
		return object;
	}

	/**
	 * Layout: argument count byte, the function value, then that many argument expressions. Every
	 * argument is evaluated even when the function value is not a byte array; that case yields
	 * null and keeps the stream aligned.
	 */
	private Object readCall(DataReader reader) throws IOException {
		byte argCount = reader.readByte();
		Object function = readValue(reader);
		Object[] args = new Object[argCount];
		for (int index = 0; index < argCount; index++) {
			args[index] = readValue(reader);
		}
		return !(function instanceof byte[]) ? null : callFunction((byte[]) function, args);
	}

	/**
	 * Picks date-time, date or time parsing by shape: a 'T' after the first character means
	 * date-time, two '-' mean a date, and anything else a time. The text counts as local unless it
	 * has a 'Z' or '+' after the first character, or a '-' late enough to be a zone offset and not
	 * part of the date (past position 10 for date-time, at 10 or beyond for a date, past 1 for a
	 * time).
	 */
	private static Long parseDate(String str) {
		boolean local = str.indexOf("Z") > 0 || str.indexOf("+") > 0 ? false : true;
		if (str != null && str.indexOf("T") > 0) {
			local = str.lastIndexOf("-".charAt(0)) > 10 ? false : local;
			return new Long(DateTimeUtils.parseDateTime(str, local).getTime());
		} else if (str.indexOf("-") > 0 && str.indexOf("-", str.indexOf("-") + 1) > 0) {
			local = str.lastIndexOf("-".charAt(0)) >= 10 ? false : local;
			return new Long(DateTimeUtils.parseDate(str, local).getTime());
		} else {
			local = str.lastIndexOf("-".charAt(0)) > 1 ? false : local;
			return new Long(DateTimeUtils.parseTime(str, local).getTime());
		}
	}

	public abstract long queryLong(long id, String p1, String p2, String p3, String p4, String p5, int p6, int p7, int p8);

	/**
	 * Used by opcodes -44 and -45 with a 4-byte salt, one transform for both directions.
	 */
	public abstract CipherBase getCipher();

	public abstract Object getGlobalVariableValue(String name);

	/**
	 * Function bytecode starts with an unsigned parameter count followed by statements; an array
	 * of 0 or 1 bytes has no body and yields null. The number of arguments must match exactly.
	 * Arguments go into temporary registers 1 to n in order, with tables passed through
	 * ArrayUtils.deepCopy, and endScope runs in finally even when the body throws. The result is
	 * the value of the first return statement reached, or null when the body ends without one.
	 */
	public final Object callFunction(byte[] functionBytes, Object[] params) {
		try {
			int paramCount = params.length;
			DataReader dataReader = new DataReader(new ByteSliceStream(functionBytes));
			Object funcResult;
			if (dataReader.available() <= 1) {
				funcResult = null;
			} else {
				int funcParamCount = dataReader.readUnsignedByte();
				if (paramCount != funcParamCount) {
					throw new IllegalArgumentException("Cannot call function: Illegal number of parameters: "
							+ paramCount + "!=" + funcParamCount);
				}
				beginScope();
				try {
					for (int funcIndex = 0; funcIndex < paramCount; funcIndex++) {
						Object param = params[funcIndex];
						if (param instanceof Hashtable) {
							param = ArrayUtils.deepCopy((Hashtable) param);
						}
						setTemporaryVariableValue((short) (funcIndex + 1), param);
					}
					funcResult = executeBlock(dataReader).getValue();
				} finally {
					endScope();
				}
			}
			return funcResult;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public abstract String getParameterValue(byte index);

	public abstract String getAnswerValueOld(short register);

	public abstract String getAnswerValueOld(short register, String name);

	public abstract Hashtable getDataTable(long dataId, String name);

	public abstract Hashtable queryTable(long id, String p1, String p2, String p3, String p4, String p5, int p6, int p7,
										 int p8, int p9, int p10, int p11, int p12);

	public abstract short connect(String first, String second, Hashtable table);

	public abstract void setData(long id, byte[] data);

	public abstract void writeOnlineDataContainer(String name, Object value);

	public abstract void writeDataContainer(String name, Object value, short flag);

	public abstract void setPlaceholder(String name, String text);

	public abstract void writeProperty(String name, String first, String second);

	public abstract void writeProperties(String name, Hashtable table);

	public abstract void setGlobalShort(String name, short value);

	/**
	 * Receives from applyTable the names and markers collected while the expression ran, with the
	 * caller's timestamp.
	 */
	public abstract void storeTable(Hashtable table, long timestamp);

	public abstract void setRegisterByte(short register, byte value);

	/**
	 * Written by assignments, by both for-each loops for the current key, and by callFunction for
	 * parameters 1 to n.
	 */
	public abstract void setTemporaryVariableValue(short register, Object value);

	public abstract void setNamedFlag(short register, String name, byte flag);

	public abstract void setNamedBytes(short register, String name, byte b1, byte b2, byte b3, byte b4);

	public abstract void setNamedValue(short register, String name, Object value);

	public abstract void setNamedText(short register, String name, String text);

	public abstract void setNamedTriple(short register, String name, String first, String second);

	public abstract void setAnswerValueDataByClientKey(short register, String name, String text, byte[] data);

	public abstract void setNamedTable(short register, String name, Hashtable table);

	public abstract void setAnswerValueData(short register, String name, byte[] data);

	public abstract void setRegisterTable(short register, Hashtable table);

	public abstract void setRegisterData(short register, byte[] data);

	public abstract void setFlag(boolean flag, String name);

	/**
	 * Evaluates the bytes as one expression only to collect which globals it reads and each clock
	 * read. The boolean result is discarded, and seenObjects is cleared again once storeTable
	 * returns.
	 */
	public final void applyTable(byte[] tableBytes, long timestamp) throws IOException {
		seenObjects = new Hashtable();
		readBool(new DataReader(new ByteSliceStream(tableBytes)));
		storeTable(seenObjects, timestamp);
		seenObjects = null;
	}

	/**
	 * Evaluates one expression and returns it coerced by toBoolean, so only true, a non-zero Long
	 * or the text "true" gives true.
	 */
	public final boolean runProgram(byte[] programBytes) throws IOException {
		return readBool(new DataReader(new ByteSliceStream(programBytes)));
	}

	public abstract byte[] readBinaryAll(short register, int length);

	public abstract byte[] transformBytes(byte[] data, int first, int second, boolean flag);

	public abstract byte[] encodeBytes(byte[] data, boolean flag);

	public abstract byte[] mergeImages(byte[] data, byte[] key, int first, int second, String algorithm);

	public abstract Object getQuestionValueOld();

	public abstract Object readDataContainer(String name);

	public abstract Object getGlobalVariableValueWithNamespace(String first, String second);

	public abstract String getAnswerValueNew(short register);

	public abstract String getAnswerValueNew(short register, String name);

	public abstract void disableMenuOption(byte value);

	public abstract void setGlobalVariableValue(String name, Object value);

	public abstract void setLocalVariableValue(short register, Object value);

	public abstract void setNamedByte(short register, String name, byte value);

	public abstract void writeTextToStream(short register, String first, String second);

	/**
	 * Runs the bytes as a statement block and discards any returned value; ArrayUtils.isEmpty
	 * decides which inputs are skipped.
	 */
	public final void runBytecode(byte[] bytecode) {
		if (!ArrayUtils.isEmpty(bytecode)) {
			executeBlock(new DataReader(new ByteSliceStream(bytecode)));
		}
	}

	/**
	 * Evaluates one expression coerced by toLong, so text that does not parse gives 0.
	 */
	public final long evaluateLong(byte[] expressionBytes) throws IOException {
		return readLong(new DataReader(new ByteSliceStream(expressionBytes)));
	}

	public abstract Object getQuestionValueNew();

	public abstract String readProperty(String first, String second);

	public abstract Hashtable getTable(String name);

	public abstract void enableMenuOption(byte value);

	public abstract byte[] getAnswerDataOld(short register);

	public abstract byte[] getAnswerDataOld(short register, String name);

	public abstract Object readOnlineDataContainer(String name);

	public abstract Short getQuestionKeyOld();

	/**
	 * Evaluates one expression coerced by toText, so null becomes an empty string.
	 */
	public final String evaluateText(byte[] expressionBytes) throws IOException {
		return readText(new DataReader(new ByteSliceStream(expressionBytes)));
	}

	public abstract byte[] getByteBlob(byte index);

	public abstract byte[] getAnswerDataNew(short register);

	public abstract byte[] getAnswerDataNew(short register, String name);

	public abstract Object getTemporaryVariableValue(short register);

	public abstract Short getQuestionKeyNew();

	public abstract Hashtable discover(String name);

	public abstract void setLabel(short register, String label);

	public abstract byte[] convertBytes(byte[] data);

	public abstract Object getLocalVariableValue(short register);

	public abstract String getQuestionClientKeyOld();

	public abstract String readTextLine(short register, String name);

	public abstract void logMessage(String message);

	public abstract ImageSize getCounter(short register);

	public abstract String getQuestionClientKeyNew();

	public abstract String readTextAll(short register, String name);

	public abstract Hashtable readProperties(String name);

	public abstract void flush();

	public abstract void closeConnection(short register);

	public abstract void setLabel2(short register, String label);

	public abstract boolean isDirectory(String name);

	/**
	 * Paired with endScope around every callFunction body, the parameters being stored between the
	 * two.
	 */
	public abstract void beginScope();

	public abstract void removeGlobal(String name);

	public abstract boolean isConnectionOpen(short register);

	public abstract int available(short register);

	public abstract short lookupId(String name);

	public abstract void endScope();

	public abstract void triggerOnlineSync();

	public abstract void popGlobal(String name);

	public abstract void resetTimers();

	public abstract void notifyGlobalChanged(String name);

	public abstract long getUptime();

	public abstract ImageSize getTimerSnapshot();

	public abstract void clearAnswerValues();

	public abstract String getDeviceId();

	public abstract int getColumnCount();

	public abstract int getRowCount();

	public abstract boolean isConnected();

	public abstract void startTimer();

	public abstract boolean isReady();

	public abstract long getStartTime();

	public abstract long getEndTime();

	public abstract void stopTimer();

	/**
	 * Consulted by opcodes -124 and -117 only when the script gives a blank encoding.
	 */
	public abstract String getDefaultEncoding();

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
			throws T {
		// The cast to a type variable is erased, so any Throwable, checked or not, is thrown as it
		// is. The RuntimeException return type lets a caller write throw rethrow(t) and need no
		// return statement after it.
		throw (T) throwable;
	}

}
