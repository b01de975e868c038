/*
 * Runs the stub SyncServer on a free port and starts the client core with only its SyncURL pointed
 * at it, then drives sync rounds by hand. Each test checks the round's end state: 266 after a
 * normal round, 800 for an unknown participant and 798 for a path that is not the sync endpoint.
 * Tests also look at what the server printed, the menu the list manager builds and the entries in
 * the record store. A new server is started before each test; after it, the client's error
 * delegate exits first and then the server stops.
 */
package com.bridelin.movilizer.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.MovilizerClientMain41;
import com.bridelin.movilizer.client.android.app.TextResources;
import com.bridelin.movilizer.client.android.image.AndroidPlatform;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.app.Lifecycle;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.data.ErrorInfo;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.dataaccess.DataaccessManager;
import com.bridelin.movilizer.client.list.PreparedItem;
import com.bridelin.movilizer.client.model.Question;
import com.bridelin.movilizer.client.model.Reply;
import com.bridelin.movilizer.client.model.ReplyItem;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.util.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SyncServer;

/**
 * The client's sync (SyncManager with its SyncRequest and SyncReceiver, over HTTP) against the
 * replacement server on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

    /**
     * Collects everything the server prints; tests search it for lines such as the assigned
     * participant, the rejection or an uploaded answer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private SyncServer server;
    private AndroidPlatform platform;
    private ManagerFactory managers;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort() reports later for the URL;
        // autoflush makes each printed line show up in printed at once.
        server = new SyncServer(0, Path.of("stubs/server/data/demo.data"), false, new PrintStream(printed, true));
        server.start();
    }

    @After
    public void stop() {
        // managers stays null when a test failed before startClient ran, so there is no client to
        // exit.
        if (managers != null) {
            managers.getErrorDelegate().exit();
        }
        server.stop();
    }

    /** Starts the client core as StartupDelegate builds it, with SyncURL on the given path of the server. */
    private void startClient(final String path) {
        AppConfig config = new AppConfig(null, false, true, true, 1, true, false, false, false, true, true, false, (byte) 11);
        // The activity is only built, not set up, and serves as the context for ActivityHelper.
        MovilizerClientMain41 activity = Robolectric.buildActivity(MovilizerClientMain41.class).get();
        TextResources text = new TextResources(config);
        platform = new AndroidPlatform(new ActivityHelper(activity, config, text), config);
        String url = "http://localhost:" + server.getPort() + path;
        // The lookup lambda answers "SyncURL" with the local server's URL and passes every other
        // key to text.translate, so only the sync address differs from the normal configuration.
        StartupDelegate startup = new StartupDelegate(config, true, 50L, new NoScreens(), text,
                (key, fallback) -> "SyncURL".equals(key) ? url : text.translate(key, fallback), new NoScreens(), platform);
        startup.start();
        managers = startup.getManagers();
    }

    /**
     * Both waits poll every 20 ms with no timeout, so a round that never goes idle hangs the test
     * instead of failing it.
     */
    private int sync() throws InterruptedException {
        SyncManager sync = managers.getSyncEngine();
        // The first start syncs by itself (type 17); that round is let finish first.
        while (!sync.isIdle()) {
            Thread.sleep(20);
        }
        // start returns false when the round is not accepted; the assert stops the test there
        // instead of reading a stale state.
        assertTrue(sync.start((byte) 1, 0L, null));
        while (!sync.isIdle()) {
            Thread.sleep(20);
        }
        return sync.getState();
    }

    private String menu() {
        // Reloading first makes the items reflect the forms that the last sync delivered or
        // removed.
        managers.getListManager().reload(false, true);
        StringBuilder names = new StringBuilder();
        for (PreparedItem item : managers.getListManager().getItems(new String[0])) {
            // The ';' after each name lets a check like "Demo;" match a whole name ending in Demo
            // rather than any name that merely starts with it.
            names.append(item.getDisplayName(false)).append(';');
        }
        return names.toString();
    }

    @Test
    public void firstContactAssignsParticipantAndDeliversForms() throws Exception {
        startClient("/sync");
        assertEquals(266, sync());
        long userId = managers.getSettings().getUserId();
        // The server prints the id it assigned, and this line compares it with the id the client
        // stored.
        assertTrue(printed.toString().contains("PARTICIPANT " + userId + " assigned"));
        assertTrue(menu().contains("Hello form;"));
        assertTrue(menu().contains("Demo;"));
    }

    @Test
    public void closedReplySetIsUploadedPrintedAndDeletedAfterAck() throws Exception {
        startClient("/sync");
        assertEquals(266, sync());
        RecordStore store = platform.getRecordStore();
        store.open();
        DataaccessManager form = new DataaccessManager(managers, 1001L, 0L, (short) 0, new byte[64][]);
        Question question = form.getQuestion((short) 1);
        // The reply key joins the form's key, the question's key data and two zero bytes, in that
        // order.
        byte[] key = ArrayUtils.concat(form.getKey(), question.getKeyData(), new byte[2]);
        ReplyItem name = new ReplyItem(question.findAnswer((short) 1), null, "Alice", null, form.getReplyCipher(), key);
        form.addReply(new Reply((short) 0, (short) 0, (short) 1, (short) 1, (short) -1, new Date(), new byte[64][],
                new ReplyItem[] {name}, platform.getCrypto()));
        form.updateReplySet((short) 1, (short) 1, (short) 1, (short) 1, true);
        form.close();
        assertEquals(1, store.listEntries().length);
        store.close();

        assertEquals(266, sync());
        assertTrue(printed.toString().contains("question 1 \"Your name\" answer 1 \"Name\" = \"Alice\""));
        store.open();
        assertEquals(0, store.listEntries().length);
        store.close();
    }

    @Test
    public void deleteRemovesForm() throws Exception {
        startClient("/sync");
        assertEquals(266, sync());
        // The form is deleted on the server side only, and the next round must remove it from both
        // the menu and the store while form 1001 stays.
        server.deleteForm(1002L);
        assertEquals(266, sync());
        assertTrue(menu().contains("Hello form;"));
        assertTrue(!menu().contains("Demo;"));
        platform.getRecordStore().open();
        assertNull(platform.getRecordStore().getChannel(1002L));
        assertNotNull(platform.getRecordStore().getChannel(1001L));
        platform.getRecordStore().close();
    }

    @Test
    public void rejectedParticipantEndsNotConnected() throws Exception {
        startClient("/sync");
        // Credentials the server does not know make the round end in 800 and make the server print
        // a rejection.
        managers.getSettings().setUserCredentials(4242L, 1L);
        assertEquals(800, sync());
        assertTrue(printed.toString().contains("REJECTED participant 4242"));
    }

    @Test
    public void malformedResponseEndsInSyncFailure() throws Exception {
        // The /admin/ path does not answer as the sync endpoint does, so the round ends in state
        // 798.
        startClient("/admin/");
        assertEquals(798, sync());
    }

    /** The display host: these tests look at the store and the server, not at screens. */
    private static final class NoScreens implements Controller, Lifecycle {
        public void showProgress(final int progress) { }
        public void openView(final int id, final int mode, final Record rec, final EventDispatcher dispatcher) { }
        public void dispatch(final ErrorInfo info, final EventDispatcher dispatcher) { }
        public void showMessage(final String message) { }
        public void showPrompt(final String message, final boolean yesno) { }
        public void pause() { }
        public void resume() { }
        public EventData getScreen() { return null; }
        public byte getMode() { return 0; }
        public void exit() { }
        public void restart() { }
    }
}
