package org.pelterel.view.swing.elements;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.Commentable;

/**
 * A part of the analysis view whose comment is edited in the project's comment area once it is
 * clicked.
 */
public abstract class AbstractCommentable extends JPanel {

    private final Commentable element;

    protected AbstractCommentable(final ProjectControl project, final Commentable element) {
        super(new FlowLayout(FlowLayout.LEADING));
        this.element = element;
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent event) {
                dealWithComments(project, AbstractCommentable.this);
            }
        });
    }

    public Commentable getElement() {
        return this.element;
    }

    /**
     * Stores the comment being edited into its element, then shows the next element's comment
     * for editing (none for null).
     */
    public static void dealWithComments(final ProjectControl project, final AbstractCommentable next) {
        final JTextArea commentArea = project.getCommentArea();
        final Commentable edited = project.getCommentedElement();
        final Commentable nextElement = next == null ? null : next.getElement();
        project.setCommentedElement(nextElement);
        if (edited != null) {
            project.setComment(edited, commentArea.getText());
        }
        commentArea.setText(nextElement == null ? "" : nextElement.getComment());
        commentArea.setEnabled(nextElement != null);
        project.applyStandardFontSetting();
    }
}
