/*
 * Connects the script interpreter's callbacks to the client's services. These cover temporary,
 * local and global variables, properties, connection streams, encryption password slots and image
 * helpers. The private constructor pulls every collaborator from the ManagerFactory, and the
 * public constructors only differ in where the data access object and cipher come from. A
 * connection starts with connect, which takes a key from the key pool, checks the URL scheme and
 * parameters, and opens it on the session. Reads, writes and closes then address it by that key as
 * the stream id. Temporary variables live in a stack of tables that beginScope and endScope must
 * keep balanced.
 */
package com.bridelin.movilizer.client.cache;

import com.bridelin.crypto.mode.CipherBase;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.image.ImageCropper;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.core.conversion.DataConverter;
import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.core.settings.SettingsStore;
import com.bridelin.movilizer.client.model.Movelet;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.script.ScriptInterpreter;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;
import com.bridelin.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;

public abstract class MelEnvironment extends ScriptInterpreter {
    private AppConfig config;
    protected final Logger logger;
    private ManagerFactory session;
    /**
     * Key pool shared by every connection method: connect allocates a key and binds it to the URL,
     * closeConnection and startTimer release keys, and isConnectionOpen asks whether a key is
     * currently set.
     */
    private final ConnectionKeyPool connections;
    private AppSettings device;
    private CustomizationManager customProperties;
    private CoreContext services;
    protected ErrorListener errors;
    protected final DataAccessManager core;
    /**
     * May stay null only when no logger is configured; the constructor and getCipher both throw
     * when a logger exists and this is null.
     */
    private CipherBase cipher;
    /**
     * Index cache taken from the factory; storeTable adds tables to it under an id and
     * notifyGlobalChanged removes a whole group from it.
     */
    private final IndexCache variables;

    /**
     * Builds a fresh DataAccessManager for the given movelet and flag, then hands it to the
     * private constructor together with the cipher.
     */
    public MelEnvironment(ManagerFactory factory, CipherBase cipherParam, Movelet movelet, boolean flag) {
        this(factory, new DataAccessManager(factory, movelet, flag), cipherParam);
    }

    /**
     * The interpreter is told whether a logger exists and whether the config uses mock time; every
     * other collaborator is read from the factory after that call.
     */
    private MelEnvironment(ManagerFactory factory, DataAccessManager core, CipherBase cipherParam) {
        super(factory.getAppConfig().getLogger() != null, factory.getAppConfig().isMockTime());
        this.config = factory.getAppConfig();
        this.logger = config.getLogger();
        this.session = factory;
        this.connections = session.getSyncManager();
        this.device = session.getSettings();
        this.customProperties = session.getAuthProtocol();
        this.services = factory.getSpiFactory();
        services.getRecordStore();
        this.errors = factory.getErrorListener();
        this.core = core;
        // The null-cipher check applies only when a logger is configured; without a logger a null
        // cipher is accepted and stored as is.
        if (this.logger != null && cipherParam == null) {
            throw new NullPointerException(
                    "Cipher is null! MEL was executed but password was not set yet! (probably in syncDownload)");
        }
        this.cipher = cipherParam;
        this.variables = factory.getIndexCache();
    }

    /**
     * Takes both the script data access object and the movelet cipher from the given
     * DataaccessManager instead of building them.
     */
    public MelEnvironment(ManagerFactory session, DataaccessManager core2) {
        this(session, core2.getMel(), core2.getMoveletCipher());
    }

    /**
     * Each entry is a Hashtable of temporary variables keyed by Short id; beginScope pushes a new
     * empty one and endScope pops it.
     */
    private final Stack tableStack = new Stack();

    /**
     * Returns the innermost open scope, or core's extras table when no scope is open, so
     * temporaries written outside any scope land in that shared table.
     */
    private Hashtable currentTable() {
        if (tableStack.isEmpty()) {
            return core.getExtras();
        } else {
            return (Hashtable) tableStack.peek();
        }
    }

