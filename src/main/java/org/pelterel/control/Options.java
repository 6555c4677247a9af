/*
 * Keeps the user's settings as string properties in one file in the home folder, shared by the
 * whole program through a single instance that is created on first use. The file is read once,
 * when that instance is made. Changes stay in memory until storeChanges writes every property
 * back. Read and write failures are only printed.
 */
package org.pelterel.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings, kept as a properties file in the user's home folder.
 */
public final class Options {

    private static final String STANDARD_FONT_SIZE = "StandardFont.Size";

    private static final int DEFAULT_STANDARD_FONT_SIZE = 12;

    private static Options instance = null;

    private final File file = new File(System.getProperty("user.home"), ".pelterel.properties");

    private final Properties properties = new Properties();

    private Options() {
        // Without the file the properties start empty, so every getter falls back to its default.
        if (this.file.isFile()) {
            try (InputStream input = new FileInputStream(this.file)) {
                this.properties.load(input);
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The method is synchronized, so two threads asking at the same time can't build two instances
     * that each load the file.
     */
    public static synchronized Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    public String getProperty(final String key) {
        return this.properties.getProperty(key);
    }

    public void setProperty(final String key, final String value) {
        this.properties.setProperty(key, value);
    }

    /**
     * @return the whole number stored under the key; the default for a missing or broken one
     */
    public int getIntProperty(final String key, final int defaultValue) {
        // A missing key gives null, and Integer.parseInt(null) also throws NumberFormatException,
        // so a missing value and a broken value both yield the default.
        try {
            return Integer.parseInt(getProperty(key));
        } catch (final NumberFormatException ex) {
            return defaultValue;
        }
    }

    public int getStandardFontSize() {
        return getIntProperty(STANDARD_FONT_SIZE, DEFAULT_STANDARD_FONT_SIZE);
    }

    /**
     * Changes the standard font size by the given steps (never below 1) and stores it.
     */
    public void enlargeStandardFont(final int value) {
        // Example: size 12 and value -15 give max(1, -3) = 1. The result is stored as text and
        // written to the file at once.
        setProperty(STANDARD_FONT_SIZE, Integer.toString(Math.max(1, getStandardFontSize() + value)));
        storeChanges();
    }

    public void storeChanges() {
        try (OutputStream output = new FileOutputStream(this.file)) {
            this.properties.store(output, null);
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }
}
