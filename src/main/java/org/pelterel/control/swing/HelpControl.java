/*
 * Shows the About message, with the version from the jar manifest, and opens a dialog without
 * modality that displays the help page shipped with the program.
 */
package org.pelterel.control.swing;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.pelterel.control.Messages;

/**
 * The About dialog and the help page shipped with the program ({@code /help/index.html}).
 */
public final class HelpControl {

    private HelpControl() {
    }

    public static void showAbout(final JFrame frame) {
        // The version is null when the package has no manifest version, for example when classes
        // run from folders. Then only the title is shown.
        final String version = HelpControl.class.getPackage().getImplementationVersion();
        JOptionPane.showMessageDialog(frame, Messages.getString("Client.Title.PelteRel") + ' ' + (version == null ? "" : version) + "\n\n"
                + Messages.getString("Help.About.Text"), Messages.getString("Client.MenuBar.Help.Info"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns the visible dialog, or null after showing the error when the page can't be loaded.
     */
    public static JDialog showHelpContents(final JFrame frame) {
        final JDialog helpDialog = new JDialog(frame, Messages.getString("Client.MenuBar.Help.Contents"));
        try {
            final JEditorPane page = new JEditorPane(HelpControl.class.getResource("/help/index.html"));
            page.setEditable(false);
            helpDialog.setContentPane(new JScrollPane(page));
        } catch (final IOException ex) {
            MessageHandler.showException(ex);
            return null;
        }
        helpDialog.setSize(new Dimension(600, 500));
        helpDialog.setLocationRelativeTo(frame);
        helpDialog.setVisible(true);
        return helpDialog;
    }
}
