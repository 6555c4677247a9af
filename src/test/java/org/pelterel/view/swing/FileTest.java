/*
 * Round-trips projects through the hmx file format and covers saving and reopening, rejecting
 * broken files, and merging one project into another. fullProject fills a project with two
 * propositions, a comment holding a line break and XML special characters, a relation and project
 * info. A round trip therefore has to preserve escaping and cross-references. state serializes the
 * model object's element to XML text, so two projects compare equal only when everything written
 * to the file matches.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.pelterel.view.swing.ClientFixture.analyse;
import static org.pelterel.view.swing.ClientFixture.find;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;

import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.Pericope;
import org.pelterel.model.Proposition;
import org.pelterel.model.Relation;

public class FileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A project with two propositions, a relation, comments and project info.
     */
    private static ProjectControl fullProject(final HmxClient client, final String first, final String second) throws Exception {
        final ProjectControl project = analyse(client, first + "\n" + second);
        onEdt(() -> {
            final Pericope pericope = project.getModelObject().getModel();
            // The newline, ampersand and angle brackets make the saved XML depend on escaping.
            pericope.getPropositions().get(0).setComment("line\nbreak & <tag>");
            // The associates are a copy of the proposition list, so the relation does not share
            // the model's own list.
            pericope.getRelations().add(new Relation("Reason", new ArrayList<Proposition>(pericope.getPropositions()), Arrays.asList("Reason", "Result")));
            project.changeInfo("Title", "Author", "Comment");
            return null;
        });
        return project;
    }

    private static String state(final ProjectControl project) {
        return new XMLOutputter().outputString(project.getModelObject().toElement());
    }

    @Test
    public void saveAndOpenKeepEverythingTheProjectHolds() throws Exception {
        final HmxClient client = start();
        final ProjectControl project = fullProject(client, "en arche", "kai logos");
        final File file = new File(this.folder.getRoot(), "round.hmx");
        onEdt(() -> {
            // saveProject returns false for a project that has no file yet; saveProjectTo then
            // writes to the given file.
            assertFalse(project.saveProject());
            project.saveProjectTo(file);
            return null;
        });
        assertTrue(project.isSaved());
        // After saving, the tab is titled with the file name, and the window title has no leading
        // "*".
        assertEquals("round.hmx", client.tabStack.getTitleAt(0));
        assertFalse(client.getFrame().getTitle().startsWith("*"));

        // Opening adds a second project beside the first, in analysis mode, with the same
        // serialized state.
        final ProjectControl opened = onEdt(() -> client.openFile(file));
        assertEquals(2, client.openProjects.size());
        assertFalse(opened.isInTextInputMode());
        assertEquals(state(project), state(opened));
        assertEquals(2, find(opened.getContentPane(), JCheckBox.class).size());
    }

    @Test
    public void aBrokenFileOpensNothing() throws Exception {
        final HmxClient client = start();
        final File broken = this.folder.newFile("broken.hmx");
        // A relation whose associate index 7 points past the propositions must be rejected with
        // the localized Error.Open.Broken message.
        Files.writeString(broken.toPath(), "<analysis language=\"Greek\" size=\"14\"><relation><associate index=\"7\"/></relation></analysis>");
        try {
            ProjectControl.openProject(client, broken);
            fail();
        } catch (final InternalHmxException ex) {
            assertEquals(Messages.getString("Error.Open.Broken"), ex.getLocalizedMessage());
        }
        // Content that is not XML at all must also throw, and no project may be added; only the
        // client's initial project stays open.
        Files.writeString(broken.toPath(), "no xml");
        try {
            ProjectControl.openProject(client, broken);
            fail();
        } catch (final InternalHmxException ex) {
            assertEquals(1, client.openProjects.size());
        }
    }

    @Test
    public void mergeAppendsTheOtherProjectAsOneChange() throws Exception {
        final HmxClient client = start();
        final File other = new File(this.folder.getRoot(), "other.hmx");
        onEdt(() -> {
            // The other project is saved first, then a new empty project is added, which analyse
            // below takes as the active project.
            fullProject(client, "c", "d").saveProjectTo(other);
            client.addProject(ProjectControl.newProject(client));
            return null;
        });
        final ProjectControl project = analyse(client, "a\nb");
        onEdt(() -> {
            // Merging appends c and d after a and b, so they land at places 2 and 3.
            project.mergeWithOtherProject(other);
            return null;
        });
        final Pericope pericope = project.getModelObject().getModel();
        assertEquals(4, pericope.getPropositions().size());
        assertEquals("c", pericope.getPropositions().get(2).getText());
        // The merged relation must point at the appended propositions of this project, not at
        // those of the other file.
        assertEquals(pericope.getPropositions().subList(2, 4), pericope.getRelations().get(0).getAssociates());
        assertEquals(4, find(project.getContentPane(), JCheckBox.class).size());
        onEdt(() -> {
            // A single undo removes the whole merge and leaves the two original propositions.
            project.undo();
            return null;
        });
        assertEquals(2, project.getModelObject().getModel().getPropositions().size());
    }
}
