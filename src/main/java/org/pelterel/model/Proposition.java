package org.pelterel.model;

/**
 * One line of the origin text.
 */
public final class Proposition extends Commentable {

    private final String text;

    public Proposition(final String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
