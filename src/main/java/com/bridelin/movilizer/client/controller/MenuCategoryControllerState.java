/*
 * Builds and serves one level of the menu tree: the main menu when the selection path is empty,
 * otherwise the category named by the path. prepare runs first and may redirect to logout, a
 * start-up sync, an expired workflow or the parent level. Otherwise it fills the command entries,
 * loads the items for the path and caches icons and the timeout array. The row, label, icon and
 * title accessors then read those cached arrays for display. createChildState maps command and
 * navigation event ids to follow-up states, while item selection itself is handled by the base
 * class.
 */
package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.FlaggedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TableAccessor;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedInteger;
import com.bridelin.movilizer.client.list.PreparedItem;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.util.StringUtils;

import java.util.Vector;

public final class MenuCategoryControllerState extends AbstractControllerState implements FlaggedRecord, TableAccessor {
    /**
     * Items of this level from the ListManager, set in prepare; a null or empty array makes
     * getRowCount return 0.
     */
    private PreparedItem[] menuItems;
    /**
     * Command entries such as sync, info and exit; they are only added on the main menu, so the
     * array is empty for categories.
     */
    private PreparedInteger[] menuEntries;
    private final StringMapper strings;
    private final ListManager menuSource;
    private final AppSettings settings;
    private final CustomizationManager valueStore;
    /**
     * Array returned by getTimeouts, holding the autosync interval, the remaining session time and
     * the shortest workflow expiry; it stays null until prepare runs.
     */
    private Integer[] pendingCounts;

    /**
     * Category names from the root down; an empty array means this state is the main menu.
     */
    private final String[] selectionPath;
    /**
     * Positions looked up once for the path; entries counted from the end select the icons of this
     * level and its parents.
     */
    private final short[] selectionCodes;

    private final boolean hasLicense;

    private final boolean showSpiTests;

    private final boolean showMinimize;

    private final boolean showOptions;

    /**
     * Taken from the movelet count setting at construction and read again in each prepare.
     */
    private boolean useShortLabels;

    /**
     * Header icon cached by prepare and returned by getExtra.
     */
    private Object selectedValue;

    /**
     * Creates a new MenuCategoryControllerState for the given keys
     *
     * @param context current context
     * @param key a PathKey
     */
    public MenuCategoryControllerState(ManagerFactory context, PathKey key) {
        super(context);
        this.strings = this.context.getStringMapper();
        this.menuSource = this.context.getListManager();
        this.settings = this.context.getSettings();
        this.valueStore = this.context.getAuthProtocol();

        // These display flags stay fixed for the lifetime of this state; only useShortLabels is
        // refreshed later.
        AppConfig config = context.getAppConfig();
        this.hasLicense = config.getLogger() != null;
        this.showSpiTests = config.isShowDebug();
        this.showMinimize = config.isVerbose();
        this.showOptions = config.isTrackEvents();
        this.useShortLabels = this.settings.isMoveletCountEnabled();

        this.selectionPath = key.getPath();
        this.selectionCodes = this.menuSource.getPositions(this.selectionPath);
    }

    /**
     * Flips the style
     *
     * @param style
     * @return the opposite style value
     */
    private static int flip(int style) {
        // Only 1 maps to 2; every other value, including 2 and 0, maps to 1.
        return style == 1 ? 2 : 1;
    }

