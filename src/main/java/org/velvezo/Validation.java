/*
 * A text document that removes every match of an optional regex from inserted text, then inserts
 * only as much as fits within a fixed total length. Text past the limit is dropped without any
 * error.
 */
package org.velvezo;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Validation extends PlainDocument {
	private static final String EMPTY_STRING = "";

	private final int limit;
	private String regExToIgnore = null;

	public Validation(final int limit) {
		this(limit, null);
	}

	public Validation(final int limit, final String regEx) {
		// A negative limit becomes 0, so every later insert is cut down to nothing.
		if (limit < 0) {
			this.limit = 0;
		} else {
			this.limit = limit;
		}

		if (regEx != null && regEx.length() > 0) {
			this.regExToIgnore = regEx;
		}
	}

	@Override
	public final void insertString(final int offset, final String text, final AttributeSet attributes) throws BadLocationException {
		if (text == null) {
			return;
		}

		String newText = EMPTY_STRING;

		if (this.regExToIgnore == null) {
			newText = text;
		} else {
			newText = text.replaceAll(this.regExToIgnore, EMPTY_STRING);
		}

		if (this.getLength() + newText.length() <= limit) {
			super.insertString(offset, newText, attributes);
		} else {
			// The insert is trimmed to the space left; with limit 5 and length 3, inserting "abcd"
			// inserts "ab".
			super.insertString(offset, newText.substring(0, limit - this.getLength()), attributes);
		}
	}
}
