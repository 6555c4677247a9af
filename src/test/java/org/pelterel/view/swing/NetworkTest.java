/*
 * Exercises sharing a project between two clients over the network. The first client analyses a
 * two-line text and serves it on a free port as "Anna"; the second connects as "Ben" and receives
 * the same model. The two then chat through their ChatPanel windows and claim the writer
 * permission, and only Ben's title change reaches the served project. Closing Ben's copy and
 * shutting the local server must clear the writer, shrink the chatter list, close Ben's chat
 * window and unexport Anna's client. A second test checks that bad addresses throw and open
 * nothing.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.pelterel.view.swing.ClientFixture.analyse;
import static org.pelterel.view.swing.ClientFixture.await;
import static org.pelterel.view.swing.ClientFixture.find;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.start;

import java.awt.Frame;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.ListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelterel.control.InternalHmxException;
import org.pelterel.control.server.swing.NetworkClient;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.view.swing.elements.AbstractCommentable;

public class NetworkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Binding to port 0 lets the system choose an unused port; the socket closes on return, so the
     * port is free for the server, or stays empty when no server is started on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Frame.getFrames also returns disposed frames, so the isDisplayable check keeps closed chat
     * windows out; a null result is how the test proves Ben's chat window has gone.
     */
    private static ChatPanel chatOf(final String chatterName) {
        for (final Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable() && frame instanceof JFrame && ((JFrame) frame).getContentPane() instanceof ChatPanel) {
                final ChatPanel panel = (ChatPanel) ((JFrame) frame).getContentPane();
                if (panel.client.getChatterName().equals(chatterName)) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * A chat panel holds an editable input pane and a read-only history, so the first non-editable
     * pane is taken as the history; null if none exists.
     */
    private static String messages(final ChatPanel panel) {
        for (final JTextPane pane : find(panel, JTextPane.class)) {
            if (!pane.isEditable()) {
                return pane.getText();
            }
        }
        return null;
    }

    /**
     * The first JList in the panel is read as the list of connected chatters.
     */
    private static ListModel<?> chatters(final ChatPanel panel) {
        return find(panel, JList.class).get(0).getModel();
    }

    @Test
    public void twoClientsShareAProjectChatAndOnlyTheWriterChangesIt() throws Exception {
        final int port = freePort();
        // The port must be set before start so the server listens where the test expects.
        ClientFixture.options().setProperty("Network.Port", Integer.toString(port));
        final HmxClient serving = start();
        final ProjectControl served = analyse(serving, "a\nb");
        onEdt(() -> {
            served.startClientServerMode("Anna");
            return null;
        });
        assertFalse(served.isStandaloneMode());
        assertEquals("127.0.0.1:" + port, served.getServerAddress());

        final HmxClient joining = start();
        final ProjectControl joined = onEdt(() -> {
            // The address is given as host:port, with localhost standing for the loopback address
            // the server reports.
            final ProjectControl project = ProjectControl.connectToServer(joining, "localhost:" + port, "Ben");
            joining.addProject(project);
            return project;
        });
        // The joining client keeps its own starting project, so joining adds a second one.
        assertEquals(2, joining.openProjects.size());
        // Proposition 1 holding "b" shows the served model, built from "a\nb", was transferred.
        assertEquals("b", joined.getModelObject().getModel().getPropositions().get(1).getText());

        final ChatPanel anna = chatOf("Anna");
        final ChatPanel ben = chatOf("Ben");
        // Waits until each side lists both chatters before sending.
        assertTrue(await(() -> chatters(anna).getSize() == 2 && chatters(ben).getSize() == 2));
        onEdt(() -> {
            ben.inputPane.setText("hello all");
            ben.send();
            return null;
        });
        assertTrue(await(() -> messages(anna).contains("Ben") && messages(anna).contains("hello all")));

        // Ben asks first and Anna second; Ben stays the writer, so a later request does not take
        // the permission away.
        onEdt(() -> {
            ben.client.requestPermission();
            anna.client.requestPermission();
            return null;
        });
        assertEquals("Ben", anna.client.getWriter());
        assertTrue(await(() -> "Ben".equals(find(anna, JList.class).get(0).getSelectedValue())));
        onEdt(() -> {
            // Anna opens comment editing on the second commentable element, then Ben changes the
            // title; the title reaches Anna while her comment area ends up disabled.
            AbstractCommentable.dealWithComments(served, find(served.getContentPane(), AbstractCommentable.class).get(1));
            joined.changeInfo("Shared", "Ben", "");
            return null;
        });
        assertTrue(await(() -> "Shared".equals(served.getModelObject().getTitle())));
        assertTrue(await(() -> !served.getCommentArea().isEnabled()));

        onEdt(() -> {
            // Giving up the permission before closing is what leaves Anna with no writer
            // afterwards.
            ben.client.giveUpPermission();
            joined.saveProjectTo(this.folder.newFile("joined.hmx"));
            assertTrue(joining.closeProject(joined));
            return null;
        });
        assertNull(anna.client.getWriter());
        // After Ben leaves, Anna's list holds only her own name.
        assertTrue(await(() -> chatters(anna).getSize() == 1 && "Anna".equals(chatters(anna).getElementAt(0))));
        assertNull(chatOf("Ben"));
        NetworkClient.getLocalServer().shutdown();
        onEdt(() -> {
            served.saveProjectTo(this.folder.newFile("served.hmx"));
            return serving.closeProject(served);
        });
        // toStub throws NoSuchObjectException for an object that is not exported, proving closing
        // the served project unexported Anna's client.
        assertThrows(NoSuchObjectException.class, () -> UnicastRemoteObject.toStub(anna.client));
    }

    @Test
    public void aWrongAddressOpensNothing() throws Exception {
        final HmxClient client = start();
        try {
            // A non-numeric port fails before any connection is tried.
            ProjectControl.connectToServer(client, "localhost:port", "Ben");
            fail();
        } catch (final InternalHmxException ex) {
            // no port
        }
        try {
            ProjectControl.connectToServer(client, "localhost:" + freePort(), "Ben");
            fail();
        } catch (final RemoteException ex) {
            // no server there
        }
        // Neither failure added a project; only the starting one remains.
        assertEquals(1, client.openProjects.size());
    }
}
