package com.bridelin.movilizer.client.model;

/**
 * The <code>IndexedLabel</code> class holds an index/label pair.
 * */
public class IndexedLabel 
{
	/**
	 * Both values are set only in the constructor, since no setters exist.
	 */
	private int index;
	private String label;
	
	
	/**
	 * @param index int
	 * @param label String
	 */
	public IndexedLabel(final int index, final String label)
	{
		this.index = index;
		this.label = label;
	}
	
	/**
	 * @return int
	 */
	public final int getIndex()
	{
		return index;
	}
	
	/**
	 * @return String
	 */
	public final String getLabel()
	{
		return label;
	}
}
