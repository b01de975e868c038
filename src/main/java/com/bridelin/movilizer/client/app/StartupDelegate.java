/*
 * Runs application startup and records errors. start opens the core record store, builds the
 * AppController and ManagerFactory, applies customizations and reloads the list while reporting
 * progress to the host, closes the store, then sets the first controller state. onError turns an
 * exception chain into an ErrorRecord and writes it to the store's journal.
 */
package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.RecordLog;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.list.ListManager;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.controller.InstallCheckControllerState;
import com.bridelin.movilizer.client.controller.MenuCategoryControllerState;

public final class StartupDelegate implements ErrorListener {

	private final AppConfig config;
	private final Logger logger;

	private final boolean enabled;
	private final long timeout;
	private final Controller host;
	private final StringMapper resolver;
	private final StringResolver translator;
	private final CoreContext context;

	private final CompositeTerminateProxy dispatcher = new CompositeTerminateProxy();

	private ManagerFactory managers;
	private AppController controller;

	public StartupDelegate(AppConfig params, boolean enabled, long timeout, Controller screen, StringMapper resolver,
			StringResolver translator, Lifecycle lifecycle, CoreContext context) {
		this.config = params;
		this.logger = params.getLogger();
		this.enabled = enabled;
		this.timeout = timeout;
		this.host = screen;
		this.resolver = resolver;
		this.translator = translator;
		dispatcher.add(lifecycle);
		this.context = context;
	}

	// Walks down the chain of protocol exceptions and fills the record from it.
	private Throwable buildErrorInfo(ErrorRecord info, Throwable thrown, final Throwable root) {
		Throwable e = thrown;
		// Each ProtocolException raises the recorded severity to the highest seen so far, and a
		// nonzero extra replaces the machine uid, so the deepest nonzero value wins.
		while (e instanceof ProtocolException) {
			ProtocolException exception = (ProtocolException) e;
			byte severity = exception.getSeverity();
			if (info.getSeverity() < severity) {
				info.setSeverity(severity);
			}
			long machine = exception.getExtra();
			if (machine != 0) {
				info.setMachineUid(machine);
			}
			Throwable cause2 = exception.getCause();
			// A link with a cause adds "code:message" as an inner trace and descends; the last
			// link is logged and returned. E.g. P(code 10) to P(code 20) to IOException ends with
			// code 20, traces for 10 and 20, and the IOException's message.
			if (cause2 != null) {
				info.setCode(exception.getCode());
				info.addInnerTrace((int) exception.getCode() + ":" + exception.getMessage());
				e = cause2;
			} else {
				info.setCode(exception.getCode());
				info.setMessage(e.getMessage());
				context.logError(root, e, info);
				return e;
			}
		}
		// Reached when the chain ends in a non-protocol throwable; the class text comes from
		// Class.toString so it starts with "class ", and severity 3 fills in if it is still 0.
		info.setExceptionClass("" + e.getClass());
		if (info.getSeverity() == 0) {
			info.setSeverity((byte) 3);
		}
		info.setMessage(e.getMessage());
		context.logError(root, e, info);
		return e;
	}

	private void reportProgress(int progress, final String message) {
		host.showProgress(progress);
	}

	/**
	 * Order matters: the ManagerFactory takes the controller, and the list reload needs the
	 * managers. The store is closed on success and failure alike, and the first state is set only
	 * when every step succeeded.
	 */
	public final void start() {
		context.getRecordStore().open();
		try {
			reportProgress(30, "Controller");
			controller = new AppController(dispatcher, resolver, host, this, config, enabled, timeout,
					context.getRecordStore());
			reportProgress(50, "ManagerFactory");
			managers = new ManagerFactory(config, context, host, translator, resolver, dispatcher,
					this, controller);
			reportProgress(60, "Customizations");
			managers.applyCustomizations();
			reportProgress(70, "List");
			ListManager listmgr = managers.getListManager();
			try {
				listmgr.reload(true, false);
			} catch (Exception e) {
				// A list reload failure is rethrown as a ProtocolException with code 50 and
				// severity 3, so it reaches the outer catch like any other step.
				throw new ProtocolException((short) 50, false, e, (byte) 3);
			}
			reportProgress(100, "Controller start");
		} catch (Exception e) {
			// The host sees 99 rather than 100 before the exception propagates.
			reportProgress(99, "Error: " + e);
			throw e;
		} finally {
			context.getRecordStore().close();
		}
		controller.setState(new InstallCheckControllerState(managers,
				new MenuCategoryControllerState(managers, new PathKey(new String[0]))));
	}

	@Override
	public final void onError(Exception error) {
		ErrorRecord errorRecord = new ErrorRecord();
		errorRecord.setTime(config.currentTime());
		Throwable e = error;
		// The original exception is passed as root; e becomes the innermost link that was logged.
		e = buildErrorInfo(errorRecord, error, e);

		if (logger != null) {
			if (error != null) {
				error.printStackTrace();
			}
			if (e != null) {
				e.printStackTrace();
			}
		}

		try {
			RecordLog journal = context.getRecordStore().getJournal();
			ErrorRecord[] records = journal.readSince(errorRecord);
			// With two or more records, the journal is truncated at the record with the greatest
			// time (held in newest) before appending. Times of 0 or less are never picked. With
			// none or one record, the new one is simply appended.
			if (records != null && records.length > 1) {
				if (records.length >= 2) {
					long max = 0;
					ErrorRecord newest = null;
					int count = records.length;
					int index = 0;
					// Ties keep the first record: with times 5, 9, 9 the record at index 1 is the
					// newest.
					while (index < count) {
						ErrorRecord record = records[index];
						long time = record.getTime();
						if (time > max) {
							newest = record;
							max = time;
						}
						index++;
					}
					if (newest != null) {
						journal.truncate(newest);
					}
					journal.append(errorRecord);
				}
			} else {
				journal.append(errorRecord);
			}
		} catch (Exception e1) {
			if (logger != null) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Null before start has built it and whenever ManagerFactory construction failed.
	 */
	public final ManagerFactory getManagers() {
		return managers;
	}

	@Override
	public final String toString() {
		return "MovilizerStartupDelegate=[" + "]";
	}
}
