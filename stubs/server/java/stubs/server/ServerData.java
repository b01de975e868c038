/*
 * Loads the data file line by line into nested records and encodes them in the sync response. Each
 * kind line closes open records until one of its parent kind is on top. It is then added under
 * that record, or kept at top level if it has no parent kind. Any other line is a field of the
 * innermost open record. A field may repeat; text() takes its last value. The static writers turn
 * a form or a masterdata pool into response commands, and FormCipher seeds the form's encrypted
 * strings from the form's salt, then the question and answer positions. This stub always writes
 * masterdata entries with format 0, an empty IV and an empty HMAC, and it always writes a null
 * filter key for forms; this comment cannot say how the real server differs, because its code is
 * not shown.
 */
package stubs.server;

/*
 * Stands in for: the sync server's content store (the forms, masterdata pools and online
 * containers a real server would hold), read from the plain data file that ships beside it
 * (stubs/server/data/demo.data, whose header describes the format), and their encoding into the
 * sync response as the client's Movelet.readFrom/decodeBody, Question/Answer/AnswerItem/
 * QuestionRestriction/Validation readers and SyncReceiver's masterdata reader read them
 * (shared/notes/sync.md A5-A7). Calls no client class.
 */

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the data file: forms (with questions, answers, items, restrictions and
 * validations), masterdata pools (with entries) and online containers.
 */
final class ServerData {

    /** Which record kind may hold which, in the data file. */
    private static final Map<String, String> PARENTS = Map.of("form", "", "masterdata", "", "container", "",
            "question", "form", "answer", "question", "restriction", "question", "validation", "question",
            "item", "answer", "entry", "masterdata");

    /** One record of the data file: its kind, the text after the kind, its fields and children. */
    static final class Rec {
        final String kind;
        final String id;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final List<Rec> children = new ArrayList<>();

        Rec(final String kind, final String id) {
            this.kind = kind;
            this.id = id;
        }

        List<Rec> all(final String childKind) {
            List<Rec> found = new ArrayList<>();
            for (Rec child : children) {
                if (child.kind.equals(childKind)) {
                    found.add(child);
                }
            }
            return found;
        }

        List<String> list(final String key) {
            return fields.getOrDefault(key, List.of());
        }

        /** The text of a field, null when absent. */
        String text(final String key) {
            List<String> values = list(key);
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }

        String text(final String key, final String fallback) {
            String value = text(key);
            return value == null ? fallback : value;
        }

        long num(final String key, final long fallback) {
            String value = text(key);
            return value == null ? fallback : Long.decode(value.trim());
        }

        boolean flag(final String key, final boolean fallback) {
            String value = text(key);
            return value == null ? fallback : Boolean.parseBoolean(value.trim());
        }

        /** A script field: MEL bytecode given in hex; empty when absent. */
        byte[] script(final String key) {
            String value = text(key);
            return value == null ? new byte[0] : Wire.hex(value);
        }
    }

    final Map<Long, Rec> forms = new LinkedHashMap<>();
    final List<Rec> pools = new ArrayList<>();
    final Map<String, Rec> containers = new LinkedHashMap<>();

