package org.pelterel.view.swing;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.OriginLanguageAdapter;
import org.pelterel.control.swing.OptionControl;
import org.velvezo.NamedJPanel;
import org.velvezo.Validation;

/**
 * The {@link OptionAnalysisPanel} offers a {@link NamedJPanel}-container of
 * on various settings related to the creation of a new {@link Analysis}.<br>
 *
 * @see NamedJPanel
 * @see OptionMasterPanel
 */
public final class OptionAnalysisPanel extends NamedJPanel {
    /**
     * Reference to the data model to receive and send information.
     */
    private final OptionControl options;
    /**
     * Specifies the last selected language which information were processed.
     */
    private String lastSelectedLanguage;

    /**
     * Sets a default author which will be automatically added to each created
     * {@link Analysis}.
     */
    private final JTextField authorField = new JTextField();
    /**
     * Sets a default language for all analysis.
     */
    private final JComboBox languageBox = new JComboBox();
    /**
     * Returns a list of all possible and preselected languages.
     */
    private JList languageList;
    /**
     * Returns a combo box of all available UI fonts.
     */
    final JComboBox fontTypeBox = new JComboBox();
    /**
     * Returns a scalable slider which defines the size value of a specific
     * font.
     */
    final JSlider fontSizeSlider = new JSlider();
    /**
     * Returns a text area with a font sample.
     */
    final JTextArea fontSample = new JTextArea(
            Messages.getString("Preferences.Analysis.SampleText"));
    /**
     * A flag to provide rapid feedback about the current selected size for a
     * given font.
     */
    final JLabel sizeFlag = new JLabel("   ");
    /**
     * A field to specify the configuration of the undo history.
     */
    final JTextField undoCountField = new JTextField();

    /**
     * Constructs a {@link OptionAnalysisPanel}-container of various options
     * related to the creation of a new {@link Analysis}.
     *
     * @param options
     *            the data model which handles the intented information
     */
    public OptionAnalysisPanel(final OptionControl options) {
        super(new GridBagLayout(),
                Messages.getString("Preferences.Analysis"));
        this.options = options;
        init();

        // Values are loaded each time the panel is shown and stored each time it is removed.
        // Chosen settings therefore survive switching between option panels.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(final AncestorEvent event) {
                OptionAnalysisPanel.this.ancestorAdded();
            }

            public void ancestorMoved(final AncestorEvent event) {
            }