    public final State prepare() {
        State next = this;
        Integer remaining = null;
        // With a session, a non-positive remaining time leads to a logout that returns to this
        // state; a positive time is kept for the timeout array.
        if (this.context.hasSession()) {
            long ms = this.context.getSessionRemainingMillis();
            if (ms > 0L) {
                remaining = new Integer((int)ms);
            } else {
                return new LogoutControllerState(this.context, this);
            }
        }

        // A positive list mode hands control to MenuStartSyncState, which is given this state to
        // return to.
        if (this.context.getListManager().getMode() > 0) {
            return new MenuStartSyncState(this.context, this);
        }

        Integer shortest = this.context.getListManager().getRemainingMillis();
        // Expiries closer than this margin, 50 ms with mock time and 1000 ms otherwise, are
        // started at once; for example a workflow due in 400 ms starts immediately in normal mode.
        int dur = this.context.getAppConfig().isMockTime() ? 50 : 1000;

        if ((shortest != null) && (shortest.intValue() < dur)) {
            // workflow expired in the meantime
            Long eventId = this.context.getListManager().takeNextExpiry();
            // If no expiry is waiting, the menu is built as usual.
            if (eventId != null) {
                return new StartMoveletControllerState(this.context, this, eventId);
            }
        }

        this.pendingCounts = new Integer[] { this.context.getSettings().getAutosyncInterval(), remaining, shortest };

        // Commands are offered only on the main menu, each gated by its setting or config flag;
        // the numbers 200 to 205 match the event ids handled in createChildState.
        Vector result = new Vector();
        if (this.isActive()) {
            if (this.settings.isMenuItemEnabled(0)) {
                result.addElement(new PreparedInteger(this.strings.localize("main-sync"), (short)1, (short)0, 200));
            }
            if (this.showOptions && this.settings.isMenuItemEnabled(1)) {
                result.addElement(new PreparedInteger(this.strings.localize("main-options"), (short)3, (short)0, 202));
            }
            if (this.settings.isMenuItemEnabled(3)) {
                result.addElement(new PreparedInteger(this.strings.localize("main-info"), (short)5, (short)0, 201));
            }
            if (this.settings.isMenuItemEnabled(2)) {
                result.addElement(new PreparedInteger(this.strings.localize("main-exit"), (short)9, (short)0, 203));
            }
            if (this.showMinimize) {
                result.addElement(new PreparedInteger(this.strings.localize("main-minimize"), (short)7, (short)0, 204));
            }
            if (this.showSpiTests) {
                result.addElement(new PreparedInteger("SPI Tests", (short)5, (short)0, 205));
            }
            if (this.hasLicense) {
                result.addElement(new PreparedInteger("DEBUG BUILD 20131022-1103", (short)5, (short)0, 203));
            }
        }
        this.menuEntries = new PreparedInteger[result.size()];
        result.copyInto(this.menuEntries);

        // The list is refreshed before the items are read, so this level shows current data.
        this.menuSource.stopMovelet();
        this.menuSource.refresh();
        this.menuItems = this.menuSource.getItems(this.selectionPath);
        // Re-read so that a change to the count setting since construction shows in labels and
        // units.
        this.useShortLabels = this.settings.isMoveletCountEnabled();
        
        this.menuSource.refreshStatus();
        // The main menu uses icon 51 only when the store is ready, while a category uses the icon
        // of its own position, the last entry of selectionCodes.
        if (this.isActive()) {
            if (this.valueStore.isReady()) {
                this.selectedValue = this.valueStore.getIcon((short) 51);
            } else {
                this.selectedValue = null;
            }
        } else {
            this.selectedValue = this.valueStore.getIcon(this.selectionCodes[this.selectionCodes.length - 1]);
        }

        // An empty category gives way to its parent level, which can repeat upward until a level
        // has items; the main menu is shown even when empty.
        if (((this.menuItems == null) || (this.menuItems.length <= 0)) && !this.isActive()) {
            next = this.createParentState();
        }

        return next;
    }


    /**
     * Creates the state for the parent level, or exits if there is none
     *
     * @return new State
     */
    private State createParentState() {
        // k is the parent path length: path [A, B] gives k = 1 and parent [A], while the main menu
        // gives k = -1 and leads to SystemExitState with 0.
        int k = this.selectionPath.length - 1;
        if (k < 0) {
            return new SystemExitState(0, this.context);
        } else {
            String[] strings = new String[k];
            System.arraycopy(this.selectionPath, 0, strings, 0, k);
            return new MenuCategoryControllerState(this.context, new PathKey(strings));
        }
    }

