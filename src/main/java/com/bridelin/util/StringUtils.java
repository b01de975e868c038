package com.bridelin.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A String Utility class that offers basic string manipulation,
 * parsing and conversion functionality.
 * 
 */
public final class StringUtils
{

	/**
	 * Finds the last index of a character by scanning backwards.
	 * 
	 * @param value
	 * @param character
	 * @return the index of the last occurrence if found, otherwise -1.
	 */
	public static int lastIndexOfChar(String value, char character)
	{
		char[] chars = value.toCharArray();

		// Gives the same result as String.lastIndexOf(char). A null value throws
		// NullPointerException.
		for (int i = chars.length - 1; i >= 0; i--)
		{
			if (chars[i] == character)
				return i;
		}

		return -1;
	}

	/**
	 * Parses the <b>string</b> argument as a signed decimal integer.
	 * 
	 * Any value that is blank or causes a <b>NumberFormatException</b>
	 * will be treated as the given <b>defaultValue</b>.
	 */
	public static int parseIntOr(String value, int defaultValue)
	{
		try
		{
			// Blank input and parse failures both return defaultValue. Surrounding spaces
			// are not trimmed, so " 5" also gives defaultValue.
			return isBlank(value) ? defaultValue : Integer.parseInt(value);

		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}

	}

	/**
	 * Parses the <b>string</b> argument as a signed decimal long.
	 * 
	 * Any value that is blank or causes a <b>NumberFormatException</b>
	 * will be treated as the given <b>defaultValue</b>.
	 */
	public static long parseLongOr(String value, long defaultValue)
	{

		try
		{
			// Input is not trimmed before parsing, so " 7" fails to parse and yields defaultValue.
			return isBlank(value) ? defaultValue : Long.parseLong(value);

		}
		catch (NumberFormatException e)
		{

			return defaultValue;
		}
	}

	/**
	 * Pad the left (front) of the given <b>string</b>
	 * with leading zeros to make a total length of <b>len</b>.
	 * 
	 * @param len the length to pad.
	 * @param s the string to pad
	 * @return String the padded string
	 */
	public static String padLeft(int len, String s)
	{
		// n is negative when s is already longer than len. The loop then adds nothing, so
		// padLeft(2, "123") gives "123" and padLeft(4, "7") gives "0007".
		int n = len - s.length();
		StringBuffer b = new StringBuffer();

		for (int i = 0; i < n; ++i)
		{
			b.append("0"); // zeros
		}

		b.append(s);

		return b.toString();
	}

	/**
	 * Converts a long to a <b>String</b> representation of
	 * its hex value.
	 * <br>
	 * 
	 * @param value the long value to convert.
	 * 
	 * @return String the hex representation of <b>value</b>.
	 * @see Long#toString(long, int)
	 */
	public static String toHex(final long value)
	{
		// Example: -255 gives "-ff" and 255 gives "ff".
		return value < 0 ? "-" + Long.toString(0 - value, 16) : Long.toString(value, 16);
	}

	/**
	 * Returns the object as a string if it is a <b>String</b> or
	 * a <b>Long</b>; otherwise an empty string (<b>""</b>) is returned.
	 * 
	 * @param obj
	 * @return String the string representation of the given <b>Object</b>,
	 * or empty.
	 */
	public static String stringOrEmpty(Object obj)
	{

		// Other types give "" even though they have a string form, so an Integer 5 becomes "".
		return obj == null
				|| !(obj instanceof String || obj instanceof Long) ? "" : obj.toString();
	}

	/**
	 * Skips <b>num</b> tokens in the given string <b>s</b>. Tokens are
	 * always separated by the currency sign (U+00A4); the <b>delimiter</b>
	 * argument is not used.
	 * 
	 * @param s the record to skip in
	 * @param delimiter not used
	 * @param num the number of tokens to skip
	 * @return String the rest of <b>s</b> after <b>num</b> tokens,
	 * <b>s</b> itself if <b>num</b> is 0, or <b>null</b> if there are
	 * too few separators.
	 */
	public static String skipTokens(String s, char delimiter, int num)
	{
		// With num 0, s comes back unchanged, even when it is null.
		if (num != 0)
		{
			int i = 0;
			int delim = 0;

			while (delim < num)
			{
				// Searches for U+00A4 whatever delimiter holds. For "a" U+00A4 "b" U+00A4 "c" with
				// num 2, the result is "c".
				int tokenStart = s.indexOf(164, i);
				if (tokenStart < 0)
				{
					i = -1;
					break;
				}
				i = tokenStart + 1;
				delim++;
			}
			// After any match i is at least 1. A negative num skips the loop and leaves i at 0, so
			// the result is null.
			if (i > 0)
				return s.substring(i);
			else
				return null;
		}
		else
			return s;
	}

