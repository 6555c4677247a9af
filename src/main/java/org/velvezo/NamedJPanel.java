/*
 * A panel with no border whose toString returns a settable name, so that name is shown wherever
 * the panel is displayed through its string form. It also offers subclasses two preset
 * GridBagConstraints.
 */
package org.velvezo;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class NamedJPanel extends JPanel {

	/**
	 * Both presets are shared static objects, so changing their fields changes them for every
	 * user.
	 */
	protected final static GridBagConstraints DEFAULT_INSETS = new GridBagConstraints();
	protected final static GridBagConstraints HORIZONTAL_SPAN = new GridBagConstraints();
	static {
		DEFAULT_INSETS.insets = new Insets(2, 5, 2, 5);

		HORIZONTAL_SPAN.fill = GridBagConstraints.HORIZONTAL;
		HORIZONTAL_SPAN.weightx = 1;
	}

	private String name = null;

	public NamedJPanel(final LayoutManager layout, final String name) {
		super(layout);

		this.name = name;

		this.setBorder(null);
	}

	public final void setString(final String name) {
		this.name = name;
	}

	@Override
	public final String toString() {
		return name;
	}
}