    /**
     * Called by the base class for every event not consumed as an item selection; unknown ids keep
     * this state.
     */
    public final State createChildState(int eventId, EventData data) {
        State result;
        switch (eventId) {
        // A new state for the same path makes prepare reload the level from scratch.
        case 245:
            result = new MenuCategoryControllerState(this.context, new PathKey(this.selectionPath));
            break;
        case 200:
            // Events 200 and 230 both start a SyncState that returns to this state; they differ
            // only in the byte argument, 1 versus 17.
            result = new SyncState(this.context, this, this, this, (byte)1, false, null);
            break;
        case 202:
            result = new ControllerStateMenuOptions(this.context, this);
            break;
        case 205:
            result = new ControllerStateMenuTest(this.context);
            break;
        case 203:
            result = new SystemExitState(0, this.context);
            break;
        case 201:
            result = new ControllerStateMenuInfo(this.context, this);
            break;
        case 232:
            // Starts the next expired workflow if one is queued; otherwise this state stays
            // current.
            Long timeout = this.context.getListManager().takeNextExpiry();
            if (timeout != null) {
                result = new StartMoveletControllerState(this.context, this, timeout); 
            } else {
                result = this;
            }
            break;
        case 220:
            // Toggles the style of the current level only if that level's style may vary, then
            // rebuilds so the new style applies.
            if (this.isActive() && this.settings.isMainMenuStyleVariable()) {
                int style = flip(this.settings.getMainMenuStyle());
                this.settings.setMainMenuStyle(style);
            } else if (!this.isActive() && this.settings.isCategoryStyleVariable()) {
                int style = flip(this.settings.getCategoryStyle());
                this.settings.setCategoryStyle(style);
            }
            result = new MenuCategoryControllerState(this.context, new PathKey(this.selectionPath));
            break;
        case 230:
            result = new SyncState(this.context, this, this, this, (byte)17, false, null);
            break;

        case 231:
            result = new LogoutControllerState(this.context, this);
            break;

        case 204:
            result = new MinimizedControllerState(this.context, this);
            break;

        case 241:
            // Moves up one level, or to SystemExitState when already at the main menu.
            result = this.createParentState();
            break;

        default:
            result = this;
        }
        return result;
    }

    protected final String[] getSelection() {
        return this.selectionPath;
    }

    /**
     * Short labels apply only when counts are enabled and the level is not in style 2.
     */
    public final String getLabelOf(int row) {
        final PreparedItem textItem = this.menuItems[row];
        return textItem.getDisplayName(this.useShortLabels && !this.isEmpty());
    }

    /**
     * Gets the label of the given item without the short form
     *
     * @param row the item index
     * @return the label
     */
    public final String getDescription(int row) {
        return this.menuItems[row].getDisplayName(false);
    }

    /**
     * Gets the value of the given item
     *
     * @param row the item index
     * @return the item value
     */
    public final Object getValueAt(int row) {
        return this.menuItems[row].getValue();
    }

    /**
     * The item's icon code is resolved through the customization manager.
     */
    public final Object getObjectOf(int row) {
        final PreparedItem item = this.menuItems[row];
        final short code = item.getIcon();
        return this.valueStore.getIcon(code);
    }

    /**
     * The qualifier is shown only while counts are enabled; otherwise the result is null.
     */
    public final String getUnit(int row) {
        final PreparedItem textItem = this.menuItems[row];
        return this.useShortLabels ? textItem.getQualifier() : null;
    }
    
    /**
     * Builds the PathKey that is the given number of levels above this one
     *
     * @param index the number of levels to go up
     * @return the PathKey of that level
     */
    public final PathKey getValueType(int index) {
        // index must lie between 0 and the path length; path [A, B, C] with index 1 gives [A, B],
        // and index 3 gives the empty main menu key.
        int size = this.selectionPath.length - index;
        String[] keys = new String[size];
        System.arraycopy(this.selectionPath, 0, keys, 0, size);
        return new PathKey(keys);
    }

    /**
     * Gets the title of the level that is the given number of levels above this one;
     * the root level uses the category menu button title
     *
     * @param i the number of levels to go up
     * @return the title
     */
    public final String getFormat(int i) {
        // Counted from the end of the path: [A, B, C] gives C for 0, A for 2, and the category
        // menu button title for 3 or more.
        return i >= this.selectionPath.length ? this.settings.getCategoryMenuButtonTitle() : this.selectionPath[this.selectionPath.length - 1 - i];
    }

    public final int getId() {
        return 1;
    }

    public final boolean acceptsLateEvents() {
        return false;
    }

    public final Boolean getRunFlag() {
        return Boolean.TRUE;
    }

