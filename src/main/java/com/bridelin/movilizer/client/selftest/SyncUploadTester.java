/*
 * Exercises a store's error journal over two rounds. Each round flushes the store and appends 5
 * error records, each with a class, code, message and 65 inner and outer trace lines. It then
 * reads the journal twice, requires 5 records both times, and serializes each record with writeTo
 * to check that its size lies between 375 and 385 bytes.
 */
package com.bridelin.movilizer.client.selftest;

import com.bridelin.movilizer.client.core.store.RecordLog;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.model.ErrorRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SyncUploadTester {

    /**
     * Writes error records to the journal of the store, reads them back and checks that the byte
     * size of each record's serialized syncupload data lies within the expected range.
     * @param storage the store whose journal is tested
     */
    public static void uploadRecordsTest(RecordStore storage) throws IOException {
        for (int r = 0; r < 2; r++) {
            // Each round expects exactly 5 records, so after this flush the journal must hold only
            // this round's appends.
            storage.flush();
            RecordLog journal = storage.getJournal();
            for (int i = 0; i < 5; i++) {
                ErrorRecord record = new ErrorRecord();
                record.setExceptionClass("class" + i);
                record.setCode((short) i);
                record.setMessage("msg" + i);
                for (int line = 0; line < 65; line++) {
                    record.addInnerTrace("info" + i + "." + line);
                    record.addOuterTrace("stack" + i + "." + line);
                }
                journal.append(record);
            }

            ErrorRecord[] records = journal.readAll();
            // A second readAll must return the same number of records as the first.
            ErrorRecord[] recordsSecondCopy = journal.readAll();

            if (records.length != recordsSecondCopy.length) {
                throw new RuntimeException("number of records does not match");
            }

            if (records.length != 5) {
                throw new RuntimeException("illegal number of records: " + records.length);
            }

            for (int i = 0; i < 5; i++) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                records[i].writeTo(new DataOutputStream(stream));

                // The results of these isDirty calls are discarded.
                storage.isDirty();
                storage.isDirty();

                // The bounds are inclusive: 375 and 385 bytes both pass.
                if (stream.toByteArray().length < 375) {
                    throw new RuntimeException("syncupload data too small: " + stream.toByteArray().length);
                }
                if (stream.toByteArray().length > 385) {
                    throw new RuntimeException("syncupload data too big: " + stream.toByteArray().length);
                }
            }
            storage.flush();
        }
    }
}
