/*
 * Builds the analysis view from the project's Pericope and rebuilds it whenever the model
 * announces a change. Each proposition row has a check box whose state lives in the checked set
 * rather than in the widget, so checks survive a rebuild; the relate button hands the chosen type
 * to the project and then clears them. Relation rows are labelled by describe, whose numbers match
 * the check box numbers. The row of the element whose comment is being edited is framed.
 */
package org.pelterel.view.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.SemanticalRelationAdapter;
import org.pelterel.control.swing.MessageHandler;
import org.pelterel.control.swing.OptionControl;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.ModelChangeListener;
import org.pelterel.model.Pericope;
import org.pelterel.model.Proposition;
import org.pelterel.model.Relation;
import org.pelterel.view.swing.elements.AbstractCommentable;

/**
 * The analysis view: the numbered propositions in the origin font, each with a check box, then
 * the relations with their associates' roles; below, the relation types and the comment area.
 */
public final class SemanticalAnalysisPanel extends AbstractAnalysisPanel {

    /**
     * Prefix of the message keys; a relation type t is shown by the key with t appended.
     */
    private static final String RELATION_PREFIX = "Analysis.Semantical.Relation.";

    /**
     * Emptied and refilled by every repaintPericope.
     */
    private final Box pericopePanel = new Box(BoxLayout.PAGE_AXIS);

    /**
     * Proposition defines no equals, so checks are kept per object; stale ones are dropped in
     * repaintPericope.
     */
    private final Set<Proposition> checked = new HashSet<Proposition>();

    private final SemanticalRelationAdapter relationAdapter;

    /**
     * Returned by getModelChangeListener, so each model change rebuilds the view.
     */
    private final ModelChangeListener listener = new ModelChangeListener() {
        @Override
        public void modelChanged() {
            repaintPericope();
        }
    };

