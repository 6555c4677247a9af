/*
 * Shows a menu whose label is its one-based position and its user object, and moves itself within
 * its parent to index plus a fixed offset whenever that position changes. An ID of -1 leaves the
 * label and position unchanged.
 */
package org.velvezo;

import java.awt.Container;

import javax.swing.JMenu;

public class ContainerJMenu extends JMenu {

	private final Object userObject;
	private int identifier = -1;
	private final int positionOffset;

	public ContainerJMenu(final int ID, final Object userObject, final int position) {
		this.identifier = ID;
		this.userObject = userObject;
		this.positionOffset = position;
		this.refreshText();
	}

	public final void refreshText() {
		if (identifier != -1) {
			// For example, ID 0 with user object "Foo" gives "1. Foo", and with offset 2 the menu
			// moves to parent index 2.
			this.setText(identifier + 1 + ". " + userObject);

			final Container parentContainer = getParent();

			if (parentContainer != null) {
				// Removing first lets the menu be re-added at the new index instead of keeping its
				// old slot.
				parentContainer.remove(this);
				parentContainer.add(this, identifier + positionOffset);
			}
		}
	}

	public final Object getUserObject() {
		return userObject;
	}

	public final void setID(final int ID) {
		this.identifier = ID;

		if (ID != -1) {
			this.refreshText();
		}
	}

	public final int getID() {
		return identifier;
	}
}
