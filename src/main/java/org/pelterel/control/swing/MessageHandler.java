package org.pelterel.control.swing;

import javax.swing.JOptionPane;

import org.pelterel.control.Messages;

/**
 * Shows messages and errors to the user.
 */
public final class MessageHandler {

    private MessageHandler() {
    }

    /**
     * @param messageType
     *            one of the {@link JOptionPane} message types
     */
    public static void showMessage(final String message, final String title, final int messageType) {
        JOptionPane.showMessageDialog(null, message, title, messageType);
    }

    public static void showException(final Exception exception) {
        showMessage(exception.getLocalizedMessage(), Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }
}