    /**
     * Linear scan that stops at the first match; an empty array yields false.
     */
    private static boolean contains(short[] array, short i) {
        boolean retval = false;
        for (int s = 0; s < array.length; s++) {
            if (array[s] == i) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * Picks the allowed parameter names for a connection type and rejects any other key. Type 0
     * falls through to type 1, so HTTP and HTTPS accept the same header names and differ only in
     * the protocol name used in the error text. Type 6 checks against port settings but reports
     * itself as SOCKET. Every type other than 0, 1, 2, 3 and 6 throws straight away, even with an
     * empty table.
     */
    private static void validateConnectionParams(short nType, Hashtable params) {
        String protocol = null;
        String[] allowedParams = null;

        switch (nType) {
            case 0:
                protocol = "HTTP";
                // falls through: HTTP shares the HTTPS parameters
            case 1:
                allowedParams = ConnectionSettings.HTTP_HEADERS;
                if (protocol == null) {
                    protocol = "HTTPS";
                }
                break;
            case 2:
                allowedParams = ConnectionSettings.SECURITY_ATTRIBUTES;
                protocol = "BTSPP";
                break;
            case 3:
                allowedParams = ConnectionSettings.SOCKET_OPTIONS;
                protocol = "SOCKET";
                break;
            case 6:
                allowedParams = ConnectionSettings.PORT_SETTINGS;
                protocol = "SOCKET";
                break;
            default:
                throw new RuntimeException("The specified protocol does not support connection startup parameters");
        }

        // Every key is cast to String and compared without regard to case; the first key not in
        // the allowed list throws with its own name, and an empty table passes.
        Enumeration paramNames = params.keys();

        while (paramNames.hasMoreElements()) {
            String param = (String) paramNames.nextElement();
            boolean paramAllowed = false;
            for (int i = 0; i < allowedParams.length; i++) {
                if (param.equalsIgnoreCase(allowedParams[i])) {
                    paramAllowed = true;
                    break;
                }
            }
            if (!paramAllowed) {
                throw new RuntimeException(
                        "Parameter \"" + param + "\" is not valid for the protocol " + protocol);
            }
        }
    }

    private short parseProtocolType(String url) {

        short retval = 2;
        String lowerURL = url.toLowerCase(Locale.ROOT);
        if (lowerURL.startsWith("https")) {
            retval = 1;
        } else if (lowerURL.startsWith("http")) {
            retval = 0;
        } else if (lowerURL.startsWith("btspp")) {
            retval = 2;
        } else if (lowerURL.startsWith("socket")) {
            retval = 3;
        } else if (lowerURL.startsWith("datagram")) {
            retval = 4;
        } else if (lowerURL.startsWith("gps")) {
            retval = 5;
        } else if (lowerURL.startsWith("comm")) {
            retval = 6;
        } else if (lowerURL.startsWith("nokiacomm")) {
            retval = 7;
        } else if (lowerURL.startsWith("file")) {
            retval = 8;
        } else if (lowerURL.startsWith("exec")) {
            retval = 9;
        } else if (lowerURL.startsWith("lib")) {
            retval = 10;
        } else {
            throw new ProtocolException((short) 384,
                    url, (byte) 2, new Long(core.getMuid()));

        }
        return retval;
    }

    @Override
    public final long queryLong(long id, String column, String type, String oper, String q, String alignVal,
            int scale, int decimals, int vlen) {
        return core.findValue(id, column, type, oper, q, alignVal, scale, decimals, vlen);
    }

    /**
     * Throws only when a logger is configured and no cipher was set; without a logger it may
     * return null.
     */
    @Override
    public CipherBase getCipher() {
        if (logger != null && cipher == null) {
            throw new NullPointerException();
        }
        return cipher;
    }

    @Override
    public final Hashtable getDataTable(long id, String column) {
        return core.getEntryInfo(id, column);
    }

    @Override
    public final Hashtable queryTable(long id, String orv, String andv, String ve, String het, String align, int outH,
            int outW, int margin, int leftIndent, int halfLineSpacing, int fontSize, int textHeight) {
        return core.query(id, orv, andv, ve, het, align, outH, outW, margin, leftIndent, halfLineSpacing, fontSize,
                textHeight);
    }

    /**
     * Returns the allocated key (zero or more) on success and -1 on every failure. Failures before
     * the session is used, and failures while opening, are reported to the error listener rather
     * than thrown. If the pool has no free key, error 381 is reported. If the session is missing,
     * -1 is returned with no report.
     */
    @Override
    public final short connect(String url, String modeName, Hashtable params) {
        if (logger != null) {
            logger.logMessage("AMELR", "connect(" + url + ")");
        }
        short connCloseKey = connections.allocateKey();
        if (connCloseKey < 0) {
            Long muid = new Long(core.getMuid());

            errors.onError(new ProtocolException((short) 381,
                    url + "/" + modeName + "/4", (byte) 2, muid));
            connCloseKey = -1;
        } else {
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                try {
                    // A blank URL returns -1 without reporting an error.
                    if (StringUtils.isBlank(url)) {
                        return -1;
                    }
                    // An unknown scheme throws 384 here; the outer catch turns it into a reported
                    // 382.
                    short nType = parseProtocolType(url);
                    short[] validIds = conn.listIds();
                    // The scheme's type must be one the session lists as supported; otherwise 388
                    // is reported and -1 returned.
                    if (!contains(validIds, nType)) {
                        errors.onError(new ProtocolException((short) 388,
                                "The supplied protocol for the connect call to " + url
                                + " uses an unsupported protocol by this client: "
                                , (byte) 2,
                                new Long(core.getMuid())));
                        return -1;
                    }
                    // A null parameter table skips validation entirely; invalid keys are reported
                    // as 388 together with the full list of supplied keys.
                    if (params != null) {
                        try {
                            validateConnectionParams(nType, params);
                        } catch (RuntimeException e) {
                            errors.onError(new ProtocolException((short) 388,
                                    "The supplied params for the connect type contain invalid parameters: "
                                            + StringUtils.enumerationToString(params.keys(), null),
                                    e, (byte) 2, new Long(core.getMuid())));
                            return -1;
                        }
                    }
                    // Maps the mode name without regard to case, for example "POST" gives 1 and
                    // "delete" gives 4. A null or unknown name leaves the mode at -1 and still
                    // opens the connection.
                    short mode = -1;
                    mode = "get".equalsIgnoreCase(modeName) ? 0
                            : "post".equalsIgnoreCase(modeName) ? 1
                            : "file".equalsIgnoreCase(modeName) ? 2
                            : "dir".equalsIgnoreCase(modeName) ? 3
                            : "append".equalsIgnoreCase(modeName) ? 5
                            : "delete".equalsIgnoreCase(modeName) ? 4
                            : "name".equalsIgnoreCase(modeName) ? 6
                            : "location".equalsIgnoreCase(modeName) ? 7 : mode;
                    ServerEndpoint proxy = device.getProxy();
                    // The device's proxy setting is passed with every open, together with the key
                    // that later identifies this stream.
                    conn.open(nType, mode, url, connCloseKey, proxy, params);
                } catch (Exception e) {
                    errors.onError(new ProtocolException((short) 382, url + "/" + modeName,
                            e, (byte) 2, new Long(core.getMuid())));
                    return -1;
                }
                // The URL is bound to the key only after open has succeeded, so isConnectionOpen
                // reports this key as set only from this point on.
                connections.setKey(connCloseKey, url);
            } else {
                connCloseKey = -1;
            }
        }
        return connCloseKey;
    }

    @Override
    public final void setData(long id, byte[] dArray) {
        core.startSession(id, dArray);
    }

    @Override
    public final void writeDataContainer(String string, Object dataContainer, short cond) {
        if (logger != null) {
            logger.logMessage("AMELR",
                    "writeDataContainer(" + "varNameId=" + string + ", value="
                    + StringUtils.toStringSafe(dataContainer) + ")");
        }
        core.put(string, dataContainer, cond);
    }

    /**
     * When the session has no settings store, the write is silently skipped.
     */
    @Override
    public final void writeProperty(String section, String key, String value) {
        if (logger != null) {
            logger.logMessage("AMELR",
                    "writeProperty(" + section + "," + key + "," + value + ")");
        }
        SettingsStore props = services.getNetwork();
        if (props != null) {
            props.putString(section, key, value);
        }
    }

    @Override
    public final void writeProperties(String section, Hashtable ht) {
        if (logger != null) {
            logger.logMessage("AMELR", "writeProperties(" + section + "," + ht + ")");
        }
        SettingsStore props = services.getNetwork();
        if (props != null) {
            props.putTable(section, ht);
        }
    }

    /**
     * With i equal to -1, the password goes into the first of the three slots whose stored bytes
     * are null or empty. For example, if slot 0 is filled and slot 1 is empty, slot 1 is used.
     * When all three are filled, it throws and the reload below does not run. Any other i is used
     * directly as the slot index.
     */
    @Override
    public final void setGlobalShort(String string, short i) {
        boolean passwordSet = false;
        if (i == -1) {
            for (int j = 0; j < 3; j++) {
                byte[] cipherHash = session.getSlot(j);
                if (cipherHash == null || cipherHash.length == 0) {
                    session.setSlotKey(j, string);
                    passwordSet = true;
                    break;
                }
            }
            if (!passwordSet) {
                throw new RuntimeException(
                        "All encryption passwords have been already set. Your MEL call of setEncryptionPassword() was ignored");
            }
        } else {
            session.setSlotKey(i, string);
        }
        // As the options' password entry: the menu reloads to show what the password opens.
        session.getListManager().requestReload(false);
    }

    /**
     * Records the table in the index cache under the given id, so that notifyGlobalChanged can
     * later remove its group.
     */
    @Override
    public final void storeTable(Hashtable table, long id) {
        variables.addKey(table, id);
    }

    /**
     * A null value removes the entry, because Hashtable rejects null values. The table used is
     * whichever scope is innermost at the time of the call.
     */
    @Override
    public final void setTemporaryVariableValue(short idx, Object value) {
        Short varNameId = new Short(idx);
        if (logger != null) {
            logger.logMessage("AMELR", "setTemporaryVariableValue(" + "varNameId=" + varNameId
                    + ", value=" + StringUtils.toStringSafe(value) + ")");
        }
        Hashtable temp = currentTable();
        if (value == null) {
            temp.remove(varNameId);
        } else {
            temp.put(varNameId, value);
        }
    }

    /**
     * Failures from the customization manager are reported to the error listener as 414 together
     * with the property id, not thrown.
     */
    @Override
    public final void setNamedValue(short propertyId, String name, Object value) {
        try {
            customProperties.setValue(propertyId, name, value);
        } catch (Exception e) {
            long muid = this.core.getMuid();
            this.errors.onError(new ProtocolException(
                    (short) 414,
                    "Exception occured upon setting custom property: "
                    + propertyId,
                    e, (byte) 2, new Long(muid)));
        }
    }

    /**
     * Writes raw bytes to the stream with this id. Null or empty data, or a missing session,
     * writes nothing, and failures are thrown as 383.
     */
    @Override
    public final void setRegisterData(short streamID, byte[] value) {
        if (logger != null) {
            logger.logMessage("AMELR", "writeTextToStream(" + streamID + ", " + value + ")");
        }
        if (!ArrayUtils.isEmpty(value)) {
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                try {
                    conn.store(streamID, value);
                } catch (Exception e) {
                    Long muid = new Long(core.getMuid());
                    throw new ProtocolException(
                            (short) 383, streamID + "/" + value,
                            e, (byte) 2, muid);
                }
            }
        }
    }

