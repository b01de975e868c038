/*
 * Declares the root record contract: a title, a theme key, a property spec, an indexed value, an
 * extra object and a validity flag.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;

public interface Record {
	PropertyAccessor getSpec();
	String getTitle();
	Theme getKey();
	Object getValue(final int p0);
	
	Object getExtra();
	
	boolean isValid();
}
