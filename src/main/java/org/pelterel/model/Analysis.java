/*
 * Holds a project's title, author and comment together with one Pericope, and turns all of it into
 * a JDOM element and back. toElement writes the info and font as attributes, then one proposition
 * element per proposition and one relation element per relation, whose associates point to
 * propositions by list position; load reads that same shape back. The Pericope object is never
 * replaced, only its lists are refilled, so whatever is attached to it stays.
 */
package org.pelterel.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A project: title, author and comment of the analysis of one {@link Pericope}. Its whole state
 * is written to and read from a JDOM element, which the project file, the undo history and the
 * network share.
 */
public final class Analysis extends Commentable {

    /**
     * Name of the root element; load rejects an element of any other name.
     */
    private static final String ROOT = "analysis";

    private final Pericope model = new Pericope();

    private String title = "";

    private String author = "";

    public Pericope getModel() {
        return this.model;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setInfo(final String title, final String author, final String comment) {
        this.title = title;
        this.author = author;
        setComment(comment);
    }

    public Element toElement() {
        final Element root = new Element(ROOT);
        root.setAttribute("title", this.title);
        root.setAttribute("author", this.author);
        root.setAttribute("language", this.model.languageKey);
        root.setAttribute("font", this.model.fontName);
        // The size is written as a decimal string, and load fails unless it parses back to an int.
        root.setAttribute("size", Integer.toString(this.model.fontSize));
        root.addContent(new Element("comment").setText(getComment()));
        // Propositions are written in list order, and that order is what every associate's index
        // attribute counts in.
        for (final Proposition proposition : this.model.propositions) {
            root.addContent(new Element("proposition").addContent(new Element("text").setText(proposition.getText()))
                    .addContent(new Element("comment").setText(proposition.getComment())));
        }
        for (final Relation relation : this.model.relations) {
            final Element relationElement = new Element("relation").setAttribute("type", relation.getType());
            // Roles are read by the same position as associates, so a relation needs at least as
            // many roles as associates; if the second and fourth propositions are associates their
            // indexes become 1 and 3, and one missing from the list is written as -1, which load
            // rejects.
            for (int i = 0; i < relation.getAssociates().size(); i++) {
                relationElement.addContent(new Element("associate")
                        .setAttribute("index", Integer.toString(this.model.propositions.indexOf(relation.getAssociates().get(i))))
                        .setAttribute("role", relation.getRoles().get(i)));
            }
            root.addContent(relationElement.addContent(new Element("comment").setText(relation.getComment())));
        }
        return root;
    }

    /**
     * Replaces the whole state by the element's, keeping the listeners. Nothing changes when the
     * element is no analysis.
     *
     * @throws IllegalArgumentException
     *             if the element is no analysis, or names a proposition it does not hold
     */
    public void load(final Element root) {
        // A missing language attribute also counts as no analysis.
        if (!ROOT.equals(root.getName()) || root.getAttributeValue("language") == null) {
            throw new IllegalArgumentException(root.getName());
        }
        // Everything is first built in local lists, so an exception before the final assignments
        // leaves the current state as it was.
        final List<Proposition> propositions = new ArrayList<Proposition>();
        for (final Object child : root.getChildren("proposition")) {
            final Proposition proposition = new Proposition(((Element) child).getChildText("text"));
            proposition.setComment(((Element) child).getChildText("comment"));
            propositions.add(proposition);
        }
        final List<Relation> relations = new ArrayList<Relation>();
        for (final Object child : root.getChildren("relation")) {
            final List<Proposition> associates = new ArrayList<Proposition>();
            final List<String> roles = new ArrayList<String>();
            for (final Object associate : ((Element) child).getChildren("associate")) {
                try {
                    // All propositions are read before any relation, so the index refers to them
                    // whatever their order among the children.
                    associates.add(propositions.get(Integer.parseInt(((Element) associate).getAttributeValue("index"))));
                } catch (final RuntimeException ex) {
                    throw new IllegalArgumentException(ex);
                }
                roles.add(((Element) associate).getAttributeValue("role"));
            }
            final Relation relation = new Relation(((Element) child).getAttributeValue("type"), associates, roles);
            relation.setComment(((Element) child).getChildText("comment"));
            relations.add(relation);
        }
        int fontSize;
        try {
            fontSize = Integer.parseInt(root.getAttributeValue("size"));
        } catch (final NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
        // An absent title or author becomes empty, and an absent comment becomes empty in
        // setComment.
        setInfo(root.getAttributeValue("title", ""), root.getAttributeValue("author", ""), root.getChildText("comment"));
        this.model.setOriginLanguage(root.getAttributeValue("language"), root.getAttributeValue("font"), fontSize);
        // The lists are refilled in place rather than replaced, and load itself tells no listener
        // of the change.
        this.model.propositions.clear();
        this.model.propositions.addAll(propositions);
        this.model.relations.clear();
        this.model.relations.addAll(relations);
    }
}
