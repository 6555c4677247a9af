/*
 * Builds color-choosing rows for an option tab and moves their values to and from settings.
 * initColorPanel makes a titled row with a sample swatch, a button that opens a color chooser,
 * and, if asked for, a transparent toggle, which it records in transparentButtons.
 * handleAncestorAddedColorOption fills a swatch from chosen settings or stored options, and
 * handleAncestorRemovedColorOption writes the swatch back as a chosen setting. Both rely on
 * transparentButtons, so a row should be built with initColorPanel before it is loaded or saved.
 */
package org.pelterel.view.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.swing.OptionControl;
import org.velvezo.NamedJPanel;

abstract class AbstractOptionPanel extends NamedJPanel implements
	AncestorListener {

    protected final OptionControl options;

    /**
     * Keys are color swatches and values are their transparent toggles; only swatches built with
     * allowTransparent set are present.
     */
    protected final HashMap<JPanel, JToggleButton> transparentButtons;

    public AbstractOptionPanel(final LayoutManager layout,
	    final String tabTitleKey, final OptionControl options) {
	super(layout, Messages.getString(tabTitleKey));

	this.transparentButtons = new HashMap<JPanel, JToggleButton>(2, 1f);
	this.options = options;

	// The panel listens to its own ancestor events, so the subclass ancestorAdded and
	// ancestorRemoved methods run when the tab is shown or hidden.
	this.addAncestorListener(this);
    }

    protected JPanel initColorPanel(final JPanel colorSample,
	    final String titleKey, final boolean allowTransparent) {
	String title = Messages.getString(titleKey);

	final JPanel colorPanel = new JPanel(new GridBagLayout());
	colorPanel.setBorder(BorderFactory.createTitledBorder(title));

	// The swatch is 50x50 when a transparent toggle shares its row, otherwise 50x20.
	colorSample.setPreferredSize(new Dimension(50,
		(allowTransparent ? 50 : 20)));
	colorSample.setBorder(null);

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridheight = 2;
	gbc.insets = DEFAULT_INSETS.insets;

	colorPanel.add(colorSample, gbc);

	gbc.insets = new Insets(0, 0, 0, 0);

	final JToggleButton transparentButton;
	if (allowTransparent) {

	    gbc.gridheight = 1;
	    gbc.gridy = 1;

	    transparentButton = new JToggleButton(Messages
		    .getString("Preferences.View.Color.Transparent")); //$NON-NLS-1$

	    transparentButton.addActionListener(new ActionListener() {

		@Override
		public void actionPerformed(final ActionEvent e) {
		    // A null background stands for transparent. Forcing the toggle back to selected means
		    // a second click cannot clear it; only picking a color in the chooser does.
		    colorSample.setBackground(null);
		    transparentButton.setSelected(true);
		}
	    });

	    colorPanel.add(transparentButton, gbc);
	    this.transparentButtons.put(colorSample, transparentButton);

	    gbc.gridy = 0;
	} else {
	    transparentButton = null;
	}

	JButton changeColorButton = new JButton(Messages
		.getString("Preferences.View.Color.Change")); //$NON-NLS-1$
	changeColorButton.addActionListener(new ActionListener() {

	    @Override
	    public void actionPerformed(final ActionEvent e) {
		// showDialog returns null when the user cancels, so the swatch and toggle then stay as
		// they were.
		Color newColor = JColorChooser.showDialog(
			AbstractOptionPanel.this.options.getFrame(), title,
			colorSample.getBackground());
		if (newColor != null) {
		    colorSample.setBackground(newColor);
		    if (transparentButton != null) {
			transparentButton.setSelected(false);
		    }
		}
	    }
	});

	gbc.gridx = 1;

	colorPanel.add(changeColorButton, gbc);

	gbc.gridx = 2;
	gbc.gridheight = 2;
	gbc.weightx = 1;

	// This empty filler takes all extra width (weightx 1), which keeps the swatch and buttons
	// packed to the left.
	colorPanel.add(new JPanel(), gbc);

	return colorPanel;
    }

    /**
     * Keys are tried in order, and a pending chosen setting wins over the stored option. The value
     * "none" gives transparent, and the first non-empty integer gives a color. Null, empty or
     * unparsable values move on to the next key, and defaultColor is used if none match. For
     * example, keys "a","b" with a="x1" and b="-65536" skip a, then new Color(-65536) gives opaque
     * red.
     */
    protected void handleAncestorAddedColorOption(final Color defaultColor,
	    final JPanel colorSample, final String... optionKeys) {

	Color colorSetting = defaultColor;

	for (final String singleOptionKey : optionKeys) {

	    String value;
	    try {

		if (this.options.containsChosenSettingKey(singleOptionKey)) {
		    value = this.options.getChosenSetting(singleOptionKey);
		} else {
		    value = Options.getInstance().getProperty(singleOptionKey);
		}

		if ("none".equals(value)) { //$NON-NLS-1$
		    colorSetting = null;
		    break;
		}

		if ((value != null) && !value.isEmpty()) {
		    colorSetting = new Color(Integer.parseInt(value));
		    break;
		}

	    } catch (NumberFormatException e) {
		continue;
	    }
	}

	colorSample.setBackground(colorSetting);

	if (this.transparentButtons.containsKey(colorSample)) {
	    JToggleButton transparentButton = this.transparentButtons
		    .get(colorSample);

	    // The toggle is selected exactly when the swatch ended up transparent, including when
	    // defaultColor was null.
	    transparentButton.setSelected(colorSetting == null);
	}
    }

    /**
     * Saves in the format the loader reads back: "none" when the toggle is selected, otherwise the
     * ARGB int as decimal text, e.g. red gives "-65536".
     */
    protected void handleAncestorRemovedColorOption(final String optionKey,
	    final JPanel colorSample) {

	final String settingValue;
	if (this.transparentButtons.containsKey(colorSample)
		&& this.transparentButtons.get(colorSample).isSelected()) {
	    settingValue = "none"; //$NON-NLS-1$
	} else {
	    settingValue = String
		    .valueOf(colorSample.getBackground().getRGB());
	}

	this.options.addChosenSetting(optionKey, settingValue);
    }

    @Override
    public void ancestorMoved(final AncestorEvent event) {
	// do nothing
    }

}
