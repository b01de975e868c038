/*
 * Applies customization values sent as (id, value) pairs and serves custom icons back to the UI.
 * setValue routes ids of 501 and above to application settings, theme colors and theme gradients.
 * Ids below 501 are binary images, size-checked through decodeIcon and then stored in the blob
 * store or, for the splash image, in the value source. Each theme change is persisted at once by
 * serializing the whole Theme into record 41, which the constructor and reset read back. getIcon
 * reads a stored icon (custom blob first, value-source default second), decodes it and keeps it in
 * iconCache until setValue replaces that id or reset clears everything.
 */
package com.bridelin.movilizer.client.customization;

import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.image.PcxEncoder;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.conversion.DataConverter;
import com.bridelin.movilizer.client.core.values.ValueSource;
import com.bridelin.movilizer.client.core.store.BlobStore;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ColorUtils;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;
import com.bridelin.util.StringUtils;

import java.util.Hashtable;

/**
 * Failures carry a numeric ProtocolException code per area: 410 splash image, 411 icon upload, 414
 * value type or orientation, 416 icon read, 417 PCX conversion and 418 custom option.
 */
public final class CustomizationManager {

    /**
     * Returned by getMaxIconSize for id 0 only, so its -1 width, height and file size are the
     * limit that decodeIcon compares against for that id.
     */
    private static final ImageSize EMPTY = new ImageSize(-1, -1, -1);
    /**
     * Supplies the size limits and decode specs per id range, the built-in icon bytes used when no
     * custom blob exists, and the splash image storage.
     */
    private final ValueSource valueSource;
    private final RecordStore recordStore;
    private final BlobStore blobStore;
    private final DataConverter codec;
    /**
     * Maps a Short id to its decoded icon. Only getIcon fills it, and only with non-null results;
     * setValue removes the entry for an id whose icon it rewrites, and reset clears it.
     */
    private final Hashtable iconCache = new Hashtable();
    private final AppSettings appSettings;
    private final StringResolver resolver;
    /**
     * Not final because reset swaps in a new Theme read from record 41, so a caller holding an
     * earlier getTheme result keeps the old instance.
     */
    private Theme theme;
    /**
     * Replaced by reset as well, so a reference taken before a reset points at an accessor built
     * before it.
     */
    private PropertyAccessor propertyAccessor;

    public CustomizationManager(final CoreContext driver, final AppSettings appSettings, final StringResolver resolver) {
        this.valueSource = driver.getValueSource();
        this.recordStore = driver.getRecordStore();
        this.blobStore = this.recordStore.getBlobStore();
        this.codec = driver.getDelivery();
        this.appSettings = appSettings;
        this.resolver = resolver;
        // record 41 holds the serialized theme
        final byte[] rawBytes = this.recordStore.getRawBytes(41);
        // A null or empty record makes Theme build its defaults through the resolver; a record too
        // short to parse makes Theme throw ProtocolException 415 out of this constructor.
        this.theme = new Theme(rawBytes, this.resolver);
        // Built last: its preload calls back into getIcon on this object, which needs valueSource,
        // blobStore and codec already assigned. A bad stored icon therefore makes this constructor
        // itself throw.
        this.propertyAccessor = new PropertyAccessor(this, true);
    }

    /**
     * Only a Long is accepted. The range check runs on the full value before the narrowing to
     * byte, so 258 is rejected.
     */
    private static byte toOrientation(final short id, final Object value) {
        if (!(value instanceof Long)) {
            throw new ProtocolException((short) 414, "Orientation value for customizing id " + id + " must be a Numeric with value either 0, 1 or 2");
        }
        final byte b = (byte) ((long) value);
        if ((long) value < 0 || (long) value > 2) {
            throw new ProtocolException((short) 414, "Orientation value for customizing id " + id + " must be a Numeric with value either 0, 1 or 2");
        }
        return b;
    }

    /**
     * Validation and parsing both work on the text from StringUtils.stringOrEmpty. A rejected
     * color raises a plain RuntimeException with no protocol code, unlike the type and orientation
     * checks.
     */
    private static int toColor(final short id, final Object value) {
        if (!ColorUtils.isValidColor(StringUtils.stringOrEmpty(value))) {
            throw new RuntimeException("The color " + value + " for customizing id " + id + " is not valid");
        }
        return ColorUtils.parseColor(StringUtils.stringOrEmpty(value));
    }

