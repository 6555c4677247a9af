package org.pelterel.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The analysed text: its origin language and font, its propositions and their relations. Every
 * change is announced to the {@link ModelChangeListener}s by {@link #fireModelChanged()}.
 */
public final class Pericope {

    private final List<ModelChangeListener> listeners = new CopyOnWriteArrayList<ModelChangeListener>();

    final List<Proposition> propositions = new ArrayList<Proposition>();

    final List<Relation> relations = new ArrayList<Relation>();

    String languageKey = "";

    String fontName = "";

    int fontSize = 14;

    public void addModelChangeListener(final ModelChangeListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeModelChangeListener(final ModelChangeListener listener) {
        this.listeners.remove(listener);
    }

    public void fireModelChanged() {
        for (final ModelChangeListener listener : this.listeners) {
            listener.modelChanged();
        }
    }

    public List<Proposition> getPropositions() {
        return this.propositions;
    }

    public List<Relation> getRelations() {
        return this.relations;
    }

    public String getLanguageKey() {
        return this.languageKey;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setOriginLanguage(final String languageKey, final String fontName, final int fontSize) {
        this.languageKey = languageKey;
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    /**
     * Appends a proposition for each non-empty line of the text.
     */
    public void addText(final String text) {
        for (final String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                this.propositions.add(new Proposition(line.trim()));
            }
        }
    }

    /**
     * Appends the propositions and relations of the other pericope.
     */
    public void append(final Pericope other) {
        this.propositions.addAll(other.propositions);
        this.relations.addAll(other.relations);
    }

    /**
     * Removes the propositions and every relation that names one of them.
     */
    public void removePropositions(final List<Proposition> removed) {
        this.propositions.removeAll(removed);
        for (final Relation relation : new ArrayList<Relation>(this.relations)) {
            for (final Proposition associate : relation.getAssociates()) {
                if (removed.contains(associate)) {
                    this.relations.remove(relation);
                    break;
                }
            }
        }
    }
}
