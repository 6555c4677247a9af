package org.pelterel.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The semantical relation types of the messages file: {@code Analysis.Semantical.Relations} lists
 * the types, {@code Analysis.Semantical.Relation.<type>.Roles} the roles of each type's associates
 * (the last role serves every further associate) and {@code Analysis.Semantical.Role.<role>} a
 * role's name.
 */
public final class SemanticalRelationAdapter {

    private static final String SEPARATOR = "[;]";

    private final Locale locale;

    private Map<String, List<String>> possibleRelations = null;

    private Map<String, String> localizedRoles = null;

    public SemanticalRelationAdapter(final Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the relation types (in the order of the messages file) with their role keys
     */
    public synchronized Map<String, List<String>> getPossibleRelations() {
        if (this.possibleRelations == null) {
            this.possibleRelations = new LinkedHashMap<String, List<String>>();
            for (final String type : Messages.getString("Analysis.Semantical.Relations", this.locale).split(SEPARATOR)) {
                this.possibleRelations.put(type, Arrays.asList(Messages.getString("Analysis.Semantical.Relation." + type + ".Roles", this.locale).split(SEPARATOR)));
            }
        }
        return this.possibleRelations;
    }

    /**
     * @return every role key of the possible relations with its localized name
     */
    public synchronized Map<String, String> getLocalizedRoles() {
        if (this.localizedRoles == null) {
            this.localizedRoles = new HashMap<String, String>();
            for (final List<String> roles : getPossibleRelations().values()) {
                for (final String role : roles) {
                    this.localizedRoles.put(role, Messages.getString("Analysis.Semantical.Role." + role, this.locale));
                }
            }
        }
        return this.localizedRoles;
    }
}
