/*
 * Shows a colour choice for the relations and one for the background, stacked at the top; whenever
 * the panel is added to or removed from a shown hierarchy, both options are passed to the
 * inherited handlers with their keys and samples.
 */
package org.pelterel.view.swing;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;

import org.pelterel.control.swing.OptionControl;

/**
 * The colours of the analysis view and the export: the relations' colour (opaque) and the
 * background, which may be transparent.
 */
public final class OptionViewPanel extends AbstractOptionPanel {

    private final JPanel relationColorSample = new JPanel();

    private final JPanel backgroundColorSample = new JPanel();

    public OptionViewPanel(final OptionControl options) {
	super(new GridBagLayout(), "Preferences.View", options);

	final GridBagConstraints gbc = new GridBagConstraints();
	// With gridx fixed at 0 and gridy left relative, each add lands in a new full-width row below
	// the last one.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.gridx = 0;
	this.add(this.initColorPanel(this.relationColorSample,
		"Preferences.View.Color.Relations", false), gbc);
	this.add(this.initColorPanel(this.backgroundColorSample,
		"Preferences.View.Color.Background", true), gbc);
	// The empty panel with weighty 1 takes the spare height, keeping the colour rows at the top.
	gbc.weighty = 1;
	this.add(new JPanel(), gbc);
    }

    @Override
    public void ancestorAdded(final AncestorEvent event) {
	// These defaults match those repaintPericope uses for the same options, so an unset option
	// looks alike here and in the view.
	this.handleAncestorAddedColorOption(OptionControl.DEFAULT_RELATION_COLOR,
		this.relationColorSample, OptionControl.RELATION_COLOR);
	this.handleAncestorAddedColorOption(Color.WHITE,
		this.backgroundColorSample, OptionControl.BACKGROUND_COLOR);
    }

    @Override
    public void ancestorRemoved(final AncestorEvent event) {
	this.handleAncestorRemovedColorOption(OptionControl.RELATION_COLOR,
		this.relationColorSample);
	this.handleAncestorRemovedColorOption(OptionControl.BACKGROUND_COLOR,
		this.backgroundColorSample);
    }
}
