package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TextRecord;
import com.bridelin.movilizer.client.diagnostics.SelfTests;
import com.bridelin.movilizer.client.settings.AppSettings;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.util.StringUtils;

import java.util.Vector;

/**
 * Screen listing self-test results, one row per result line. Results exist only in test mode.
 */
public final class ControllerStateMenuTest
	implements State, TextRecord
{

	// The results from the current run.
	private Vector results;

	/**
	 * The state services factory.
	 */
	private final ManagerFactory context;

	private final AppSettings items;

	private final CustomizationManager config;

	/**
	 * The test mode flag.
	 */
	private final boolean testMode;

	/**
	 * Instantiates a new test menu controller.
	 * 
	 * @param managerFactory
	 *            the manager factory
	 */
	public ControllerStateMenuTest(ManagerFactory managerFactory)
	{
		/*
		 * Setup the manager factory.
		 */
		context = managerFactory;

		/*
		 * Setup configuration services.
		 */
		items = managerFactory.getSettings();
		config = managerFactory.getAuthProtocol();
		// Captured once. When it is false, results stays null, and getText, getHint and
		// getColumnCount check this flag before touching results.
		testMode = managerFactory.getAppConfig().isShowDebug();
	}

	/**
	 * Prepare the element.
	 * 
	 * @return the state
	 */
	@Override
	public final State prepare()
	{
		// Skip if test are off.
		if (testMode)
		{
			try
			{
				// Instantiate the result info.
				results = new Vector();

				// Make a quick reference for convenience
				CoreContext spi = context.getSpiFactory();
				Controller _controller = context.getController();
				AppConfig _config = context.getAppConfig();

				// Run only when debug output is enabled.
				if (_config.isShowDebug())
				{
					// Start of the timer. The total in milliseconds is appended as the last row.
					long boundary = System.currentTimeMillis();

					// Run the self tests.
					SelfTests.runScreenTest(_controller, results);
					// The tests run in this order, each appending its lines to the shared list. If
					// one throws, the ones after it do not run.
					SelfTests.runDataTest(spi, _config, results);
					SelfTests.runHttpTest(spi, context, results);
					SelfTests.runMelTest(context, results);

					results.addElement("Time total: "
							+
							(System.currentTimeMillis() - boundary));
				}
			}
			catch (Throwable ex)
			{
				// Append the error to the result list.
				results.addElement(ex.toString());

				// The exception text becomes the last result row, and the stack trace also goes to
				// standard error.
				ex.printStackTrace();
			}
		}

		// Return ourselves.
		return this;
	}

	/**
	 * Returns null for every event.
	 */
	@Override
	public final State handleEvent(int opcode, EventData state)
	{
		// Return nothing.
		return null;
	}

	/**
	 * Get the value of the checkpoint.
	 * 
	 * @return the value
	 */
	@Override
	public final Object getValue(int index)
	{
		return items.getCustomOption(index);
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

	@Override
	public final String getText(int index)
	{

		// Skip if we're on non-test mode.
		if (!testMode)
		{
			return "";
		}

		else if (index - results.size() < 0)
		{
			// Every result row is labelled "T: ". Rows past the results get an empty label.
			return "T: ";
		}
		return "";
	}

	/**
	 * Get the hint.
	 * 
	 * @param index
	 *            the index
	 * 
	 * @return the hint
	 */
	@Override
	public final String getHint(int index)
	{
		/*
		 * Return test results.
		 */
		return testMode && index < results.size() ? StringUtils.nullToEmpty(results.elementAt(index)) : "";
	}

	@Override
	public final Integer[] getTimeouts()
	{
		return null;
	}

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
	public final Record getStatus()
	{
		return this;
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
		return "SPI Tests";
	}

	/**
	 * Checks if is focusable.
	 * 
	 * @return true, if is focusable
	 */
	@Override
	public final boolean isValid()
	{
		return true;
	}

	@Override
	public final String getHeader()
	{
		return "Test results:\n";
	}

	@Override
	public final int getColumnCount()
	{
		// One row per result line, and 0 when test mode is off.
		return testMode ? results.size() : 0;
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
		return "ControllerStateMenuTest=[" +
				"_managerFactory=" + context + "; " +
				"_testcaseResult=" + StringUtils.vectorToString(results) +
				"]";
	}
}
