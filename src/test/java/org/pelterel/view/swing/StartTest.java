/*
 * Starts the client through main with a saved analysis as its argument and checks that this file
 * fills the only tab, with five menus, in the window bounds stored in the options.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelterel.control.Options;

public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainOpensTheNamedFileInsteadOfANewProjectInTheStoredBounds() throws Exception {
        final File project = this.folder.newFile("start.hmx");
        // A minimal analysis with a title, author, font and one proposition.
        Files.writeString(project.toPath(), "<analysis title=\"T\" author=\"A\" language=\"Greek\" font=\"Serif\" size=\"14\">"
                + "<proposition><text>en arche</text></proposition></analysis>");
        final Options options = ClientFixture.options();
        options.setProperty("Window.Width", "700");
        options.setProperty("Window.Height", "500");
        options.setProperty("Window.PosX", "30");
        options.setProperty("Window.PosY", "40");

        HmxClient.main(new String[] {project.getPath()});
        final JFrame frame = ClientFixture.onEdt(() -> (JFrame) Frame.getFrames()[0]);

        assertEquals(5, frame.getJMenuBar().getMenuCount());
        final JTabbedPane tabs = (JTabbedPane) frame.getContentPane();
        assertEquals(1, tabs.getTabCount());
        assertEquals("start.hmx", tabs.getTitleAt(0));
        // PosX 30, PosY 40, Width 700 and Height 500 map to Rectangle(30, 40, 700, 500).
        assertEquals(new Rectangle(30, 40, 700, 500), frame.getBounds());
    }
}
