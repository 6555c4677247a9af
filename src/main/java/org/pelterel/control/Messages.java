/*
 * Looks up display texts by key from XML files that sit next to the jar or class directory this
 * class was loaded from. The static initializer finds that directory and loads the default file
 * once. Per-locale files are loaded on first request, filled up with default texts, and cached per
 * Locale. Both getString and contains read through that cache.
 */
package org.pelterel.control;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A class to provide values of an external language resource (*.xml).
 *
 */
public abstract class Messages {

    private final static String BASE_PATH = "/lang/messages";
    private final static String BASE_EXTENSION = ".xml";
    private final static String ATTRIBUTE_KEY = "key";
    private final static String REGEX_SPLIT = "[.]";

    /**
     * Parent directory of the code source location, or "." when that location cannot be turned
     * into a URI.
     */
    private final static String JAR_DIR;

    /**
     * Filled only by the static initializer; it is then shared as the cached map for every locale
     * without a usable file of its own.
     */
    private final static Map<String, String> TEXTS_DEFAULT = new HashMap<>();
    /**
     * Keyed by the full Locale, but the file is picked by language only, so Locale.US and
     * Locale.UK each load and cache messages_en.xml separately.
     */
    private final static Map<Locale, Map<String, String>> TEXTS_LOCALIZED = Collections.synchronizedMap(new HashMap<Locale, Map<String, String>>(1));

    static {
        String jarDirPath = ".";
        try {
            jarDirPath = new File(Messages.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        JAR_DIR = jarDirPath;

        try {
            TEXTS_DEFAULT.putAll(loadTranslations(new File(JAR_DIR + BASE_PATH + BASE_EXTENSION)));
        } catch (JDOMException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each child of the root element becomes one entry, mapping its "key" attribute to its text
     * content. A later child with the same key replaces an earlier one. A missing file gives an
     * immutable empty map, which is why callers test isEmpty before storing it.
     */
    private static Map<String, String> loadTranslations(File target) throws JDOMException, IOException {
        if (target.exists()) {
            SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document document = saxBuilder.build(target);
            Element rootElement = document.getRootElement();
            List<Element> properties = rootElement.getChildren();
            Map<String, String> translations = new HashMap<>(properties.size());
            for (Element singleEntry : properties) {
                translations.put(singleEntry.getAttributeValue(ATTRIBUTE_KEY), singleEntry.getValue());
            }
            return translations;
        } else {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> getLocalizedMessages(Locale locale) {
        synchronized (TEXTS_LOCALIZED) {
            if (!TEXTS_LOCALIZED.containsKey(locale)) {
                try {
                    Map<String, String> localeEntries = loadTranslations(new File(JAR_DIR + BASE_PATH + "_" + locale.getLanguage() + BASE_EXTENSION));
                    if (localeEntries.isEmpty()) {
                        TEXTS_LOCALIZED.put(locale, TEXTS_DEFAULT);
                    } else {
                        // fill up missing entries with the default texts
                        if (TEXTS_DEFAULT.size() > localeEntries.size()) {
                            // Copies in each default key the locale file lacks, so a key missing
                            // from the translation still resolves to the default text.
                            for (Map.Entry<String, String> singleEntry : TEXTS_DEFAULT.entrySet()) {
                                if (!localeEntries.containsKey(singleEntry.getKey())) {
                                    localeEntries.put(singleEntry.getKey(), singleEntry.getValue());
                                }
                            }
                        }
                        TEXTS_LOCALIZED.put(locale, localeEntries);
                    }
                } catch (JDOMException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // an unreadable file gives the default texts, as a missing one does
                TEXTS_LOCALIZED.putIfAbsent(locale, TEXTS_DEFAULT);
            }
            return TEXTS_LOCALIZED.get(locale);
        }
    }

    public static String getString(String key) {
        return getString(key, Locale.getDefault());
    }

    public static String getString(String key, Locale locale) {
        // A null or empty text falls through to the key-derived fallback below.
        final String value = getLocalizedMessages(locale).get(key);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        // Returns the part after the last dot, e.g. "menu.file.open" gives "open"; a key without
        // dots is returned unchanged.
        final String[] keyParts = key.split(REGEX_SPLIT);
        return keyParts[keyParts.length - 1];
    }

    public static boolean contains(String key) {
        return contains(key, Locale.getDefault());
    }

    public static boolean contains(String key, Locale locale) {
       // True even when the stored text is empty, although getString then returns the key-derived
       // fallback instead.
       return getLocalizedMessages(locale).containsKey(key);
    }
}
