package stubs.server;

/*
 * Stands in for: the push host that a sync server assigns to the client with command 38
 * (shared/notes/sync.md A11): it takes the client's UDP keep-alives on port 31338 (fixed by the
 * client's android/image/UdpConnectSpi) and announces forms to the address they came from.
 * The datagrams are encrypted as the client's PushManager decrypts them (ManagerFactory.encrypt:
 * AES-128 in the OfbCipher mode, key derived from the participant's secret by LongKeyGenerator);
 * this is an independent implementation on the JDK, calling no client class.
 */

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The UDP side of the replacement server.
 */
final class PushHost implements Runnable {

    /** The client sends its keep-alives to this port, whatever host it was given. */
    static final int PORT = 31338;

    private final SyncServer server;
    private final PrintStream log;
    private final Map<Long, SocketAddress> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket socket;
    private Thread thread;

    PushHost(final SyncServer server, final PrintStream log) {
        this.server = server;
        this.log = log;
    }

    void start() {
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), PORT));
            socket.setSoTimeout(500);
        } catch (IOException e) {
            log.println("PUSH host not available: " + e);
            return;
        }
        thread = new Thread(this, "push host");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    /** Receives keep-alives: verb 10, i8 userId, bytes iv, bytes E(i4 profileId, i4 installId, i8 time), verb 255. */
    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                DataInput in = Wire.in(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (in.readUnsignedByte() != 10) {
                    continue;
                }
                long userId = in.readLong();
                byte[] iv = Wire.readBytes(in);
                byte[] sealed = Wire.readBytes(in);
                SyncServer.Participant p = server.participant(userId);
                if (p == null) {
                    log.println("PUSH keep-alive from unknown participant " + userId);
                    continue;
                }
                DataInput device = Wire.in(ofb(p.secret, sealed, iv));
                devices.put(userId, packet.getSocketAddress());
                log.println("PUSH keep-alive from participant " + userId + " (device " + device.readInt() + "/" + device.readInt()
                        + ") at " + packet.getSocketAddress());
            } catch (SocketTimeoutException e) {
                // look at the socket again
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    log.println("PUSH bad datagram: " + e);
                }
            }
        }
    }

    /**
     * Sends a movelet push (56 ... 57) for the form to every device that sent a keep-alive.
     *
     * @param form the form record
     * @param priority the sync priority
     */
    void announce(final ServerData.Rec form, final int priority) {
        byte[] records = Wire.build(out -> {
            out.writeByte(56);
            out.writeByte(0); // format 0
            Wire.bytes(out, new byte[0]); // iv
            Wire.bytes(out, new byte[0]); // mac
            out.writeByte(priority);
            out.writeLong(Long.parseLong(form.id));
            List<String> path = form.list("category");
            out.writeShort(path.size());
            for (String level : path) {
                int blank = level.indexOf(' ');
                out.writeByte(Integer.parseInt(level.substring(0, blank)));
                Wire.bytes(out, Wire.utf8(level.substring(blank + 1)));
            }
            out.writeByte((int) form.num("level", 0));
            Wire.bytes(out, Wire.utf8(form.text("title", "")));
            out.writeByte(57);
            out.writeByte(255);
        });
        for (Map.Entry<Long, SocketAddress> device : devices.entrySet()) {
            SyncServer.Participant p = server.participant(device.getKey());
            byte[] iv = new byte[4];
            random.nextBytes(iv);
            byte[] datagram = Wire.build(out -> {
                Wire.bytes(out, iv);
                Wire.bytes(out, ofb(p.secret, records, iv));
            });
            try {
                socket.send(new DatagramPacket(datagram, datagram.length, device.getValue()));
                log.println("PUSH announced form " + form.id + " to participant " + device.getKey());
            } catch (IOException e) {
                log.println("PUSH announce failed: " + e);
            }
        }
    }

    /**
     * Output feedback with AES-128: the key is PBKDF2-HMAC-SHA1 of the secret's 8 bytes (empty
     * salt, 1000 rounds, 16 bytes), the start block SHA-256(SHA-256(iv) cut to 16) cut to 16.
     * The same call encrypts and decrypts.
     */
    static byte[] ofb(final long secret, final byte[] data, final byte[] iv) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pushKey(secret), "AES"));
            byte[] state = Arrays.copyOf(sha256(Arrays.copyOf(sha256(iv), 16)), 16);
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                if (i % 16 == 0) {
                    state = aes.doFinal(state);
                }
                result[i] = (byte) (data[i] ^ state[i % 16]);
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pushKey(final long secret) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(ByteBuffer.allocate(8).putLong(secret).array(), "HmacSHA1"));
        byte[] u = hmac.doFinal(new byte[] {0, 0, 0, 1});
        byte[] key = u.clone();
        for (int i = 1; i < 1000; i++) {
            u = hmac.doFinal(u);
            for (int j = 0; j < key.length; j++) {
                key[j] ^= u[j];
            }
        }
        return Arrays.copyOf(key, 16);
    }

    private static byte[] sha256(final byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
