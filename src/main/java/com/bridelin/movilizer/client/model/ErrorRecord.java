/*
 * Collects one error report: time, code, message, exception class, severity, machine id and up to
 * 16 inner and 16 outer trace lines. Setters and the add methods fill it, copyFrom duplicates
 * another record, and writeTo serializes it in a fixed layout. Trace slots fill from index 0
 * through per-array counters, and any slot never filled stays null.
 */
package com.bridelin.movilizer.client.model;

import com.bridelin.serial.Serializer;

import java.io.DataOutput;
import java.io.IOException;

public class ErrorRecord
{    
    protected long time;
    
    protected short code = 0;
    
    protected String message = "";
    
    protected String exceptionClass = "";
    
    /**
     * The 16 slots are fixed; innerTraceCount is the index of the next free one.
     */
    protected String[] innerTrace = new String[16];
    
    protected String[] outerTrace = new String[16];
    
    /**
     * Counters only grow, through the add methods or copyFrom, and stop at 16.
     */
    private int innerTraceCount = 0;
    private int outerTraceCount = 0; 
    
    protected byte severity = 0;
    
    protected long machineUid = 0;
    
    
    /**
     * 
     * @return long
     * */
    public final long getTime()
    {
        return this.time;
    }
    
    /**
     * 
     * @param severity byte
     * */
    public final void setSeverity(final byte severity)
    {
    	this.severity = severity;
    }
    
    /**
     * 
     * @param time long
     * */
    public final void setTime(final long time)
    {
        this.time = time;
    }
    
    /**
     * 
     * @param other ErrorRecord
     * */
    public final void copyFrom(final ErrorRecord other)
    {
        // Strings are shared, but the trace elements are copied into this record's own arrays, so
        // later adds on either record do not touch the other's slots.
        this.time = other.time;
        this.code = other.code;
        this.message = other.message;
        this.exceptionClass = other.exceptionClass;
        this.severity = other.severity;
        this.machineUid = other.machineUid;
        this.innerTraceCount = other.innerTraceCount;
        this.outerTraceCount = other.outerTraceCount;
        
        System.arraycopy(other.innerTrace, 0, this.innerTrace, 0, 16);
        System.arraycopy(other.outerTrace, 0, this.outerTrace, 0, 16);
    }
    
    /**
     * 
     * @param message String
     * */
    public final void setMessage(final String message)
    {
        this.message = message;
    }
    
    /**
     * 
     * @param code short
     * */
    public final void setCode(final short code)
    {
        this.code = code;
    }
    
    /**
     * 
     * @return short
     * */
    public final short getCode()
    {
        return this.code;
    }
    
    /**
     * 
     * @param dataOutputStream DataOutput
     * @throws IOException
     * */
    public final void writeTo(final DataOutput dataOutputStream) throws IOException
    {
        // Layout: time, code, message, exception class, severity, machine id, the 16 inner traces
        // and then the 16 outer traces.
        dataOutputStream.writeLong(this.time);
        dataOutputStream.writeShort(code);
        Serializer.writeNullableString(message, dataOutputStream);
        Serializer.writeNullableString(exceptionClass, dataOutputStream);
        dataOutputStream.writeByte(this.severity);
        dataOutputStream.writeLong(this.machineUid);
        
        // All 16 slots are written, including empty ones, so every record carries the same number
        // of trace entries whatever the counters hold.
        for (int i = 0; i < 16; i++)
        {
            Serializer.writeNullableString(innerTrace[i], dataOutputStream);
        }
        for (int i = 0; i < 16; i++)
        {
            Serializer.writeNullableString(outerTrace[i], dataOutputStream);
        }   
    }
    
    /**
     * 
     * @param exceptionClass String
     * */
    public final void setExceptionClass(final String exceptionClass)
    {
        this.exceptionClass = exceptionClass;
    }
    
    /**
     * 
     * @param machineUid long
     * */
    public final void setMachineUid(final long machineUid)
    {
        this.machineUid = machineUid;
    }

    /**
     * 
     * @return String
     * */
    public final String getMessage()
    {
    	return this.message;
    }
    
	/**
	 * 
	 * @param innerTrace String
	 */
    public final void addInnerTrace(final String innerTrace)
    {
    	// A trace added after the sixteenth is dropped without error.
    	if (innerTraceCount < 16)
    	{
    		this.innerTrace[innerTraceCount] = innerTrace; 
    		innerTraceCount++;
    	}
    }
    
    /**
	 * 
	 * @return byte
	 */
	public final byte getSeverity()
	{
		return this.severity;
	}

	/**
	 * 
	 * @param outerTrace String
	 */
	public final void addOuterTrace(final String outerTrace)
	{
		if (outerTraceCount < 16)
    	{
    		this.outerTrace[outerTraceCount] = outerTrace; 
    		outerTraceCount++;
    	}
	}

	/**
	 * 
	 * @return long
	 */
	public final long getMachineUid()
	{
		return this.machineUid;
	}
	
	/**
	 * 
	 * @return String
	 * */
	@Override
	public String toString()
	{
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("errorRecord=[");
	    buffer.append(' ').append("TIME=").append(this.time).append(';');
	    buffer.append(' ').append("CODE=").append(this.code).append(';');
	    buffer.append(' ').append("EMSG=").append(this.message).append(';');
	    buffer.append(' ').append("ECLS=").append(this.exceptionClass).append(';');
	    buffer.append(' ').append("SEVE=").append(this.severity).append(';');
	    buffer.append(' ').append("MUID=").append(this.machineUid).append(';');
	    buffer.append(' ').append("ETRC=");
	    // Outer traces print before inner ones, the reverse of writeTo, and StringBuffer prints
	    // each empty slot as null; two outer traces a and b give {a;b;null;...} with 14 nulls.
	    buffer.append('{').append((String)outerTrace[0]);
	    for (int i = 1; i < outerTrace.length; i++)
	    {
	        buffer.append(';').append((String)outerTrace[i]);
	    }
	    buffer.append('}').append(';');
        buffer.append(' ').append("ITRC="); 
        buffer.append('{').append((String)innerTrace[0]);
	    for (int i = 1; i < innerTrace.length; i++)
	    {
	        buffer.append(';').append((String)innerTrace[i]);
	    }
	    buffer.append('}').append(';');
	    return buffer.append(']').toString();
	}
}