    public SemanticalAnalysisPanel(final ProjectControl project, final SemanticalRelationAdapter relationAdapter) {
        super(project, new BorderLayout());
        this.relationAdapter = relationAdapter;
        final JScrollPane scrollablePericope = new JScrollPane(this.pericopePanel);
        // A transparent viewport lets the pericope panel's own background, or none, show through.
        scrollablePericope.getViewport().setOpaque(false);
        this.add(scrollablePericope, BorderLayout.CENTER);

        // The key set is copied into a list so that a combo box index maps back to its key: names
        // are added in the same order, so selected index 2 gives types.get(2).
        final List<String> types = new ArrayList<String>(relationAdapter.getPossibleRelations().keySet());
        final JComboBox<String> typeBox = new JComboBox<String>();
        for (final String type : types) {
            typeBox.addItem(Messages.getString(RELATION_PREFIX + type));
        }
        final JButton relateButton = new JButton(Messages.getString("Analysis.Relate"));
        relateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                try {
                    project.relateCheckedPropositions(types.get(typeBox.getSelectedIndex()));
                    // Checks are cleared only after a successful relate and before the rebuild, so
                    // the new boxes come up unchecked; after an InternalHmxException they stay.
                    SemanticalAnalysisPanel.this.checked.clear();
                    repaintPericope();
                } catch (final InternalHmxException ex) {
                    MessageHandler.showException(ex);
                }
            }
        });
        final JPanel relationPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        relationPanel.add(typeBox);
        relationPanel.add(relateButton);
        final JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(relationPanel, BorderLayout.PAGE_START);
        final JScrollPane scrollableComment = new JScrollPane(project.getCommentArea());
        scrollableComment.setBorder(BorderFactory.createTitledBorder(Messages.getString("Analysis.Comment")));
        southPanel.add(scrollableComment, BorderLayout.CENTER);
        this.add(southPanel, BorderLayout.PAGE_END);
    }

    @Override
    protected ModelChangeListener getModelChangeListener() {
        return this.listener;
    }

    /**
     * @return the checked propositions in their order
     */
    public List<Proposition> getCheckedPropositions() {
        final List<Proposition> result = new ArrayList<Proposition>();
        // Walking the model rather than the set yields text order, e.g. checks on the third and
        // first proposition give first, then third.
        for (final Proposition proposition : getProject().getModelObject().getModel().getPropositions()) {
            if (this.checked.contains(proposition)) {
                result.add(proposition);
            }
        }
        return result;
    }

    /**
     * E.g. "Reason - Result: 1 (Reason), 2 (Result)", in the locale's texts.
     */
    public static String describe(final Relation relation, final Pericope pericope, final SemanticalRelationAdapter relationAdapter, final Locale locale) {
        final Map<String, String> roles = relationAdapter.getLocalizedRoles();
        final StringBuilder text = new StringBuilder(Messages.getString(RELATION_PREFIX + relation.getType(), locale)).append(':');
        for (int i = 0; i < relation.getAssociates().size(); i++) {
            // Numbers are list position plus one, matching the check box labels; an associate not
            // in the pericope would show as 0.
            text.append(i == 0 ? " " : ", ").append(pericope.getPropositions().indexOf(relation.getAssociates().get(i)) + 1);
            final String role = relation.getRoles().get(i);
            // A role missing from the localized map is shown by its raw key.
            text.append(" (").append(roles.containsKey(role) ? roles.get(role) : role).append(')');
        }
        return text.toString();
    }

    @Override
    public void repaintPericope() {
        final ProjectControl project = getProject();
        final Pericope pericope = project.getModelObject().getModel();
        // Proposition text uses the project's origin font, all other labels the standard size from
        // the options.
        final Font originFont = new Font(pericope.getFontName(), Font.PLAIN, pericope.getFontSize());
        final Font standardFont = new Font(Font.SANS_SERIF, Font.PLAIN, Options.getInstance().getStandardFontSize());
        final Color background = OptionControl.getColorSetting(OptionControl.BACKGROUND_COLOR, Color.WHITE);
        final Color relationColor = OptionControl.getColorSetting(OptionControl.RELATION_COLOR, OptionControl.DEFAULT_RELATION_COLOR);
        this.pericopePanel.removeAll();
        // A null background setting leaves the panel non-opaque, so what lies behind it shows.
        this.pericopePanel.setOpaque(background != null);
        this.pericopePanel.setBackground(background);
        // Drops checks of propositions no longer in the model, e.g. after a removal, so
        // getCheckedPropositions never returns them.
        this.checked.retainAll(pericope.getPropositions());
        for (int i = 0; i < pericope.getPropositions().size(); i++) {
            final Proposition proposition = pericope.getPropositions().get(i);
            final JCheckBox checkBox = new JCheckBox((i + 1) + ".", this.checked.contains(proposition));
            checkBox.setFont(standardFont);
            checkBox.setOpaque(false);
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    // Only the set is updated; no rebuild is needed since the box already shows
                    // its state.
                    if (checkBox.isSelected()) {
                        SemanticalAnalysisPanel.this.checked.add(proposition);
                    } else {
                        SemanticalAnalysisPanel.this.checked.remove(proposition);
                    }
                }
            });
            final JLabel text = new JLabel(proposition.getText());
            text.setFont(originFont);
            addElement(new AbstractCommentable(project, proposition) {
            }, checkBox, text);
        }
        for (final Relation relation : pericope.getRelations()) {
            final JLabel text = new JLabel(describe(relation, pericope, this.relationAdapter, Locale.getDefault()));
            text.setFont(standardFont);
            text.setForeground(relationColor);
            addElement(new AbstractCommentable(project, relation) {
            }, text);
        }
        // The glue takes the spare height so the rows stay at the top.
        this.pericopePanel.add(Box.createVerticalGlue());
        // Revalidate is needed because the children were replaced; repaint then draws the new
        // layout.
        this.pericopePanel.revalidate();
        this.pericopePanel.repaint();
    }

    /**
     * Adds a row of the view; the element whose comment is edited is framed.
     */
    private void addElement(final AbstractCommentable element, final JComponent... parts) {
        element.setOpaque(false);
        element.setAlignmentX(LEFT_ALIGNMENT);
        // Identity comparison picks the commented element; the empty border is one pixel on each
        // side like the grey line, so rows keep their size when the frame moves.
        element.setBorder(element.getElement() == getProject().getCommentedElement()
                ? BorderFactory.createLineBorder(Color.GRAY) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
        for (final JComponent part : parts) {
            element.add(part);
        }
        // Caps the height at the preferred height so the page-axis box does not stretch a row,
        // while the width may grow freely.
        element.setMaximumSize(new Dimension(Integer.MAX_VALUE, element.getPreferredSize().height));
        this.pericopePanel.add(element);
    }
}
