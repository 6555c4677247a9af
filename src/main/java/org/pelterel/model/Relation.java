/*
 * Holds a fixed relation type and two lists read by position: the associate at index i plays the
 * role at index i.
 */
package org.pelterel.model;

import java.util.List;

/**
 * A semantical relation of a type between propositions, each with its role.
 */
public final class Relation extends Commentable {

    private final String type;

    private final List<Proposition> associates;

    private final List<String> roles;

    public Relation(final String type, final List<Proposition> associates, final List<String> roles) {
        this.type = type;
        // Both lists are kept as given, not copied, so later changes to them show here.
        this.associates = associates;
        this.roles = roles;
    }

    public String getType() {
        return this.type;
    }

    public List<Proposition> getAssociates() {
        return this.associates;
    }

    public List<String> getRoles() {
        return this.roles;
    }
}
