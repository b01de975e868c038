/*
 * Runs diagnostic checks against live client components and appends one line per check to a shared
 * report Vector. Each check records the start time, runs its steps in order, and on success
 * appends a label with the elapsed milliseconds. Any exception stops the rest of that check,
 * appends the label with the exception text, and prints the stack trace. No exception escapes to
 * the caller.
 */
package com.bridelin.movilizer.client.diagnostics;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.core.CoreContext;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.test.engine.runtime.TestSessionStore;
import com.bridelin.movilizer.client.diagnostics.stubs.MockQuestionnaire;
import com.bridelin.movilizer.client.diagnostics.stubs.StubActionHandler;
import com.bridelin.movilizer.client.diagnostics.stubs.StubColumnTable;
import com.bridelin.movilizer.client.diagnostics.stubs.StubListItem;
import com.bridelin.movilizer.client.diagnostics.stubs.StubMenuEntry;
import com.bridelin.movilizer.client.diagnostics.stubs.StubMenuItem;
import com.bridelin.movilizer.client.diagnostics.stubs.StubPlaceholder;
import com.bridelin.movilizer.client.diagnostics.stubs.StubPropertyItem;
import com.bridelin.movilizer.client.diagnostics.stubs.StubQuestion;
import com.bridelin.movilizer.client.diagnostics.stubs.StubSelectItem;
import com.bridelin.movilizer.client.diagnostics.stubs.StubTextItem;
import com.bridelin.movilizer.client.diagnostics.stubs.StubTextQuestion;
import com.bridelin.movilizer.client.model.ErrorRecord;
import com.bridelin.movilizer.client.selftest.EmptyHolder;
import com.bridelin.movilizer.client.selftest.EmptyMarker;
import com.bridelin.movilizer.client.selftest.Placeholder;
import com.bridelin.movilizer.client.selftest.PropertyStoreCheck;
import com.bridelin.movilizer.client.selftest.ReplySetRoundTripTest;
import com.bridelin.movilizer.client.selftest.StoreCleaner;
import com.bridelin.movilizer.client.selftest.SyncUploadTester;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.util.Vector;

public final class SelfTests {

	/**
	 * Builds a session store from the factory and lets it check the report Vector; on success
	 * appends "MEL OK: " plus the elapsed milliseconds, for example "MEL OK: 42".
	 */
	public static void runMelTest(ManagerFactory factory, Vector report) {
		long startedAt = System.currentTimeMillis();
		try {
			TestSessionStore mel = new TestSessionStore(factory);
			mel.checkVector(report);
			report.addElement("MEL OK: " + (System.currentTimeMillis() - startedAt));
		} catch (Exception ex) {
			report.addElement("MEL: " + ex);
			ex.printStackTrace();
		}
	}


	/**
	 * Opens a fixed series of stub views through the controller with a 200 ms pause after each,
	 * then replays a questionnaire event sequence. An interrupted sleep is caught like any other
	 * exception and is reported as a screen failure.
	 */
	public static void runScreenTest(Controller controller, Vector report) {
		long startedAt = System.currentTimeMillis();
		try {
			new StubPlaceholder();
			// Every call passes -1 as the first argument; only the second number and the stub item
			// type change between steps.
			controller.openView(-1, 9, new StubTextItem(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 9, new StubPropertyItem(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 9, new StubMenuEntry(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 9, new StubSelectItem(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 9, new StubMenuEntry(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 9, new StubMenuEntry(), new StubActionHandler());
			Thread.sleep(200);

			controller.openView(-1, 9, new StubColumnTable(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 1, new StubMenuItem(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 6, new StubListItem(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 1, new StubMenuItem(), new StubActionHandler());
			Thread.sleep(200);

			controller.openView(-1, 4, new StubQuestion(), new StubActionHandler());
			Thread.sleep(200);
			controller.openView(-1, 5, new StubTextQuestion(), new StubActionHandler());
			Thread.sleep(200);

			MockQuestionnaire questionnaire = new MockQuestionnaire();
			// Runs only after all the views above have opened, so a failure in an earlier view
			// skips this step.
			questionnaire.verifyEventSequence(controller);

			long timeSpan = System.currentTimeMillis() - startedAt;
			report.addElement("ScreenManager OK " + timeSpan);
		} catch (Exception ex) {
			report.addElement("ScreenManager: " + ex);
			ex.printStackTrace();
		}
	}


	/**
	 * Only checks that settings and the sync engine can be obtained without an exception; the
	 * returned values are not inspected.
	 */
	public static void runHttpTest(CoreContext ctx, ManagerFactory factory, Vector report) {
		long startedAt = System.currentTimeMillis();
		try {
			new EmptyHolder();
			ctx.getSettings();
			factory.getSyncEngine();
			long timeSpan = System.currentTimeMillis() - startedAt;
			report.addElement("HTTP OK " + timeSpan);
		} catch (Exception ex) {
			report.addElement("HTTP: " + ex);
			ex.printStackTrace();
		}
	}


	/**
	 * Holds two independent checks in separate try blocks, so a failure while logging errors still
	 * lets the record store check run and append its own line.
	 */
	public static void runDataTest(CoreContext ctx, AppConfig config, Vector report) {
		long startedAt = System.currentTimeMillis();
		try {
			// Covers all four combinations of null and non-null for the first two arguments, each
			// with a fresh error record.
			ctx.logError(null, null, new ErrorRecord());
			ctx.logError(new Exception(), null, new ErrorRecord());
			ctx.logError(null, new Exception(), new ErrorRecord());
			ctx.logError(new Exception(), new Exception(), new ErrorRecord());

			long timeSpan = System.currentTimeMillis() - startedAt;
			report.addElement("fillErrorRecord OK " + timeSpan);
		} catch (Exception ex) {
			report.addElement("fillErrorRecord: " + ex);
			ex.printStackTrace();
		}

		// The timer restarts here, so the DataAccess time excludes the error logging above.
		startedAt = System.currentTimeMillis();
		try {
			new Placeholder();
			RecordStore store = ctx.getRecordStore();
			// Opens two transactions and clears twice, reads count, version and free space, rolls
			// back, then reads the same three values again; the values are not compared.
			store.beginTransaction();
			store.beginTransaction();
			store.clear();
			store.clear();
			store.getRecordCount();
			store.getVersion();
			store.getFreeSpace();
			store.rollback();
			store.getRecordCount();
			store.getVersion();
			store.getFreeSpace();

			long usedBytes = 0;
			long maxFreeBytes = 0;
			long minFreeBytes = 0;
			report.addElement("used=" + usedBytes + "; max free=" + maxFreeBytes + "; min free=" + minFreeBytes + ";");

			new PropertyStoreCheck();
			// The property, upload, round-trip and cleanup steps all work on the same store, in
			// this order, after the rollback above.
			PropertyStoreCheck.verifyProperties(store);

			new SyncUploadTester();
			SyncUploadTester.uploadRecordsTest(store);
			new EmptyMarker();

			ReplySetRoundTripTest roundTripTest = new ReplySetRoundTripTest();
			roundTripTest.runRoundTripTest(ctx);

			StoreCleaner cleaner = new StoreCleaner();
			cleaner.clearGlobalStores(store, config);

			// Ends by opening a transaction and clearing the store again before reporting success.
			store.beginTransaction();
			store.clear();

			long timeSpan = System.currentTimeMillis() - startedAt;
			report.addElement("DataAccess OK " + timeSpan);
		} catch (Exception ex) {
			report.addElement("DataAccess: " + ex);
			ex.printStackTrace();
		}
	}
}