	/**
	 * Replaces each substring of this string that matches the literal
	 * <b>target</b> sequence with the specified <b>replacement</b> sequence.
	 * The replacement proceeds from the beginning of the string to the end,
	 * for example, replacing "aa" with "b" in the string "aaa" will result in
	 * "ba" rather than "ab".
	 * 
	 * @param s the string to be replaced.
	 * @param target The sequence of char values to be replaced.
	 * @param replacement The replacement sequence of char values.
	 * 
	 * @return The resulting String
	 * */
	public static String replaceAll(String s, String target, String replacement)
	{
		// Whitespace-only s is returned unchanged.
		if (StringUtils.isBlank(s) || target == null || target.length() == 0)

			return s;

		int start = 0;
		StringBuffer buf = new StringBuffer();
		while (true)
		{
			int n = s.indexOf(target, start);
			if (n < 0)
				break;
			buf.append(s.substring(start, n));
			// StringBuffer appends a null replacement as the text "null".
			buf.append(replacement);
			// Resuming after the whole match means replacement text is never rescanned, so
			// replacing "a" with "aa" terminates.
			start = n + target.length();
		}
		buf.append(s.substring(start));
		return buf.toString();
	}

	/**
	 * Converts an <b>Enumeration</b> to a String that prints
	 * each element separated by a comma, wrapped in brackets.
	 * 
	 * @param enumeration the <b>Enumeration</b> to print
	 * @param separator not used
	 * @return String the <b>String</b> representation of <b>enumeration</b>
	 */
	public static String enumerationToString(Enumeration enumeration, String separator)
	{
		if (enumeration == null)
		{
			return null;
		}

		boolean first = true;
		StringBuffer buf = new StringBuffer("[");

		while (enumeration.hasMoreElements())
		{
			// A null element throws NullPointerException here. arrayToString prints such elements
			// as "null" instead.
			String s = enumeration.nextElement().toString();

			if (first)
				first = false;
			else
			{
				buf.append(',');
			}

			buf.append(s);
		}

		buf.append("]");

		return buf.toString();
	}

	/**
	 * Converts a Vector to a string that prints
	 * each element separated by a comma, wrapped in
	 * brackets.
	 * 
	 * @param v the vector to print.
	 * @return String a string representation of the
	 * vector.
	 */
	public static String vectorToString(Vector v)
	{
		if (v == null)
		{
			return null;
		}

		StringBuffer s = new StringBuffer();

		s.append("[");
		for (int i = 0; i < v.size(); i++)
		{
			if (i > 0)
			{
				s.append(',');
			}

			// A null element is printed as "null".
			s.append(v.elementAt(i));
		}
		s.append("]");

		return s.toString();
	}

	/**
	 * Converts a byte array to a string that prints
	 * each element separated by a comma, wrapped in
	 * brackets.
	 * 
	 * @param array the array to print.
	 * @return String a string representation of the
	 * byte array.
	 */
	public static String bytesToString(byte[] array)
	{
		if (array == null)
		{
			return null;
		}

		StringBuffer s = new StringBuffer();

		s.append("[");
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
			{
				s.append(',');
			}

			// Bytes print as signed decimals, so 0xFF prints as -1.
			s.append(array[i]);
		}
		s.append("]");