    public final Boolean getStopFlag() {
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getTimeouts()
     */
    public final Integer[] getTimeouts() {
        // Returns null before the first prepare; afterwards it returns the array built there,
        // whose last two entries can be null.
        return this.pendingCounts;
    }

    public final boolean isReadOnly() {
        // The level is read-only while the list manager reports pending changes.
        return this.context.getListManager().hasPendingChanges();
    }

    /**
     * {@inheritDoc}
     *
     * @see State#getStatus()
     */
    public final Record getStatus() {
        return this;
    }

    public final String getNameOf(int position) {
        final PreparedInteger menuItem = this.menuEntries[position];
        return menuItem.getDisplayName(false);
    }

    public final int getTypeOf(int position) {
        // Each entry's value must be an Integer, or the cast fails.
        Integer type = (Integer) this.menuEntries[position].getValue();
        return type.intValue();
    }

    public final PreparedMenuHierarchy getSortOrder() {
        return this.context.getListManager().getTree(this.selectionPath, null, false);
    }

    /**
     * Gets a custom option of the settings
     *
     * @param index the option index
     * @return the option value
     */
    public final Object getValue(int index) {
        return this.settings.getCustomOption(index);
    }

    public final PathKey[] getColumnTypes() {
        return context.getListManager().getChildren(this.selectionPath, null);
    }

    public final int getColumnIndex() {
        // Equals the number of command entries, which is 0 on any category level.
        return this.menuEntries.length;
    }

    /**
     * Gets the icon value of the level that is the given number of levels above this one
     *
     * @param column the number of levels to go up
     * @return the icon value
     */
    public final Object getData(int column) {
        short icon;
        // Columns beyond the path use root icon 60, or null when the store is not ready; otherwise
        // positions are read from the end, with column 0 being this level.
        if (column >= this.selectionPath.length) {
            if (!this.valueStore.isReady()) {
                return null;
            }
            icon = 60;
        } else {
            icon = this.selectionCodes[this.selectionCodes.length - 1 - column];
        }
        return this.valueStore.getIcon(icon);
    }

    /**
     * Retrieves the current value
     *
     * @return current value
     */
    public final Object getExtra() {
        return this.selectedValue;
    }

    public final String getTitle() {
        if (this.isActive()) {
            return this.settings.getMainMenuTitle();
        } else {
            // A category uses its own name, the last path element, as its title.
            String result = this.selectionPath[this.selectionPath.length - 1];
            return result;
        }
    }

    /**
     * Gets the current theme
     *
     * @return the current theme
     */
    public final Theme getKey() {
        return this.valueStore.getTheme();
    }

    /**
     * Gets the current property accessor
     *
     * @return the current property accessor
     */
    public final PropertyAccessor getSpec() {
        return this.valueStore.getPropertyAccessor();
    }

    /**
     * Returns <code>true</code> if caching is enabled and the number
     * of items reaches the minimum for search
     *
     * @return <code>true</code> if min search items is reached
     */
    public final boolean isSet() {
        // Search is offered when caching is on and the row count reaches the configured minimum,
        // for example 12 items against a minimum of 10.
        return this.context.getAppConfig().isCacheEnabled() && (this.getRowCount() >= this.settings.getMinSearchItems());
    }

    /**
     * @return always <code>false</code>
     */
    public final boolean isValid() {
        return false;
    }

    public final boolean isEmpty () {
        // Style 2 of the current level is the style in which getLabelOf suppresses short labels.
        return this.isActive() ? this.settings.getMainMenuStyle() == 2 : this.settings.getCategoryStyle() == 2;
    }

    /**
     * Checks whether this is the main menu
     *
     * @return <code>true</code> if this is the main menu
     */
    public final boolean isActive() {
        return this.selectionPath.length <= 0;
    }

    public final String toString() {
        return "ControllerStateMainMenuAndCategory [" + StringUtils.arrayToString(this.selectionPath) + "]";
    }

	public final int getRowCount() {
		// Null and empty item arrays both count as 0 rows.
		return (this.menuItems == null || this.menuItems.length <= 0) ? 0 : this.menuItems.length;
	}

	public final int getFlags() {
		// Depth with the main menu counted as 1, so path [A, B] gives 3.
		return this.selectionPath.length+1;
	}
	
	public final Object getCell(int row, boolean alt) {
		// The alternate icon is the next code, cast back to short so that 32767 wraps to -32768.
		int content = this.menuEntries[row].getIcon();
		if (alt) {
			content++;
			content = (short)content;
		}
		return this.valueStore.getIcon((short) content);
	}

	public final boolean isEnabled() {
		return settings.isShowSideNavigation();
	}

	public final boolean isLoaded() {
		// True when the current level's style can be toggled by event 220.
		return this.isActive() ? this.settings.isMainMenuStyleVariable() : this.settings.isCategoryStyleVariable();
	}
	
	public final Object getRoot() {
		// The main menu uses icon 460 and categories use icon 461.
		return this.isActive() ? valueStore.getIcon((short) 460) : valueStore.getIcon((short) 461);
	}
}
