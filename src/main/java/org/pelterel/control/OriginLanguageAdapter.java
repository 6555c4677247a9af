package org.pelterel.control;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An origin language described in the messages file: {@code OriginLanguage.<key>} is its name and
 * {@code OriginLanguage.<key>.Fonts} its recommended fonts, separated by semicolons.
 */
public final class OriginLanguageAdapter {

    private static final String PREFIX = "OriginLanguage.";

    private final String key;

    private final Locale locale;

    public OriginLanguageAdapter(final String key, final Locale locale) throws InternalHmxException {
        if (!Messages.contains(PREFIX + key, locale)) {
            throw new InternalHmxException(".OriginLanguage.Unknown", null);
        }
        this.key = key;
        this.locale = locale;
    }

    public String getLanguageKey() {
        return this.key;
    }

    public List<String> getRecommendFonts() {
        return Arrays.asList(Messages.getString(PREFIX + this.key + ".Fonts", this.locale).split("[;]"));
    }

    @Override
    public String toString() {
        return Messages.getString(PREFIX + this.key, this.locale);
    }
}
