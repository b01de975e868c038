package stubs.server;

/*
 * Stands in for: the server side of the encryption of a form (formats 1-5), as the client's
 * settings/ManagerFactory.createCipher and the model readers (Movelet.decodeTitle/decodeStrings/
 * wrapPayload, Question.parse, Answer, AnswerItem, Validation) undo it: the slot key derived from
 * the password (ManagerFactory.encodeKey), the form key derived from the slot key and the form's
 * salt, the block cipher of the format in the client's output-feedback mode (crypto/mode/OfbCipher)
 * and the tag that lets the client find the slot (mac/Hmac). Written from the client's code; it
 * calls no client class.
 */

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of one form: format 0 leaves every text as it is.
 */
final class FormCipher {

    /** The block cipher of each format (crypto/cipher/Cipher1..5). */
    private static final String[] ALGORITHMS = {null, "AES", "DES", "Blowfish", "RC2", "AES"};
    private static final int[] BLOCK_SIZES = {0, 16, 8, 8, 8, 16};

    final int format;
    /** The form's salt, the client's movelet IV; empty for format 0. */
    final byte[] salt;
    private final byte[] key;

    /**
     * The cipher of a form record: its fields "format" (0-5) and "password".
     *
     * @param form the form
     */
    FormCipher(final ServerData.Rec form) {
        format = (int) form.num("format", 0);
        if (format == 0) {
            salt = new byte[0];
            key = null;
        } else {
            salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            byte[] slotKey = pbkdf2(form.text("password", "").getBytes(StandardCharsets.UTF_8), new byte[0], 1000, 16);
            key = pbkdf2(slotKey, salt, 10, BLOCK_SIZES[format]);
        }
    }

    /**
     * Encrypts (or, being a key stream, decrypts) bytes under an IV; null stays null.
     *
     * @param data the bytes
     * @param iv the IV: the seed, then the suffix bytes the client appends for this field
     * @param suffix the suffix bytes
     * @return the bytes for the wire
     */
    byte[] encrypt(final byte[] data, final byte[] iv, final int... suffix) {
        if (key == null || data == null) {
            return data;
        }
        try {
            int blockSize = BLOCK_SIZES[format];
            Cipher cipher = Cipher.getInstance(ALGORITHMS[format] + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHMS[format]));
            byte[] state = hash(hash(concat(iv, suffix), blockSize), blockSize);
            byte[] result = new byte[data.length];
            for (int i = 0; i < data.length; i += blockSize) {
                state = cipher.doFinal(state);
                for (int k = 0; k < blockSize && i + k < data.length; k++) {
                    result[i + k] = (byte) (state[k] ^ data[i + k]);
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tag of the form (Movelet.wrapPayload): over the salt, the encrypted category names and
     * the encrypted title, keyed by the form key; empty for format 0.
     *
     * @param names the encrypted category names
     * @param title the encrypted title
     * @return the tag
     */
    byte[] tag(final List<byte[]> names, final byte[] title) {
        if (key == null) {
            return new byte[0];
        }
        MessageDigest digest = sha256();
        pad(digest, 0x36);
        digest.update(salt);
        names.forEach(digest::update);
        digest.update(title);
        byte[] inner = digest.digest();
        pad(digest, 0x5C);
        digest.update(inner);
        return Arrays.copyOf(digest.digest(), 16);
    }

    /**
     * The bytes of an IV: the seed followed by the suffix bytes.
     *
     * @param seed the seed
     * @param suffix the bytes to append
     * @return the IV
     */
    static byte[] concat(final byte[] seed, final int... suffix) {
        byte[] iv = Arrays.copyOf(seed, seed.length + suffix.length);
        for (int i = 0; i < suffix.length; i++) {
            iv[seed.length + i] = (byte) suffix[i];
        }
        return iv;
    }

    private void pad(final MessageDigest digest, final int pad) {
        for (byte b : key) {
            digest.update((byte) (b ^ pad));
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hash(final byte[] data, final int length) {
        return Arrays.copyOf(sha256().digest(data), length);
    }

    /** PBKDF2 with HMAC-SHA1, first block, cut to length (kdf/LongKeyGenerator, length <= 20). */
    private static byte[] pbkdf2(final byte[] password, final byte[] salt, final int cost, final int length) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(password, "HmacSHA1"));
            byte[] next = hmac.doFinal(concat(salt, 0, 0, 0, 1));
            byte[] result = next.clone();
            for (int i = 1; i < cost; i++) {
                next = hmac.doFinal(next);
                for (int j = 0; j < result.length; j++) {
                    result[j] ^= next[j];
                }
            }
            return Arrays.copyOf(result, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
