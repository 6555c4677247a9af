package org.pelterel.control;

/**
 * An error of the program whose text comes from the messages file: the key starts with a dot and
 * names the text {@code "Error" + key}, e.g. ".Export.RasterSVG" shows "Error.Export.RasterSVG".
 */
public class InternalHmxException extends Exception {

    private final String key;

    public InternalHmxException(final String key, final Throwable cause) {
        super(key, cause);
        this.key = key;
    }

    @Override
    public String getLocalizedMessage() {
        return Messages.getString("Error" + this.key);
    }
}