            public void ancestorRemoved(final AncestorEvent event) {
                OptionAnalysisPanel.this.ancestorRemoved();
            }
        });
    }

    /**
     * Inner method to initialize all graphical elements. The individual
     * options are categorized and defined by {@link JPanel}s.
     */
    private void init() {
        Box contentBox = new Box(BoxLayout.PAGE_AXIS);

        JPanel authorPanel = new JPanel(new GridBagLayout());
        authorPanel.setBorder(
                BorderFactory.createTitledBorder(Messages.getString(
                        "Preferences.Analysis.ProjectInfo.DefaultAuthor")));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(2, 5, 2, 5);
        authorPanel.add(authorField, constraints);
        contentBox.add(authorPanel);

        JPanel languagePanel = new JPanel(new GridBagLayout());
        languagePanel
                .setBorder(BorderFactory.createTitledBorder(Messages.getString(
                        "Preferences.Analysis.TextInput.DefaultOriginLanguage")));
        String[] availableLanguages = Messages.getString(
                "Analysis.Syntactical.Function.SupportedOriginLanguages")
                .split("[;]");
        for (String language : availableLanguages) {
            // Each entry of the semicolon-separated list becomes one adapter. Entries the adapter
            // rejects are left out, so the box may hold fewer languages than listed.
            try {
                languageBox.addItem(new OriginLanguageAdapter(language,
                        Locale.getDefault()));
            } catch (InternalHmxException e) {
                continue;
            }
        }
        languagePanel.add(languageBox, DEFAULT_INSETS);
        languagePanel.add(new JPanel(), HORIZONTAL_SPAN);
        contentBox.add(languagePanel);

        // Must follow the filling of languageBox, because the font options copy its items into the
        // language list.
        addFontOptions(contentBox);

        JPanel undoCountPanel = new JPanel(new GridBagLayout());
        undoCountPanel.setBorder(BorderFactory.createTitledBorder(
                Messages.getString("Preferences.Analysis.UndoLimit")));

        undoCountField.setDocument(new Validation(3, "[^0-9]"));
        // Reuses the author constraints, so the undo field also stretches horizontally.
        undoCountPanel.add(undoCountField, constraints);

        contentBox.add(undoCountPanel);

        add(contentBox, HORIZONTAL_SPAN);
        // An empty panel with vertical weight in the second row takes the spare height, keeping
        // the content at the top.
        GridBagConstraints spacing = new GridBagConstraints();
        spacing.fill = GridBagConstraints.VERTICAL;
        spacing.weighty = 1;
        spacing.gridy = 1;
        add(new JPanel(), spacing);
    }

    /**
     * Inner method to initialize all font options. In terms of more complex
     * configurations, the font options are stored in an internal reference for
     * each language key.<br>
     *
     * @param contentBox
     *            the referenced box to the content
     */
    private void addFontOptions(final Box contentBox) {
        JPanel fontPanel = new JPanel(new GridBagLayout());
        fontPanel.setBorder(BorderFactory.createTitledBorder(
                Messages.getString("Preferences.Analysis.TextInput.DefaultFont")));
        OriginLanguageAdapter[] languages = new OriginLanguageAdapter[languageBox
                .getItemCount()];

        for (int i = 0; i < languages.length; i++) {
            languages[i] = (OriginLanguageAdapter) languageBox.getItemAt(i);
        }
        languageList = new JList(languages);
        languageList.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder()));
        languageList.setVisibleRowCount(-1);
        languageList.setLayoutOrientation(JList.VERTICAL);
        languageList.setBorder(BorderFactory.createLoweredBevelBorder());
        languageList.setSelectedIndex(languageBox.getSelectedIndex());

        languageList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Only the final selection is handled, so intermediate selections while the user
                // drags are not saved as settings.
                if (!event.getValueIsAdjusting()) {
                    languageSelected();
                }
            }
        });
        GridBagConstraints listConstraints = new GridBagConstraints();
        // The list spans the three rows at gridy 0 to 2, next to the font type, size and sample
        // panels in column 1.
        listConstraints.gridheight = 3;
        listConstraints.weightx = 1;
        listConstraints.fill = GridBagConstraints.BOTH;
        listConstraints.insets = new Insets(2, 2, 2, 10);
        fontPanel.add(languageList, listConstraints);
        JPanel fontTypePanel = new JPanel(new GridBagLayout());
        fontTypePanel.setBorder(BorderFactory.createTitledBorder(""));
        // Registered before the fonts are added: adding the first item to the empty combo box
        // selects it and fires this listener, so the sample already has a font.
        fontTypeBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                fontSample.setFont(new Font(
                        fontTypeBox.getSelectedItem().toString(),
                        Font.PLAIN, fontSizeSlider.getValue()));
            }
        });
        String[] fontFamilyNames = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // Sorted so the fonts appear in alphabetical (case-sensitive) order.
        Arrays.sort(fontFamilyNames);
        for (String singleFontName : fontFamilyNames) {
            fontTypeBox.addItem(singleFontName);
        }
        fontTypePanel.add(fontTypeBox, DEFAULT_INSETS);
        fontTypePanel.add(new JPanel(), HORIZONTAL_SPAN);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        fontPanel.add(fontTypePanel, constraints);

        sizeFlag.setHorizontalTextPosition(SwingConstants.LEFT);
        JPanel fontSizePanel = new JPanel(new GridBagLayout());
        fontSizePanel.setBorder(BorderFactory.createTitledBorder(""));
        // The slider keeps its default value of 50 until ancestorAdded sets the stored size.
        fontSizeSlider.setMinimum(8);
        fontSizeSlider.setMaximum(64);
        fontSizeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent event) {
                // deriveFont keeps the current family and changes only the size. The font type
                // listener rebuilds the font from the slider value, so both controls stay in sync
                // with the sample.
                fontSample.setFont(fontSample.getFont()
                        .deriveFont((float) fontSizeSlider.getValue()));
                sizeFlag.setText(Integer.toString(fontSizeSlider.getValue()));
            }
        });
        fontSizePanel.add(fontSizeSlider, DEFAULT_INSETS);
        fontSizePanel.add(sizeFlag, DEFAULT_INSETS);
        fontSizePanel.add(new JPanel(), HORIZONTAL_SPAN);
        constraints.gridy = 1;
        fontPanel.add(fontSizePanel, constraints);
        fontSample.setRows(3);
        fontSample.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
        fontSample.setLineWrap(true);
        fontSample.setWrapStyleWord(true);
        JScrollPane scrollableSample = new JScrollPane(fontSample);
        scrollableSample.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollableSample.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 2;
        fontPanel.add(scrollableSample, constraints);
        contentBox.add(fontPanel);
    }

    /**
     * Inner method which processes and moves all locale information of previous
     * language keys to individual options.<br>
     */
    void languageSelected() {
        // Stores the font and size still shown for the previously selected language before the
        // controls are loaded for the new one. Updating lastSelectedLanguage first would file
        // these values under the new language's key, e.g. "K.DefaultFont" and "K.DefaultSize" for
        // language key K.
        // Before the first display no language owns the controls, so nothing is stored.
        String key;
        String value;
        if (lastSelectedLanguage != null) {
            key = lastSelectedLanguage + ".DefaultFont";
            value = fontTypeBox.getSelectedItem().toString();
            options.addChosenSetting(key, value);
            key = lastSelectedLanguage + ".DefaultSize";
            value = Integer.toString(fontSizeSlider.getValue());
            options.addChosenSetting(key, value);
        }
        OriginLanguageAdapter selected = (OriginLanguageAdapter) languageList
                .getSelectedValue();
        // A cleared selection leaves the controls with the previous language.
        if (selected == null) {
            return;
        }
        fontTypeBox
                .setSelectedIndex(getFontPosition(selected, fontTypeBox));
        key = selected.getLanguageKey() + ".DefaultSize";
        // Falls back to 14 when neither a chosen setting nor a parseable stored property exists. A
        // chosen value is parsed without a fallback, so it must be an integer string.
        int size = 14;
        if (options.containsChosenSettingKey(key)) {
            size = Integer.parseInt(options.getChosenSetting(key));
        } else {
            value = Options.getInstance().getProperty(key);
            if (value != null && !value.isEmpty()) {
                try {
                    size = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // No integer value defined
                }
            }
        }
        // The slider's model clamps sizes outside 8 to 64, so a stored 100 shows as 64.
        fontSizeSlider.setValue(size);
        // Must stay last: from here on the controls belong to this language, and the next
        // selection change or ancestorRemoved stores them under this key.
        lastSelectedLanguage = selected.getLanguageKey();
    }

    /**
     * Based on a specified language key the result of an appropriate font
     * position from the combo box is selected.<br>
     *
     * @param choosenLanguage
     *            the concerned language
     * @param fontBox
     *            the concerned combo box of fonts
     * @return the font position
     */
    private int getFontPosition(final OriginLanguageAdapter choosenLanguage,
            final JComboBox fontBox) {
        // Fonts are tried in priority order: the chosen setting, the stored property, the
        // language's recommended fonts, then "Times New Roman". The first one that equals a combo
        // box item exactly (case-sensitive) wins. If none matches, index 0 is returned.
        String currentLanguage = choosenLanguage.getLanguageKey();
        List<String> fonts = new LinkedList<String>();
        if (options.containsChosenSettingKey(
                currentLanguage + ".DefaultFont")) {
            fonts.add(options.getChosenSetting(
                    currentLanguage + ".DefaultFont"));
        }
        fonts.add(Options.getInstance()
                .getProperty(currentLanguage + ".DefaultFont"));
        fonts.addAll(choosenLanguage.getRecommendFonts());
        fonts.add("Times New Roman");
        for (String font : fonts) {
            // The stored property may be absent, so null entries are skipped rather than compared.
            if (font == null) {
                continue;
            }
            for (int i = 0; i < fontBox.getItemCount(); i++) {
                if (fontBox.getItemAt(i).equals(font)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Inner method which catches the {@code ancestorAdded}
     * event-procedure.<br>
     * The most important index of this procedure is the initialization of all
     * options.
     */
    void ancestorAdded() {
        // Chosen settings take precedence over stored properties here and in the steps below.
        if (options.containsChosenSettingKey("ProjectInfo.DefaultAuthor")) {
            authorField
                    .setText(options.getChosenSetting("ProjectInfo.DefaultAuthor"));
        } else {
            authorField.setText(Options.getInstance()
                    .getProperty("ProjectInfo.DefaultAuthor"));
        }
        String chosenLanguage;
        if (options.containsChosenSettingKey("TextInput.DefaultOriginLanguage")) {
            chosenLanguage = options
                    .getChosenSetting("TextInput.DefaultOriginLanguage");
        } else {
            chosenLanguage = Options.getInstance()
                    .getProperty("TextInput.DefaultOriginLanguage");
        }
        // Falls back to the first language when the stored key is missing or matches no entry.
        int languageID = 0;
        for (int i = 0; i < languageBox.getItemCount(); i++) {
            if (((OriginLanguageAdapter) languageBox.getItemAt(i))
                    .getLanguageKey().equals(chosenLanguage)) {
                languageID = i;
                break;
            }
        }
        languageBox.setSelectedIndex(languageID);
        // The list mirrors the combo box index; both hold the same adapters in the same order.
        languageList.setSelectedIndex(languageBox.getSelectedIndex());
        // Records which language the font controls now belong to, so later list changes and
        // ancestorRemoved store them under this key.
        lastSelectedLanguage = ((OriginLanguageAdapter) languageList
                .getSelectedValue()).getLanguageKey();
        fontTypeBox.setSelectedIndex(getFontPosition(
                (OriginLanguageAdapter) languageList.getSelectedValue(),
                fontTypeBox));
        int size = 14;
        if (options.containsChosenSettingKey(
                lastSelectedLanguage + ".DefaultSize")) {
            size = Integer.parseInt(
                    options.getChosenSetting(
                            lastSelectedLanguage + ".DefaultSize"));
        } else {
            String stored = Options.getInstance()
                    .getProperty(lastSelectedLanguage + ".DefaultSize");
            if (stored != null && !stored.isEmpty()) {
                try {
                    size = Integer.parseInt(stored);
                } catch (NumberFormatException e) {
                    // No integer value defined
                }
            }
        }
        fontSizeSlider.setValue(size);
        // Set explicitly because setValue fires no ChangeEvent when the size equals the slider's
        // current value, which would leave the label unchanged.
        sizeFlag.setText(Integer.toString(size));
        // Falls back to 3 when no usable limit is found.
        int undoCount = 3;
        if (options.containsChosenSettingKey("Undo.Limit")) {
            try {
                undoCount = Integer
                        .parseInt(options.getChosenSetting("Undo.Limit"));
            } catch (NumberFormatException e) {
                // The field was left empty
            }
        } else {
            String stored = Options.getInstance().getProperty("Undo.Limit");
            if (stored != null && !stored.isEmpty()) {
                try {
                    undoCount = Integer.parseInt(stored);
                } catch (NumberFormatException e) {
                    // No integer value defined
                }
            }
        }
        undoCountField.setText(Integer.toString(undoCount));
    }

    /**
     * Inner method which catches the {@code ancestorRemoved}
     * event-procedure.<br>
     * The important index of this procedure is the storage of all options.
     */
    void ancestorRemoved() {
        // Writes the current state of every control as a chosen setting. Font and size go under
        // lastSelectedLanguage, the language currently selected in the list.
        options.addChosenSetting("ProjectInfo.DefaultAuthor",
                authorField.getText());
        options.addChosenSetting("TextInput.DefaultOriginLanguage",
                ((OriginLanguageAdapter) languageBox.getSelectedItem())
                        .getLanguageKey());
        options.addChosenSetting(
                lastSelectedLanguage + ".DefaultFont",
                fontTypeBox.getSelectedItem().toString());
        options.addChosenSetting(
                lastSelectedLanguage + ".DefaultSize",
                Integer.toString(fontSizeSlider.getValue()));
        options.addChosenSetting("Undo.Limit", undoCountField.getText());
    }
}
