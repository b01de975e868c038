/*
 * Writes and reads whole byte arrays as named files in the app's private files directory. Both
 * methods swallow every exception: writeFile then returns false and readFile returns null, so a
 * missing file and a read error look the same.
 */
package com.bridelin.movilizer.client.android.util.file;

import android.content.Context;

import java.io.RandomAccessFile;

public final class FileStorage {

    public static boolean writeFile(Context ctx, final byte[] in, final String filename) {
        boolean result = false;
        try {
            // Mode "rw" does not truncate: the data is written from offset 0, and the file is then
            // cut to in.length so no older bytes remain.
            RandomAccessFile file = new RandomAccessFile(ctx.getFileStreamPath(filename), "rw");
            try {
                file.write(in);
                file.setLength(in.length);
            }
            finally {
                file.close();
            }
            result = true;
        }
        catch (Exception e) {
        }
        return result;
    }

    public static byte[] readFile(Context ctx, final String filename) {
        byte[] result = null;
        try {
            RandomAccessFile file = new RandomAccessFile(ctx.getFileStreamPath(filename), "r");
            try {
                // The whole file is read into one array sized from its current length; readFully
                // fails if fewer bytes arrive.
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                result = bytes;
            }
            finally {
                file.close();
            }
        }
        catch (Exception e) {
        }
        return result;
    }
}
