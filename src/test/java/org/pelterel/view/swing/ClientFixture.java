package org.pelterel.view.swing;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.pelterel.control.Options;
import org.pelterel.control.swing.ProjectControl;

/**
 * Starts clients and projects as the program does, on the event thread.
 */
public final class ClientFixture {

    static {
        // every test class starts from no stored options
        new File(System.getProperty("user.home"), ".pelterel.properties").delete();
    }

    private ClientFixture() {
    }

    public static <T> T onEdt(final Callable<T> action) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return action.call();
        }
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (final Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        // let what the action handed on to the event thread run as well
        SwingUtilities.invokeAndWait(() -> { });
        return result.get();
    }

    public static Options options() {
        return Options.getInstance();
    }

    public static HmxClient start() throws Exception {
        return onEdt(() -> HmxClient.createHmxClient(false));
    }

    /**
     * Types the text into the active project's text input and starts the analysis.
     */
    public static ProjectControl analyse(final HmxClient client, final String text) throws Exception {
        return onEdt(() -> {
            final ProjectControl project = client.getActiveProject();
            final TextInputPanel input = (TextInputPanel) project.getContentPane();
            input.textArea.setText(text);
            input.startButton.doClick();
            return project;
        });
    }

    /**
     * Waits up to five seconds for what another thread brings about.
     */
    public static boolean await(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (onEdt(condition)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public static <T extends Component> List<T> find(final Container root, final Class<T> type) {
        final List<T> found = new ArrayList<T>();
        for (final Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
