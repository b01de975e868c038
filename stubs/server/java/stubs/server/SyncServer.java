package stubs.server;

/*
 * Stands in for: the sync server the client reaches at its SyncURL (one binary POST per round,
 * one binary answer; shared/notes/sync.md part A), which cannot be had here. A small working
 * replacement on this machine, written from the client's own reading and writing code
 * (sync/SyncRequest and sync/SyncReceiver with the model classes they call); it calls no client
 * class. It serves the forms, masterdata pools and online-container values of a plain data file
 * (stubs/server/data/demo.data), assigns participants on first contact and checks userId/secret
 * after, acknowledges uploaded reply sets and data containers and prints each of them decoded,
 * takes error-journal records, deletes a form on request, sends messages, a wipe or a full-sync
 * demand, and is its own push host (PushHost). Every answer is encoded from the data file and the
 * request.
 *
 * Run: java stubs.server.SyncServer <port> [data file]
 * Requests on the side (HTTP GET): /admin/delete?muid=N, /admin/message?text=..., /admin/wipe,
 * /admin/fullsync, /admin/announce?muid=N&priority=P, /admin/send?muid=N (either way a push form
 * goes out with the next syncs as any other; send without an announcement).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement sync server.
 */
public final class SyncServer {

    /** What the server knows of one participant (device). */
    static final class Participant {
        final long userId;
        final long secret;
        final Set<Long> delivered = new LinkedHashSet<>();
        final Set<Long> deletes = new LinkedHashSet<>();
        final Map<String, Long> poolAcks = new HashMap<>();
        final Map<Long, Short> lastMcnt = new HashMap<>();
        final List<String> messages = new ArrayList<>();
        boolean hostAssigned;
        boolean wipe;
        boolean fullSync;

        Participant(final long userId, final long secret) {
            this.userId = userId;
            this.secret = secret;
        }
    }

    private final ServerData data;
    private final PrintStream log;
    private final HttpServer http;
    private final PushHost push;
    private final Map<Long, Participant> participants = new HashMap<>();
    private final Set<Long> sent = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1000;

    /**
     * Creates the server; {@link #start()} opens it.
     *
     * @param port the HTTP port (0 for a free one)
     * @param dataFile the data file
     * @param withPush whether to be the push host (UDP port 31338, fixed by the client)
     * @param log where decoded uploads and events are printed
     * @throws IOException when the port or the data file cannot be opened
     */
    public SyncServer(final int port, final Path dataFile, final boolean withPush, final PrintStream log) throws IOException {
        this.data = ServerData.load(dataFile);
        this.log = log;
        this.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.http.createContext("/", this::exchange);
        this.push = withPush ? new PushHost(this, log) : null;
    }

    /** Starts answering. */
    public void start() {
        http.start();
        if (push != null) {
            push.start();
        }
    }

    /** Stops answering. */
    public void stop() {
        http.stop(0);
        if (push != null) {
            push.stop();
        }
    }

    /**
     * The port the server listens on.
     *
     * @return the port
     */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * Deletes a form: it is no longer served, and every device that has it is told to delete it
     * until it reports the delete done.
     *
     * @param muid the form's id
     */
    public synchronized void deleteForm(final long muid) {
        data.forms.remove(muid);
        for (Participant p : participants.values()) {
            p.deletes.add(muid);
        }
        log.println("DELETE form " + muid + " requested");
    }

    /**
     * Queues a message (command 14) for every known participant.
     *
     * @param text the message
     */
    public synchronized void sendMessage(final String text) {
        for (Participant p : participants.values()) {
            p.messages.add(text);
        }
    }

    /** Makes the next answer to every known participant wipe its store (flag bit 0) first. */
    public synchronized void requestWipe() {
        for (Participant p : participants.values()) {
            p.wipe = true;
        }
    }

    /** Makes the next answer to every known participant demand a full sync (command 44). */
    public synchronized void requestFullSync() {
        for (Participant p : participants.values()) {
            p.fullSync = true;
        }
    }

    /**
     * Sends a push form with the next syncs, as any other form, without an announcement.
     *
     * @param muid the form's id
     */
    public synchronized void sendForm(final long muid) {
        sent.add(muid);
    }

    /**
     * Announces a form over UDP to every participant whose keep-alive has arrived, and sends it
     * with the next syncs, as the client clears its announced forms after each sync.
     *
     * @param muid the form's id
     * @param priority the client's sync priority (2 shows it, 4/5 also fetch on the next menu)
     */
    public void announce(final long muid, final int priority) {
        if (push != null) {
            ServerData.Rec form;
            synchronized (this) {
                form = data.forms.get(muid);
                if (form != null) {
                    sent.add(muid);
                }
            }
            if (form != null) {
                push.announce(form, priority);
            }
        }
    }

