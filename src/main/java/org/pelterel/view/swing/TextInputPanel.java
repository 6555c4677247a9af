/*
 * Builds the panel where the origin text is typed in. It has a combo of the supported origin
 * languages, a wrapping text area whose font follows the selected language, and a start button.
 * The button hands the language key, the font and the text to the project's startAnalysis. The
 * constructor preselects the project's own language and locks the combo when the project already
 * holds propositions; otherwise it preselects the default language from the options.
 * getSelectedFont serves the combo listener, the initial setup and the start button, so the typed
 * text and the started analysis get the same font.
 */
package org.pelterel.view.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.OriginLanguageAdapter;
import org.pelterel.control.swing.ProjectControl;

/**
 * The input of the origin text: its language, the text in that language's font, and the button
 * that starts the analysis.
 */
public final class TextInputPanel extends JPanel {

    /**
     * Package-visible so code in this package can read the selection and whether it is enabled, as
     * EditTest does after adding text to an analysed project.
     */
    final JComboBox<OriginLanguageAdapter> languageBox = new JComboBox<OriginLanguageAdapter>();

    final JTextArea textArea = new JTextArea();

    final JButton startButton = new JButton(Messages.getString("TextInput.Start"));

    public TextInputPanel(final ProjectControl project) {
        super(new BorderLayout());
        // A project that holds propositions keeps its language; else the default of the options.
        String languageKey = project.getModelObject().getModel().getLanguageKey();
        // With no propositions the options default wins over the model's key; with propositions
        // the combo stays disabled, so text added later keeps the project's language.
        if (project.getModelObject().getModel().getPropositions().isEmpty()) {
            languageKey = Options.getInstance().getProperty("TextInput.DefaultOriginLanguage");
        } else {
            this.languageBox.setEnabled(false);
        }
        // Keys are split at each semicolon: an entry "A;B" yields A then B, added in that order.
        // If no key equals languageKey, the combo keeps the first item added, since a Swing combo
        // model selects its first element when nothing was selected.
        for (final String key : Messages.getString("Analysis.Syntactical.Function.SupportedOriginLanguages").split("[;]")) {
            try {
                final OriginLanguageAdapter language = new OriginLanguageAdapter(key, Locale.getDefault());
                this.languageBox.addItem(language);
                if (key.equals(languageKey)) {
                    this.languageBox.setSelectedItem(language);
                }
            } catch (final InternalHmxException ex) {
                // a language the messages file does not describe is left out
            }
        }
        // Keeps the text area font in step with every later change of the selected language.
        this.languageBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                TextInputPanel.this.textArea.setFont(getSelectedFont());
            }
        });
        // Runs only after the combo is filled, because getSelectedFont reads the selected item.
        this.textArea.setFont(getSelectedFont());
        this.textArea.setLineWrap(true);
        this.startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // The font is computed again at click time, so a font option changed since the
                // panel was built is picked up here.
                project.startAnalysis(((OriginLanguageAdapter) TextInputPanel.this.languageBox.getSelectedItem()).getLanguageKey(),
                        getSelectedFont(), TextInputPanel.this.textArea.getText());
            }
        });

        // Language row at the top, the scrolled text in the centre, and the start button
        // right-aligned at the bottom.
        final JPanel languagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        languagePanel.add(new JLabel(Messages.getString("TextInput.OriginLanguage")));
        languagePanel.add(this.languageBox);
        this.add(languagePanel, BorderLayout.PAGE_START);
        this.add(new JScrollPane(this.textArea), BorderLayout.CENTER);
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonPanel.add(this.startButton);
        this.add(buttonPanel, BorderLayout.PAGE_END);
    }

    /**
     * The font of the selected language: the one of the options, else its first recommended font
     * that is installed; the size of the options, else 14.
     */
    Font getSelectedFont() {
        final OriginLanguageAdapter language = (OriginLanguageAdapter) this.languageBox.getSelectedItem();
        final Options options = Options.getInstance();
        String fontName = options.getProperty(language.getLanguageKey() + ".DefaultFont");
        if (fontName == null || fontName.isEmpty()) {
            // Serif stays the result when none of the recommended fonts is installed.
            fontName = Font.SERIF;
            final List<String> installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            // The order of the recommendations matters: the first one found among the installed
            // families wins.
            for (final String recommended : language.getRecommendFonts()) {
                if (installed.contains(recommended)) {
                    fontName = recommended;
                    break;
                }
            }
        }
        // Both options are keyed by the language key; for a key "Greek" the size comes from
        // "Greek.DefaultSize", and 14 is used when that property is absent.
        return new Font(fontName, Font.PLAIN, options.getIntProperty(language.getLanguageKey() + ".DefaultSize", 14));
    }
}
