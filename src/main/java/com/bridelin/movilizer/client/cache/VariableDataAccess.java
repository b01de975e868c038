/*
 * Keeps decoded variable values by name in front of a Session store, holding at most 50 entries.
 * Reads go through getEntry, which checks the cache first and otherwise loads the value from the
 * session and caches it. setValue creates, updates or deletes the stored value depending on
 * whether one already exists and whether the new value is null. Values are decoded with the shared
 * codec and encryption flag when they enter the cache. After close drops the session, lookups
 * return null. Failures are wrapped in ProtocolException with a code for each operation.
 */
package com.bridelin.movilizer.client.cache;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.store.Session;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.model.VariableValue;

import java.util.Enumeration;
import java.util.Hashtable;

public final class VariableDataAccess
{

    /**
     * Not final because close() sets it to null; after that, getEntry skips both the cache and the
     * store and returns null.
     */
    private Session dataAccess;
    private final Codec codec;
    private final boolean encrypted;
    /**
     * Raw table of name to VariableValue, kept at or below DEFAULT_MAX_ENTRIES by putCached.
     */
    private final Hashtable cache = new Hashtable();

    private static final int DEFAULT_MAX_ENTRIES = 50;

    public VariableDataAccess(Session root, AppConfig config, Codec codec, boolean doEncrypt)
    {
    	this.dataAccess = root;
        this.codec = codec;
        encrypted = doEncrypt;
    }
    
    /**
     * A null value is not cached, so a name with no stored value is looked up in the session again
     * on each call.
     */
    private void putCached(Object key, VariableValue varVal)
    {
        if (varVal != null)
        {
            // When the table is full, the first key that the Hashtable enumeration yields is
            // removed. That order is unspecified, so the entry removed is not chosen by age. With
            // 50 entries, adding one gives 49 and then 50.
            if (cache.size() >= DEFAULT_MAX_ENTRIES)
            {
                Enumeration iter = cache.keys();
                Object kill = iter.nextElement();
                cache.remove(kill);
            }
            // decode runs once here before caching; getValue calls decode again on every read.
            varVal.decode(codec, encrypted);
            varVal.clearEncodedValue(null);
            cache.put(key, varVal);
        }
    }
    
    private VariableValue getEntry(String name)
    {
        try
        {
            VariableValue retval = null;
            if (dataAccess != null)
            {
                // A cache hit avoids the session query entirely.
                retval = (VariableValue) cache.get(name);
                if (retval == null)
                {
					retval = dataAccess.findByName(name);
                    putCached(name, retval);
                }
            }
            return retval;
        }
        catch (Exception e)
        {
            throw new ProtocolException((short) 335, name + "/" + dataAccess, e, (byte) 3);
        }
    }
    
    public final Object getValue(String name)
    {
        try
        {
            final VariableValue varVal = getEntry(name);
            return varVal == null ? null : varVal.decode(codec, encrypted);
        }
        catch (Exception e)
        {
            throw new ProtocolException((short) 333, name, e, (byte) 3);
        }
    }

    public final void clear()
    {
        cache.clear();
    }

    public final void setValue(String name, Object value)
    {
        try
        {
            VariableValue varVal = getEntry(name);
            if (varVal == null)
            {
                // Setting null on a name that has no stored value does nothing.
                if (value != null)
                {
                    varVal = new VariableValue();
                    varVal.setValue(value, codec, encrypted);
                    varVal.setName(name);
                    // The cached object is whatever dataAccess.find returns for the new value, not
                    // varVal itself.
                    putCached(name, dataAccess.find(varVal));
                }
            }
            else
            {
                if (value == null)
                {
                    try
                    {
                        if (dataAccess != null)
                        {
                            // The entry is removed from the cache by its own name before the row
                            // is deleted from the session.
                            cache.remove(varVal.getName());
                            dataAccess.delete(varVal);
                        }
                    }
                    catch (Exception e)
                    {
                        throw new ProtocolException((short) 336, varVal + "/" + dataAccess, e, (byte) 3);
                    }
                }
                else
                {
                    // update current
                    varVal.setValue(value, codec, encrypted);
                    // varVal came from the cache, so updating it in place also refreshes the
                    // cached entry; clearEncodedValue runs only after the store has the encoded
                    // form.
                    dataAccess.update(varVal);
                    varVal.clearEncodedValue(null);
                }
            }
        }
        catch (Exception e)
        {
            throw new ProtocolException((short) 334, name + "/" + value, e, (byte) 3);
        }
    }

    public final void reset()
    {
        try
        {
            if (dataAccess != null)
            {
                // Starts a new session step and then empties the cache, so no value cached before
                // the reset is returned afterwards.
                dataAccess.begin();
            }
            cache.clear();
        }
        catch (Exception e)
        {
            throw new ProtocolException((short) 332, dataAccess, e, (byte) 3);
        }
    }

    public final void close()
    {
        if (dataAccess != null)
        {
			dataAccess = null;
        }
    }

    public final String toString()
    {
        return "VariableDataAccess=[_variableValueCache=" + cache.size() + "; _variableDataaccess=" + dataAccess + "]";
    }

}
