/*
 * Keeps the client's persistent settings as fields mirrored in a RecordStore under small integer
 * keys. The constructor runs load(), which reads each value from the store. When a record is
 * absent, load() falls back to a property looked up by name through the StringResolver, and then
 * to a built-in default. Most setters write the store and the field together, so a later load()
 * reproduces the current state; several setters and getters only act when an AppConfig flag is on.
 * Custom options follow the columns of the CoreContext's ColumnTable, are stored from key 80
 * upward, and are copied back into the table on write.
 */
package com.bridelin.movilizer.client.settings;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.core.values.ColumnTable;
import com.bridelin.serial.Serializer;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

public final class AppSettings {
    private final RecordStore store;
    private final ColumnTable columns;
    private final AppConfig config;
    private final StringResolver resolver;
    private final StringMapper mapper;
    private boolean ringtoneEnabled;
    private boolean pushEnabled;
    private boolean moveletCountEnabled;
    private boolean storedDataChanged;
    private boolean showSideNavigation;
    private long minimizedInterval;
    private long minSearchItems;
    private long lastLogin;
    private int profileId;
    private long userId;
    private long secret;
    /**
     * One bit per menu item id, tested with 1L << id; it is written to the store on every change.
     */
    private long menuItemMask;
    private long autosyncInterval;
    private int installId;
    private boolean mainMenuStyleVariable;
    private boolean categoryStyleVariable;
    private String encodingCodepage;
    private int mainMenuStyle;
    private int categoryStyle;
    private String mainMenuTitle;
    private ServerEndpoint proxy;
    /**
     * Stays null when set with an empty array; storedDataChanged tracks whether it was written
     * since the last read.
     */
    private byte[] storedData;
    private String pushToken;
    /**
     * One entry per ColumnTable column, or an empty array when the context has no table.
     */
    private Object[] customOptions;

    /**
     * The factory's store, table, config, resolver and mapper getters must already return their
     * objects here, because load() reads through all of them.
     */
    public AppSettings(ManagerFactory factory) {
        this.store = factory.getDataAccess();
        this.columns = factory.getSpiFactory().getTable();
        this.config = factory.getAppConfig();
        this.resolver = factory.getValueSource();
        this.mapper = factory.getStringMapper();
        load();
    }

