package com.bridelin.util;

import com.bridelin.util.token.TableBuilder;
import com.bridelin.util.token.Token;

import java.util.Hashtable;

/**
 * Parses text marked up with section and entry delimiters
 * into nested Hashtables.
 * 
 */
public final class DelimiterParser
{
	/**
	 * Returns the <i>next <b>tag</b></i> from <b>str</b> starting at <b>offset</b>.
	 * Of all non-empty <b>tags</b>, the one found first is taken; the text
	 * between <b>offset</b> and that tag becomes the token's value.
	 *
	 * @param offset
	 *            the <b>start</b> offset to begin searching for the tags.
	 * @param str
	 *            the String to search
	 * @param tags
	 *            the tags to look for; <b>null</b> or empty ones are skipped
	 * @return Token a new Token holding the found tag, the text before it and
	 *         its index, or a Token with an index of -1 if no tag was found
	 * @see #parse(String, String, String, String, String, String)
	 */
	private static Token findNextToken(final int offset, final String str,
			final String[] tags)
	{
		// min stays -1 until some tag matches. After that it holds the smallest index seen so far.
		int min = -1;
		String tag = null;

		// iterate through the <b>tags</b>
		// and find the next tag.
		for (int i = 0; i < tags.length; i++)
		{
			String t = tags[i];

			if (t != null && !t.equals("")) // skip <b>tag</b> if <b>null</b> or empty
			{
				int index = str.indexOf(t, offset);

				if (index == -1)
				{
					// skip to next tag if <b>tag</b> was not found
				}
				else if (min > index || min == -1)
				{
					// Only a strictly smaller index replaces min. On a tie, the tag earlier in the
					// array wins.
					min = index;
					tag = t;
				}
			}
		}

		// if next tag was not found return a new
		// Token with null values.
		if (tag == null || tag.equals("") || min == -1)
			return new Token(null, null, -1);

		// otherwise return a new Token with the next Return
		// value
		else

			return new Token(tag, str.substring(offset, min), min);

	}

	/**
	 * Parses the subject <b>str</b> into a <b>Hashtable</b>.
	 * 
	 * @param str
	 *            the string to parse
	 * @param sectionOpen
	 *            the opening of a <b>Section</b>
	 * @param entryOpen
	 *            the opening of an <b>Entry</b>
	 * @param entryClose
	 *            the closing of an <b>Entry</b>
	 * @param sectionClose
	 *            the closing of a <b>Section</b>
	 * @param valueTag
	 *            the delimiter of keys and values; may be blank
	 * @return Hashtable the Hashtable populated with the data within
	 *         the input parameter <b>str</b>.
	 */
	public static Hashtable parse(final String str, String sectionOpen,
			String entryOpen, String entryClose,
			String sectionClose, String valueTag)
	{
		boolean done = false;
		// Array order only matters for ties at the same index. A blank tag is skipped by
		// findNextToken, so an empty valueTag never matches.
		String[] tags =
			new String[] { sectionOpen,
				entryOpen,
				entryClose,
				sectionClose,
				valueTag };

		// finding the first tag
		Token token = findNextToken(0, str, tags);

		// Empty input, or input with no tags, never enters the loop and leaves the builder
		// untouched.
		if (token.index != -1)
		{
			done = false;
		}
		else
		{
			done = true;
		}

		TableBuilder tb = new TableBuilder(sectionOpen,
				entryOpen,
				entryClose,
				sectionClose,
				valueTag);

		// Primary DelimiterParser Loop;
		while (!done)
		{
			tb.process(token);

			// find the next tag
			int index = token.index + token.tag.length();
			token = findNextToken(index, str, tags);

			if (token.index != -1)
			{
				done = false;
			}
			else
			{
				done = true;
			}

		} // Primary DelimiterParser Loop.

		// Null unless at least one sectionOpen was processed.
		return tb.getTable();
	}
}
