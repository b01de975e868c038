/*
 * Builds the client's managers from one AppConfig and CoreContext and holds their shared login
 * session and key state. Order matters in the constructor: AppSettings comes first because it
 * reads back through this factory's getters. Slot keys are loaded from store keys 16 to 18, then
 * the push, list and sync managers are built, and finally the factory registers itself for
 * lifecycle callbacks. createCipher tries each password-derived slot key against a record's MAC
 * and wraps the match in an OFB cipher. startSession sets the session fields, loginWithName
 * refreshes them and logout clears them, then reloads the lists.
 */
package com.bridelin.movilizer.client.settings;

import com.bridelin.crypto.cipher.BlockCipher;
import com.bridelin.crypto.cipher.Cipher1;
import com.bridelin.crypto.cipher.Cipher2;
import com.bridelin.crypto.cipher.Cipher3;
import com.bridelin.crypto.cipher.Cipher4;
import com.bridelin.crypto.cipher.Cipher5;
import com.bridelin.kdf.LongKeyGenerator;
import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.crypto.mode.NullCipher;
import com.bridelin.crypto.mode.OfbCipher;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.CompositeTerminateProxy;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.app.Lifecycle;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.Channel;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.model.SecureRecord;
import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.cache.ConnectionKeyPool;
import com.bridelin.movilizer.client.cache.IndexCache;
import com.bridelin.movilizer.client.cache.MainMenuRunner;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.sync.PushManager;
import com.bridelin.movilizer.client.sync.SyncManager;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

public final class ManagerFactory implements Lifecycle {
    private final RecordStore dataAccess;
    private final CoreContext context;
    private final AppConfig config;
    private final Controller screenManager;
    private final StringResolver valueSource;
    private final CompositeTerminateProxy terminateProxy;
    private final StringMapper stringMapper;
    private final ErrorListener errorListener;
    private final AppSettings settings;
    private final CustomizationManager customization;
    private final EventDispatcher eventDispatcher;
    private final IndexCache indexCache;
    private final SyncManager syncManager;
    private final ConnectionKeyPool keyPool;
    /**
     * Three key slots filled from store keys 16 to 18; a slot is null when no bytes are stored.
     */
    private final byte[][] slots = new byte[3][];
    private final ListManager moveletManager;
    /**
     * Derived from the settings secret on the first crypt() call and kept from then on.
     */
    private byte[] encryptionKey = null;
    private String sessionName = null;
    /**
     * -1 when no session is active; startSession and loginWithName set it to now plus
     * sessionTimeout.
     */
    private long sessionExpiry = -1;
    private byte[] sessionKey = null;
    /**
     * 0 means no session, which is what hasSession() tests.
     */
    private long sessionHandle = 0;
    private long sessionTimeout = 0;
    private PushManager pushManager;

    public ManagerFactory(AppConfig config, CoreContext context, Controller screenManager,
                          StringResolver valueSource, StringMapper stringMapper,
                          CompositeTerminateProxy terminateProxy,
                          ErrorListener errorDelegate,
                          EventDispatcher eventDispatcher) {
        super();
        this.config = config;
        this.context = context;
        this.dataAccess = context.getRecordStore();
        this.screenManager = screenManager;
        this.eventDispatcher = eventDispatcher;
        this.valueSource = valueSource;
        this.terminateProxy = terminateProxy;
        this.stringMapper = stringMapper;
        this.errorListener = errorDelegate;

        // AppSettings reads dataAccess, config, valueSource and stringMapper through this factory,
        // so those assignments must come before this line.
        this.settings = new AppSettings(this);
        this.customization = new CustomizationManager(this.context, this.settings, this.valueSource);

        // Slot i comes from store key i + 16, which is where setSlotKey writes it.
        for (int i = 0; i < slots.length; i++)
            slots[i] = dataAccess.getRawBytes(i + 16);

        // With a positive retry count, a PushManager failure is reported with code 155 and
        // construction continues with pushManager left null.
        if (config.getRetryCount() > 0) {
            try {
                this.pushManager = new PushManager(this);
                registerListener(this.pushManager);
            } catch (Exception e) {
                this.errorListener.onError(
                        new ProtocolException((short) 155,
                                "Exception upon PushManager initialization", e, (byte) 3));
            }
        } else {
            this.pushManager = null;
        }

        this.indexCache = new IndexCache();
        // A pool of size 4 is created on both paths; when a session exists, its count() is called
        // first.
        if (context.getSession() != null) {
            context.getSession().count();
            this.keyPool = new ConnectionKeyPool(4);
        } else {
            this.keyPool = new ConnectionKeyPool(4);
        }
        this.moveletManager = new ListManager(
                this, dataAccess, this.errorListener,
                this.config, context, eventDispatcher, this.screenManager);
        this.syncManager = new SyncManager(this);

        // Registering itself lets exit() reset the connection session on termination.
        registerListener(this);
    }

    private void registerListener(Lifecycle sev) {
        this.terminateProxy.add(sev);
    }