		return s.toString();
	}

	/**
	 * Converts a long[] to a String that prints
	 * each element separated by a comma, wrapped in
	 * brackets.
	 * 
	 * @param array the <b>long[]</b> to transform
	 * into an easy to read string.
	 * @return String a string representation of <b>array</b>.
	 */
	public static String longArrayToString(long[] array)
	{
		if (array == null)
		{

			return null;
		}

		StringBuffer s = new StringBuffer();

		s.append("[");
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
			{
				s.append(',');
			}

			s.append(array[i]);
		}
		s.append("]");

		return s.toString();
	}

	/**
	 * Converts an <b>Object[]</b> to a String that prints
	 * each element separated by a comma, wrapped in
	 * brackets.
	 * 
	 * <b>null</b> elements are printed as well.
	 * 
	 * @param array the array to print.
	 * @return String a string representation of the
	 * <b>Object[]</b>.
	 */
	public static String arrayToString(Object[] array)
	{
		return arrayToStringSkipping(array, true);
	}

	/**
	 * Converts an <b>Object[]</b> to a String that prints
	 * each element separated by a comma, wrapped in
	 * brackets.
	 * 
	 * @param array the array to print.
	 * @param includeNulls <b>true</b> to print <b>null</b> elements,
	 * <b>false</b> to leave them out.
	 * @return String a string representation of the
	 * <b>Object[]</b>.
	 * @see #arrayToString(Object[] array)
	 */
	public static String arrayToStringSkipping(Object[] array, boolean includeNulls)
	{
		if (array == null)
		{
			return null;
		}

		boolean first = true;
		StringBuffer s = new StringBuffer();

		s.append("[");
		for (int i = 0; i < array.length; i++)
		{
			Object obj = array[i];

			if (obj == null && !includeNulls)
			{
			}
			else
			{
				// first only changes once something is printed, so skipped nulls add no comma.
				// {null, "a"} with includeNulls false gives "[a]".
				if (first)
				{
					first = false;
				}
				else
				{
					s.append(',');
				}

				s.append(obj);
			}
		}
		s.append("]");

		return s.toString();
	}

	/**
	 * Returns <b>true</b> if the given <b>String</b>
	 * is null, zero length or trimmed zero length.
	 * 
	 * @param s the string to check
	 * @return boolean True if the given <b>String</b>
	 * is <b>null</b> or blank.
	 */
	public static boolean isBlank(String s)
	{
		// trim() drops every char up to U+0020, so tabs and newlines also count as blank.
		return s == null || s.trim().length() <= 0;
	}

	/**
	 * Compares two <b>Strings</b> for equality.
	 * 
	 * If both <b>Strings</b> are <b>null</b> then <b>true</b> is returned;
	 * if only one is <b>null</b> then <b>false</b> is returned.
	 * Otherwise we return the result of <b>value1.equals(value2)</b>.
	 * 
	 * @param value1 the <b>String</b> to compare.
	 * @param value2 the <b>String</b> to compare against.
	 * @return boolean <b>true</b> if both are equal or both are <b>null</b>.
	 */
	public static boolean equalsNullSafe(String value1, String value2)
	{
		if (value1 != null && value2 != null)
		{
			return value1.equals(value2);
		}

		else
		{
			// At least one value is null here, so reference equality is true only when both are.
			return value1 == value2;
		}
	}

	/**
	 * Returns <b>true</b> if <b>value</b> is "true" in any case,
	 * <b>pref</b> if <b>value</b> is <b>null</b>, otherwise false.
	 * 
	 * @return boolean True if <b>value</b> is a <b>true String</b>.
	 */
	public static boolean toBoolean(final String value, boolean pref)
	{
		// Any other non-null text, such as "yes" or "1", gives false whatever pref is.
		return value == null ? pref : "true".equals(value.toLowerCase());
	}

	/**
	 * Compares two <b>String</b> objects lexicographically.
	 * 
	 * Note: <b>null</b> values are converted to empty <b>String</b> objects
	 * before comparing with the <b>String.compareTo(String)</b>
	 * method.
	 * 
	 * 
	 * @param obj1 the 1st <b>String</b> to compare.
	 * @param obj2 the 2nd <b>String</b> to compare.
	 * 
	 */
	public static int compareStrings(final String obj1, final String obj2)
	{
		String s1 = nullToEmpty(obj1);
		String s2 = nullToEmpty(obj2);

		return s1.compareTo(s2);
	}

	/**
	 * Converts a <b>null</b> reference to an <b>empty</b> <b>String</b>.
	 * Any other object is converted by <b>toStringSafe</b>.
	 * 
	 * @param obj an object that extends <b>Object</b>
	 * @return String the string representation of <b>obj</b>.
	 * @see #toStringSafe(Object)
	 */
	public static String nullToEmpty(Object obj)
	{
		// obj is non-null here, so byte[] and Object[] are expanded into bracket lists.
		return obj == null ? "" : toStringSafe(obj);
	}

	/**
	 * Converts a byte array to a string giving the
	 * length of the byte array.
	 * 
	 * @return String the length of the <b>byte</b> array.
	 */
	public static String lengthAsString(byte[] data)
	{
		return data == null ? null : Integer.toString(data.length);
	}

	/**
	 * Converts a <b>Object[]</b> to a string giving the
	 * length of the given <b>Object[]</b>.
	 * 
	 * @return String the length of the <b>Object[]</b> array.
	 */
	public static String arrayLengthAsString(Object[] array)
	{
		return array == null ? null : Integer.toString(array.length);
	}

	/**
	 * Converts a string to UTF-8 encoded bytes.
	 * 
	 * @param s the string to convert into a <b>UTF-8</b> byte array.
	 * 
	 * @return byte[] containing the UTF-8 representation of the string.
	 */
	public static byte[] toUtf8Bytes(String s)
	{
		try
		{
			// Every Java runtime must support UTF-8. The catch only rethrows the checked exception
			// as unchecked.
			return s == null ? null : s.getBytes("UTF-8");

		}
		catch (Exception e)
		{

			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Converts objects to their appropriate string representations;
	 * <b>null</b> is returned as <b>null</b>.
	 * 
	 * byte[] values get copied to String like [?,?,?,...,?].
	 * 
	 * Object[] values get copied to String like [?,?,?,...,?].
	 * 
	 * Everything else is left up to Java default String representation.
	 * 
	 * @param obj an object that extends <b>Object</b>
	 * @return String the string representation of <b>obj</b>.
	 * */
	public static String toStringSafe(Object obj)
	{
		// Primitive arrays other than byte[] are not Object[], so they fall through to toString().
		return obj == null ? null : obj instanceof byte[] ? bytesToString((byte[]) obj)
				: obj instanceof Object[] ? arrayToStringSkipping((Object[]) obj, true)
						: obj.toString();
	}

	/**
	 * Returns a substring before the given <b>value</b>
	 * <b>String</b>.
	 * 
	 * @param original the source <b>String</b>.
	 * @param value the <b>String</b> marking the end of the substring.
	 * 
	 * @return String the substring before the given <b>value</b>
	 * or <b>null</b> if not found.
	 */
	public static String substringBefore(String original, String value)
	{
		// A null original throws NullPointerException. An empty value matches at 0 and gives "".
		// Example: "a=b" with "=" gives "a".
		int pos = original.indexOf(value);
		return pos < 0 ? null : original.substring(0, pos);
	}

	/**
	 * Converts each byte in a byte array
	 * to a two digit hex string.
	 * 
	 * @param data the <b>byte[]</b> to convert
	 * to a hex string.
	 * 
	 * @return String a hex string representing
	 * the given byte array, or empty if <b>data</b> is <b>null</b>.
	 */
	public static String toHexString(final byte[] data)
	{
		if (data == null)
		{
			return "";
		}

		StringBuffer b = new StringBuffer();

		for (int i = 0; i < data.length; i++)
		{
			int val = (int) data[i];
			// Masking maps -1 to 255, so the result is "ff" rather than "ffffffff".
			val &= 0xFF; // chop sign
			String s = Integer.toHexString(val);

			// Values below 16 get a leading zero to keep two chars per byte, e.g. 10 becomes "0a".
			if (s.length() < 2)
			{
				b.append("0");
			}

			b.append(s);
		}

		String hexString = b.toString();

		return hexString;
	}

	/**
	 * Returns a substring after the given <b>value</b>
	 * <b>String</b>.
	 * 
	 * @param original the source <b>String</b>.
	 * @param value the <b>String</b> marking the start of the substring.
	 * 
	 * @return String the substring after the given <b>value</b>
	 * or <b>null</b> if not found.
	 */
	public static String substringAfter(String original, String value)
	{
		int pos = original.indexOf(value);
		// An empty value matches at 0, so the whole original comes back. "a=b" with "=" gives "b".
		return pos < 0 ? null : original.substring(pos + value.length());
	}

	/**
	 * Reads a string in UTF-8 encoding from a <b>byte</b> array.
	 * 
	 * @param data the byte array containing UTF-8 encoded bytes
	 * @return String the decoded string from the given byte buffer.
	 */
	public static String bytesToUtf8String(byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		try
		{
			// drop trailing zero bytes
			int dataLen = data.length;
			// An all-zero array decodes to "".
			while (dataLen > 0 && data[dataLen - 1] == 0)
			{
				dataLen--;
			}

			return new String(data, 0, dataLen, "UTF-8");

		}
		catch (Exception e)
		{
			// fall back to the hex form if decoding fails
			return StringUtils.toHexString(data);
		}
	}

	/**
	 * Split a strings based on some delimeter.
	 * 
	 * @param original the string to split by delilmeter.
	 * @param delimeter, an arbitrary length string that represents the delimeter
	 * used by which to split <b>original</b>.
	 * 
	 * @return String[] all <b>original</b> split by <b>delimeter</b>.
	 * If <b>delimeter</b> is not found in <b>original</b> then a String array with
	 * an array length of 1 with the element of <b>original</b>
	 */
	public static String[] split(String original, String delimeter)
	{
		Vector nodes = new Vector();

		// Parse nodes into vector
		int index = original.indexOf(delimeter);

		// Each delimiter yields one element, so "a,,b" gives ["a", "", "b"] and a trailing
		// delimiter gives a trailing "".
		while (index >= 0)
		{
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + delimeter.length());
			index = original.indexOf(delimeter);
		}
		// Get the last node
		nodes.addElement(original);

		// Create flattened Array
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0)
		{
			for (int loop = 0; loop < nodes.size(); loop++)
			{
				result[loop] = (String) nodes.elementAt(loop);
			}
		}
		return result;
	}
}
