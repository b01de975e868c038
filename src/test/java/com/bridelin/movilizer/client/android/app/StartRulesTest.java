package com.bridelin.movilizer.client.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.controller.InstallCheckControllerState;
import com.bridelin.movilizer.client.controller.MenuCategoryControllerState;
import com.bridelin.movilizer.client.core.store.RecordStore;
import com.bridelin.movilizer.client.customization.CustomizationManager;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.settings.ManagerFactory;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the start and the customization rest on, on the stores of the started app: the
 * install check and the customization values' checks and persistence.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRulesTest extends AppTest {

    /** A kept InstallID keeps the store; a new one wipes it and seeds install and profile id. */
    @Test
    public void installCheckWipesAndReseedsTheStoreOnANewInstallId() throws Exception {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        final ManagerFactory mf = app.managers();
        final RecordStore store = mf.getDataAccess();
        final State menu = new MenuCategoryControllerState(mf, new PathKey(new String[0]));
        assertNotNull(store.getChannel(1001));
        final long profile = store.getLong(2, Long.MAX_VALUE);

        assertSame(menu, new InstallCheckControllerState(mf, menu).prepare());
        assertNotNull(store.getChannel(1001));
        assertEquals(profile, store.getLong(2, Long.MAX_VALUE));

        mf.getSettings().setInstallId(99);
        new InstallCheckControllerState(mf, menu).prepare();
        assertNull(store.getChannel(1001));
        assertEquals(1, store.getLong(1, Long.MAX_VALUE));
        assertNotEquals(Long.MAX_VALUE, store.getLong(2, Long.MAX_VALUE));
    }

    /**
     * Customization values: a value of the wrong type and an icon above its size limit are
     * refused and change nothing; theme changes are stored and come back with the next start;
     * without a stored theme the settings override the built-in colours.
     */
    @Test
    public void customizationChecksValuesAndKeepsTheTheme() throws Exception {
        app.start();
        assertTrue(app.waitFor("Hello form", 30000));
        final ManagerFactory mf = app.managers();
        final CustomizationManager cm = mf.getAuthProtocol();

        assertRefused((short) 414, cm, (short) 601, "2000");
        assertEquals(Integer.valueOf(600000), mf.getSettings().getAutosyncInterval());
        final byte[] icon = cm.getIconData((short) 1);
        assertRefused((short) 411, cm, (short) 1, png(200, 200));
        assertArrayEquals(icon, cm.getIconData((short) 1));

        cm.setValue((short) 514, null, "#123456");
        cm.setValue((short) 511, null, "#00FF00");
        final Theme stored = new CustomizationManager(mf.getSpiFactory(), mf.getSettings(), mf.getValueSource()).getTheme();
        assertEquals(0x123456, stored.getColor0());
        assertEquals(0x00FF00, stored.getGradient3().getFirst());

        final Theme fromSettings = new Theme(null, (key, fallback) -> "color-3".equals(key) ? "#010203"
                : "gradient-1-start".equals(key) ? "#0000FF" : fallback);
        assertEquals(0x010203, fromSettings.getColor3());
        assertEquals(0x0000FF, fromSettings.getGradient1().getFirst());
        assertEquals(-1, fromSettings.getGradient1().getSecond());
        assertEquals(0x333333, fromSettings.getColor8());
    }

    private static void assertRefused(final short code, final CustomizationManager cm, final short id, final Object value) {
        try {
            cm.setValue(id, null, value);
            fail("accepted " + id);
        } catch (ProtocolException e) {
            assertEquals(code, e.getCode());
        }
    }

    /** @return a PNG of the given size */
    private static byte[] png(final int width, final int height) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
