package org.pelterel.model;

/**
 * Is told of every change of a {@link Pericope}.
 */
public interface ModelChangeListener {

    void modelChanged();
}
