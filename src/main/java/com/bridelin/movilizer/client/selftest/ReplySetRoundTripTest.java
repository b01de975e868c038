/*
 * Round-trip test for reply sets in a RecordStore. It clears the store, then for each id from -2
 * to 1 builds a Movelet and four reply sets, each with a table of 15 replies. It reads everything
 * back and compares it against the same helper formulas used for writing, so both sides derive
 * identical expectations. Finally it deletes everything and requires the id and name lists to be
 * empty. runRoundTripTest sets the connection and store fields that the other instance methods
 * use, so it must run first.
 */
package com.bridelin.movilizer.client.selftest;

import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.crypto.Codec;
import com.bridelin.movilizer.client.core.crypto.IdentityCodec;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.store.Table;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.movilizer.client.model.ReplySet;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.io.IOException;
import java.util.Date;

public final class ReplySetRoundTripTest {

    /**
     * The same codec instance is used to build the reply sets and to parse them back.
     */
    private static final Codec cipher = new IdentityCodec();

    /**
     * Set at the start of runRoundTripTest. writeReplies reads the crypto from it.
     */
    private CoreContext connection;
    private RecordStore store;

    private static String buildKeyName(String name, long index) {
        return name + Long.toString(index);
    }

    /**
     * Packs three indexes into milliseconds as md * 10000 + qi * 100 + qpi. For example, md = -1,
     * qi = 3 and qpi = 2 give -9698. With qi up to 4 and qpi up to 4, every (a, q, qp) gets a
     * distinct date.
     */
    private static Date makeChangeDate(long md, int qi, int qpi) {
        return new Date(md * 10000 + qi * 100 + qpi);
    }

    private static short previousIndex(int index) {
        // Index 0 maps to -2, otherwise to index - 1, e.g. 3 gives 2.
        return (short) (index == 0 ? -2 : index - 1);
    }

    private static short countNo(long a, int m) {
        // a * 4 + m + 987. For a from -2 to 1 and m from 0 to 3 this gives the 16 distinct values
        // 979 to 994. These values act as the reply-set count number and the read-back key.
        return (short) (a * 4 + m + 987);
    }

    /**
     * Requires a name "R" + a + "K" + hex(countNo) in the store's name list for all 16 (a, m)
     * pairs, e.g. a = -1, m = 0 uses countNo 983.
     */
    private void checkReplySetNames() {
        String[] replySetNames = store.listNames();

        for (long a = -2; a < 2; a++) {
            for (int m = 0; m < 4; m++) {
                if (!containsString(replySetNames, String.valueOf("R" + a + "K" + StringUtils.toHex(countNo(a, m))))) {
                    throw new RuntimeException("ReplySet not found in list: " + a + ", number of items in list: "
                            + replySetNames.length + "   list:" + StringUtils.arrayToString(replySetNames));
                }
            }
        }
    }

    private void writeReplies(Table replyTable, long a, short qc, short qa) throws IOException {
        // Question q gets q + 1 replies, so each table receives 1 + 2 + 3 + 4 + 5 = 15 rows. Slot
        // 0 of each parameter block is "param_" + qp.
        for (int q = 0; q < 5; q++) {
            for (int qp = 0; qp <= q; qp++) {
                // 64 slots, because matchParamValues compares exactly 64 entries and indexes cmp
                // up to 63.
                byte[][] params = new byte[64][];
                params[0] = ("param_" + qp).getBytes();
                Reply reply = new Reply((short) qc, (short) qa, (short) q, previousIndex(q), previousIndex(q),
                        makeChangeDate(a, q, qp), params, new ReplyItem[0], this.connection.getCrypto());
                replyTable.insertRow(reply);
            }
        }
    }