    @Override
    public final void setFlag(boolean flag, String name) {
    }

    /**
     * A maxBytes of zero or less passes no buffer to the session; otherwise a fresh buffer of that
     * size is passed, for example 512 gives new byte[512]. Returns null when there is no session,
     * and failures are thrown as 387.
     */
    @Override
    public final byte[] readBinaryAll(short streamID, int maxBytes) {
        byte[] value = null;
        if (logger != null) {
            logger.logMessage("AMELR", "readBinaryAll(" + streamID + ")");
        }
        try {
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                if (maxBytes <= 0) {
                    value = conn.storeAndLoad(streamID, null);
                } else {
                    value = conn.storeAndLoad(streamID, new byte[maxBytes]);
                }
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 387,
                    streamID, e, (byte) 2, new Long(core.getMuid()));
        }
        return value;
    }

    /**
     * Any failure while reshaping the image is rethrown as 421 with the cause's message.
     */
    @Override
    public final byte[] transformBytes(byte[] image, int width, int height, boolean flag) {
        try {
            return this.services.getDelivery().wrapFlag(image, width, height, flag);
        } catch (Exception e) {
            throw new ProtocolException((short) 421,
                    "Error resizing image - " + e.getMessage(), e);
        }
    }

    @Override
    public final byte[] encodeBytes(byte[] data, boolean flag) {
        return this.customProperties.toPcx(data, flag);
    }

    /**
     * Places two images side by side on one canvas of width by height pixels and encodes the
     * result in the named format. Each image is decoded to its size and pixels, then cropped, and
     * both must have content left. The outer catch rewraps every exception as 420, including the
     * 420 errors thrown inside, so the caller always sees code 420.
     */
    @Override
    public final byte[] mergeImages(byte[] firstImage, byte[] secondImage, int width, int height, String format) {
        try {
            if (!ArrayUtils.isEmpty(firstImage) && !ArrayUtils.isEmpty(secondImage)) {
                // An unknown format name yields -1, which aborts the merge with 420.
                byte targetFormat = ImageDecoder.parseFormat(format);
                if (targetFormat == -1) {
                    throw new ProtocolException(
                            (short) 420,
                            "Error merging images - provided target format (" + format + ") is not valid",
                            new Exception("Both provided images are empty"));
                } else {
                    int[] firstSize = this.services.getDelivery().toIntArray(firstImage);
                    byte[] firstPixels = this.services.getDelivery().packBytes(firstImage);
                    ImageCropper firstCropper = new ImageCropper(firstSize[0], firstSize[1], firstPixels);
                    firstCropper.crop();
                    int[] secondSize = this.services.getDelivery().toIntArray(secondImage);
                    byte[] secondPixels = this.services.getDelivery().packBytes(secondImage);
                    ImageCropper secondCropper = new ImageCropper(secondSize[0], secondSize[1], secondPixels);
                    secondCropper.crop();
                    if (firstCropper.hasContent() && secondCropper.hasContent()) {
                        // A tenth of the width, using integer division, is held back as the gap;
                        // the rest is split in proportion to the cropped widths. For example,
                        // width 200 leaves 180, and cropped widths 300 and 100 get 135 and 45.
                        // Heights follow each image's aspect ratio, so heights 150 and 100 become
                        // 67.5 and 45.
                        double availableWidth = (double) width - (double) (width / 10);
                        double firstWidth = (double) firstCropper.getWidth();
                        double firstHeight = (double) firstCropper.getHeight();
                        double secondWidth = (double) secondCropper.getWidth();
                        double secondHeight = (double) secondCropper.getHeight();
                        double firstTargetWidth = availableWidth / (firstWidth + secondWidth) * firstWidth;
                        double firstTargetHeight = firstHeight * firstTargetWidth / firstWidth;
                        double secondTargetWidth = availableWidth / (firstWidth + secondWidth) * secondWidth;
                        double secondTargetHeight = secondTargetWidth * secondHeight / secondWidth;
                        double scale;
                        // When either target is taller than the canvas, both are shrunk by the
                        // same factor so the taller one fits exactly. With height 50, the factor
                        // is 50/67.5, which turns 135x67.5 into 100x50 and 45x45 into about
                        // 33.3x33.3.
                        if (firstTargetHeight > (double) height || secondTargetHeight > (double) height) {
                            if (firstTargetHeight > secondTargetHeight) {
                                scale = (double) height / firstTargetHeight;
                            } else {
                                scale = (double) height / secondTargetHeight;
                            }
                            secondTargetHeight *= scale;
                            secondTargetWidth *= scale;
                            firstTargetHeight *= scale;
                            firstTargetWidth *= scale;
                        }

                        // Truncation to int can leave each scaled image up to one pixel smaller
                        // than its target, for example 33.3 becomes 33.
                        int firstScaledWidth = (int) firstTargetWidth;
                        int firstScaledHeight = (int) firstTargetHeight;
                        int secondScaledWidth = (int) secondTargetWidth;
                        int secondScaledHeight = (int) secondTargetHeight;
                        DataConverter codec = this.services.getDelivery();
                        byte[] firstScaled = codec.wrapRange(firstCropper.getPixels(), firstCropper.getWidth(),
                                firstCropper.getHeight(), firstScaledWidth, firstScaledHeight);
                        byte[] secondScaled = codec.wrapRange(secondCropper.getPixels(), secondCropper.getWidth(),
                                secondCropper.getHeight(), secondScaledWidth, secondScaledHeight);
                        // Three bytes per pixel, row by row, matching the three-byte copies in the
                        // loop below.
                        byte[] merged = new byte[width * height * 3];
                        int firstOffset = 0;
                        int targetOffset = 0;
                        int secondOffset = 0;
                        // The number of white rows above each image, so its last row meets the
                        // canvas bottom; for example, height 50 and scaled height 33 give 17.
                        int firstTop = height - firstScaledHeight;
                        int secondTop = height - secondScaledHeight;
                        byte[] white = new byte[] { -1, -1, -1 };

                        // first image bottom-left, second image bottom-right, white elsewhere
                        for (int y = 0; y < height; ++y) {
                            for (int x = 0; x < width; ++x) {
                                // The first image is tested first, so if the two regions ever
                                // overlapped its pixels would win. Each source offset moves only
                                // when one of that image's pixels is copied, so its scaled buffer
                                // is read in order, row by row.
                                if (x < firstScaledWidth && y < firstScaledHeight + firstTop && y >= firstTop) {
                                    System.arraycopy(firstScaled, firstOffset, merged, targetOffset, 3);
                                    firstOffset += 3;
                                } else if (x >= width - secondScaledWidth && y < secondScaledHeight + secondTop
                                        && y >= secondTop) {
                                    System.arraycopy(secondScaled, secondOffset, merged, targetOffset, 3);
                                    secondOffset += 3;
                                } else {
                                    System.arraycopy(white, 0, merged, targetOffset, 3);
                                }

                                targetOffset += 3;
                            }
                        }

                        // The raw three-byte canvas is encoded into the format parsed above before
                        // it is returned.
                        byte[] result = this.services.getDelivery().wrapBytes(merged, width, height, targetFormat);
                        return result;
                    } else {
                        throw new ProtocolException(
                                (short) 420,
                                "Error merging images - provided images not valid",
                                new Exception("At least one of the provided signatures is empty"));
                    }
                }
            } else {
                throw new ProtocolException(
                        (short) 420,
                        "Error merging images - provided images not valid",
                        new Exception("Both provided images are empty"));
            }
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 420,
                    "Error merging signature images - " + e.getMessage(), e);
        }
    }

    @Override
    public final Object readDataContainer(String string) {
        if (logger != null) {
            logger.logMessage("AMELR", "readDataContainer(varNameId=" + string + ")");
        }
        return core.get(string);
    }

    /**
     * The namespace is given a '#' prefix before the lookup, so "ns" opens the access object for
     * "#ns".
     */
    @Override
    public final Object getGlobalVariableValueWithNamespace(String name, String namespace) {
        Object value = core.openGlobalAccess("#" + namespace).getValue(name);
        if (logger != null) {
            logger.logMessage("AMELR", "getGlobalVariableValueWithNamespace(" + "varNameId=" + name
                    + "namespace=" + namespace + "): "
                    + StringUtils.toStringSafe(value));
        }
        return value;
    }

    @Override
    public final void enableMenuOption(byte option) {
        if (logger != null) {
            logger.logMessage("AMELR", "enableMenuOption(" + option + ")");
        }
        device.enableMenuItem(option);
    }

    @Override
    public final void setGlobalVariableValue(String name, Object value) {
        if (logger != null) {
            logger.logMessage("AMELR", "setGlobalVariableValue(" + "varNameId=" + name + ", value="
                    + StringUtils.toStringSafe(value) + ")");
        }
        core.getGlobalVariableDataAccess().setValue(name, value);
    }

    @Override
    public final void setLocalVariableValue(short varNameId, Object value) {
        if (logger != null) {
            logger.logMessage("AMELR", "setLocalVariableValue(" + "varNameId=" + varNameId + ", value="
                    + StringUtils.toStringSafe(value) + ")");
        }
        // Local variable ids are stored under their hex string form, and getLocalVariableValue
        // must use the same conversion to read them back.
        core.getLocalVariableDataAccess().setValue(StringUtils.toHex(varNameId), value);
    }

    /**
     * Blank text writes nothing. The encoding used is the argument, else the device codepage, else
     * the platform default. An unsupported encoding is reported as error 380 through logMessage
     * and the text is written with the default encoding. Other failures are thrown as 383, without
     * a movelet id.
     */
    @Override
    public final void writeTextToStream(short streamID, String text, String encoding) {
        if (logger != null) {
            logger.logMessage("AMELR", "writeTextToStream(" + streamID + ", " + text + ")");
        }
        if (!StringUtils.isBlank(text)) {
            if (encoding == null) {
                encoding = device.getEncodingCodepage();
            }
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                try {
                    if (encoding == null) {
                        conn.store(streamID, text.getBytes());
                    } else {
                        try {
                            conn.store(streamID, text.getBytes(encoding));
                        } catch (UnsupportedEncodingException e) {
                            this.logMessage(
                                    "The specified encoding: " + encoding + " is not supported on your device. The write call was executed using the device\'s default encoding instead");
                            if (conn != null) {
                                conn.store(streamID, text.getBytes());
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new ProtocolException((short) 383,
                            streamID + "/" + text, e, (byte) 2);
                }
            }
        }

    }

    /**
     * Returns null when the session has no settings store.
     */
    @Override
    public final String readProperty(String section, String key) {
        if (logger != null) {
            logger.logMessage("AMELR", "readProperty(" + section + "," + key + ")");
        }
        SettingsStore props = services.getNetwork();
        return props != null ? props.lookup(section, key) : null;
    }

    @Override
    public final Hashtable getTable(String section) {
        return core.listKeys(section);
    }

    @Override
    public final void disableMenuOption(byte option) {
        if (logger != null) {
            logger.logMessage("AMELR", "disableMenuOption(" + option + ")");
        }
        device.disableMenuItem(option);
    }

    @Override
    public final Object getGlobalVariableValue(String stringKey) {
        Object value = core.getGlobalVariableDataAccess().getValue(stringKey);
        if (logger != null) {
            logger.logMessage("AMELR", "getGlobalVariableValue(" + "varNameId=" + stringKey
                    + "): " + StringUtils.toStringSafe(value));
        }
        return value;
    }

    /**
     * The index is shifted by 228 before the lookup, for example index 0 asks for entry 228.
     */
    @Override
    public final byte[] getByteBlob(byte index) {
        return customProperties.getIconData((short) (index + 228));
    }

    /**
     * Reads only the innermost scope, or the extras table when none is open. Outer scopes are not
     * searched, so a missing id returns null even if an enclosing scope holds it.
     */
    @Override
    public final Object getTemporaryVariableValue(short strID) {
        Object value = currentTable().get(new Short(strID));
        if (logger != null) {
            logger.logMessage("AMELR", "getTemporaryVariableValue(" + "varNameId=" + strID + "): "
                    + StringUtils.toStringSafe(value));
        }
        return value;
    }

    @Override
    public final Hashtable readProperties(String section) {
        if (logger != null) {
            logger.logMessage("AMELR", "readProperties(" + section + ")");
        }
        SettingsStore props = services.getNetwork();
        return props != null ? props.getTable(section) : null;
    }

    @Override
    public final byte[] convertBytes(byte[] data) {
        return customProperties.toPcx(data);
    }

    /**
     * Uses the same hex key conversion as setLocalVariableValue, so a value written under an id is
     * found again under it.
     */
    @Override
    public final Object getLocalVariableValue(short strID) {
        Object value = core.getLocalVariableDataAccess().getValue(StringUtils.toHex(strID));
        if (logger != null) {
            logger.logMessage("AMELR", "getLocalVariableValue(" + "varNameId=" + strID + "): "
                    + StringUtils.toStringSafe(value));
        }
        return value;
    }

    /**
     * Encoding a one-character string is used as a probe. An unsupported encoding is reported as
     * error 380 through logMessage and does not stop the read. The line is read through the
     * session, giving null when there is no session and throwing 387 on failure.
     */
    @Override
    public final String readTextLine(short streamID, String encoding) {
        String value;
        if (logger != null) {
            logger.logMessage("AMELR", "readTextLine(" + streamID + ")");
        }
        try {
            if (encoding == null) {
                encoding = device.getEncodingCodepage();
            }
            if (encoding != null) {
                "a".getBytes(encoding);
            }
        } catch (UnsupportedEncodingException e) {
            this.logMessage(
                    "The specified encoding: " + encoding + " is not supported on your device. readTextLine was executed using the device\'s default encoding instead");
        }
        try {
            ConnectionSettings conn = services.getSession();
            value = conn != null ? conn.getName(streamID, encoding) : null;
        } catch (Exception e) {
            Long muid = new Long(core.getMuid());
            throw new ProtocolException((short) 387,
                    streamID, e, (byte) 2, muid);
        }
        return value;
    }

    /**
     * Besides logging, every call reports error 380 carrying the message and the movelet id to the
     * error listener; the stream methods use it to report unsupported encodings.
     */
    @Override
    public final void logMessage(String msg) {
        if (logger != null) {
            logger.logMessage("AMELR", "write ErrorMessage(" + msg + ")");
        }
        Long muid = new Long(core.getMuid());
        errors.onError(new ProtocolException((short) 380, msg,
                (byte) 2, muid));
    }

    @Override
    public final ImageSize getCounter(short id) {
        return this.customProperties.getImageSpec(id);
    }

    /**
     * Loads the whole stream before decoding it, using the same encoding fallback and 380 report
     * as writeTextToStream. Returns null when there is no session, and any other failure is thrown
     * as 387.
     */
    @Override
    public final String readTextAll(short streamID, String encoding) {
        if (logger != null) {
            logger.logMessage("AMELR", "readTextAll(" + streamID + ")");
        }
        String value = null;
        try {
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                byte[] data = conn.load(streamID);
                if (encoding == null) {
                    encoding = device.getEncodingCodepage();
                }
                if (encoding == null) {
                    value = new String(data);
                } else {
                    // Check if this encoding is supported by the device
                    try {
                        value = new String(data, encoding);
                    } catch (UnsupportedEncodingException e) {
                        this.logMessage(
                                "The specified encoding: " + encoding + " is not supported on your device. readTextAll was executed using the device\'s default encoding instead");
                        value = new String(data);
                    }
                }
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 387,
                    streamID, e, (byte) 2, new Long(core.getMuid()));
        }
        return value;
    }

    @Override
    public final Hashtable discover(String url) {
        Hashtable props = null;
        if (logger != null) {
            logger.logMessage("AMELR", "discover(" + url + ")");
        }
        try {
            ConnectionSettings conn = services.getSession();
            // An unknown scheme from parseProtocolType is rethrown here as code 386.
            props = conn != null ? conn.loadTable(this.parseProtocolType(url), url) : null;
        } catch (Exception e) {
            Long muid = new Long(core.getMuid());
            throw new ProtocolException((short) 386, url,
                    e, (byte) 2, muid);
        }
        return props;
    }

    /**
     * A key that is not currently set throws IllegalStateException, which the catch rewraps as
     * 385. The key is released only when a session exists, and only after the session has selected
     * it.
     */
    @Override
    public final void closeConnection(short streamID) {
        try {
            if (logger != null) {
                logger.logMessage("AMELR", "close(" + streamID + ")");
            }
            if (!connections.isKeySet(streamID)) {
                throw new java.lang.IllegalStateException();
            }
            ConnectionSettings conn = services.getSession();
            if (conn != null) {
                conn.select(streamID);
                connections.releaseKey(streamID);
            }
        } catch (Exception e) {
            throw new ProtocolException((short) 385, streamID, e,
                    (byte) 2, new Long(core.getMuid()));
        }

    }

    /**
     * Reports false when there is no session, instead of failing.
     */
    @Override
    public final boolean isDirectory(String url) {
        boolean value;
        if (logger != null) {
            logger.logMessage("AMELR", "isDirectory(" + url + ")");
        }
        ConnectionSettings conn = services.getSession();
        value = conn != null ? conn.contains(url) : false;
        return value;
    }

    /**
     * The new table starts empty, so temporaries from the enclosing scope cannot be read until the
     * matching endScope.
     */
    @Override
    public final void beginScope() {
        this.tableStack.push(new Hashtable());
    }

    /**
     * Stores the UTF-8 bytes of the text in the device settings.
     */
    @Override
    public final void removeGlobal(String text) {
        this.device.setStoredData(StringUtils.toUtf8Bytes(text));
    }

    @Override
    public final boolean isConnectionOpen(short streamID) {
        if (logger != null) {
            logger.logMessage("AMELR", "isConnectionOpen(" + streamID + ")");
        }
        return connections.isKeySet(streamID);
    }

    /**
     * Returns -1 when there is no session; failures are thrown as 387.
     */
    @Override
    public final int available(short streamID) {
        if (logger != null) {
            logger.logMessage("AMELR", "available(" + streamID + ")");
        }
        try {
            ConnectionSettings conn = services.getSession();
            return conn != null ? conn.sizeOf(streamID) : -1;
        } catch (Exception e) {
            throw new ProtocolException((short) 387,
                    streamID, e, (byte) 2, new Long(core.getMuid()));
        }
    }

    /**
     * Encodes the password the same way the slots store it and compares it against each of the
     * three slots. The first matching index, 0 to 2, is returned. When nothing matches, the loop
     * ends with slot at 3 and -1 is returned.
     */
    @Override
    public final short lookupId(String password) {
        byte[] key = ManagerFactory.encodeKey(password);

        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (ArrayUtils.equals(this.session.getSlot(slot), key)) {
                break;
            }
        }

        return (short) (slot < 3 ? slot : -1);
    }

    /**
     * Must follow a matching beginScope; on an empty stack, java.util.Stack.pop throws
     * EmptyStackException.
     */
    @Override
    public final void endScope() {
        this.tableStack.pop();
    }

    /**
     * Clears every local variable held by core; globals and temporaries are left alone.
     */
    @Override
    public final void flush() {
        if (logger != null) {
            logger.logMessage("AMELR", "clearLocals");
        }
        core.getLocalVariableDataAccess().reset();
    }

    @Override
    public final void popGlobal(String key) {
        this.session.removeSlotKey(key);
    }

    /**
     * Queues the menu movelets whose scripts read this global (recorded through storeTable) for
     * another evaluation.
     */
    @Override
    public final void notifyGlobalChanged(String group) {
        variables.removeGroup(group);
    }

    /**
     * Returns the device settings' last login value as is.
     */
    @Override
    public final long getUptime() {
        return this.device.getLastLogin();
    }

    @Override
    public final ImageSize getTimerSnapshot() {
        return this.services.getValueSource().getSources();
    }

    @Override
    public final void resetTimers() {
        if (logger != null) {
            logger.logMessage("AMELR", "clearLocals");
        }

        // Clears every global variable held by core.
        core.getGlobalVariableDataAccess().reset();
    }

    @Override
    public final String getDeviceId() {
        // The protocol version is cast to int and turned into text, so version 7 gives "7".
        return "" + (int) this.config.getProtocolVersion();
    }

    @Override
    public final int getRowCount() {
        return core.size();
    }

    @Override
    public final int getColumnCount() {
        return core.count();
    }

    @Override
    public final boolean isConnected() {

        return false;
    }

    /**
     * Selects each of the stream ids 0 to 3 on the session and releases each of those keys in the
     * pool, whether or not it was in use.
     */
    @Override
    public final void startTimer() {
        ConnectionSettings conn = this.services.getSession();

        for (short streamID = 0; streamID < 4; ++streamID) {
            conn.select(streamID);
            this.connections.releaseKey(streamID);
        }

    }

    @Override
    public final boolean isReady() {
        return core.hasData();
    }

    @Override
    public final long getStartTime() {
        return this.device.getUserId();
    }

    @Override
    public final long getEndTime() {
        // Packs the profile id into the high 32 bits and ORs the install id into the low bits;
        // profile 1 and install 2 give 4294967298.
        return (long) this.device.getProfileId() << 32 | this.device.getInstallId();
    }

    @Override
    public final String getDefaultEncoding() {
        return this.device.getEncodingCodepage();
    }

    /**
     * Closes core when present; the environment's variable and query methods go through core, so
     * they should not be called afterwards.
     */
    public final void release() {
        if (this.core != null) {
            this.core.close();
        }
    }

}
