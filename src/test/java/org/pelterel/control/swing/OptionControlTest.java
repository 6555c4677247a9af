/*
 * Drives OptionControl's preference dialog through its components on the event thread. The tests
 * check what Ok, Cancel and the font-size menu steps write to the shared Options and to the
 * properties file in the user's home. The choose helper queues setVisible with invokeLater and
 * then polls with await, so the test thread never waits inside setVisible itself. After a button
 * is clicked it polls again until the dialog has closed. Since Options is a single shared
 * instance, each test sets or reads the properties it needs itself rather than relying on another
 * test's changes.
 */
package org.pelterel.control.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.pelterel.view.swing.ClientFixture.analyse;
import static org.pelterel.view.swing.ClientFixture.await;
import static org.pelterel.view.swing.ClientFixture.find;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.options;
import static org.pelterel.view.swing.ClientFixture.start;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.pelterel.control.Messages;
import org.pelterel.view.swing.HmxClient;

public class OptionControlTest {

    /**
     * The file read back to prove that settings reached the disk; ClientFixture deletes the same
     * path before the tests run.
     */
    private static final File STORED = new File(System.getProperty("user.home"), ".pelterel.properties");

    /**
     * Opens the preference dialog, types the default author, shows the colours and presses the button.
     */
    private static OptionControl choose(final HmxClient client, final String author, final String buttonKey) throws Exception {
        // OptionControl is built on the event thread, as all Swing components here are.
        final OptionControl options = onEdt(() -> new OptionControl(client));
        SwingUtilities.invokeLater(() -> options.dialog.setVisible(true));
        assertTrue(await(() -> options.dialog.isShowing()));
        // The first tabbed pane in the dialog; index 1 must be the View tab, as asserted below.
        final JTabbedPane tabs = onEdt(() -> find(options.dialog.getContentPane(), JTabbedPane.class).get(0));
        onEdt(() -> {
            assertEquals(Messages.getString("Preferences.View"), tabs.getTitleAt(1));
            // The first text field found anywhere under the tabs is taken as the default-author
            // field.
            find(tabs, JTextField.class).get(0).setText(author);
            tabs.setSelectedIndex(1);
            return null;
        });
        onEdt(() -> {
            // Every button whose text equals the localized label of buttonKey is clicked, so the
            // key must match the label exactly.
            for (final JButton button : find(options.dialog.getContentPane(), JButton.class)) {
                if (button.getText().equals(Messages.getString(buttonKey))) {
                    button.doClick();
                }
            }
            return null;
        });
        // The click must close the dialog; await gives up after five seconds and the assertion
        // then fails.
        assertTrue(await(() -> !options.dialog.isShowing()));
        return options;
    }

    @Test
    public void okStoresTheChosenSettingsAndANewProjectTakesThem() throws Exception {
        final HmxClient client = start();
        choose(client, "Zoe", "Ok");
        assertEquals("Zoe", options().getProperty("ProjectInfo.DefaultAuthor"));
        // The language was not touched in the dialog, yet Ok must still store it, as "Greek" here.
        assertEquals("Greek", options().getProperty("TextInput.DefaultOriginLanguage"));
        // Colours are stored as the decimal string of the ARGB int, so the default relation colour
        // is compared through getRGB.
        assertEquals(Integer.toString(OptionControl.DEFAULT_RELATION_COLOR.getRGB()), options().getProperty(OptionControl.RELATION_COLOR));
        assertTrue(Files.readString(STORED.toPath()).contains("ProjectInfo.DefaultAuthor=Zoe"));

        onEdt(() -> {
            // Clicks the first item of the first menu, which the test relies on to open a new
            // project; analyse then works on the client's active project.
            client.getFrame().getJMenuBar().getMenu(0).getItem(0).doClick();
            return null;
        });
        assertEquals("Zoe", analyse(client, "a").getModelObject().getAuthor());
    }

    @Test
    public void aClearedUndoLimitOrLanguageSelectionLeavesTheAnalysisPanelWorking() throws Exception {
        final OptionControl options = onEdt(() -> new OptionControl(start()));
        SwingUtilities.invokeLater(() -> options.dialog.setVisible(true));
        assertTrue(await(() -> options.dialog.isShowing()));
        final JTabbedPane tabs = onEdt(() -> find(options.dialog.getContentPane(), JTabbedPane.class).get(0));
        // Tab 0 holds the analysis settings, and the second text field inside it is the undo
        // limit.
        final Container analysis = (Container) tabs.getComponentAt(0);
        final JTextField undoLimit = find(analysis, JTextField.class).get(1);
        // Both the language list selection and the undo-limit field are emptied, then the tab is
        // switched away and back.
        onEdt(() -> {
            find(analysis, JList.class).get(0).clearSelection();
            undoLimit.setText("");
            tabs.setSelectedIndex(1);
            return null;
        });
        onEdt(() -> {
            tabs.setSelectedIndex(0);
            return null;
        });
        // After the round trip the emptied field must read 3 again.
        assertEquals("3", onEdt(() -> undoLimit.getText()));
    }

    @Test
    public void cancelDropsTheChosenSettings() throws Exception {
        // "Ann" is set first, so the assertion tells a dropped change apart from an unchanged
        // default.
        options().setProperty("ProjectInfo.DefaultAuthor", "Ann");
        choose(start(), "Zoe", "Cancel");
        assertEquals("Ann", options().getProperty("ProjectInfo.DefaultAuthor"));
    }

    @Test
    public void fontStepsChangeTheStandardFontOfEveryOpenProject() throws Exception {
        final HmxClient client = start();
        final ProjectControl project = analyse(client, "a");
        final int size = options().getStandardFontSize();
        onEdt(() -> {
            // Two clicks on item 0 and one on item 1 must net one point up, so item 0 is expected
            // to enlarge and item 1 to shrink by one each; from 12 this runs 13, 14, 13.
            client.getFrame().getJMenuBar().getMenu(3).getItem(0).doClick();
            client.getFrame().getJMenuBar().getMenu(3).getItem(0).doClick();
            client.getFrame().getJMenuBar().getMenu(3).getItem(1).doClick();
            return null;
        });
        assertEquals(size + 1, options().getStandardFontSize());
        assertTrue(Files.readString(STORED.toPath()).contains("StandardFont.Size=" + (size + 1)));
        // The first check box of the project that was already open must pick up the new size as
        // well.
        assertEquals(size + 1, find(project.getContentPane(), JCheckBox.class).get(0).getFont().getSize());
    }
}
