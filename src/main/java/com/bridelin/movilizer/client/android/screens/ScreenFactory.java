/*
 * Builds the screen object for a numeric screen type. The type numbers map to screen kinds as
 * named in each branch's log line. Callers first supply a layout mode and an error-listener
 * session through the setters; `openScreen` then delegates to `createScreen`. That method logs the
 * choice when a logger exists and passes the stored helper, config and session into the new
 * screen. Type 10 is the only type whose result depends on the layout mode.
 */
package com.bridelin.movilizer.client.android.screens;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.common.Logger;

/**
 * Opens a new screen instance based on the given type.
 */
public abstract class ScreenFactory {

    /**
     * Starts at 0 and changes only through setLayoutMode; it is read only for type 10, where 2
     * selects the grid screen and every other value selects the linear one.
     */
    private byte layoutMode;
    private ActivityHelper app;
    private Logger logger;
    private AppConfig config;
    /**
     * Stays null until setSession is called, and is handed unchanged to every screen built, so
     * screens created before setSession receive a null listener.
     */
    private ErrorListener session;

    /**
     * Create new instance.
     *
     * @param app        the parent Android Activity helper object
     * @param mc         the configuration object
     */
    public ScreenFactory(ActivityHelper app, AppConfig mc) {
        this.app = app;
        this.config = mc;
        // The config may return no logger, which is why every branch below checks for null before
        // logging.
        this.logger = mc.getLogger();
        this.layoutMode = 0;
    }

    /**
     * Create a new Screen instance with the given type.
     *
     * @param type        the screen type
     * @param data        the screen data
     * @param contentSize the content size
     */
    protected Screen createScreen(int type, Record data, Size contentSize) {
        // Each branch assigns a newly constructed screen, and any type not listed (for example 3
        // or 42) lands in the default branch and yields a simple movelet screen. The result is
        // therefore non-null for every input type; the data argument is not consulted.
        Screen screen = null;
        switch (type) {
            default:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Movelet Simple");
                }
                screen = new MoveletSimpleScreen(app, contentSize, R.layout.movelet_screen, config, session);
                break;

            case 10:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: MoveletComplex");
                }
                // Example: a ScreenManager on a large tablet sets mode 2 and gets the grid screen,
                // while modes 0 and 1, or any other byte, fall through to the linear screen.
                switch (layoutMode) {
                    // grid layout
                    case 2:
                        screen = new MoveletComplexGridScreen(app, contentSize,
                            R.layout.movelet_screen, config, session);
                        break;

                    case 0:
                    case 1:
                    default:
                        screen = new MoveletComplexLinearScreen(app, contentSize,
                            R.layout.movelet_screen, config, session);
                        break;
                }
                break;

            case 4:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Sync");
                }
                screen = new SyncScreen(app, config, session);
                break;

            case 5:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Syncdone");
                }
                screen = new SyncMessageScreen(app, config, session);
                break;

            case 1:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Mainmenu");
                }
                // Only the main menu and the movelet screens receive contentSize; the other
                // screens are built from the helper, config and session alone.
                screen = new MainMenuCategoryScreen(app, contentSize, config,
                    session);
                break;

            case 6:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Maininfo");
                }
                screen = new InfoScreen(app, config, session);
                break;

            case 7:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: MainOptions");
                }
                screen = new OptionsScreen(app, config, session);
                break;

            case 21:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Dialog");
                }
                screen = new DialogScreen(app, config, session);
                break;

            // 20: minimized, and the fast sync that runs meanwhile.
            case 20:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Minimized");
                }
                screen = new MinimizedScreen(app, config, session);
                break;

            // The screen manager's error dispatch requests this type, so error info always arrives
            // here as the record.
            case 9999:
                if (logger != null) {
                    logger.logMessage("AndroidScreen",
                        "Switch to Screen: Error Screen");
                }
                screen = new ErrorScreen(app, config, session);
                break;
        }
        return screen;
    }

    public final void setLayoutMode(byte mode) {
        this.layoutMode = mode;
    }

    public final void setSession(ErrorListener session) {
        this.session = session;
    }

    /**
     * createScreen is protected and the class is abstract, so subclasses can change the mapping
     * while callers still go through this final entry point.
     */
    public final Screen openScreen(int type, Record data, Size contentSize) {
        return createScreen(type, data, contentSize);
    }
}
