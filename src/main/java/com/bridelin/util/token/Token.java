package com.bridelin.util.token;

/**
 * A token object used in the parsing of tokens.
 * 
 * @see com.bridelin.util.DelimiterParser#parse(String, String, String, String, String, String)
 */
public final class Token
{
	public String tag;

	public String value;

	/**
	 * Position of tag in the parsed string. It is -1 with a null tag and value when nothing was
	 * found.
	 */
	public int index;

	/**
	 * Constructs a new Token using three input parameters.
	 */
	public Token(String t, String v, int i)
	{
		tag = t;
		value = v;
		index = i;
	}

	/**
	 * Converts this Token to its string form representation.
	 */
	@Override
	public final String toString()
	{
		return "Op:'" + tag + "' value:'" + value + "' index:" + index;
	}
}