    /**
     * Always throws ProtocolException 414, so the break after each call in setValue is never
     * reached; a null value is shown as the text null.
     */
    private static void throwInvalidType(final short id, final String type, final Object value) {
        throw new ProtocolException((short) 414, "Data type of the value '" + ((value != null) ? value.toString() : "null") + "' for customizing id " + id + " is not valid. A " + type + " is expected.", (byte) 2);
    }

    /**
     * Picks the largest allowed icon for an id by range, first match wins: 1-49, 80-97, 50, 51-58,
     * 60-79, 100-354, 356-449, 450-454 and 460-461, with id 0 getting EMPTY. Every other id, such
     * as 59, 355 or a negative one, keeps the getTags default. For example, the splash image id 98
     * matches no range, so its limit comes from getTags. The ranges are those of getImageSpec
     * apart from id 0, so a new range belongs in both.
     */
    private ImageSize getMaxIconSize(final short id) {
        ImageSize result = valueSource.getTags();
        if (id > 0 && id < 50) {
            result = valueSource.getDescriptions();
        } else if (id >= 80 && id < 98) {
            result = valueSource.getRoot();
        } else if (id == 50) {
            result = valueSource.getImages();
        } else if (id >= 51 && id <= 58) {
            result = valueSource.getRoot();
        } else if (id >= 60 && id < 80) {
            result = valueSource.getVideos();
        } else if (id >= 100 && id <= 354) {
            result = valueSource.getVideos();
        } else if (id >= 356 && id < 450) {
            result = valueSource.getRoot();
        } else if (id >= 450 && id <= 454) {
            result = valueSource.getTexts();
        } else if (id == 460 || id == 461) {
            result = valueSource.getLayouts();
        } else if (id == 0) {
            result = CustomizationManager.EMPTY;
        }
        return result;
    }

    /**
     * Writes the whole theme over record 41, not just the changed entry; every theme case in
     * setValue calls it right after the change so the value survives a reset or a restart.
     */
    private void saveState() {
        recordStore.putBytes(41, theme.toBytes());
    }