    /**
     * Reads a data file.
     *
     * @param file the file
     * @return its records
     * @throws IOException when it cannot be read
     */
    static ServerData load(final Path file) throws IOException {
        ServerData data = new ServerData();
        List<Rec> open = new ArrayList<>();
        int number = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int blank = line.indexOf(' ');
            String key = blank < 0 ? line : line.substring(0, blank);
            String value = blank < 0 ? "" : line.substring(blank + 1).trim().replace("\\n", "\n");
            String parent = PARENTS.get(key);
            if (parent != null) {
                Rec rec = new Rec(key, value);
                // Closing records up to the needed parent lets the file list siblings without end
                // markers. For example, after "form 1", "question 1" and "answer 1", a new
                // "question 2" pops the answer and the question and attaches to form 1. A
                // top-level kind has the empty parent, which no record kind equals, so every open
                // record is popped.
                while (!open.isEmpty() && !open.get(open.size() - 1).kind.equals(parent)) {
                    open.remove(open.size() - 1);
                }
                if (parent.isEmpty()) {
                    data.add(rec);
                } else if (open.isEmpty()) {
                    throw new IOException(file + ":" + number + ": " + key + " outside a " + parent);
                } else {
                    open.get(open.size() - 1).children.add(rec);
                }
                open.add(rec);
            } else if (open.isEmpty()) {
                throw new IOException(file + ":" + number + ": field " + key + " outside a record");
            } else {
                // Repeated keys gather in order, so list("category") gives every level. Scalar
                // readers such as text(), num() and flag() take the last value.
                open.get(open.size() - 1).fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return data;
    }

    private void add(final Rec rec) {
        if (rec.kind.equals("form")) {
            forms.put(Long.parseLong(rec.id), rec);
        } else if (rec.kind.equals("masterdata")) {
            pools.add(rec);
        } else {
            containers.put(rec.id, rec);
        }
    }

    /**
     * Writes command 8 (MOVELET) for a form: the header, its question blocks (22 ... 23) and the
     * closing 9.
     *
     * @param out the response
     * @param form the form record
     * @param mcnt the reply counter to send
     * @throws IOException never from a byte buffer
     */
    static void writeForm(final DataOutput out, final Rec form, final short mcnt) throws IOException {
        List<Rec> questions = form.all("question");
        FormCipher cipher = new FormCipher(form);
        byte[] title = cipher.encrypt(Wire.utf8(form.text("title", "")), cipher.salt, 0);
        List<byte[]> names = new ArrayList<>();
        for (String level : form.list("category")) {
            names.add(cipher.encrypt(Wire.utf8(level.substring(level.indexOf(' ') + 1)), cipher.salt, 1));
        }
        byte[] body = Wire.build(b -> {
            // The start question defaults to the id of the first question as listed; Long.decode
            // also accepts a hex id such as "0x10".
            b.writeShort((short) form.num("start", questions.isEmpty() ? 0 : Long.decode(questions.get(0).id)));
            b.writeBoolean(form.flag("repeatable", false));
            b.writeShort((short) form.num("questionCount", questions.size()));
            Wire.bytes(b, title);
            List<String> path = form.list("category");
            b.writeShort(path.size());
            for (int i = 0; i < path.size(); i++) {
                // "category <kind> <name>"
                String level = path.get(i);
                Wire.bytes(b, names.get(i));
                b.writeByte(Integer.parseInt(level.substring(0, level.indexOf(' '))));
            }
            b.writeByte(cipher.format); // 0: no encryption
            Wire.bytes(b, cipher.salt);
            Wire.bytes(b, cipher.tag(names, title));
            b.writeBoolean(form.flag("shown", true));
            b.writeByte((int) form.num("level", 0));
            b.writeBoolean(false);
            Wire.nstr(b, form.text("name", "form" + form.id));
            for (String script : new String[] {"script.title", "script.level", "script.shown", "script.count",
                    "script.delete", "script.reload", "script.start"}) {
                Wire.bytes(b, form.script(script));
            }
            b.writeShort((short) form.num("expiry", 0));
        });
        out.writeByte(8);
        out.writeLong(Long.parseLong(form.id));
        out.writeShort(mcnt);
        Wire.nbytes(out, null); // filter key
        Wire.bytes(out, form.script("script.download"));
        Wire.ibytes(out, Wire.zlib(body));
        for (Rec question : questions) {
            out.writeByte(22);
            writeQuestion(out, question, cipher);
            out.writeByte(23);
        }
        out.writeByte(9);
    }

    private static void writeQuestion(final DataOutput out, final Rec q, final FormCipher cipher) throws IOException {
        List<Rec> answers = q.all("answer");
        // The seed of the question's IVs: the form's salt, then the question's key data.
        byte[] seed = Wire.build(s -> {
            s.write(cipher.salt);
            s.write(q.script("keyData"));
        });
        List<Rec> restrictions = q.all("restriction");
        List<Rec> validations = q.all("validation");
        byte[] body = Wire.build(b -> {
            b.writeByte((int) q.num("type", 0));
            b.writeByte((int) q.num("pageDefault", -1));
            b.writeByte((int) q.num("pageType", 0));
            b.writeLong(q.num("pageUse", 0));
            Wire.bytes(b, q.script("keyData"));
            Wire.bytes(b, cipher.encrypt(Wire.utf8(q.text("title", "")), seed, 1));
            Wire.bytes(b, cipher.encrypt(Wire.utf8(q.text("text", "")), seed, 0));
            b.writeByte((int) q.num("icon", 0));
            b.writeShort((short) q.num("displayOrder", 0));
            b.writeByte((int) q.num("attributes", 0));
            b.writeByte((int) q.num("display", 0));
            b.writeByte((int) q.num("layout", 0));
            Wire.nbytes(b, cipher.encrypt(Wire.utf8(q.text("hint")), seed, 2));
            b.writeByte((int) q.num("behaviour", 0));
            b.writeLong(q.num("imageId", 0));
            b.writeByte((int) q.num("imageType", 0));
            for (String script : new String[] {"script.enter", "script.leave", "script.leavePersist",
                    "script.back", "script.parameter"}) {
                Wire.bytes(b, q.script(script));
            }
            b.writeBoolean(q.flag("scaled", false));
            b.writeByte((int) q.num("syncType", 0));
            b.writeByte((int) q.num("selectionMode", 0));
            b.writeByte(restrictions.size());
            b.writeByte(validations.size());
            b.writeByte((int) q.num("priority", 0));
            for (int i = 0; i < answers.size(); i++) {
                writeAnswer(b, answers.get(i), i, cipher, seed);
            }
            for (Rec r : restrictions) {
                Wire.bytes(b, r.script("condition"));
                Wire.bytes(b, r.script("expression"));
                b.writeShort((short) r.num("next", -1));
                b.writeShort((short) r.num("position", 0));
            }
            for (Rec v : validations) {
                short position = (short) v.num("position", 0);
                b.writeShort(position);
                Wire.bytes(b, v.script("condition"));
                Wire.bytes(b, v.script("expression"));
                // The IV extra for a validation is 'V' followed by the high and low bytes of its
                // position. For example, position 258 gives 'V', 1, 2, so texts at different
                // positions get different IVs.
                Wire.bytes(b, cipher.encrypt(Wire.utf8(v.text("text", "")), seed, 'V', position >> 8, position));
                b.writeByte((int) v.num("type", 0));
            }
        });
        out.writeShort(Short.parseShort(q.id));
        out.writeShort(answers.size());
        Wire.ibytes(out, Wire.zlib(body));
        for (int i = 0; i < answers.size(); i++) {
            Wire.ibytes(out, cipher.encrypt(answers.get(i).script("payload"), answerSeed(seed, answers.get(i), i), 2));
        }
    }

    /** Client's answer action: the sync type started when the form ends, 0..4 or 17..19. */
    private static int actionCode(final long syncType) {
        // The stored action 17..19 maps to 5..7 and 0..4 stays as it is, so the result fits the 3
        // bits shifted to bit 5 of the flags byte.
        return (int) (syncType >= 17 ? syncType - 12 : syncType);
    }

    /** The seed of an answer's IVs: the question's seed, 'A' and the answer's position. */
    private static byte[] answerSeed(final byte[] seed, final Rec a, final int index) {
        short position = (short) a.num("position", index);
        return FormCipher.concat(seed, 'A', position >> 8, position);
    }

    private static void writeAnswer(final DataOutput b, final Rec a, final int index, final FormCipher cipher,
            final byte[] seed) throws IOException {
        List<Rec> items = a.all("item");
        byte[] answerSeed = answerSeed(seed, a, index);
        b.writeShort(Short.parseShort(a.id));
        b.writeShort((short) a.num("position", index));
        Wire.nbytes(b, cipher.encrypt(Wire.utf8(a.text("clientKey")), answerSeed, 3));
        b.writeShort((short) a.num("next", -1));
        Wire.bytes(b, cipher.encrypt(Wire.utf8(a.text("text", "")), answerSeed, 0));
        b.writeByte((int) a.num("attributeType", 0));
        Wire.nbytes(b, cipher.encrypt(Wire.utf8(a.text("predefined")), answerSeed, 1));
        b.writeByte((int) a.num("maxLength", 127));
        b.writeShort(items.size());
        b.writeByte((a.flag("dummy", false) ? 1 : 0) | (int) a.num("labelAlign", 0) << 1
                | (int) a.num("valueAlign", 0) << 3 | actionCode(a.num("action", 0)) << 5);
        // columnSize is stored minus one in bits 5-6, so the default of 1 encodes as 0.
        b.writeByte((a.flag("sortByKey", false) ? 0x80 : 0) | (int) (a.num("columnSize", 1) - 1) << 5
                | (int) a.num("labelFontSize", 0) << 3 | (int) a.num("labelFontStyle", 0) << 1);
        b.writeByte((int) a.num("column", 0));
        b.writeByte((int) a.num("columnWidth", 0));
        b.writeByte((a.flag("searchable", false) ? 1 : 0) | (a.flag("sortDescending", false) ? 2 : 0)
                | (int) a.num("valueFontStyle", 0) << 4 | (int) a.num("valueFontSize", 0) << 6);
        b.writeByte((int) a.num("group", 0));
        b.writeByte((int) a.num("columnPriority", 0));
        for (Rec item : items) {
            Wire.nbytes(b, cipher.encrypt(Wire.utf8(item.id.isEmpty() ? null : item.id), answerSeed, 13));
            Wire.bytes(b, cipher.encrypt(Wire.utf8(item.text("value", "")), answerSeed, 14));
        }
    }

    /**
     * Writes command 58 (MASTERDATA_DOWNLOAD) for a pool: its cleared group (64), deleted keys
     * (62) and entries (60), closed by 59.
     *
     * @param out the response
     * @param pool the pool record ("masterdata <poolId> <group>")
     * @throws IOException never from a byte buffer
     */
    static void writePool(final DataOutput out, final Rec pool) throws IOException {
        out.writeByte(58);
        out.writeLong(poolId(pool));
        out.writeUTF(poolGroup(pool));
        out.writeLong(pool.num("timestamp", 1));
        if (pool.flag("clear", false)) {
            out.writeByte(64);
            out.writeByte(65);
        }
        for (String key : pool.list("deleteKey")) {
            out.writeByte(62);
            out.writeUTF(key);
            out.writeByte(63);
        }
        for (Rec entry : pool.all("entry")) {
            out.writeByte(60);
            out.writeUTF(entry.id);
            for (String field : new String[] {"filter1", "filter2", "filter3", "description"}) {
                Wire.bytes(out, Wire.utf8(entry.text(field, "")));
            }
            out.writeByte(0); // format 0
            Wire.bytes(out, new byte[0]); // iv
            Wire.bytes(out, new byte[0]); // hmac
            Object value = Wire.parseValue(entry.text("value", ""));
            Wire.ibytes(out, Wire.zlib(Wire.build(v -> Wire.value(v, value))));
            out.writeByte(61);
        }
        out.writeByte(59);
    }

    static long poolId(final Rec pool) {
        // The record id holds "<poolId> <group>"; the group may contain spaces, because the split
        // stops after the first run of blanks. An id with no blank makes poolGroup fail with an
        // index error.
        return Long.parseLong(pool.id.split("\\s+", 2)[0]);
    }

    static String poolGroup(final Rec pool) {
        return pool.id.split("\\s+", 2)[1];
    }
}
