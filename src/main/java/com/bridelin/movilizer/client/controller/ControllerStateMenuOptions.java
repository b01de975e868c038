package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.connection.ServerEndpoint;
import com.bridelin.movilizer.client.core.settings.ConnectionSettings;
import com.bridelin.movilizer.client.core.values.ColumnTable;
import com.bridelin.movilizer.client.data.FlaggedRecord;
import com.bridelin.movilizer.client.data.LinkedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.e.entries.ActionEntry;
import com.bridelin.movilizer.client.e.entries.ChoiceEntry;
import com.bridelin.movilizer.client.e.entries.CyclicEntry;
import com.bridelin.movilizer.client.e.entries.EditableEntry;
import com.bridelin.movilizer.client.e.entries.Entry;
import com.bridelin.movilizer.client.e.entries.IndexedEntry;
import com.bridelin.movilizer.client.e.entries.StatefulEntry;
import com.bridelin.movilizer.client.e.entries.SuffixedEntry;
import com.bridelin.movilizer.client.e.entries.ToggleEntry;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.cache.ConnectionKeyPool;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.Vector;

/**
 * The Class ControllerStateMenuOptions.
 */
final public class ControllerStateMenuOptions
	extends AbstractControllerState
	implements FlaggedRecord, LinkedRecord
{

	/** The settings. */
	private final AppSettings items;

	/**
	 * Reset by a hard reset, and also the source of theme, accessor and custom value.
	 */
	private final CustomizationManager config;

	/** The label mapper. */
	private final StringMapper labels;

	/** The parent controller. */
	private final State app;

	private final AppConfig appConfig;

	/**
	 * May be null. Every extra-option path checks for null, and without a table only the fixed
	 * options are handled.
	 */
	private final ColumnTable extraOptions;

	// Local configuration flags
	private final static int AUTOSYNC_OPTION = 0;
	/**
	 * Values are minutes. The selected value is stored in milliseconds, for example 3 becomes
	 * 180,000.
	 */
	private final static int AUTOSYNC_VALUES[] = new int[] { 0, 1, 3, 10, 30 };
	private final static int PUSH_OPTION = 1;
	private final static int RINGTONE_OPTION = 2;
	private final static int MINIMIZE_OPTION = 3;
	/**
	 * Values are minutes, stored in milliseconds the same way as autosync.
	 */
	private final static int MINIMIZE_VALUES[] = new int[] { 1, 3, 10, 30 };
	private final static int MIN_SEARCHITEMS_OPTION = 4;
	/**
	 * Plain item counts, stored unchanged.
	 */
	private final static int MIN_SEARCHITEMS_VALUES[] = new int[] { 0, 5, 10, 15, 20 };
	/**
	 * The three password ids must stay consecutive: slot number = id - ENCRYPTION_PASS, giving 0
	 * to 2.
	 */
	private final static int ENCRYPTION_PASS = 5;
	private final static int ENCRYPTION_PASS2 = 6;
	private final static int ENCRYPTION_PASS3 = 7;
	private final static int CODE_PAGE_OPTION = 8;
	private final static int RESET_SOFT_OPTION = 9;
	private final static int RESET_HARD_OPTION = 10;
	private final static int PROXY_OPTION = 11;
	private final static int MOVELET_COUNT_OPTION = 12;
	private final static int SHOW_SIDENAVIGATION_OPTION = 13;
	private final static int MAIN_MENU_STYLE_OPTION = 14;
	private final static int CATEGORY_STYLE_OPTION = 15;
	/**
	 * Index 0 means the style follows the variable setting. Indices 1 and 2 are fixed styles,
	 * labelled list and grid in getEntry.
	 */
	private final static int SCREEN_STYLES[] = new int[] { 0, 1, 2 };

	// Entry ids of extra custom options start here
	private final static int EXTRA_OPTION_OFFSET = 80;

	/**
	 * Ids of the fixed options that are shown, in display order. The constants above are ids, not
	 * positions. getEntry indexes into this list, and extra options follow its last element.
	 */
	private final Vector options;

	/**
	 * Instantiates a new controller state menu options.
	 *
	 * @param appContext
	 *            the state manager factory
	 * @param app
	 *            the parent controller
	 */
	public ControllerStateMenuOptions(ManagerFactory appContext, State app)
	{
		super(appContext);

		/*
		 * Get the dependent services.
		 */
		items = appContext.getSettings();
		context.getListManager();
		config = appContext.getAuthProtocol();

		/*
		 * Get the label mapper.
		 */
		labels = appContext.getStringMapper();

		/*
		 * Initialize the parent controller.
		 */
		this.app = app;

		/*
		 * Get the configuration instance.
		 */
		appConfig = appContext.getAppConfig();

		/*
		 * Setup reference for extra options.
		 */
		context.getDataAccess();
		// Null means no extra custom options are offered.
		extraOptions = context.getSpiFactory().getTable();

		/*
		 * Create the menu.
		 */
		options = new Vector();

		/*
		 * And add the features being turned on.
		 */
		if (appConfig.isAutoSave())
		{
			options.addElement(new Integer(AUTOSYNC_OPTION));
		}
		if (appConfig.getRetryCount() > 0)
		{
			options.addElement(new Integer(PUSH_OPTION));
		}
		options.addElement(new Integer(RINGTONE_OPTION));
		if (appConfig.isVerbose())
		{
			options.addElement(new Integer(MINIMIZE_OPTION));
		}
		if (appConfig.isCacheEnabled())
		{
			options.addElement(new Integer(MIN_SEARCHITEMS_OPTION));
		}
		// All three password entries are always listed, with ids 5, 6 and 7.
		for (int i = 0; i < 3; i++)
		{
			options.addElement(new Integer(ENCRYPTION_PASS + i));
		}

		options.addElement(new Integer(CODE_PAGE_OPTION));

		if (appConfig.isSyncEnabled())
		{
			options.addElement(new Integer(PROXY_OPTION));
		}

		// The reset and movelet count entries are always listed, whatever the app config says.
		options.addElement(new Integer(RESET_SOFT_OPTION));
		options.addElement(new Integer(RESET_HARD_OPTION));
		options.addElement(new Integer(MOVELET_COUNT_OPTION));

		// Side navigation option only for controller modes above 1
		if (context.getController().getMode() > 1)
		{
			options.addElement(new Integer(SHOW_SIDENAVIGATION_OPTION));

		}

		options.addElement(new Integer(MAIN_MENU_STYLE_OPTION));
		options.addElement(new Integer(CATEGORY_STYLE_OPTION));
	}

	/**
	 * Prepare.
	 * 
	 * @return the state
	 */
	@Override
	public final State prepare()
	{
		return this;
	}

	/**
	 * Get the state type.
	 * 
	 * @return the type
	 */
	@Override
	public final int getId()
	{
		return 7;
	}

	/**
	 * Get the option count.
	 * 
	 * @return the count
	 */
	@Override
	public final int getSize()
	{
		// Fixed entries come first, then one row for each stored custom option.
		return options.size() + items.getCustomOptionCount();
	}

	@Override
	public final Object getValue(int index)
	{
		return items.getCustomOption(index);
	}

	/**
	 * Create a child of this controller.
	 * 
	 * @param opcode
	 *            the opcode
	 * @param state
	 *            the state
	 * 
	 * @return the state
	 */
	@Override
	protected final State createChildState(int opcode, EventData state)
	{
		// Validate the opcode.
		switch (opcode)
		{

			/*
			 * Back or OK option selected
			 */
			case 240:
			case 241:

				try
				{
					return app;
				}
				catch (Exception ex)
				{
					throw new ProtocolException((short) 501, opcode + "/" + state, ex);
				}

				/*
				 * Option has been activated
				 */
			case 244:

				try
				{
					/*
					 * See what we have got in here.
					 */
					Entry child = (Entry) state.getValue();

					// Either a fixed option id or EXTRA_OPTION_OFFSET + column. The screen is
					// rebuilt at the end, so the entries reflect the new settings.
					int index = child.getId();

					// Store the value of the extra custom option.
					if (extraOptions != null && index >= EXTRA_OPTION_OFFSET)
					{
						Object value;
						// For example, id 82 stores into column 2.
						int column = index - EXTRA_OPTION_OFFSET;

						// Map from options type to object type
						switch (extraOptions.getColumnType(column))
						{
							// Each column type must match the entry class that getEntry creates
							// for it, or the cast throws and the change is wrapped below.
							case 0:
								value = new Boolean(((ToggleEntry) child).isDisabled());
								break;
							case 2:
								value = ((ChoiceEntry) child).nextOption();
								break;
							case 3:
								value = new Integer(((CyclicEntry) child).nextValue());
								break;
							default:
								value = ((EditableEntry) child).getText();
								break;
						}

						// Store value
						items.putCustomOption(column, value);
					}

					// Extra option ids (80 and up) match none of the branches below and go
					// straight to rebuilding this screen.
					if (index == RESET_HARD_OPTION || index == RESET_SOFT_OPTION)
					{
						// Display base status dialog.
						if (index == RESET_SOFT_OPTION)
						{
							context.showStatus(labels.localize("options-reset-soft"));
						}
						else
						{
							context.showStatus(labels.localize("options-reset-hard"));
						}

						ConnectionSettings factory = context.getSpiFactory().getSession();
						ConnectionKeyPool manager = context.getSyncManager();

						// Release each of the four keys that is set.
						for (short i = 0; i < 4; i++)
						{
							// For each of key slots 0 to 3 that is set, the session is selected
							// before its key is released.
							if (manager.isKeySet(i))
							{
								factory.select(i);
								manager.releaseKey(i);
							}
						}

						// use to select type of reset
						long newType = 2;

						// Remove database on return.
						if (index == RESET_SOFT_OPTION)
						{
							context.getDataAccess().beginTransaction();
							// Record 15 holds the reset type: 1 after a soft reset, 2 after a hard
							// one. getEntry reads it with a default of 2.
							newType = 1;
						}
						else
						{
							// A hard reset also clears the customization config. The settings are
							// reloaded only after the data reset, so they match the store.
							context.getDataAccess().clear();
							// Reset configuration
							config.reset();
							newType = 2;
						}

						// Write the reset type to the control record
						context.getSpiFactory().getRecordStore().putLong(15, newType);

						// Reload the settings.
						items.load();

						// request a menu reload from the store, done when the main menu shows
						context.getListManager().requestReload(true);

						// Continue with the install check.
						return new InstallCheckControllerState(context, this);
					}

					// Autosync interval
					else if (index == AUTOSYNC_OPTION)
					{
						// Get the autosync interval.
						int interval = ((CyclicEntry) child).nextValue();

						// Set autosync time
						items.setAutosyncInterval(interval * 60 * 1000);
					}

					// Local encryption password
					else if (index >= ENCRYPTION_PASS && index <= ENCRYPTION_PASS3)
					{
						// Get the text
						String password = ((StatefulEntry) child).getValue();

						// Store...
						context.setSlotKey(index - ENCRYPTION_PASS, password);

						// request a menu reload, done when the main menu shows
						context.getListManager().requestReload(false);
					}

					// minimize duration
					else if (index == MINIMIZE_OPTION)
					{
						// Get the minimize interval.
						int interval = ((CyclicEntry) child).nextValue();

						// Set minimize time
						items.setMinimizedInterval(interval * 60 * 1000);
					}

					// min. size of search result list
					else if (index == MIN_SEARCHITEMS_OPTION)
					{
						// Get the value from option list
						int value = ((CyclicEntry) child).nextValue();

						// Set minimum number of search items
						items.setMinSearchItems(value);
					}

					// codepage for de/-encoding of data
					else if (index == CODE_PAGE_OPTION)
					{
						// Get the text
						String codepage = ((EditableEntry) child).getText();

						// Use the default for blank input
						codepage = StringUtils.isBlank(codepage) ? null : codepage;

						// Set codepage
						items.setEncodingCodepage(codepage);
					}

					// set toggle state for proxy
					else if (index == PROXY_OPTION)
					{
						// Get the endpoint back
						ServerEndpoint proxy = ((ActionEntry) child).getAction();

						// Set proxy
						items.setProxy(proxy);
					}

					// Set push enabled/disabled
					else if (index == PUSH_OPTION)
					{
						boolean isPushEnabled = ((ToggleEntry) child).isDisabled();

						items.setPushEnabled(isPushEnabled);

					}

					// Set ringtone enabled/disabled
					else if (index == RINGTONE_OPTION)
					{
						boolean isRingtoneEnabled = ((ToggleEntry) child).isDisabled();

						items.setRingtoneEnabled(isRingtoneEnabled);

					}

					// Set movelet count enabled/disabled
					else if (index == MOVELET_COUNT_OPTION)
					{
						// Get the state
						boolean isMoveltCountEnabled = ((ToggleEntry) child).isDisabled();

						// Set movelet count
						items.setMoveletCountEnabled(isMoveltCountEnabled);
					}

					// Show side navigation
					else if (index == SHOW_SIDENAVIGATION_OPTION)
					{
						// Get the state
						boolean isSideNavigationShown = ((ToggleEntry) child).isDisabled();

						// Set side navigation
						items.setShowSideNavigation(isSideNavigationShown);
					}

					// show main menu style
					else if (index == MAIN_MENU_STYLE_OPTION)
					{
						// 0 switches to the variable style. 1 or 2 fixes that style. Any other
						// value leaves the settings unchanged.
						int selected = ((CyclicEntry) child).nextValue();

						if (selected == 0)
						{
							items.setMainMenuStyleVariable(true);
						}

						else if (selected == 1 || selected == 2)
						{
							items.setMainMenuStyleVariable(false);
							items.setMainMenuStyle(selected);
						}
					}

					// show category style
					else if (index == CATEGORY_STYLE_OPTION)
					{
						// Same rule as the main menu style: 0 is variable, 1 or 2 is fixed,
						// anything else changes nothing.
						int selected = ((CyclicEntry) child).nextValue();

						if (selected == 0)
						{
							items.setCategoryStyleVariable(true);
						}

						else if (selected == 1 || selected == 2)
						{
							items.setCategoryStyleVariable(false);
							items.setCategoryStyle(selected);
						}
					}

					// Allocate a new controller instance.
					return new ControllerStateMenuOptions(context, app);
				}
				catch (Exception ex)
				{
					// Any failure, including a cast to the wrong entry type, is wrapped together
					// with the opcode and event for context.
					throw new ProtocolException((short) 501, opcode + "/" + state, ex);
				}
		}
		// Other opcodes keep this screen.
		return this;
	}

	/**
	 * Get the option entry.
	 * 
	 * @param index
	 *            the index
	 * 
	 * @return the item
	 */
	@Override
	public final Entry getEntry(int index)
	{
		try
		{
			// Extra custom options follow the fixed ones.
			if (extraOptions != null && index >= options.size())
			{
				// For example, with 17 fixed options, index 19 gives column 2 and id 82, which
				// createChildState maps back to column 2.
				int column = index - options.size();
				int id = column + EXTRA_OPTION_OFFSET;
				Object value = items.getCustomOption(column);
				String name = extraOptions.getColumnName(column);

				switch (extraOptions.getColumnType(column))
				{
					case 0:
						return new ToggleEntry(id, name, (Boolean) value, labels.localize("options-yes"),
								labels.localize("options-no"));
					case 2:
						// Type 2 leaves the switch to build the choice list. So does type 3 when
						// the value is neither Integer nor Long.
						break;
					case 3:
						if (value instanceof Integer)
						{
							return new CyclicEntry(id, name, (Integer[]) extraOptions.getRawValue(column),
									((Integer) value).intValue(), "");
						}
						if (value instanceof Long)
						{
							// A Long value is narrowed to int for the selector.
							return new CyclicEntry(id, name, (Integer[]) extraOptions.getRawValue(column),
									(int) ((Long) value).longValue(), "");
						}
						break;
					default:
						return new EditableEntry(id, StringUtils.nullToEmpty(value), name, name,
								labels.localize("command-ok"), labels.localize("command-back"), "");
				}

				// Choice list otherwise
				return new ChoiceEntry(id, name, (String[]) extraOptions.getRawValue(column),
						StringUtils.nullToEmpty(value));
			}

			// Reached for fixed rows, and for any row when extraOptions is null. An index past the
			// list then throws and is wrapped below.
			int option = ((Integer) options.elementAt(index)).intValue();

			// And return a context sensitive selector.
			switch (option)
			{

				/*
				 * Auto-synchronization cycle.
				 */
				case AUTOSYNC_OPTION:
					Integer milliseconds = items.getAutosyncInterval();

					// Null counts as 0. Stored milliseconds become minutes, for example 180,000
					// gives 3.
					int iterator = milliseconds == null ? 0 : milliseconds.intValue();

					return new CyclicEntry(
							AUTOSYNC_OPTION,
							labels.localize("options-autosync"),
							AUTOSYNC_VALUES,
							iterator / (60 * 1000),
							labels.localize("options-minutes-abbreviation")
					);

					/*
					 * Push enabled/disabled
					 */
				case PUSH_OPTION:
					boolean isPushEnabled = items.isPushEnabled();

					return new ToggleEntry(
							PUSH_OPTION,
							labels.localize("options-push"),
							isPushEnabled,
							labels.localize("options-yes"), labels.localize("options-no")
					);

					/*
					 * Ringtone enabled/disabled
					 */
				case RINGTONE_OPTION:
					boolean isRingtoneEnabled = items.isRingtoneEnabled();

					return new ToggleEntry(
							RINGTONE_OPTION,
							labels.localize("options-ringtone"),
							isRingtoneEnabled,
							labels.localize("options-yes"), labels.localize("options-no")
					);

					/*
					 * Encryption passwords
					 */
				case ENCRYPTION_PASS:
				case ENCRYPTION_PASS2:
				case ENCRYPTION_PASS3:
					// A password counts as set when its slot is non-empty.
					boolean secondaryActivated =
							ArrayUtils.isNotEmpty(context.getSlot(option - ENCRYPTION_PASS));

					return new StatefulEntry(
							option,
							labels.localize("options-encryption-password"),
							labels.localize("options-encryption-set-password"),
							labels.localize("command-ok"), labels.localize("command-back"),
							labels.localize("options-active"), labels.localize("options-no"), secondaryActivated,
							null
					);

					/*
					 * Codepage for de/-encoding of data
					 */
				case CODE_PAGE_OPTION:
					String codepage = items.getEncodingCodepage();

					return new EditableEntry(
							CODE_PAGE_OPTION,
							codepage,
							labels.localize("options-moduleconnection-codepage"),
							labels.localize("options-moduleconnection-dialog-text"),
							labels.localize("command-ok"), labels.localize("command-back"),
							labels.localize("options-moduleconnection-default")
					);

					/*
					 * Show movelet count option
					 */
				case MOVELET_COUNT_OPTION:
					boolean isMoveltCountEnabled = items.isMoveletCountEnabled();

					return new ToggleEntry(
							MOVELET_COUNT_OPTION,
							labels.localize("options-moveletCount"),
							isMoveltCountEnabled,
							labels.localize("options-yes"), labels.localize("options-no")
					);

					/*
					 * Show side navigation
					 */
				case SHOW_SIDENAVIGATION_OPTION:
					boolean isSideNavigationShownEnabled = items.isShowSideNavigation();

					return new ToggleEntry(
							SHOW_SIDENAVIGATION_OPTION,
							labels.localize("options-showSideNav"),
							isSideNavigationShownEnabled,
							labels.localize("options-yes"), labels.localize("options-no")
					);

					/*
					 * Minimize duration cycle.
					 */
				case MINIMIZE_OPTION:
					// Stored milliseconds become minutes, for example 600,000 gives 10.
					int miliseconds = (int) items.getMinimizedInterval();

					return new CyclicEntry(
							MINIMIZE_OPTION,
							labels.localize("options-minimize"),
							MINIMIZE_VALUES,
							miliseconds / (60 * 1000),
							labels.localize("options-minutes-abbreviation")
					);

					// minimum number of search result list
				case MIN_SEARCHITEMS_OPTION:
					int minSearchItems = (int) items.getMinSearchItems();

					return new CyclicEntry(
							MIN_SEARCHITEMS_OPTION,
							labels.localize("options-minsearchitems"),
							MIN_SEARCHITEMS_VALUES,
							minSearchItems,
							""
					);

					// store proxy enable and value of proxy
				case PROXY_OPTION:
					ServerEndpoint proxy = items.getProxy();

					return new ActionEntry(
							PROXY_OPTION,
							proxy,
							labels.localize("options-proxy-settings"),
							labels.localize("options-proxy-settings"),
							labels.localize("command-ok"), labels.localize("command-back"),
							labels.localize("options-active"),
							labels.localize("options-proxy-proxy"),
							labels.localize("options-proxy-port"),
							labels.localize("options-proxy-username"),
							labels.localize("password-text"),
							labels.localize("options-proxy-enabled")
					);

					/*
					 * Soft reset
					 */
				case RESET_SOFT_OPTION:

					// A record that was never written reads as 2. The soft reset entry shows
					// active for any value above 0.
					long resetState = context.getSpiFactory().getRecordStore().getLong(15, 2L);

					return new SuffixedEntry(
							RESET_SOFT_OPTION,
							labels.localize("options-reset-soft"),
							labels.localize("options-reset-soft"),
							labels.localize("options-resetdialog-soft"),
							labels.localize("options-yes"),
							labels.localize("options-no"),
							labels.localize("options-active"),
							labels.localize("options-no"),
							resetState > 0
					);

					/*
					 * Hard reset
					 */
				case RESET_HARD_OPTION:

					// The hard reset entry shows active only for values above 1, which is the
					// default or a hard reset.
					long resetStateHard = context.getSpiFactory().getRecordStore().getLong(15, 2L);

					return new SuffixedEntry(
							RESET_HARD_OPTION,
							labels.localize("options-reset-hard"),
							labels.localize("options-reset-hard"),
							labels.localize("options-resetdialog-hard"),
							labels.localize("options-yes"),
							labels.localize("options-no"),
							labels.localize("options-active"),
							labels.localize("options-no"),
							resetStateHard > 1
					);

					/*
					 * Show Main Menu Style
					 */
				case MAIN_MENU_STYLE_OPTION:

					// These labels line up with the SCREEN_STYLES indices 0, 1 and 2.
					String mainMenErrors[] = {
							labels.localize("options-main-category-style-variable"),
							labels.localize("command-list"),
							labels.localize("command-grid")
					};

					// A variable style always shows selection 0. Otherwise the stored style, 1 or
					// 2, is selected.
					if (items.isMainMenuStyleVariable())
					{
						return new IndexedEntry(
								MAIN_MENU_STYLE_OPTION,
								labels.localize("options-main-screen-style"),
								SCREEN_STYLES,
								0,
								mainMenErrors
						);
					}

					int selected = items.getMainMenuStyle();

					return new IndexedEntry(
							MAIN_MENU_STYLE_OPTION,
							labels.localize("options-main-screen-style"),
							SCREEN_STYLES,
							selected,
							mainMenErrors
					);

					/*
					 * Show Category Style
					 */
				case CATEGORY_STYLE_OPTION:

					String categoryErrors[] = {
							labels.localize("options-main-category-style-variable"),
							labels.localize("command-list"),
							labels.localize("command-grid")
					};

					if (items.isCategoryStyleVariable())
					{
						return new IndexedEntry(
								CATEGORY_STYLE_OPTION,
								labels.localize("options-category-screen-style"),
								SCREEN_STYLES,
								0,
								categoryErrors
						);
					}

					int selectedStyle = items.getCategoryStyle();

					return new IndexedEntry(
							CATEGORY_STYLE_OPTION,
							labels.localize("options-category-screen-style"),
							SCREEN_STYLES,
							selectedStyle,
							categoryErrors
					);
			}

			/*
			 * Return nothing otherwise.
			 */
			return null;
		}
		catch (Exception ex)
		{
			// Any failure while building an entry is wrapped together with the requested index.
			throw new ProtocolException((short) 502, index, ex);
		}
	}

	@Override
	public final Integer[] getTimeouts()
	{
		return null;
	}

	/**
	 * Checks if is expandable.
	 * 
	 * @return true, if is expandable
	 */
	@Override
	public final boolean acceptsLateEvents()
	{
		return false;
	}

	/**
	 * Checks if is entry visible by default.
	 * 
	 * @return true, if is entry visible by default
	 */
	@Override
	public final Boolean getRunFlag()
	{
		return Boolean.TRUE;
	}

	/**
	 * Checks if is entry optional.
	 * 
	 * @return true, if is entry optional
	 */
	@Override
	public final Boolean getStopFlag()
	{
		return Boolean.TRUE;
	}

	@Override
	protected final String[] getSelection()
	{
		return new String[] {};
	}

	/**
	 * Checks if is enabled.
	 * 
	 * @return true, if is enabled
	 */
	@Override
	public final boolean isEnabled()
	{
		return items.isShowSideNavigation();
	}

	/**
	 * Checks if is read only.
	 * 
	 * @return true, if is read only
	 */
	@Override
	public final boolean isReadOnly()
	{
		return context.getListManager().hasPendingChanges();
	}

	@Override
	public final PreparedMenuHierarchy getSortOrder()
	{
		return context.getListManager().getTree(new String[] {},
				null, false);
	}

	@Override
	public final Record getStatus()
	{
		return this;
	}

	@Override
	public final PathKey[] getColumnTypes()
	{
		return null;
	}

	@Override
	public final Theme getKey()
	{
		return config.getTheme();
	}

	@Override
	public final PropertyAccessor getSpec()
	{
		return config.getPropertyAccessor();
	}

	@Override
	public final Object getExtra()
	{
		return config.isReady() ? config.getIcon((short) 52) : null;
	}

	/**
	 * Gets the heading.
	 * 
	 * @return the heading
	 */
	@Override
	public final String getTitle()
	{
		return labels.localize("main-options");
	}

	/**
	 * Checks if is focusable.
	 * 
	 * @return true, if is focusable
	 */
	@Override
	public final boolean isValid()
	{
		return false;
	}

	/**
	 * Gets the stringified dump as root.
	 * 
	 * @return the sting dump
	 */
	@Override
	public final String toString()
	{
		/*
		 * Return the stringified dump.
		 */
		return "ControllerStateMenuOptions=[" +
				"]";
	}
}
