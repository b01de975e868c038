package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.data.FlaggedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TextRecord;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.util.StringUtils;

import java.util.Calendar;

/**
 * The Class ControllerStateMenuInfo.
 */
final public class ControllerStateMenuInfo
	extends AbstractControllerState
	implements FlaggedRecord, TextRecord
{

	/** The settings. */
	private final AppSettings items;

	/**
	 * Supplies the theme, property accessor and custom value returned by getKey, getSpec and
	 * getExtra.
	 */
	private final CustomizationManager config;

	/** The test mode flag. */
	private final boolean testMode;

	/** The reset mode flag. */
	private final boolean resetMode;

	/** The parent controller. */
	private final State parent;

	/** The string translator. */
	private final StringResolver prefs;

	/** The label mapper. */
	private final StringMapper labels;

	// Information keys shown first
	private final static String[] infoKeys = {
			"Vendor",
			"Info-URL",
			"Version",
			"Build",
			"InstallDate",
			"Language",
			"SyncURL",
			"InstallID"
	};

	/**
	 * Order matters: getHint shows the label of the first stage whose System-<stage> translation
	 * equals the sync URL.
	 */
	private static String[] stages = {
			"Development", "Quality", "Demo", "Production"
	};

	/**
	 * Instantiates a new controller state menu info.
	 *
	 * @param state
	 *            the manager factory
	 * @param parent
	 *            the parent controller
	 */
	public ControllerStateMenuInfo(ManagerFactory state, State parent)
	{
		super(state);

		/*
		 * Get the dependent services.
		 */
		items = state.getSettings();
		// Both flags below are read once here, so getHint case 4 reports the values from
		// construction time, not later config changes.
		config = state.getAuthProtocol();
		testMode = state.getAppConfig().isShowDebug();
		resetMode = state.getAppConfig().isStrictMode();

		/*
		 * Initialize the parent controller.
		 */
		this.parent = parent;

		/*
		 * Fetch the string translator.
		 */
		prefs = state.getValueSource();

		/*
		 * Fetch the label mapper.
		 */
		labels = state.getStringMapper();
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
		return 6;
	}

	/**
	 * Get the option hint.
	 * 
	 * @param index
	 *            the index
	 * 
	 * @return the hint
	 */
	@Override
	public final String getHint(int index)
	{
		String address;

		/*
		 * Indices past the information keys have their own entries.
		 */
		try
		{
			/*
			 * Read the configured sync URL.
			 */
			address = prefs.translate("SyncURL", null);

			// The sync URL is read for every row, so if that translation throws, the row shows the
			// exception text from the outer catch.
			if (index >= infoKeys.length)
			{
				// Rows past infoKeys are numbered from 0 here. These case numbers must match the
				// labels in getText and stay below the 10 extra rows counted by getColumnCount.
				switch (index - infoKeys.length)
				{
					// Time since the last sync
					case 0:

						// Seconds since the last login, shown as hours, minutes and seconds. For
						// example, 3725 s is 1 h, 2 min and 5 s. Hours do not wrap at 24, so 50 h
						// shows as 50.
						long sum = (System.currentTimeMillis() - items.getLastLogin()) / 1000L;

						// More than a year (31,536,000 s) shows a dash. A last-login of 0 also
						// lands here, because the difference is then the whole epoch span.
						if (sum > 3600L * 24 * 365)
						{
							return "-";
						}
						else
						{
							return StringUtils.padLeft(2, Long.toString(sum / 3600)) +
									':' +
									StringUtils.padLeft(2,
											StringUtils.padLeft(2, Long.toString((sum / 60) % 60))) +
									':' +
									StringUtils.padLeft(2, Long.toString(sum % 60));
						}

					case 1:

						return "2.0.4 20131022-1103 2.0";

					case 2:

						return Long.toString(items.getUserId());

					case 3:

						return Integer.toString(items.getProfileId());

					case 4:

						// Each flag that is set adds a comma-terminated word, for example
						// "Log,Test,". With no flags the text is empty.
						return 	(context.getAppConfig().getLogger() != null ? "Log," : "") +
								(testMode ? "Test," : "") +
								(resetMode ? "Reset," : "");

					case 5:

						return StringUtils.nullToEmpty((Object) items.getPushToken());

					case 6:

						if (address.toLowerCase().startsWith("https://"))
						{
							return "HTTPS";
						}
						else
						{
							return "HTTP";
						}

					case 7:

						// Reading this row queries the store's free space, which is not shown. The
						// text is always 0k.
						context.getDataAccess().getFreeSpace();

						return
								Integer.toString(0) + "k";

					case 8:

						// Reading this row queries the store's record count, which is not shown.
						// The text is always 0k.
						context.getDataAccess().getRecordCount();

						return
								Integer.toString(0) + "k";

					case 9:

						return "The Legion Of The Bouncy Castle (http://www.bouncycastle.org)";

					default:

						return "";
				}
			}

			/*
			 * Translate the provided option and resolve sync urls.
			 */
			if (infoKeys[index].equals("SyncURL"))
			{
				// If stage matching throws, the raw URL is shown. If no stage matches, the code
				// falls through to the plain translation below.
				try
				{
					for (int j = 0; j < stages.length; j++)
					{
						if (address.equals(prefs.translate(
								"System-" + stages[j], "")))
						{
							return prefs.translate("System-" + stages[j] + "-Label",
									null);
						}
					}
				}
				catch (Exception e)
				{
					// Fall back to the raw URL.
					return address;
				}
			}

			/*
			 * Return the configured value otherwise.
			 */
			return prefs.translate(infoKeys[index], "");
		}
		catch (Exception e)
		{
			// Any failure is shown as text in the row and is not propagated to the caller.
			return e.toString();
		}
	}

	@Override
	public final String getText(int index)
	{
		/*
		 * Get the category name.
		 */
		if (index < infoKeys.length)
		{
			// The sync URL row is labelled "System" because its hint shows the stage label instead
			// of the URL.
			if (infoKeys[index].equals("SyncURL"))
			{
				return "System";
			}
			else
			{
				return infoKeys [index];
			}
		}
		else
		{
			switch (index - infoKeys.length)
			{
				case 0:
					return "Last Sync";
				case 1:
					return "Core";
				case 2:
					return "UserID";
				case 3:
					return "DeviceID";
				case 4:
					return "Capabilities";
				case 5:
					return "Server";
				case 6:
					return "Sync Protocol";
				case 7:
					return "Min Available Memory";
				case 8:
					return "Max Available Memory";
				case 9:
					// The year comes from the device clock each time this label is built.
					return "Bouncycastle Copyright (c) 2000 - " + Calendar.getInstance().get(Calendar.YEAR);
				default:
					return "";
			}
		}
	}

	/**
	 * Get the value of the receiver.
	 * 
	 * @return the value
	 */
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

			// Close the dialog.
			case 240:
			case 241:

				// Both opcodes return to the parent. Any other opcode keeps this state.
				return parent;

		}

		// Return self otherwise.
		return this;
	}

	@Override
	protected final String[] getSelection()
	{
		return new String[] {};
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
		return null;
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
		// The custom value is used only when customization is active. Otherwise this is null.
		return config.isReady() ? config.getIcon((short) 53) : null;
	}

	/**
	 * Gets the heading.
	 * 
	 * @return the heading
	 */
	@Override
	public final String getTitle()
	{
		return labels.localize("info-title");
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

	@Override
	public final String getHeader()
	{
		return
				"Acmeflow Client (c) 2007-" + "2013" + "\n";
	}

	@Override
	public final int getColumnCount()
	{
		// Returns 18: the 8 info keys plus the 10 rows handled by the switches in getHint and
		// getText. Adding a case there means raising the 10.
		return infoKeys.length + 10;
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
		return "ControllerStateMenuInfo=[" +
				"_managerFactory=" + context + "]";
	}
}
