/*
 * Checks the record scheme against the library classes. The helpers derive keys and MAC tags as
 * the hub does. A record sealed under one slot's password opens by trying slots until a tag
 * matches, and a flipped bit changes the tag. OfbCipher over Cipher1 matches the platform's
 * AES/OFB, started from a vector hashed from the IV. The key generator matches PBKDF2WithHmacSHA1,
 * and null input comes back null.
 */
package com.bridelin.crypto.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bridelin.crypto.cipher.BlockCipher;
import com.bridelin.crypto.cipher.Cipher1;
import com.bridelin.crypto.cipher.Cipher2;
import com.bridelin.crypto.cipher.Cipher3;
import com.bridelin.crypto.cipher.Cipher4;
import com.bridelin.crypto.cipher.Cipher5;
import com.bridelin.kdf.LongKeyGenerator;
import com.bridelin.mac.DefaultHmac;
import com.bridelin.mac.Mac;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Encrypted records as the settings hub opens them: slot key from a password (KDF, cost 1000),
 * record key from the slot key and the record IV (KDF, cost 10), MAC over IV and content
 * (DefaultHmac), content in OFB over the format's block cipher.
 */
public class RecordCipherTest {

    /**
     * Eight bytes: the salt of every record key and the first input of every MAC; with a slot byte
     * appended it also serves as the OFB IV.
     */
    private static final byte[] IV = { 9, 8, 7, 6, 5, 4, 3, 2 };

    /** As ManagerFactory.encodeKey. */
    private static byte[] slotKey(final String password) {
        final LongKeyGenerator generator = new LongKeyGenerator();
        // An empty salt, so the slot key depends on the password alone; 16 bytes come out.
        generator.init(StringUtils.toUtf8Bytes(password), new byte[0], 1000);
        return generator.generateBytes(16);
    }

    /** As ManagerFactory.encodeSlot. */
    private static byte[] recordKey(final byte[] slotKey, final int blockSize) {
        final LongKeyGenerator generator = new LongKeyGenerator();
        generator.init(slotKey, IV, 10);
        // The key is as long as the format's block size, so each block cipher gets a key of its
        // own length.
        return generator.generateBytes(blockSize);
    }

    private static byte[] mac(final byte[] key, final byte[] content) {
        final Mac mac = new DefaultHmac();
        mac.init(key);
        // The IV goes in before the content, so a tag computed in the other order would not match.
        mac.update(IV);
        mac.update(content);
        return mac.doFinal();
    }

    @Test
    public void recordOpensWithTheSlotWhoseKeyFitsTheMac() {
        final BlockCipher[] formats = { new Cipher1(), new Cipher2(), new Cipher3(), new Cipher4(), new Cipher5() };
        for (final BlockCipher block : formats) {
            // the server seals the record with the password of slot 1
            final byte[] key = recordKey(slotKey("beta"), block.getBlockSize());
            // The OFB IV here is the record IV plus the slot byte 1, nine bytes in all; decryption
            // at the end must pass the same nine bytes.
            final byte[] sealed = new OfbCipher(block, key).transformText("Tour 7: Lager Nord",
                    ArrayUtils.appendByte(IV, (byte) 1));
            final byte[] tag = mac(key, sealed);
            assertEquals(16, tag.length);

            // the client tries its slots in order, as createCipher does; a blank password gives an
            // empty slot key
            final byte[][] slots = { slotKey("alpha"), slotKey("beta"), new byte[0] };
            CipherBase cipher = null;
            // The loop stops at the first slot whose record key reproduces the tag; with "beta" in
            // slot 1, the empty slot key is never tried.
            for (int slot = 0; slot < slots.length && cipher == null; slot++) {
                final byte[] candidate = recordKey(slots[slot], block.getBlockSize());
                if (ArrayUtils.equals(tag, mac(candidate, sealed))) {
                    assertEquals(1, slot);
                    cipher = new OfbCipher(block, candidate);
                }
            }
            assertFalse(Arrays.equals(StringUtils.toUtf8Bytes("Tour 7: Lager Nord"), sealed));
            assertEquals("Tour 7: Lager Nord", cipher.transformToText(sealed, ArrayUtils.appendByte(IV, (byte) 1)));
        }
    }

    @Test
    public void alteredContentNoLongerFitsTheMac() {
        final byte[] key = recordKey(slotKey("beta"), 16);
        // This record uses the plain eight-byte IV, without a slot byte.
        final byte[] sealed = new OfbCipher(new Cipher1(), key).transformText("secret", IV);
        final byte[] tag = mac(key, sealed);
        // Flips the lowest bit of the first ciphertext byte.
        sealed[0] ^= 1;
        assertFalse(ArrayUtils.equals(tag, mac(key, sealed)));
    }

    @Test
    public void ofbIsStandardOfbFromTheTwiceHashedIv() throws Exception {
        final byte[] key = recordKey(slotKey("beta"), 16);
        // 40 bytes are two full 16-byte blocks and a partial one of 8, so the unpadded tail is
        // checked too.
        final byte[] data = new byte[40];
        Arrays.fill(data, (byte) 'x');
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The start vector is SHA-256 of the IV cut to 16 bytes, hashed again and cut to 16 bytes,
        // which is one AES block.
        final byte[] start = Arrays.copyOf(sha.digest(Arrays.copyOf(sha.digest(IV), 16)), 16);
        final Cipher jce = Cipher.getInstance("AES/OFB/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(start));
        assertArrayEquals(jce.doFinal(data), new OfbCipher(new Cipher1(), key).transform(data, IV));
    }

    @Test
    public void keyDerivationIsPbkdf2() throws Exception {
        final byte[] salt = { 1, 2, 3, 4 };
        final LongKeyGenerator generator = new LongKeyGenerator();
        generator.init(StringUtils.toUtf8Bytes("passw0rd"), salt, 1000);
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        final byte[] expected = factory.generateSecret(
                new PBEKeySpec("passw0rd".toCharArray(), salt, 1000, 160)).getEncoded();
        assertArrayEquals(expected, generator.generateBytes(20));
    }

    @Test
    public void absentFieldsStayAbsent() {
        final CipherBase cipher = new OfbCipher(new Cipher1(), recordKey(slotKey("beta"), 16));
        assertNull(cipher.transform(null, IV));
        assertNull(cipher.transformToText(null, IV));
    }
}
