/*
 * Loads two property sets from raw classpath resources at construction. The general properties
 * serve translate, and the locale-specific UI texts serve localize. The texts file is chosen from
 * the default locale, with English as the fallback. A loading failure is only logged, leaving the
 * sets partly or fully empty, so lookups then return the default or null. release nulls both sets,
 * so it must be the last call; AndroidClientMain calls it in onDestroy.
 */
package com.bridelin.movilizer.client.android.app;

import android.util.Log;

import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.common.Logger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Class that resolves message strings using properties files.
 */
public final class TextResources
        implements
        StringResolver,
        StringMapper {

    /** The properties. */
    private Properties properties = new Properties();

    /** The texts. */
    private Properties texts = new Properties();

    /** The logger. */
    private final Logger logger;

    /**
     * Constructor.
     * 
     * @param cfg the configuration
     */
    public TextResources(final AppConfig cfg) {
        // The config must be assigned before the logger is read from it.
        this.config = cfg;
        this.logger = this.config.getLogger();
        if (logger != null) {
            this.logger.logMessage("AndroidScreen", "Generate Core");
        }

        // Loaded eagerly so localize and translate work right after construction.
        loadTexts();
    }

    /**
     * Open an InputStream from a raw resource file.
     * 
     * @param name the file name
     * @return the stream
     * @throws FileNotFoundException the file not found exception
     */
    private InputStream openResource(final String name) throws FileNotFoundException {
        // Resolved through the class loader under res/raw/, not by Android resource IDs. A missing
        // file yields null, which becomes a FileNotFoundException the callers catch.
        final InputStream stream = getClass().getClassLoader().getResourceAsStream(
                "res/raw/" + name);
        if (stream == null) {
            throw new FileNotFoundException(name);
        }
        return stream;
    }

    /**
     * Loads the properties and texts from the corresponding files for the selected language.
     */
    private void loadTexts() {
        try {

            InputStream iStream = openResource("properties.properties");
            this.properties.load(iStream);
            iStream.close();

            iStream = null;

            final Locale locale = Locale.getDefault();
            final String language = locale.getLanguage();

            String loc = language;
            // UK and US are matched on the full locale, so en_GB maps to uk.texts and en_US to
            // en.texts. Others use the language code, e.g. de_DE maps to de.texts.
            if (locale.equals(Locale.UK)) {
                loc = "uk";
            } else if (locale.equals(Locale.US)) {
                loc = "en";
            }

            try {
                // A missing locale file falls back to en.texts. If that is missing too, the outer
                // catch logs it and texts stays empty.
                iStream = openResource(loc + ".texts");
            } catch (Exception e) {
                iStream = openResource("en.texts");
            }
            this.texts.load(iStream);
            iStream.close();
            iStream = null;
        } catch (Exception e) {
            // Both loads share this try, so a failure on properties.properties also skips loading
            // the texts.
            StackTraceElement[] stack = e.getStackTrace();
            Log.e("bridelin", e.toString());

            for (int i = 0; i < stack.length; i++) {
                Log.e("bridelin", "" + stack[i]);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bridelin.movilizer.client.app.StringMapper#localize(java. lang.String)
     */
    @Override
    public String localize(final String text) {
        // Keys are prefixed, so localize("feature-on") looks up text-feature-on; a missing key
        // returns null.
        return this.texts.getProperty("text-" + text);
    }

    /** The config. */
    private final AppConfig config;

    /*
     * (non-Javadoc)
     * 
     * @see com.bridelin.movilizer.client.app.StringResolver#translate(java.lang
     * .String , java.lang.String)
     */
    @Override
    public String translate(final String key, final String defVal) {
        String result = defVal;
        // A null key or an unmapped key returns defVal unchanged.
        if (key != null) {
            final String mapping = this.properties.getProperty(key);
            if (mapping != null) {
                result = mapping;
            }
        }
        return result;
    }

    /**
     * Release.
     */
    public void release() {
        this.properties = null;
        this.texts = null;
    }

}
