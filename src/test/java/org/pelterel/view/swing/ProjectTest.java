/*
 * Drives the Swing client through a project's life: creating one from the File menu, analysing
 * typed text into propositions, redrawing the analysis view on model changes, renumbering the
 * Window menu when a project closes, quitting with the window bounds written to the user's
 * properties file, showing the help page, and looking up texts. Each test starts its own client
 * and works on the Swing thread through onEdt before asserting.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pelterel.view.swing.ClientFixture.analyse;
import static org.pelterel.view.swing.ClientFixture.find;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelterel.control.Messages;
import org.pelterel.control.swing.HelpControl;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.Proposition;

public class ProjectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newProjectTurnsEachNonEmptyLineIntoAPropositionAndFlagsTheChange() throws Exception {
        // Set before start, so a new project takes "Ann" as its author.
        ClientFixture.options().setProperty("ProjectInfo.DefaultAuthor", "Ann");
        final HmxClient client = start();
        onEdt(() -> {
            // The first item of the File menu creates a new project, raising the count from one to
            // two.
            client.getFrame().getJMenuBar().getMenu(0).getItem(0).doClick();
            return null;
        });
        assertEquals(2, client.openProjects.size());
        // The Window menu has three fixed items before the project entries, so item 4 is the
        // second project, numbered "2.".
        assertEquals("2. " + Messages.getString("Project.New"), client.getFrame().getJMenuBar().getMenu(3).getItem(4).getText());
        assertTrue(client.getActiveProject().isInTextInputMode());

        // Blank lines are dropped and each line is trimmed: "en arche", "  kai logos " and "en"
        // give three propositions, with "kai logos" at index 1.
        final ProjectControl project = analyse(client, "en arche\n\n  kai logos \nen");
        assertFalse(project.isInTextInputMode());
        assertEquals(3, project.getModelObject().getModel().getPropositions().size());
        assertEquals("kai logos", project.getModelObject().getModel().getPropositions().get(1).getText());
        assertEquals("Ann", project.getModelObject().getAuthor());
        // The analysis view shows one check box per proposition.
        assertEquals(3, find(project.getContentPane(), JCheckBox.class).size());
        // A leading "*" on the tab and frame titles marks unsaved changes.
        assertEquals("*" + project, client.tabStack.getTitleAt(1));
        assertTrue(client.getFrame().getTitle().startsWith("*"));
    }

    @Test
    public void analysisViewRepaintsOnEveryModelChange() throws Exception {
        final ProjectControl project = analyse(start(), "a\nb");
        onEdt(() -> {
            // The proposition is added straight to the model's list; firing the change makes the
            // view rebuild, so three check boxes appear.
            project.getModelObject().getModel().getPropositions().add(new Proposition("c"));
            project.getModelObject().getModel().fireModelChanged();
            return null;
        });
        assertEquals(3, find(project.getContentPane(), JCheckBox.class).size());
    }

    @Test
    public void closingTheFirstProjectRenumbersTheOthersWindowEntry() throws Exception {
        final HmxClient client = start();
        final File target = new File(this.folder.getRoot(), "second.hmx");
        onEdt(() -> {
            final ProjectControl first = client.getActiveProject();
            client.addProject(ProjectControl.newProject(client));
            // With the first project closed, the remaining one moves to entry "1.".
            assertTrue(client.closeProject(first));
            // Saving names the project after its file, which both the menu entry and the tab show.
            client.getActiveProject().saveProjectTo(target);
            return null;
        });
        final JMenu windowMenu = client.getFrame().getJMenuBar().getMenu(3);
        // Three fixed items plus one project entry.
        assertEquals(4, windowMenu.getItemCount());
        assertEquals("1. second.hmx", windowMenu.getItem(3).getText());
        assertEquals("second.hmx", client.tabStack.getTitleAt(0));
    }

    @Test
    public void exitClosesEveryProjectAndStoresTheWindowBounds() throws Exception {
        final HmxClient client = start();
        assertTrue(onEdt(() -> {
            client.addProject(ProjectControl.newProject(client));
            client.getFrame().setBounds(40, 50, 640, 480);
            // quit returns true once every project is closed, and it disposes the frame.
            return client.quit();
        }));
        assertTrue(client.openProjects.isEmpty());
        assertFalse(client.getFrame().isDisplayable());
        final Properties stored = new Properties();
        // The bounds set above are read back from the properties file in the user's home: width
        // 640 and y position 50.
        try (InputStream input = new FileInputStream(new File(System.getProperty("user.home"), ".pelterel.properties"))) {
            stored.load(input);
        }
        assertEquals("640", stored.getProperty("Window.Width"));
        assertEquals("50", stored.getProperty("Window.PosY"));
    }

    @Test
    public void helpContentsShowTheShippedPage() throws Exception {
        final HmxClient client = start();
        final JDialog help = onEdt(() -> HelpControl.showHelpContents(client.getFrame()));
        assertTrue(help.isVisible());
        // The help dialog shows the page in its first editor pane.
        final JEditorPane page = find(help.getContentPane(), JEditorPane.class).get(0);
        // the page loads in the background
        assertTrue(ClientFixture.await(() -> page.getDocument().getLength() > 0));
        assertTrue(page.getDocument().getText(0, page.getDocument().getLength()).contains("Start analysis"));
    }

    @Test
    public void textsComeFromTheMessagesFileAndAMissingKeyShowsItsLastPart() throws Exception {
        assertEquals("File", start().getFrame().getJMenuBar().getMenu(0).getText());
        // For a missing key the text after the last dot is returned, so "No.Such.Part" gives
        // "Part".
        assertEquals("Part", Messages.getString("No.Such.Part"));
        // a broken file for a language gives the default texts
        final File broken = new File(new File(Messages.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(),
                "lang/messages_zz.xml");
        // The file is cut off inside a tag, so it cannot be parsed.
        Files.writeString(broken.toPath(), "<messages><entry");
        try {
            assertEquals("File", Messages.getString("Client.MenuBar.File", new Locale("zz")));
        } finally {
            // Deleting in finally keeps the broken file from affecting other runs.
            broken.delete();
        }
    }
}