    public void load() {
        // readLong, readString and readBoolean prefer the stored record, then the named property,
        // then the default passed in.
        userId = readLong(4, "UserID", Long.MIN_VALUE);
        secret = readLong(5, "Secret", Long.MIN_VALUE);
        installId = (int) readLong(1, "InstallID", Long.MIN_VALUE);
        // Read straight from the store with 0 as default; there is no property fallback for this
        // value.
        profileId = (int) store.getLong(2, 0L);
        // 4294967295L has the low 32 bits set, so menu ids 0 to 31 start enabled and ids 32 to 63
        // start disabled.
        menuItemMask = readLong(38, "MenuItemMask", 4294967295L);
        // With autosave off the field is not read, so it keeps its previous value (0 on first
        // load).
        if (config.isAutoSave())
            autosyncInterval = readLong(6, "AutosyncInterval", 600000L);
        minimizedInterval = readLong(7, "MinimizedInterval", 60000L);
        if (config.isCacheEnabled())
            minSearchItems = readLong(19, "MinSearchItems", 5L);
        ringtoneEnabled = readBoolean(8, "RingtoneEnabled", true);
        // Push settings are only loaded when the retry count is positive, the same condition under
        // which the factory creates a PushManager.
        if (config.getRetryCount() > 0) {
            pushEnabled = readBoolean(12, "Push", true);
            pushToken = store.getString(13, null);
        }
        moveletCountEnabled = readBoolean(28, "MoveletCount", true);
        showSideNavigation = readBoolean(31, "ShowSideNavigation", true);
        mainMenuTitle = readString(40, "MainMenuTitle", "Movilizer");
        String proxyHost = readString(23, "Proxy", null);
        int proxyPort = (int) readLong(24, "ProxyPort", -1L);
        String proxyUser = readString(25, "ProxyUser", "");
        String proxyPassword = readString(26, "ProxyPassword", "");
        boolean proxyDisabled = readBoolean(27, "ProxyDisabled", true);
        // The endpoint is built even with a null host; the port then defaults to -1.
        proxy = new ServerEndpoint(proxyHost, proxyPort, proxyUser, proxyPassword, proxyDisabled);
        // A store failure here only yields null data or a zero login time, so a bad record does
        // not abort the rest of load().
        try {
            storedData = store.getRawBytes(29);
        } catch (Exception e) {
            storedData = null;
        }
        try {
            lastLogin = store.getLong(30, 0);
        } catch (Exception e) {
            lastLogin = 0;
        }
        mainMenuStyleVariable = readBoolean(33, "MainMenuStyleVariable", true);
        mainMenuStyle = (int) readLong(32, "MainMenuStyle", 1L);
        categoryStyleVariable = readBoolean(35, "CategoryStyleVariable", true);
        categoryStyle = (int) readLong(34, "CategoryStyle", 1L);
        encodingCodepage = readString(20, "EncodingCodepage", null);
        final int fixedOptCount;
        if (columns != null) {
            fixedOptCount = columns.getColumnCount();
            customOptions = new Object[fixedOptCount];
            for (int i = 0; i < fixedOptCount; i++) {
                // A stored record wins and is decoded by Serializer; without one, the default
                // comes from the property named by the column's display name, and then from the
                // column's own value.
                byte[] raw = store.getRawBytes(80 + i);
                Object value;
                if (raw == null) {
                    try {
                        String varName = columns.getDisplayName(i);
                        if (!StringUtils.isBlank(varName)) {
                            String cStr = resolver.translate(varName, null);
                            value = cStr;
                            if (value != null) {
                                // Type 0 yields a Boolean that is true only for "true" or "1"
                                // after trimming, ignoring case: " TRUE " gives true and "yes"
                                // gives false. Type 3 yields an Integer. Other types keep the
                                // string.
                                switch (columns.getColumnType(i)) {
                                    case 0:
                                        boolean boolValue = false;
                                        if (value != null) {
                                            cStr = cStr.trim();
                                            boolValue = cStr.equalsIgnoreCase("true");
                                            boolValue |= cStr.equalsIgnoreCase("1");
                                        }
                                        value = new Boolean(boolValue);
                                        break;
                                    case 3:
                                        // A non-numeric string throws here; the catch below sets
                                        // the value to null, so the column's own value is used
                                        // instead.
                                        int numValue = Integer.parseInt(cStr);
                                        value = new Integer(numValue);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                value = null;
                            }
                        } else
                            value = null;
                    } catch (Exception e) {
                        value = null;
                    }
                    // Reached with null for a blank display name, a missing property or a parse
                    // failure.
                    if (value == null)
                        value = columns.getValue(i);
                } else
                    value = Serializer.decodeValue(raw);
                customOptions[i] = value;
            }
        } else
            customOptions = new Object[0];
    }

    private long readLong(int key, String propName, long deflt) {
        // Long.MIN_VALUE marks a missing record, so a stored Long.MIN_VALUE is treated as absent
        // too.
        long recordValue = store.getLong(key, Long.MIN_VALUE);
        if (recordValue == Long.MIN_VALUE) {
            // The default is passed to the resolver as its decimal string. For example, with no
            // record 7 and no property, "60000" comes back and parses to 60000; an unparsable
            // property also falls back to deflt.
            String defaultStr = resolver.translate(propName, new String("" + deflt));
            recordValue = StringUtils.parseLongOr(defaultStr, deflt);
        }
        return recordValue;
    }

    private String readString(int key, String propName, String deflt) {
        // Only a null record triggers the property lookup, so an empty stored string is kept as it
        // is.
        String recordValue = store.getString(key, null);
        if (recordValue == null)
            recordValue = resolver.translate(propName, deflt);
        return recordValue;
    }

    private boolean readBoolean(int key, String propName, boolean deflt) {
        // A null result means no record; the property string is then converted by
        // StringUtils.toBoolean, which is given true as its fallback.
        Boolean recordValue = store.getBoolean(key);
        boolean propValue;
        if (recordValue == null)
            propValue = StringUtils.toBoolean(resolver.translate(propName, null), true);
        else
            propValue = recordValue;
        return propValue;
    }

    private void saveMenuItemMask() {
        store.putLong(38, menuItemMask);
    }

    public void enableMenuItem(byte id) {
        // Java masks the shift count to six bits, so id 3 sets bit value 8 and id 64 acts like id
        // 0.
        menuItemMask |= (1L << id);
        saveMenuItemMask();
    }

    public void disableMenuItem(byte id) {
        menuItemMask &= ~(1L << id);
        saveMenuItemMask();
    }

    public boolean isMenuItemEnabled(int id) {
        return (menuItemMask & (1L << id)) != 0;
    }

    public void setAutosyncInterval(int interval) {
        // With autosave off the call is ignored entirely, leaving both the store and the field
        // unchanged.
        if (config.isAutoSave()) {
            store.putLong(6, interval);
            autosyncInterval = interval;
        }
    }

    public void setMinimizedInterval(int interval) {
        // Gated by isVerbose, the same flag getMinimizedInterval checks.
        if (config.isVerbose()) {
            store.putLong(7, interval);
            minimizedInterval = interval;
        }
    }

    public void setMinSearchItems(int itemCount) {
        if (config.isCacheEnabled()) {
            store.putLong(19, itemCount);
            minSearchItems = itemCount;
        }
    }

    public void setRingtoneEnabled(boolean enabled) {
        store.putBoolean(8, enabled);
        ringtoneEnabled = enabled;
    }

    public void setPushEnabled(boolean enabled) {
        store.putBoolean(12, enabled);
        pushEnabled = enabled;
    }

    public void putCustomOption(int index, Object value) {
        // Without a column table nothing is written. The index must be below the column count, or
        // the array store throws.
        if (columns != null) {
            customOptions[index] = value;
            // The value is serialized under key 80 plus the index, where load() looks for it
            // first.
            store.putBytes(80 + index, Serializer.encodeValue(value));
            columns.setValue(index, value);
        }
    }

    public void setUserCredentials(long userId, long secret) {
        this.userId = userId;
        this.secret = secret;
        // Keys 4 and 5 are the ones load() reads as UserID and Secret.
        store.putLong(4, userId);
        store.putLong(5, secret);
    }

    /** Persists the proxy settings in the {@link RecordStore}
     */
    public void setProxy(ServerEndpoint proxy) {
        // Keys 23 to 27 match load(). getPath and getProxy go to keys 25 and 26, which load()
        // reads as ProxyUser and ProxyPassword and passes as the endpoint's third and fourth
        // constructor arguments.
        store.putString(23, proxy.getHost());
        store.putLong(24, proxy.getPort());
        store.putString(25, proxy.getPath());
        store.putString(26, proxy.getProxy());
        store.putBoolean(27, proxy.isDisabled());
        this.proxy = proxy;
    }

    public void setMoveletCountEnabled(boolean enabled) {
        store.putBoolean(28, enabled);
        moveletCountEnabled = enabled;
    }

    public void setShowSideNavigation(boolean showSideNavi) {
        store.putBoolean(31, showSideNavi);
        this.showSideNavigation = showSideNavi;
    }

    public void setMainMenuTitle(String mainMenuTitle) {
        store.putString(40, mainMenuTitle);
        this.mainMenuTitle = mainMenuTitle;
    }

    public void setCustomOption(String titleName, Object origvalue) {
        Object value = origvalue;
        // An unknown title throws before any value is checked or stored.
        int idx = columns.indexOfColumn(titleName);
        if (idx == -1)
            throw new RuntimeException("The custom option " + titleName + " was not found on the platform. The customization call was ignored");
        // Type 0 needs a Boolean, type 1 a String, and type 2 a String equal to an entry of the
        // column's String[] choices. Type 3 needs a Long that, narrowed to int, equals an entry of
        // the column's Integer[] range. Any other type stores null.
        switch (columns.getColumnType(idx)) {
            case 0:
                if (!(value instanceof Boolean)) {
                    throw new RuntimeException("Expected data type is Boolean");
                }
                break;
            case 1:
                if (!(value instanceof String)) {
                    throw new RuntimeException("Expected data type is String");
                }
                break;
            case 2:
                if (!(value instanceof String)) {
                    throw new RuntimeException("Expected data type is String");
                }
                String[] choiceArray = (String[]) columns.getRawValue(idx);
                boolean isChoice = false;
                for (int i = 0; i < choiceArray.length; i++) {
                    isChoice = StringUtils.equalsNullSafe(choiceArray[i], (String) value);
                    if (isChoice) break;
                }
                if (!isChoice) {
                    throw new RuntimeException("The provided value " + value
                            + " does not fit into the predefined value range of the custom option " + titleName + ". Expected values are: "
                            + StringUtils.arrayToString(choiceArray));
                }
                break;
            case 3:
                Integer iv = null;
                try {
                    // Only a Long passes; an Integer or String argument fails the cast and is
                    // reported as non-numeric.
                    iv = new Integer((int)((Long) value).longValue());
                } catch (Exception e) {
                    throw new RuntimeException("Expected data type is Numeric");
                }
                Integer[] intRangeArray = (Integer[]) columns.getRawValue(idx);
                boolean isInRange = false;
                for (int i = 0; i < intRangeArray.length; i++) {
                    isInRange = iv.intValue() == intRangeArray[i].intValue();
                    if (isInRange) break;
                }
                if (!isInRange)
                    throw new RuntimeException("The provided value " + value + " does not fit into the predefined value range of the custom option " + titleName + ". Expected values are: "
                                                           + StringUtils.arrayToString(intRangeArray));
                // A Long 5 checked against the range {1, 5, 10} is stored as Integer 5, the same
                // type load() builds for type 3 columns.
                value = iv;
                break;
            default:
                value = null;
        }
        putCustomOption(idx, value);
    }

    public void setMainMenuStyleVariable(boolean style) {
        store.putBoolean(33, style);
        this.mainMenuStyleVariable = style;
    }

    public void setCategoryStyleVariable(boolean style) {
        store.putBoolean(35, style);
        this.categoryStyleVariable = style;
    }

    public void setStoredData(byte[] data) {
        // Setting the flag marks a pending change until the next getStoredData().
        storedDataChanged = true;
        // Null and zero-length arrays are both stored as null.
        if (ArrayUtils.isEmpty(data)) {
            this.storedData = null;
        } else {
            this.storedData = data;
        }
        store.putBytes(29, this.storedData);
    }

    public void setMainMenuStyle(int mainMenuStyle) {
        // Only 1 and 2 are accepted; for example 3 or 0 is ignored and nothing is stored.
        if (mainMenuStyle > 0 && mainMenuStyle <= 2) {
            this.mainMenuStyle = mainMenuStyle;
            store.putLong(32, this.mainMenuStyle);
        }
    }

    public void setCategoryStyle(int categoryStyle) {
        if (categoryStyle > 0 && categoryStyle <= 2) {
            this.categoryStyle = categoryStyle;
            store.putLong(34, this.categoryStyle);
        }
    }

    public void setEncodingCodepage(String encodingCodepage) {
        store.putString(20, encodingCodepage);
        this.encodingCodepage = encodingCodepage;
    }

    public synchronized void setPushToken(String token) {
        // Synchronized together with getPushToken; the store is only written when the token
        // differs, compared null-safely.
        if (!StringUtils.equalsNullSafe(getPushToken(), token)) {
            this.pushToken = token;
            store.putString(13, token);
        }
    }

    public void setInstallId(int installId) {
        this.installId = installId;
        store.putLong(1, installId);
    }

    public void setProfileId(int id) {
        profileId = id;
        store.putLong(2, profileId);
    }

    public int getInstallId() {
        return installId;
    }

    public long getUserId() {
        return userId;
    }

    public int getProfileId() {
        return profileId;
    }

    public long getSecret() {
        return secret;
    }

    public Integer getAutosyncInterval() {
        // Null when autosave is off or the interval is not positive; otherwise the long is
        // narrowed to an int.
        return (config.isAutoSave() && autosyncInterval > 0) ? new Integer((int) autosyncInterval) : null;
    }

    public long getMinimizedInterval() {
        // Reports 0 whenever the verbose flag is off, whatever value is stored.
        return config.isVerbose() ? minimizedInterval : 0;
    }

    public long getMinSearchItems() {
        // Reports 0 while the cache is disabled.
        return config.isCacheEnabled() ? minSearchItems : 0;
    }

    public boolean isRingtoneEnabled() {
        return ringtoneEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isMoveletCountEnabled() {
        return moveletCountEnabled;
    }

    public boolean isShowSideNavigation() {
        return showSideNavigation;
    }

    /** @return the stored main menu title, or the localized default title if none is stored
     */
    public String getMainMenuTitle() {
        // A stored title, even an empty one, is returned as is; only null triggers the localized
        // lookup.
        return mainMenuTitle == null ? mapper.localize("main-title") : mainMenuTitle;
    }

    public Object getCustomOption(int idx) {
        // Without a column table this is null for any index.
        return columns != null ? customOptions[idx] : null;
    }

    public String getCategoryMenuButtonTitle() {
        return mapper.localize("category-menu-button");
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public boolean isMainMenuStyleVariable(){
        return mainMenuStyleVariable;
    }

    public boolean isCategoryStyleVariable(){
        return categoryStyleVariable;
    }

    public int getMainMenuStyle() {
        return mainMenuStyle;
    }

    public int getCategoryStyle() {
        return categoryStyle;
    }

    public String getEncodingCodepage() {
        return encodingCodepage;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    public void updateLastLogin() {
        // Wall-clock milliseconds, persisted at key 30, which load() reads back.
        lastLogin = System.currentTimeMillis();
        store.putLong(30, lastLogin);
    }

    public byte[] getStoredData() {
        // Reading clears the flag, so isStoredDataChanged reports only writes made since the last
        // read.
        storedDataChanged = false;
        return storedData;
    }

    public ServerEndpoint getProxy() {
        return proxy;
    }

    public void setProxyHost(String host) {
        // Changes the same ServerEndpoint object that getProxy returns, then persists whatever
        // host the endpoint kept.
        proxy.setHost(host);
        store.putString(23, proxy.getHost());
    }

    public void setProxyPort(int port) {
        proxy.setPort(port);
        store.putLong(24, proxy.getPort());
    }

    public void setProxyUser(String proxyUser) {
        // The user goes into the endpoint's path field and to key 25, matching setProxy and
        // load().
        proxy.setPath(proxyUser);
        store.putString(25, proxyUser);
    }

    public void setProxyPassword(String proxyPassword) {
        proxy.setProxy(proxyPassword);
        store.putString(26, proxyPassword);
    }

    public void setProxyDisabled(boolean disabled) {
        proxy.setDisabled(disabled);
        store.putBoolean(27, disabled);
    }

    public boolean isStoredDataChanged() {
        return storedDataChanged;
    }

    public Object[] getCustomOptions() {
        // Returns the internal array itself, so writing into it changes neither the store nor the
        // column table.
        return customOptions;
    }

    public int getCustomOptionCount() {
        return columns != null ? customOptions.length : 0;
    }
}