    synchronized Participant participant(final long userId) {
        return participants.get(userId);
    }

    private void exchange(final HttpExchange exchange) throws IOException {
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/admin/")) {
                admin(path.substring(7), query(exchange.getRequestURI().getRawQuery()));
                reply(exchange, 200, "ok\n".getBytes(StandardCharsets.UTF_8));
            } else if (!"POST".equals(exchange.getRequestMethod()) || path.startsWith("/admin/")) {
                reply(exchange, 200, ("sync server: POST the sync request to any path but /admin/\n").getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] answer = sync(request);
                if (answer == null) {
                    reply(exchange, 403, "unknown participant or wrong secret\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, answer);
                }
            }
        } catch (Exception e) {
            log.println("BAD REQUEST " + e);
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(final String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void admin(final String command, final Map<String, String> params) {
        switch (command) {
            case "delete":
                deleteForm(Long.parseLong(params.get("muid")));
                break;
            case "message":
                sendMessage(params.get("text"));
                break;
            case "wipe":
                requestWipe();
                break;
            case "fullsync":
                requestFullSync();
                break;
            case "send":
                sendForm(Long.parseLong(params.get("muid")));
                break;
            case "announce":
                announce(Long.parseLong(params.get("muid")), Integer.parseInt(params.getOrDefault("priority", "2")));
                break;
            default:
                throw new IllegalArgumentException("unknown admin command " + command);
        }
    }

    /**
     * Answers one sync round (shared/notes/sync.md A4, A5).
     *
     * @param request the request body
     * @return the answer, or null when the participant is unknown or its secret is wrong
     * @throws IOException on a malformed request
     */
    synchronized byte[] sync(final byte[] request) throws IOException {
        DataInput in = Wire.in(request);
        if (in.readUnsignedByte() != 10) {
            throw new IOException("request does not start with 10");
        }
        long userId = in.readLong();
        long secret = in.readLong();
        int profileId = in.readInt();
        int installId = in.readInt();
        int protocol = in.readByte();
        String version = Wire.readNstr(in);
        int syncType = in.readUnsignedByte();
        String[] about = {Wire.readNstr(in), Wire.readNstr(in), Wire.readNstr(in), Wire.readNstr(in)};
        Participant p;
        // A device without a participant sends 0, or Long.MIN_VALUE (the unset value it loads).
        boolean assign = userId <= 0;
        if (assign) {
            p = new Participant(nextUserId++, random.nextLong() & Long.MAX_VALUE | 1);
            participants.put(p.userId, p);
            log.println("PARTICIPANT " + p.userId + " assigned to device " + profileId + "/" + installId
                    + " (client " + version + ", protocol " + protocol + ", " + about[0] + ", " + about[1] + ", " + about[2] + " " + about[3] + ")");
        } else {
            p = participants.get(userId);
            if (p == null || p.secret != secret) {
                log.println("REJECTED participant " + userId);
                return null;
            }
        }
        log.println("SYNC participant " + p.userId + " type " + syncType);
        if (syncType == 33) {
            // A full sync lists in its 6 section every form the device holds.
            p.delivered.clear();
        }
        List<long[]> replyAcks = new ArrayList<>();
        List<String[]> containerAcks = new ArrayList<>();
        List<String> online = new ArrayList<>();
        long requested = 0;
        for (int command = in.readUnsignedByte(); command != 255; command = in.readUnsignedByte()) {
            switch (command) {
                case 12: // client info
                    in.skipBytes(5 * 4 + 8);
                    break;
                case 40: // deletes carried out
                    for (long muid : Wire.readLongs(in)) {
                        p.deletes.remove(muid);
                        p.delivered.remove(muid);
                        log.println("DELETED form " + muid + " on the device");
                    }
                    break;
                case 6: // forms received
                    p.delivered.addAll(Wire.readLongs(in));
                    break;
                case 66: { // masterdata acknowledged
                    int count = in.readUnsignedByte();
                    for (int i = 0; i < count; i++) {
                        long pool = in.readLong();
                        String group = in.readUTF();
                        p.poolAcks.put(pool + "/" + group, in.readLong());
                    }
                    break;
                }
                case 20:
                    readErrorRecord(in);
                    break;
                case 46: { // data container
                    String namespace = in.readUTF();
                    String name = readVariable(in, "CONTAINER " + namespace + ".");
                    containerAcks.add(new String[] {namespace, name});
                    break;
                }
                case 4: // upload, closed by 5 inside
                    replyAcks.add(readReplySet(in, p));
                    continue;
                case 50: // online container request
                    online.add(readVariable(in, "ONLINE "));
                    break;
                case 42:
                    requested = in.readLong();
                    log.println("REQUEST for form " + requested);
                    break;
                default:
                    throw new IOException("unknown request section " + command);
            }
            int trailer = in.readUnsignedByte();
            if (trailer != command + 1) {
                throw new IOException("section " + command + " closed by " + trailer);
            }
        }
        return answer(p, assign, replyAcks, containerAcks, online, requested);
    }

    private byte[] answer(final Participant p, final boolean assign, final List<long[]> replyAcks,
            final List<String[]> containerAcks, final List<String> online, final long requested) {
        boolean wipe = p.wipe;
        p.wipe = false;
        if (wipe) {
            p.delivered.clear();
            p.poolAcks.clear();
        }
        return Wire.build(out -> {
            out.writeShort(0x00FF);
            out.writeShort(wipe ? 1 : 0);
            if (assign) {
                out.writeByte(28);
                out.writeLong(p.userId);
                out.writeLong(p.secret);
                out.writeByte(29);
            }
            if (push != null && !p.hostAssigned) {
                p.hostAssigned = true;
                out.writeByte(38);
                out.writeUTF("localhost");
                out.writeByte(39);
            }
            for (String message : p.messages) {
                out.writeByte(14);
                Wire.nstr(out, message);
                out.writeByte(15);
            }
            p.messages.clear();
            for (long[] ack : replyAcks) {
                out.writeByte(2);
                out.writeLong(ack[0]);
                out.writeShort((short) ack[1]);
                out.writeByte(3);
            }
            for (String[] ack : containerAcks) {
                out.writeByte(48);
                out.writeUTF(ack[0]);
                out.writeUTF(ack[1]);
                out.writeByte(49);
            }
            for (String name : online) {
                if (data.containers.containsKey(name)) {
                    writeOnline(out, name, Wire.parseValue(data.containers.get(name).text("value", "")));
                }
            }
            for (long muid : p.deletes) {
                out.writeByte(10);
                out.writeLong(muid);
                out.writeByte(11);
            }
            for (ServerData.Rec form : data.forms.values()) {
                long muid = Long.parseLong(form.id);
                // A "push" form goes out when the device asks for it, or with any sync once announce
                // or sendForm released it.
                if (!p.delivered.contains(muid) && (!form.flag("push", false) || muid == requested || sent.contains(muid))) {
                    short mcnt = (short) Math.max(form.num("mcnt", 0), p.lastMcnt.getOrDefault(muid, (short) 0));
                    ServerData.writeForm(out, form, mcnt);
                    log.println("FORM " + muid + " \"" + form.text("title", "") + "\" sent");
                }
            }
            for (ServerData.Rec pool : data.pools) {
                Long acked = p.poolAcks.get(ServerData.poolId(pool) + "/" + ServerData.poolGroup(pool));
                if (acked == null || acked != pool.num("timestamp", 1)) {
                    ServerData.writePool(out, pool);
                }
            }
            if (p.fullSync) {
                p.fullSync = false;
                out.writeByte(44);
                out.writeByte(45);
            }
            out.writeByte(255);
        });
    }

    /** Command 52: "utf name, ibytes value" with the value laid out as a variable's. */
    private static void writeOnline(final DataOutputStream out, final String name, final Object value) throws IOException {
        byte[] object = Wire.build(o -> Wire.value(o, value));
        byte[] fields = Wire.build(f -> {
            f.writeLong(0);
            Wire.ibytes(f, object);
            f.writeBoolean(true); // no date
            f.writeByte(0); // format 0
            Wire.bytes(f, new byte[0]); // iv
            Wire.bytes(f, new byte[0]); // mac
        });
        out.writeByte(52);
        out.writeUTF(name);
        Wire.ibytes(out, Wire.zlib(fields));
        out.writeByte(53);
    }

    /** A variable as Variable.writeTo writes it: name, type, ibytes zlib(fields). */
    private String readVariable(final DataInput in, final String what) throws IOException {
        String name = in.readUTF();
        int type = in.readShort();
        DataInput fields = Wire.in(Wire.unzlib(Wire.readIbytes(in)));
        long sequence = fields.readLong();
        byte[] object = Wire.readIbytes(fields);
        Long date = Wire.readNdate(fields);
        int format = fields.readByte();
        String value = format != 0 ? "<encrypted, format " + format + ">"
                : object == null || object.length == 0 ? "null" : Wire.show(Wire.readValue(Wire.in(object)));
        log.println(what + name + " (type " + type + ", form " + sequence + (date == null ? "" : ", " + new Date(date)) + ") = " + value);
        return name;
    }

    private void readErrorRecord(final DataInput in) throws IOException {
        long time = in.readLong();
        short code = in.readShort();
        String message = Wire.readNstr(in);
        String exception = Wire.readNstr(in);
        int severity = in.readByte();
        long muid = in.readLong();
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            String line = Wire.readNstr(in);
            if (line != null) {
                trace.append("\n    ").append(line);
            }
        }
        log.println("ERROR " + code + " severity " + severity + " at " + new Date(time) + (muid != 0 ? " form " + muid : "")
                + ": " + message + " (" + exception + ")" + trace);
    }

    /**
     * Reads one upload (4 ReplySet (32 Reply 33)* 5, without the closing 5) and prints each
     * reply decoded.
     *
     * @return {muid, mcnt} to acknowledge
     */
    private long[] readReplySet(final DataInput in, final Participant p) throws IOException {
        long muid = in.readLong();
        short mcnt = in.readShort();
        DataInput set = Wire.in(Wire.unzlib(Wire.readBytes(in)));
        int format = set.readByte();
        Wire.readBytes(set); // seed
        Wire.readBytes(set); // authentication tag
        int deviceCount = set.readInt();
        Long created = Wire.readNdate(set);
        ServerData.Rec form = data.forms.get(muid);
        log.println("UPLOAD form " + muid + (form == null ? "" : " \"" + form.text("title", "") + "\"") + " reply set " + mcnt
                + " (device count " + deviceCount + (created == null ? "" : ", created " + new Date(created)) + ")");
        p.lastMcnt.merge(muid, mcnt, (a, b) -> (short) Math.max(a, b));
        int command;
        while ((command = in.readUnsignedByte()) == 32) {
            readReply(in, form, format);
            if (in.readUnsignedByte() != 33) {
                throw new IOException("reply not closed by 33");
            }
        }
        if (command != 5) {
            throw new IOException("upload closed by " + command);
        }
        return new long[] {muid, mcnt};
    }

    private void readReply(final DataInput in, final ServerData.Rec form, final int format) throws IOException {
        short questionNumber = in.readShort();
        in.readShort(); // question counter
        int entries = in.readShort();
        for (int i = 0; i < 64; i++) {
            in.readUnsignedByte();
            Wire.readNbytes(in);
        }
        in.readUnsignedByte(); // 64
        byte[][] binary = new byte[entries][];
        for (int i = 0; i < entries; i++) {
            binary[i] = Wire.readIbytes(in);
        }
        byte[] sealed = Wire.readIbytes(in);
        ServerData.Rec question = find(form == null ? null : form.all("question"), questionNumber);
        String heading = "  question " + questionNumber + (question == null ? "" : " \"" + question.text("title", "") + "\"");
        if (format != 0) {
            log.println(heading + ": <encrypted, format " + format + ">");
            return;
        }
        DataInput seal = Wire.in(Wire.unzlib(sealed));
        seal.readShort(); // previous question
        short next = seal.readShort();
        seal.readShort();
        Wire.readNdate(seal);
        for (int i = 0; i < entries; i++) {
            short answerId = seal.readShort();
            short position = seal.readShort();
            byte[] clientKey = Wire.readNbytes(seal);
            int type = seal.readByte();
            String text = Wire.text(Wire.readBytes(seal));
            ServerData.Rec answer = find(question == null ? null : question.all("answer"), answerId);
            log.println(heading + " answer " + answerId + (answer == null ? "" : " \"" + answer.text("text", "") + "\"")
                    + (position != 0 ? " item " + position : "") + (clientKey == null ? "" : " key " + Wire.text(clientKey))
                    + " = \"" + text + "\" (type " + type + (binary[i] == null ? "" : ", " + binary[i].length + " bytes of data")
                    + ") next " + next);
        }
    }

    private static ServerData.Rec find(final List<ServerData.Rec> records, final long id) {
        if (records != null) {
            for (ServerData.Rec rec : records) {
                if (Long.decode(rec.id) == id) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Starts the server.
     *
     * @param args the port, then optionally the data file (default stubs/server/data/demo.data)
     * @throws IOException when the port or the data file cannot be opened
     */
    public static void main(final String[] args) throws IOException {
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/data/demo.data");
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), file, true, System.out);
        server.start();
        System.out.println("sync server on http://localhost:" + server.getPort() + "/ serving " + file);
    }
}
