/*
 * Builds a modal preference dialog with an analysis tab and a view tab, whose panels record edits
 * in this object's map of chosen settings. OK copies only the keys present in that map into
 * Options, writes the file and makes the client reapply the standard font. Cancel just disposes
 * the dialog, so the map is thrown away with the object. The static getColorSetting reads stored
 * colours as packed RGB numbers.
 */
package org.pelterel.control.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.view.swing.HmxClient;
import org.pelterel.view.swing.OptionAnalysisPanel;
import org.pelterel.view.swing.OptionViewPanel;

/**
 * The preference dialog. While it is open, its panels keep their values as chosen settings; OK
 * writes them into the {@link Options} and stores them, Cancel drops them.
 */
public final class OptionControl {

    /**
     * These are Options keys. Their values are decimal RGB numbers, or "none" for no colour.
     */
    public static final String RELATION_COLOR = "Analysis.Color.Relations";

    public static final String BACKGROUND_COLOR = "Analysis.Color.Background";

    public static final Color DEFAULT_RELATION_COLOR = new Color(0, 0, 160);

    private final HmxClient client;

    /**
     * The map holds only what the panels put in, keyed like Options properties. Keys that were
     * never touched keep their stored values.
     */
    private final Map<String, String> chosenSettings = new HashMap<String, String>();

    final JDialog dialog;

    OptionControl(final HmxClient client) {
        this.client = client;
        // The true argument makes the dialog modal, so showPreferenceDialog blocks until OK or
        // Cancel closes it.
        this.dialog = new JDialog(client.getFrame(), Messages.getString("Client.MenuBar.File.Preferences"), true);
        final JTabbedPane tabs = new JTabbedPane();
        // Each panel gets this object to read and add chosen settings, and its toString serves as
        // the tab title.
        final OptionAnalysisPanel analysisPanel = new OptionAnalysisPanel(this);
        tabs.addTab(analysisPanel.toString(), analysisPanel);
        final OptionViewPanel viewPanel = new OptionViewPanel(this);
        tabs.addTab(viewPanel.toString(), viewPanel);

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        final JButton okButton = new JButton(Messages.getString("Ok"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                confirm();
            }
        });
        buttons.add(okButton);
        final JButton cancelButton = new JButton(Messages.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                OptionControl.this.dialog.dispose();
            }
        });
        buttons.add(cancelButton);

        this.dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        this.dialog.getContentPane().add(buttons, BorderLayout.PAGE_END);
        this.dialog.setSize(600, 560);
        this.dialog.setLocationRelativeTo(client.getFrame());
    }

    public static void showPreferenceDialog(final HmxClient client) {
        // Each call builds a fresh dialog with an empty map.
        new OptionControl(client).dialog.setVisible(true);
    }

    /**
     * Takes the panels' values out of the dialog, then stores every chosen setting and applies
     * them to the open projects.
     */
    void confirm() {
        this.dialog.getContentPane().removeAll();
        this.dialog.dispose();
        final Options options = Options.getInstance();
        // A later value for the same key has already replaced the earlier one in the map, so each
        // key is written once.
        for (final Map.Entry<String, String> setting : this.chosenSettings.entrySet()) {
            options.setProperty(setting.getKey(), setting.getValue());
        }
        options.storeChanges();
        // Only the font setting is pushed to the open projects here.
        this.client.applyStandardFontSetting();
    }

    public JFrame getFrame() {
        return this.client.getFrame();
    }

    public boolean containsChosenSettingKey(final String key) {
        return this.chosenSettings.containsKey(key);
    }

    public String getChosenSetting(final String key) {
        return this.chosenSettings.get(key);
    }

    public void addChosenSetting(final String key, final String value) {
        this.chosenSettings.put(key, value);
    }

    /**
     * @return the colour stored under the key, null for a transparent one ("none"), else the
     *         default
     */
    public static Color getColorSetting(final String key, final Color defaultColor) {
        final String value = Options.getInstance().getProperty(key);
        // "none" is checked before parsing, since parseInt would fail on it and return the default
        // instead of null.
        if ("none".equals(value)) {
            return null;
        }
        try {
            // The number is packed RGB without alpha: "255" gives pure blue and "16777215" gives
            // white. A missing key makes parseInt fail, which also yields the default.
            return new Color(Integer.parseInt(value));
        } catch (final NumberFormatException ex) {
            return defaultColor;
        }
    }
}