    /**
     * Chooses the decoding spec that decodeIcon hands to codec.decodeObject, by the same id ranges
     * as getMaxIconSize. Ids outside them, id 0 and the splash id 98 included, fall back to
     * getSummaries.
     */
    public ImageSize getImageSpec(final short id) {
        ImageSize result = valueSource.getSummaries();
        if (id > 0 && id < 50) {
            result = valueSource.getIcons();
        } else if (id >= 80 && id < 98) {
            result = valueSource.getTitles();
        } else if (id == 50) {
            result = valueSource.getSounds();
        } else if (id >= 51 && id <= 58) {
            result = valueSource.getTitles();
        } else if (id >= 60 && id < 80) {
            result = valueSource.getLinks();
        } else if (id >= 100 && id <= 354) {
            result = valueSource.getLinks();
        } else if (id >= 356 && id < 450) {
            result = valueSource.getTitles();
        } else if (id >= 450 && id <= 454) {
            result = valueSource.getThumbnails();
        } else if (id == 460 || id == 461) {
            result = valueSource.getStyles();
        }
        return result;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Checks the size read from the image header against the id's limit and only then decodes.
     * Both lookups run before either null check, and the size is checked first, so unreadable data
     * throws an invalid-icon-data error even when the client has no limit for the id. The error
     * argument is the code on every exception here: callers pass 410 for the splash image, 411 for
     * an upload and 416 for a read. questionId and answerId change only the message text.
     */
    public Object decodeIcon(final byte[] iconData, final short id, final short error, final Short questionId, final Short answerId) {
        Object icon = null;
        final ImageSize size = ImageDecoder.readSize(iconData);
        final ImageSize maxSize = this.getMaxIconSize(id);
        if (size == null) {
            throw new ProtocolException(error, "Invalid icon data for ID " + id, (byte) 2);
        }
        if (maxSize == null) {
            throw new ProtocolException(error, "Custom icons are not supported on this client", (byte) 2);
        }
        if (size.exceeds(maxSize)) {
            // With neither a question id nor an answer id, the message names the customization id;
            // otherwise it names the question and the answer.
            if (questionId == null && answerId == null) {
                throw new ProtocolException(error, id + " exceeds maximum dimension of width: " + maxSize.getWidth() + ", height: " + maxSize.getHeight() + ", filesize: " + maxSize.getFileSize(), (byte) 2);
            }
            throw new ProtocolException(error, "icon for question " + questionId.shortValue() + ", answer " + answerId.shortValue() + " exceeds maximum dimension of width: " + maxSize.getWidth() + ", height: " + maxSize.getHeight() + ", filesize: " + maxSize.getFileSize(), (byte) 2);
        } else {
            // The result is whatever codec.decodeObject returns for this spec; getIcon caches it
            // only when it is not null.
            icon = this.codec.decodeObject(iconData, this.getImageSpec(id));
        }
        return icon;
    }

    /**
     * Dispatches on id: 501 and above are settings, theme colors and gradients, while anything
     * lower must be a byte[] image. A null value is rejected before the branch with a plain
     * RuntimeException. Ids of 501 or more that match no case, such as 532 or 600, fall through
     * the switch and change nothing. Each settings case checks the Java type first (String, Long
     * for Numeric, Boolean) and reports a mismatch through throwInvalidType.
     */
    public void setValue(final short id, final String itemId, final Object value) {
        if (value == null) {
            throw new RuntimeException("Setting property " + id + " to null is not valid");
        }
        if (id >= 501) {
            switch (id) {
                case 501: {
                    if (value instanceof String) {
                        appSettings.setMainMenuTitle((String) value);
                        break;
                    }
                    throwInvalidType(id, "String", value);
                    break;
                }
                case 602: {
                    if (value instanceof Long) {
                        // The Long is narrowed to int by the cast, here and in the other Numeric
                        // cases; a value within int range passes unchanged.
                        final int newPollingTime = (int) (long) value;
                        appSettings.setMinimizedInterval(newPollingTime);
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                case 601: {
                    if (value instanceof Long) {
                        final int newPollingTime = (int) (long) value;
                        appSettings.setAutosyncInterval(newPollingTime);
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                case 613: {
                    if (value instanceof Boolean) {
                        final boolean disableProxy = (boolean) value;
                        appSettings.setProxyDisabled(disableProxy);
                        break;
                    }
                    throwInvalidType(id, "Boolean", value);
                    break;
                }
                case 614: {
                    if (value instanceof Boolean) {
                        final boolean showSideNavi = (boolean) value;
                        appSettings.setShowSideNavigation(showSideNavi);
                        break;
                    }
                    throwInvalidType(id, "Boolean", value);
                    break;
                }
                case 603: {
                    if (value instanceof Boolean) {
                        final boolean pushEnabled = (boolean) value;
                        appSettings.setPushEnabled(pushEnabled);
                        break;
                    }
                    throwInvalidType(id, "Boolean", value);
                    break;
                }
                case 615: {
                    if (value instanceof Long) {
                        final int intVal = (int) (long) value;
                        // Only 0, 1 and 2 have an effect: 0 makes the main menu style variable,
                        // while 1 or 2 fixes it and stores that number as the style. A Long such
                        // as 3 or -1 is accepted and leaves the settings as they were.
                        switch (intVal) {
                            case 0: {
                                appSettings.setMainMenuStyleVariable(true);
                                break;
                            }
                            case 1: {
                                appSettings.setMainMenuStyleVariable(false);
                                appSettings.setMainMenuStyle(intVal);
                                break;
                            }
                            case 2: {
                                appSettings.setMainMenuStyleVariable(false);
                                appSettings.setMainMenuStyle(intVal);
                                break;
                            }
                        }
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                case 616: {
                    if (value instanceof Long) {
                        final int intVal = (int) (long) value;
                        // Same scheme as 615, for the category style: 0 makes it variable, 1 or 2
                        // is stored as a fixed style, and any other number is ignored.
                        switch (intVal) {
                            case 0: {
                                appSettings.setCategoryStyleVariable(true);
                                break;
                            }
                            case 1: {
                                appSettings.setCategoryStyleVariable(false);
                                appSettings.setCategoryStyle(intVal);
                                break;
                            }
                            case 2: {
                                appSettings.setCategoryStyleVariable(false);
                                appSettings.setCategoryStyle(intVal);
                                break;
                            }
                        }
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                // Ids 514 to 531 map in order onto theme colors 0 to 17, so id 514 + n sets color
                // n. toColor runs before the setter, so an invalid color leaves both the theme and
                // record 41 untouched.
                case 514: {
                    theme.setColor0(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 515: {
                    theme.setColor1(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 516: {
                    theme.setColor2(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 517: {
                    theme.setColor3(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 518: {
                    theme.setColor4(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 519: {
                    theme.setColor5(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 520: {
                    theme.setColor6(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 521: {
                    theme.setColor7(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 522: {
                    theme.setColor8(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 523: {
                    theme.setColor9(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 524: {
                    theme.setColor10(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 525: {
                    theme.setColor11(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 526: {
                    theme.setColor12(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 527: {
                    theme.setColor13(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 528: {
                    theme.setColor14(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 529: {
                    theme.setColor15(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 530: {
                    theme.setColor16(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 531: {
                    theme.setColor17(toColor(id, value));
                    this.saveState();
                    break;
                }
                // Ids 502 to 513 set the four gradients three ids each. For gradient g, 502 + 3g
                // is the first color, 503 + 3g the second and 504 + 3g the orientation; for
                // example, 507 is the orientation of gradient 1. getGradientN returns the
                // RangeValue held in the theme's array, so it is changed in place before saveState
                // writes it out.
                case 502: {
                    theme.getGradient0().setFirst(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 503: {
                    theme.getGradient0().setSecond(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 504: {
                    theme.getGradient0().setAlpha(toOrientation(id, value));
                    this.saveState();
                    break;
                }
                case 505: {
                    theme.getGradient1().setFirst(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 506: {
                    theme.getGradient1().setSecond(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 507: {
                    theme.getGradient1().setAlpha(toOrientation(id, value));
                    this.saveState();
                    break;
                }
                case 508: {
                    theme.getGradient2().setFirst(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 509: {
                    theme.getGradient2().setSecond(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 510: {
                    theme.getGradient2().setAlpha(toOrientation(id, value));
                    this.saveState();
                    break;
                }
                case 511: {
                    theme.getGradient3().setFirst(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 512: {
                    theme.getGradient3().setSecond(toColor(id, value));
                    this.saveState();
                    break;
                }
                case 513: {
                    theme.getGradient3().setAlpha(toOrientation(id, value));
                    this.saveState();
                    break;
                }
                case 607: {
                    if (value instanceof Boolean) {
                        final boolean moveletCountEnabled = (boolean) value;
                        appSettings.setMoveletCountEnabled(moveletCountEnabled);
                        break;
                    }
                    throwInvalidType(id, "Boolean", value);
                    break;
                }
                case 606: {
                    if (value instanceof String) {
                        appSettings.setEncodingCodepage((String) value);
                        break;
                    }
                    throwInvalidType(id, "String", value);
                    break;
                }
                case 605: {
                    if (value instanceof Long) {
                        final int minSearchItems = (int) (long) value;
                        appSettings.setMinSearchItems(minSearchItems);
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                case 604: {
                    if (value instanceof Boolean) {
                        final boolean ringtoneEnabled = (boolean) value;
                        appSettings.setRingtoneEnabled(ringtoneEnabled);
                        break;
                    }
                    throwInvalidType(id, "Boolean", value);
                    break;
                }
                case 609: {
                    if (value instanceof String) {
                        appSettings.setProxyHost((String) value);
                        break;
                    }
                    throwInvalidType(id, "String", value);
                    break;
                }
                case 610: {
                    if (value instanceof Long) {
                        final long newPort = (long) value;
                        appSettings.setProxyPort((int) newPort);
                        break;
                    }
                    throwInvalidType(id, "Numeric", value);
                    break;
                }
                case 611: {
                    if (value instanceof String) {
                        appSettings.setProxyUser((String) value);
                        break;
                    }
                    throwInvalidType(id, "String", value);
                    break;
                }
                case 612: {
                    if (value instanceof String) {
                        appSettings.setProxyPassword((String) value);
                        break;
                    }
                    throwInvalidType(id, "String", value);
                    break;
                }
                // The only case that uses itemId, which is passed with the value to
                // setCustomOption. Any exception from the settings is wrapped as ProtocolException
                // 418 naming that itemId.
                case 640: {
                    try {
                        appSettings.setCustomOption(itemId, value);
                        break;
                    } catch (Exception e) {
                        throw new ProtocolException((short) 418, "Unable to set custom option " + itemId, e, (byte) 2);
                    }
                }
            }
        } else {
            // Every id below 501 takes binary data; any other type fails with 414.
            if (value instanceof byte[]) {
                final byte[] data = (byte[]) value;
                if (id == 98) {// splash image
                    // validate the image against the allowed size first
                    this.decodeIcon(data, id, (short) 410, null, null);
                    // The splash image bypasses the blob store and the icon cache and is handed to
                    // the value source, after a size check that reports code 410.
                    this.valueSource.setData(data);
                } else {
                    this.getMaxIconSize(id);
                    try {
                        final Short key = new Short(id);
                        // A null or empty array stores nothing and leaves both the blob and any
                        // cached icon for this id in place.
                        if (!ArrayUtils.isEmpty(data)) {
                            // validate the icon against the allowed size before storing it
                            this.decodeIcon(data, id, (short) 411, null, null);
                            // The cache entry is dropped before the write so the next getIcon
                            // decodes the new blob instead of returning the old picture.
                            iconCache.remove(key);
                            blobStore.writeBlob(data, id);
                        }
                    } catch (Exception e) {
                        // The catch also wraps the ProtocolException 411 from decodeIcon, so an
                        // oversize icon surfaces as a new 411 with the first one as its cause.
                        throw new ProtocolException((short) 411, "Exception while trying to set a custom icon for icon id: " + id, e, (byte) 2);
                    }
                }
            } else {
                throwInvalidType(id, "Binary", value);
            }
        }
    }

    /**
     * Takes a bitmap from codec.packBytes and the dimensions from the first two entries of
     * codec.toIntArray, both computed from the same input, and passes bwFirst through to
     * PcxEncoder.toPackedBits. Any failure, a size array shorter than two included, becomes
     * ProtocolException 417 with the cause's message appended.
     */
    public byte[] toPcx(final byte[] imageData, final boolean bwFirst) {
        try {
            final byte[] bitMap = codec.packBytes(imageData);
            final int[] size = codec.toIntArray(imageData);
            return PcxEncoder.toPackedBits(bitMap, size[0], size[1], bwFirst);
        } catch (Exception e) {
            throw new ProtocolException((short) 417, "Error transforming image to PCX - " + e.getMessage(), e);
        }
    }

    /**
     * Same inputs and error handling as the other overload, but encoded through
     * PcxEncoder.encodePcx with no bwFirst choice.
     */
    public byte[] toPcx(final byte[] imageData) {
        try {
            final byte[] bitMap = codec.packBytes(imageData);
            final int[] size = codec.toIntArray(imageData);
            return PcxEncoder.encodePcx(bitMap, size[0], size[1]);
        } catch (Exception e) {
            throw new ProtocolException((short) 417, "Error transforming image to PCX - " + e.getMessage(), e);
        }
    }

    public PropertyAccessor getPropertyAccessor() {
        return propertyAccessor;
    }

    /**
     * Looks in the cache first, then falls back to getIconData and decodeIcon with code 416. A
     * missing icon, or one that decodes to null, returns null and is not cached, so it is read
     * from storage again on every call. Any failure, decodeIcon's own 416 included, is rewrapped
     * as a new ProtocolException 416.
     */
    public Object getIcon(short id) {
        try {
            final Short key = new Short(id);
            Object value = iconCache.get(key);
            if (value == null) {
                final byte[] data = getIconData(id);
                if (data == null) {
                    value = null;
                } else {
                    value = decodeIcon(data, id, (short) 416, null, null);
                    if (value == null) {
                        value = null;
                    } else {
                        iconCache.put(key, value);
                    }
                }
            }
            return value;
        } catch (Exception e) {
            throw new ProtocolException((short) 416, "Exception while trying to get a custom icon for icon id: " + id, e, (byte) 2);
        }
    }

    /**
     * Always true; the class keeps no loading state.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * A custom blob stored by setValue takes precedence. Only when the blob store returns null is
     * the value source's built-in data for the id used, and that may itself be null.
     */
    public byte[] getIconData(final short id) {
        try {
            final byte[] customIcon = blobStore.readBlob(id);
            return (customIcon == null) ? valueSource.getData(id) : customIcon;
        } catch (Exception e) {
            throw new ProtocolException((short) 416, "Exception while trying to get a custom icon data for icon id: " + id, e, (byte) 2);
        }
    }

    /**
     * Clears the splash image and the icon cache, then rebuilds the theme and the property
     * accessor. The theme is read back from record 41, which reset does not rewrite, so colors and
     * gradients set through setValue survive it; custom icon blobs are not deleted either. The
     * cache is cleared before the new accessor is built, so its preload decodes each icon afresh.
     */
    public void reset() {
        try {
            // Any failure here is reported as 410 and ends reset before the cache and the theme
            // are touched.
            valueSource.setData(null);
        } catch (Exception e) {
            final String errorMessage = "Setting splash image failed - " + e.getMessage();
            throw new ProtocolException((short) 410, errorMessage, e);
        }
        iconCache.clear();
        final byte[] rawBytes = this.recordStore.getRawBytes(41);
        this.theme = new Theme(rawBytes, this.resolver);
        this.propertyAccessor = new PropertyAccessor(this, true);
    }
}
