package org.pelterel.model;

/**
 * A part of the analysis that carries a comment.
 */
public abstract class Commentable {

    private String comment = "";

    public String getComment() {
        return this.comment;
    }

    public void setComment(final String comment) {
        this.comment = comment == null ? "" : comment;
    }
}