    private static boolean containsString(String[] values, String value) {

        boolean result = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean containsShort(short[] values, short value) {

        boolean result = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true if any candidate row agrees with cmp in every slot where both are non-null.
     * Null slots are skipped, so a row of only nulls matches anything. An empty pids gives false.
     */
    private static boolean matchParamValues(byte[][][] pids, byte[][] cmp) {

        boolean result = false;
        for (int i = 0; i < pids.length; i++) {
            result = true;
            for (int j = 0; j < 64; j++) {
                if (pids[i][j] != null && cmp[j] != null) {
                    if (!ArrayUtils.equals(pids[i][j], cmp[j])) {
                        result = false;
                        break;
                    }
                }
            }

            if (result) {
                break;
            }
        }
        return result;
    }

    private static short qCountNorm(long a, int m) {
        // a * 4 + m + 1777, e.g. a = -2, m = 0 gives 1769.
        return (short) (a * 4 + m + 1777);
    }

    private static byte[] toByteArray(int value) {
        // Keeps only the low 8 bits of value.
        return new byte[]{(byte) value};
    }

    private static short qCountAbs(long a, int m) {
        // a * 4 + m + 777, e.g. a = -2, m = 0 gives 769.
        return (short) (a * 4 + m + 777);
    }

    public void runRoundTripTest(CoreContext connection) throws IOException {
        this.connection = connection;

        // clear stores
        store = connection.getRecordStore();
        // Clears the store in two passes, each over a freshly fetched id list: deleteRecord on the
        // first pass, deleteAt on the second.
        long[] movelets = store.decodeLongs(null);
        for (int i = 0; i < movelets.length; i++) {
            store.deleteRecord(movelets[i]);
        }

        long[] muids = store.decodeLongs(null);
        for (int i = 0; i < muids.length; i++) {
            store.deleteAt(muids[i]);
        }

        for (long a = -2; a < 2; a++) {
            // Java's remainder keeps the sign, so a % 4 gives -2, -1, 0 and 1, and a % 2 == 0
            // holds for -2 and 0.
            Movelet movelet = new Movelet(a, (short) 3, (short) 2, (short) 4, (byte) 0, true,
                    StringUtils.toUtf8Bytes(buildKeyName("name", a)), new byte[]{6}, (byte) 5, new byte[]{8},
                    new byte[][]{StringUtils.toUtf8Bytes(buildKeyName("category", a))}, new byte[]{6},
                    StringUtils.toUtf8Bytes(buildKeyName("filterValue", a)), (byte) (a % 4), null, null, a % 2 == 0,
                    buildKeyName("namespace", a),
                    toByteArray(9), toByteArray(10), toByteArray(11),
                    toByteArray(12), toByteArray(13), toByteArray(14));

            // Runs for each movelet before any of its reply sets are created.
            store.getChannelByKey(movelet);

            for (int m = 0; m < 4; m++) {
                short cn = countNo(a, m);
                short qc = qCountNorm(a, m);
                short qa = qCountAbs(a, m);

                // add reply set to store
                ReplySet replySet = new ReplySet(cipher, a, cn, (short) (a * 4 + m + 77),
                        new Date(0), (long) 0, (short) 0, new byte[64][], null, (byte) 0, null);
                // Qnum m, Pnum m - 1 (so -1 for m = 0), flag 1 and the two counters are exactly
                // the fields the check loop compares later.
                replySet.setQnum((short) m);
                replySet.markFlag((byte) 1);
                replySet.setPnum((short) (m - 1));
                replySet.setQctn(qc);
                replySet.setQcta(qa);

                Table replyTable = store.getTableByRef(replySet);

                writeReplies(replyTable, a, qc, qa);
            }
        }

        // check reply set names
        checkReplySetNames();

        // check reply set contents
        for (long a = -2; a < 2; a++) {

            for (int m = 0; m < 4; m++) {
                // Looks the table up by (a, countNo), the same key pair the write phase derived.
                Table replyTable = store.getTableAt(a, countNo(a, m));
                ReplySet rs = replyTable.getSchema();
                rs.parsePayload(cipher);
                if (rs == null) {
                    throw new IllegalArgumentException("ReplySet in store " + "M" + a + ("S" + m) + " is null");
                } else {
                    if (rs.getMcnt() != countNo(a, m)) {
                        throw new RuntimeException("Count No does not match. Expected: " + countNo(a, m) + ", Found: "
                                + rs.getMcnt());
                    }
                    if (rs.getQctn() != qCountNorm(a, m)) {
                        throw new RuntimeException("QCount Norm does not match. Expected: " + qCountNorm(a, m)
                                + ", Found: " + rs.getQctn());
                    }
                    if (rs.getQcta() != qCountAbs(a, m)) {
                        throw new RuntimeException("QCount Abs does not match. Expected: " + qCountAbs(a, m)
                                + ", Found: " + rs.getQcta());
                    }
                    if (rs.getQnum() != m) {
                        throw new RuntimeException("Current QNum doesn not match. Expected: " + m + ", Found: "
                                + rs.getQnum());
                    }
                    if (rs.getPnum() != (short) m - 1) {
                        throw new RuntimeException("Previous QNum does not match. Expected: " + (short) --m
                                + ", Found: " + rs.getPnum());
                    }
                    // Only flag 1 was marked, so the flags value must be exactly 1.
                    if (rs.getFlags() != 1) {
                        throw new RuntimeException("Flag does not match. Expected: " + "1" + ", Found: "
                                + rs.getFlags());
                    }
                }

                for (int q = 0; q < 5; q++) {
                    // Question q must yield at least q + 1 rows; fewer cause
                    // ArrayIndexOutOfBoundsException, and extra rows are not inspected.
                    Reply[] replies = replyTable.getRows((short) q);

                    short[] expectedQNums = new short[q + 1];
                    short[] expectedPrevQNums = new short[q + 1];
                    String[] expectedChangeDates = new String[q + 1];
                    String[] expectedReplyNames = new String[q + 1];
                    byte[][][] expectedParamValues = new byte[q + 1][64][];

                    for (int i = 0; i <= q; i++) {
                        expectedQNums[i] = (short) q;
                        expectedPrevQNums[i] = previousIndex(q);
                        expectedChangeDates[i] = makeChangeDate(a, q, i).getTime() + "";
                        expectedReplyNames[i] = "Reply_M" + a + "_S" + m + "_R" + q + "_C" + i;
                        expectedParamValues[i][0] = ("param_" + i).getBytes();
                    }

                    // Each check is a membership test against the q + 1 expectations, so the order
                    // of rows within a question does not matter. Dates are compared as strings of
                    // getTime().
                    for (int i = 0; i <= q; i++) {
                        replies[i].unseal(connection.getCrypto());

                        if (!containsShort(expectedQNums, replies[i].getQueryNum())) {
                            throw new RuntimeException("Question ID does not match. Expected: " + q + ", Found: "
                                    + replies[i].getQueryNum());
                        }

                        if (!containsShort(expectedPrevQNums, replies[i].getPageNum())) {
                            throw new RuntimeException("Previous Question Counter does not match. Expected: "
                                    + previousIndex(q) + ", Found: " + replies[i].getPageNum());
                        }

                        if (!containsString(expectedChangeDates, replies[i].getDate().getTime() + "")) {
                            throw new RuntimeException("Change Date does not match. Expected: " + makeChangeDate(a, q, i)
                                    + ", Found: " + replies[i].getDate());
                        }

                        if (!matchParamValues(expectedParamValues, replies[i].getPidBlocks())) {
                            throw new RuntimeException("Param Values do not match");
                        }
                    }
                }
            }

            // Checked after each movelet, so all 16 tables and entries from the write phase must
            // be present: 4 movelets times 4 reply sets.
            if (store.getAllTables().length != 16
                    || store.listEntries().length != 16) {
                throw new IllegalArgumentException("ReplySet count does not match" + ": "
                        + store.listEntries().length + " " + 16);
            }
        }

        // Deletes each id both ways, then requires both the id list and the name list to be empty.
        muids = store.decodeLongs(null);
        for (int i = 0; i < muids.length; i++) {
            store.deleteAt(muids[i]);
            store.deleteRecord(muids[i]);
        }

        muids = store.decodeLongs(null);
        String[] ruids = store.listNames();
        if (muids.length > 0 || ruids.length > 0) {
            throw new RuntimeException("Muids or Ruids not empty: " + muids.length + "," + ruids.length);
        }
    }
}
