/*
 * An ErrorRecord subtype that reads and writes its fields through DataInput and DataOutput in one
 * fixed order. That order is time, machine id, code, message, exception class and severity, then
 * the inner and outer trace entries.
 */
package com.bridelin.movilizer.client.android.protocol.message;

import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.serial.Serializer;
import com.bridelin.util.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SerializableRecord extends ErrorRecord
{
    public SerializableRecord()
    {
    }

    public SerializableRecord(ErrorRecord record)
    {
        copyFrom(record);
    }

    public final void readFields(DataInput in) throws IOException
    {
        time = in.readLong();
        machineUid = in.readLong();
        code = in.readShort();
        message = Serializer.readNullableString(in);

        // A blank message becomes an empty string here, and writeFields does the same, so a blank
        // message travels as an empty string both ways.
        if (StringUtils.isBlank(message))
        {
            message = "";
        }

        exceptionClass = Serializer.readNullableString(in);
        severity = in.readByte();

        // The stream holds no array length: the number of trace strings read is the length of the
        // existing innerTrace and outerTrace arrays, so writer and reader must hold arrays of
        // equal length.
        for (int i = 0; i < innerTrace.length; i++)
        {
            innerTrace[i] = Serializer.readNullableString(in);
        }

        for (int i = 0; i < outerTrace.length; i++)
        {
            outerTrace[i] = Serializer.readNullableString(in);
        }
    }

    public final void writeFields(DataOutput out) throws IOException
    {
        // The fixed fields take 8 + 8 + 2 = 18 bytes before the first string, and this order must
        // match readFields.
        out.writeLong(time);
        out.writeLong(machineUid);
        out.writeShort(code);

        if (StringUtils.isBlank(getMessage()))
        {
            Serializer.writeNullableString("", out);
        }
        else
        {
            Serializer.writeNullableString(message, out);
        }

        Serializer.writeNullableString(exceptionClass, out);

        out.writeByte(severity);

        for (int i = 0; i < innerTrace.length; i++)
        {
            Serializer.writeNullableString(innerTrace[i], out);
        }

        for (int i = 0; i < outerTrace.length; i++)
        {
            Serializer.writeNullableString(outerTrace[i], out);
        }
    }
}
