/*
 * Turns the tokens that DelimiterParser finds into nested Hashtables, one process call per token
 * in text order, with getTable giving the result afterwards. Opening a section pushes the current
 * table on tableStack; closing one puts the finished table into its parent under a key from
 * keyStack. A non-blank value tag switches to a second grammar where keys and values are
 * themselves wrapped in value tags.
 */
package com.bridelin.util.token;

import com.bridelin.util.StringUtils;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Builds nested Hashtables from a sequence of tokens.
 */
public final class TableBuilder
{

	/**
	 * Value text gathered while state is 6, so delimiters and escaped value tags inside a value
	 * are kept as literal text.
	 */
	private String accumulator;

	/**
	 * 8 follows a section opening or entry closing, 2 an entry opening, 4 and 5 a wrapped key, 6 a
	 * wrapped value and 7 its end, 1 a section closing.
	 */
	private int state = -1;

	/**
	 * Entry keys and section keys share this stack, so a section's key is popped only after its
	 * entries have taken theirs.
	 */
	private final Stack keyStack;

	private final Stack tableStack;

	private final String sectionOpen;

	private final String entryOpen;

	private final String entryClose;

	private final String sectionClose;

	private final String valueTag;

	private Hashtable table;

	private final boolean hasValueTag;

	public TableBuilder(String sectionOpen, String entryOpen, String entryClose,
			String sectionClose, String valueTag)
	{
		keyStack = new Stack();
		tableStack = new Stack();

		this.sectionOpen = sectionOpen;
		this.entryOpen = entryOpen;
		this.entryClose = entryClose;
		this.sectionClose = sectionClose;
		this.valueTag = valueTag;
		table = null;

		hasValueTag = !StringUtils.isBlank(this.valueTag);
	}

	/**
	 * An empty stack gives null instead of an exception.
	 */
	private Hashtable popTable()
	{
		Hashtable hashTable = null;

		// try popping a hashTable,
		// object off stack.
		try
		{
			hashTable = (Hashtable) tableStack.pop();
		}

		// catch empty stack.
		catch (Throwable t)
		{
		}

		return hashTable;
	}

	private String popKey()
	{
		String key = null;

		try
		{
			key = (String) keyStack.pop();
		}

		// catch empty stack.
		catch (Throwable t)
		{
		}

		return key;
	}

	public final Hashtable getTable()
	{
		return table;
	}

	/**
	 * Feeds the next token into the table being built.
	 * 
	 * @param token Token
	 */
	public final void process(Token token)
	{
		if (hasValueTag)
		{
			// Inside a wrapped value, section tags are kept as text.
			if (state == 6 && (token.tag.equals(sectionOpen) || token.tag.equals(sectionClose)))
			{
				accumulator = accumulator + token.value + token.tag;
			}
			else if (token.tag.equals(sectionOpen))
			{
				state = 8;

				if (table != null)
				{
					tableStack.push(table);
				}

				table = new Hashtable();
			}
			else if (token.tag.equals(sectionClose))
			{
				state = 1;

				String key = popKey();
				Hashtable p = table;

				// With no pending key or no enclosing table the current table stays current. That
				// keeps the outermost table as what getTable() returns.
				if (key != null && table != null && !tableStack.isEmpty())
				{
					table = popTable();

					table.put(key, p);
				}
			}
			else if (token.tag.equals(valueTag))
			{
				if (state == 8)
				{
					state = 4;
				}
				else if (state == 4)
				{
					state = 5;

					keyStack.push(token.value);
				}
				else if (state == 2)
				{
					state = 6;

					accumulator = "";
				}
				else if (state == 6)
				{
					// a backslash escapes the value tag
					if (token.value.endsWith("\\"))
					{
						accumulator = accumulator + token.value + token.tag;
					}
					else
					{
						state = 7;
						String key = popKey();
						if (key != null)
						{
							table.put(key, accumulator + token.value);
						}
					}
				}
			}
			else if (token.tag.equals(entryOpen))
			{
				if (state == 6)
				{
					accumulator = accumulator + token.value + token.tag;
				}
				else
				{
					state = 2;
				}
			}
			else if (token.tag.equals(entryClose))
			{
				if (state == 6)
				{
					accumulator = accumulator + token.value + token.tag;
				}
				else
				{
					state = 8;
				}
			}
		}

		else
		{
			if (token.tag.equals(sectionOpen))
			{
				state = 8;

				if (table != null)
				{
					tableStack.push(table);
				}

				table = new Hashtable();
			}
			else if (token.tag.equals(sectionClose))
			{
				// A section closing that ends an open entry also stores that entry's value.
				if (state == 2)
				{
					String key = popKey();
					if (key != null)
					{
						table.put(key, token.value);
					}
				}

				// With tags "{", "=", ";" and "}", "{a=1;b={c=2;}}" pushes key b, fills the inner
				// table with c=2, and this closing puts it into the outer table as b; the last
				// closing finds no key and keeps the outer table.
				String key = popKey();
				Hashtable p = table;

				if (key != null && table != null && p != null && !tableStack.isEmpty())
				{
					table = popTable();

					table.put(key, p);
				}

				state = 1;
			}
			else if (token.tag.equals(entryOpen))
			{
				state = 2;

				keyStack.push(token.value);
			}
			else if (token.tag.equals(entryClose))
			{
				if (state == 2)
				{
					String key = popKey();
					if (key != null)
					{
						table.put(key, token.value);
					}
				}

				state = 8;
			}
		}
	}
}