    private byte[] encodeSlot(int slot, byte[] iv, int blockSize) {
        // An empty slot yields null, which createCipher treats as no match.
        byte[] key = slots[slot];
        if (key == null)
            return null;
        LongKeyGenerator generator = new LongKeyGenerator();
        // The slot key is stretched with the record's IV over 10 rounds into blockSize bytes.
        generator.init(key, iv, 10);
        return generator.generateBytes(blockSize);
    }

    /** Applies key derivation on the provided, possibly blank &amp; null String.
     */
    public static byte[] encodeKey(String text) {
        // Blank or null text gives an empty array rather than null; otherwise the UTF-8 bytes go
        // through 1000 rounds with an empty salt to make 16 bytes.
        if (!StringUtils.isBlank(text)) {
            LongKeyGenerator generator = new LongKeyGenerator();
            generator.init(StringUtils.toUtf8Bytes(text), new byte[0], 1000);
            return generator.generateBytes(16);
        } else
            return new byte[0];
    }

    public CipherBase createCipher(SecureRecord movelet) {
        // Delegates with no replacement IV, so the matched slot's key is used as derived.
        return createCipher(movelet, null);
    }

    /** Creates a decryption-capable Cipher for the provided movelet.
     * @param movelet the Movelet to handle. Must at least contain the IV and MAC.
     * @param replaceKey if non-null, the key is derived from the matching slot with this as IV
     * @return the configured cipher; a NullCipher for unencrypted formats, or null
     * if no slot key fits the MAC
     * @see #setSlotKey(int, String)
     */
    public CipherBase createCipher(SecureRecord movelet, byte[] replaceKey) {
        // Formats 1 to 5 choose a block cipher and need a matching slot key; any other format gets
        // a NullCipher and no key lookup.
        byte fmt = movelet.getFormat();
        CipherBase cipher = null;
        switch (fmt) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                BlockCipher block = null;
                switch (fmt) {
                    case 1:
                        block = new Cipher1();
                        break;
                    case 2:
                        block = new Cipher2();
                        break;
                    case 3:
                        block = new Cipher3();
                        break;
                    case 4:
                        block = new Cipher4();
                        break;
                    case 5:
                        block = new Cipher5();
                        break;
                }
                byte[] foundKey = null;
                // Cycle through the cipher keys in slots until the MAC fits' the one we have
                for (int slot = 0; slot < 3; slot++) {
                    // Slots are tried in order 0, 1, 2, and the first whose derived key reproduces
                    // the record's MAC wins.
                    foundKey = encodeSlot(slot, movelet.getIv(), block.getBlockSize());
                    if (foundKey != null && ArrayUtils.equals(movelet.getMac(), movelet.wrapPayload(foundKey))) {
                        if (replaceKey != null)
                            foundKey = encodeSlot(slot, replaceKey, block.getBlockSize());
                        break;
                    }
                    // A derived key that failed the MAC test is discarded, so when no slot
                    // matches, foundKey ends null and createCipher returns null.
                    foundKey = null;
                }
                if (foundKey != null)
                    cipher = new OfbCipher(block, foundKey);
                break;
            default:
                cipher = new NullCipher();
                break;
        }
        return cipher;
    }

    public CoreContext getSpiFactory() {
        return context;
    }

    public void setSlotKey(int slot, String key) {
        try {
            // Any failure, including a slot index outside 0 to 2, is rethrown as a
            // ProtocolException with code 30.
            byte[] keybytes = encodeKey(key);
            slots[slot] = keybytes;
            this.dataAccess.putBytes(slot + 16, keybytes);
        } catch (Exception ex) {
            throw new ProtocolException((short) 30, slot, ex, (byte) 3);
        }
    }

    /** Clears the slot whose key was derived from the provided password, as setSlotKey stored it.
     * @param key the password of the slot to clear
     */
    public void removeSlotKey(String key) {
        byte[] keybytes = encodeKey(key);
        // Every slot holding the same derived key is cleared, so duplicates go together; clearing
        // stores the empty array that encodeKey(null) returns.
        for (int slot = 0; slot < slots.length; slot++) {
            if (ArrayUtils.equals(slots[slot], keybytes))
                setSlotKey(slot, null);
        }
    }

    /** Applies the stored customizations at startup. The customization manager reads the stored
     * theme and icons when it is built, so there is nothing left to apply here.
     */
    public void applyCustomizations() {
    }

    public void startSession(String sessionName, long sessionTimeoutMs, byte[] sessionKey, long sessionHandle) {
        this.sessionName = sessionName;
        this.sessionTimeout = sessionTimeoutMs;
        // For example, a 300000 ms timeout started at time T expires at T + 300000.
        this.sessionExpiry = System.currentTimeMillis() + this.sessionTimeout;
        this.sessionKey = sessionKey;
        this.sessionHandle = sessionHandle;

        // The list manager reloads after the session fields are set.
        this.moveletManager.requestReload(false);
    }

    public byte[] getSlot(int slot) {
        return slots[slot];
    }

    public byte[] crypt(byte[] input, byte[] checkMac) {
        BlockCipher aes128Cbc = new Cipher1();
        // The key is derived once from the secret and reused, so later credential changes in the
        // settings do not replace it.
        if (encryptionKey == null) {
            long encryptionKeySeed = settings.getSecret();
            encryptionKey = LongKeyGenerator.deriveBytes(encryptionKeySeed, aes128Cbc.getBlockSize());
        }
        return new OfbCipher(aes128Cbc, encryptionKey).transform(input, checkMac);
    }

    @Override
    public void exit() {
        ConnectionSettings session = context.getSession();
        // Only the connection session is reset; the login session fields here are left as they
        // are.
        if (session != null)
            session.reset();
    }

    public boolean loginWithName(String lastUser) {
        boolean result;
        // Succeeds only when the name matches the current session name and a session handle
        // exists; success extends the expiry by sessionTimeout from now.
        if (result = isSessionValid(lastUser)) {
            sessionName = lastUser;
            sessionExpiry = System.currentTimeMillis() + sessionTimeout;
        }
        return result;
    }

    @Override
    public void restart() {
        ;
    }

    public boolean isSessionValid(String sessionName2) {
        // Compares the names null-safely and checks the handle; the expiry is not consulted here.
        return !StringUtils.equalsNullSafe(sessionName2, sessionName) ?
                false :
                hasSession();
    }

    public RecordStore getDataAccess() {
        return dataAccess;
    }

    public void showStatus(String text) {
        screenManager.showMessage(text);
    }

    public Controller getController() {
        return screenManager;
    }

    public StringResolver getValueSource() {
        return valueSource;
    }

    public StringMapper getStringMapper() {
        return stringMapper;
    }

    public ListManager getListManager() {
        return moveletManager;
    }

    public SyncManager getSyncEngine() {
        return syncManager;
    }

    public IndexCache getIndexCache() {
        return indexCache;
    }

    public AppConfig getAppConfig() {
        return config;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public CustomizationManager getAuthProtocol() {
        return customization;
    }

    public ConnectionKeyPool getSyncManager() {
        return keyPool;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public byte[] getDeviceIdBytes() {
        byte[] deviceBytes = new byte[4];
        // In mock-time mode the id is four zero bytes.
        if (config.isMockTime())
            return deviceBytes;
        else {
            long now = System.currentTimeMillis();
            // The upper and lower 32 bits of the current milliseconds are XORed to make the int
            // that is written into the four bytes.
            int currentId = (int) (now ^ (now >>> 32));
            ArrayUtils.putInt(currentId, deviceBytes, 0);
            return deviceBytes;
        }
    }

    public void logout() {
        // The key and handle are captured before the fields are cleared, so the session ends even
        // if the callback below fails.
        byte[] logoutFunction = this.sessionKey;
        long sessionId = sessionHandle;
        this.sessionName = null;
        this.sessionExpiry = -1;
        this.sessionKey = null;
        this.sessionHandle = 0;
        // The callback only runs with a non-empty session key, a stored channel for the handle, a
        // header movelet and a cipher whose slot matches its MAC.
        if (!ArrayUtils.isEmpty(logoutFunction)) {
            try {
                Channel result = dataAccess.getChannel(sessionId);
                if (result != null) {
                    Movelet movelet = result.getHeader();
                    if (movelet != null) {
                        movelet.decodeBody(context.getCrypto());
                        CipherBase cipher = createCipher(movelet, null);
                        if (cipher != null) {
                            MainMenuRunner runner = new MainMenuRunner(this, cipher, movelet, false);
                            try {
                                runner.callFunction(logoutFunction, new Object[0]);
                            } finally {
                                // The runner is released even when callFunction throws.
                                runner.release();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are reported with code 394 and the session id instead of being thrown,
                // so the reload below still runs.
                errorListener.onError(new ProtocolException((short) 394,
                        "Exception when logging out", e, (byte) 2, new Long(sessionId)));
            }
        }
        this.moveletManager.requestReload(false);
    }

    public void expireSession() {
        // getSessionRemainingMillis then returns 0, while the handle is kept, so hasSession()
        // stays true.
        sessionExpiry = 0;
    }

    public boolean hasSession() {
        return sessionHandle != 0;
    }

    public long getSessionRemainingMillis() {
        // Clamped at 0, so the -1 expiry left by logout also reads as 0.
        return Math.max(0, sessionExpiry - System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "ManagerFact=[_spiFactory="
                + this.context + "; " + "_dataAccess="
                + this.dataAccess + "; " + "_propProxy="
                + this.valueSource + "; " + "_moveletManager="
                + this.moveletManager + "; " + "_syncManager="
                + this.syncManager + "; " + "_errorDelegate="
                + this.errorListener + "; " + "_screenManager="
                + this.screenManager + "]";
    }

    public CompositeTerminateProxy getErrorDelegate() {
        return this.terminateProxy;
    }
}
