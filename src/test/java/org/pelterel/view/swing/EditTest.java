/*
 * Exercises editing of an analysed project through the client's menus and the analysis panel's
 * components. It covers removing and adding propositions, relating, comment editing, project info,
 * and undo and redo up to the limit. Each test starts its own client through analyse and keeps it
 * and the project in fields for the helpers. Propositions are addressed by 1-based number, taken
 * as the order of check boxes found in the content pane. The tests use menu 1 as the edit menu:
 * item 0 is undo, item 1 redo, and item 3 a submenu whose item 0 adds text and item 1 removes.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pelterel.view.swing.ClientFixture.find;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.RepaintManager;

import org.junit.Test;
import org.pelterel.control.Messages;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.Pericope;
import org.pelterel.model.Proposition;
import org.pelterel.model.Relation;
import org.pelterel.view.swing.elements.AbstractCommentable;

public class EditTest {

    /**
     * Set by analyse, which every test calls first.
     */
    private HmxClient client;

    private ProjectControl project;

    /**
     * A new client is started on each call, so no state from earlier tests is carried over.
     */
    private ProjectControl analyse(final String text) throws Exception {
        this.client = start();
        this.project = ClientFixture.analyse(this.client, text);
        return this.project;
    }

    /**
     * Returns the live model, so assertions see the state after the latest event-thread action.
     */
    private Pericope pericope() {
        return this.project.getModelObject().getModel();
    }

    private JMenu editMenu() {
        return this.client.getFrame().getJMenuBar().getMenu(1);
    }

    /**
     * Checks the propositions of the given numbers and presses the relate button with the type.
     */
    private void relate(final String typeKey, final int... numbers) throws Exception {
        // Checking, choosing the type and clicking run in one event-thread call, so they act on
        // the same panel.
        onEdt(() -> {
            check(numbers);
            // The first combo box is the relation type; it is selected by its localized label, the
            // message "Analysis.Semantical.Relation." plus typeKey, e.g.
            // "Analysis.Semantical.Relation.Reason".
            final JComboBox<?> typeBox = find(this.project.getContentPane(), JComboBox.class).get(0);
            typeBox.setSelectedItem(Messages.getString("Analysis.Semantical.Relation." + typeKey));
            for (final JButton button : find(this.project.getContentPane(), JButton.class)) {
                if (button.getText().equals(Messages.getString("Analysis.Relate"))) {
                    button.doClick();
                }
            }
            return null;
        });
    }

    /**
     * doClick toggles, so naming the same number twice leaves that box unchecked; number 1 maps to
     * index 0.
     */
    private void check(final int... numbers) {
        final List<JCheckBox> boxes = find(this.project.getContentPane(), JCheckBox.class);
        for (final int number : numbers) {
            boxes.get(number - 1).doClick();
        }
    }

    private List<String> texts() {
        final List<String> texts = new ArrayList<String>();
        for (final Proposition proposition : pericope().getPropositions()) {
            texts.add(proposition.getText());
        }
        return texts;
    }

    @Test
    public void removeTakesTheCheckedPropositionsWithTheirRelations() throws Exception {
        analyse("a\nb\nc");
        relate("Reason", 1, 2);
        onEdt(() -> {
            // Opens the second commentable element for editing before the removal, so the removal
            // must also clear the comment area.
            AbstractCommentable.dealWithComments(this.project, find(this.project.getContentPane(), AbstractCommentable.class).get(1));
            check(2);
            ((JMenu) editMenu().getItem(3)).getItem(1).doClick();
            return null;
        });
        // Removing proposition 2 leaves a and c, and the relation between 1 and 2 goes with it.
        assertEquals(Arrays.asList("a", "c"), texts());
        assertFalse(this.project.getCommentArea().isEnabled());
        assertTrue(pericope().getRelations().isEmpty());
        // The panel is rebuilt with one check box for each remaining proposition.
        assertEquals(2, find(this.project.getContentPane(), JCheckBox.class).size());
    }

    @Test
    public void addTextAppendsTheNewLinesInTheProjectsLanguage() throws Exception {
        analyse("a");
        // Adding text switches the project back to a text input panel, whose language box is
        // disabled because the project already holds a proposition.
        final TextInputPanel input = onEdt(() -> {
            ((JMenu) editMenu().getItem(3)).getItem(0).doClick();
            return (TextInputPanel) this.project.getContentPane();
        });
        assertFalse(input.languageBox.isEnabled());
        onEdt(() -> {
            // The blank line between b and c must not become a proposition: three texts are
            // expected in the end.
            input.textArea.setText("b\n\nc");
            input.startButton.doClick();
            // the whole window is repainted for the analysis view that comes back
            assertFalse(RepaintManager.currentManager(input).getDirtyRegion((JComponent) this.client.getFrame().getContentPane()).isEmpty());
            return null;
        });
        assertFalse(this.project.isInTextInputMode());
        assertEquals(Arrays.asList("a", "b", "c"), texts());
    }

    @Test
    public void relateGivesEachCheckedPropositionTheRoleOfItsPlace() throws Exception {
        analyse("a\nb\nc\nd");
        // Propositions 1, 2 and 4 are checked, and proposition 3 is skipped.
        relate("Purpose", 1, 2, 4);
        final Relation relation = pericope().getRelations().get(0);
        assertEquals("Purpose", relation.getType());
        assertEquals(Arrays.asList("a", "b", "d"), Arrays.asList(relation.getAssociates().get(0).getText(),
                relation.getAssociates().get(1).getText(), relation.getAssociates().get(2).getText()));
        // The first associate takes the relation's first role, Action, and every later one takes
        // Purpose.
        assertEquals(Arrays.asList("Action", "Purpose", "Purpose"), relation.getRoles());
        boolean shown = false;
        for (final JLabel label : find(this.project.getContentPane(), JLabel.class)) {
            // The label lists the propositions by their numbers in the text, 1, 2 and 4, not by
            // their places in the relation.
            shown |= label.getText().equals("Action - Purpose: 1 (Action), 2 (Purpose), 4 (Purpose)");
        }
        assertTrue(shown);
        // Relating clears the checks, so the next relation starts from none.
        assertTrue(((SemanticalAnalysisPanel) this.project.getContentPane()).getCheckedPropositions().isEmpty());
    }

    @Test
    public void anEditedCommentIsStoredWhenAnotherElementOrNoneIsSelected() throws Exception {
        analyse("a\nb");
        onEdt(() -> {
            final List<AbstractCommentable> elements = find(this.project.getContentPane(), AbstractCommentable.class);
            // Starting with the first proposition, text typed into the comment area belongs to it
            // until another element is chosen.
            AbstractCommentable.dealWithComments(this.project, elements.get(0));
            this.project.getCommentArea().setText("first");
            AbstractCommentable.dealWithComments(this.project, elements.get(1));
            // Switching stores "first" and shows the second element's comment, which is still
            // empty in a new project.
            assertEquals("", this.project.getCommentArea().getText());
            this.project.getCommentArea().setText("second");
            // Passing null stores "second" and disables the area, as the model and the area checks
            // below confirm.
            AbstractCommentable.dealWithComments(this.project, null);
            return null;
        });
        assertEquals("first", pericope().getPropositions().get(0).getComment());
        assertEquals("second", pericope().getPropositions().get(1).getComment());
        assertFalse(this.project.getCommentArea().isEnabled());
    }

    @Test
    public void projectInfoTitleShowsInTheWindowTitle() throws Exception {
        analyse("a");
        onEdt(() -> {
            // The arguments are taken here as title, author and a third value; the title must show
            // after " - " in the window title.
            this.project.changeInfo("Prologue", "Bob", "John 1");
            return null;
        });
        assertEquals("Bob", this.project.getModelObject().getAuthor());
        assertTrue(this.client.getFrame().getTitle().endsWith(" - Prologue"));
    }

    @Test
    public void undoAndRedoFollowTheChangesUpToTheLimit() throws Exception {
        // The limit is set before the client starts, and the test then makes three changes: two
        // relations and an info change.
        ClientFixture.options().setProperty("Undo.Limit", "2");
        analyse("a\nb\nc");
        relate("Reason", 1, 2);
        relate("Addition", 2, 3);
        onEdt(() -> {
            this.project.changeInfo("T", "", "");
            return null;
        });
        assertTrue(editMenu().getItem(0).isEnabled());
        // Redo is off until something has been undone.
        assertFalse(editMenu().getItem(1).isEnabled());

        onEdt(() -> {
            // A comment is open while undoing, and undo must close it, as the disabled area shows.
            AbstractCommentable.dealWithComments(this.project, find(this.project.getContentPane(), AbstractCommentable.class).get(0));
            editMenu().getItem(0).doClick();
            editMenu().getItem(0).doClick();
            return null;
        });
        // Two undos revert the info change and the second relation. With a limit of 2 the first
        // relation cannot be undone, so undo is then disabled.
        assertEquals(1, pericope().getRelations().size());
        assertFalse(this.project.getCommentArea().isEnabled());
        assertEquals("", this.project.getModelObject().getTitle());
        assertFalse(editMenu().getItem(0).isEnabled());
        assertTrue(editMenu().getItem(1).isEnabled());

        onEdt(() -> {
            editMenu().getItem(1).doClick();
            return null;
        });
        assertEquals(2, pericope().getRelations().size());
        // Redo brings the second relation back, and the rebuilt panel still shows one check box
        // for each of the three propositions.
        assertEquals(3, find(this.project.getContentPane(), JCheckBox.class).size());
    }
}
