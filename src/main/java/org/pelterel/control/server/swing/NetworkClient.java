/*
 * Connects one open project to a served project over RMI, and is itself exported as the Chatter
 * the server calls back. Static methods start a server inside this program and look up a server's
 * stub. After connect, join hands over the chat panel that the callbacks write into. Outgoing
 * calls show any RemoteException in a message dialog. Incoming callbacks arrive on RMI threads and
 * are passed on to the Swing event thread.
 */
package org.pelterel.control.server.swing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import javax.swing.SwingUtilities;

import org.pelterel.control.InternalHmxException;
import org.pelterel.control.server.Chatter;
import org.pelterel.control.server.HmxServer;
import org.pelterel.control.server.HmxServerImpl;
import org.pelterel.control.swing.MessageHandler;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.view.swing.ChatPanel;

/**
 * A project's connection to a server: it sends the chatter's messages and changes, and shows what
 * the server tells in the project and its {@link ChatPanel}.
 */
public final class NetworkClient extends UnicastRemoteObject implements Chatter {

    /**
     * This field is shared by all projects of this program. Only one local server runs at a time,
     * because startLocalServer shuts down the previous one.
     */
    private static HmxServerImpl localServer = null;

    private final HmxServer server;

    private final String chatterName;

    /**
     * This is text shown to the user as address and port; it isn't used to connect.
     */
    private final String serverAddress;

    private final ProjectControl project;

    private ChatPanel chatPanel = null;

    private NetworkClient(final HmxServer server, final String chatterName, final String serverAddress, final ProjectControl project) throws RemoteException {
        // The no-argument super constructor exports this object on an anonymous port, so the
        // server can call it back.
        super();
        this.server = server;
        this.chatterName = chatterName;
        this.serverAddress = serverAddress;
        this.project = project;
    }

    /**
     * @return the server this program started, or null
     */
    public static HmxServer getLocalServer() {
        return localServer;
    }

    /**
     * Serves the project on the port; a server this program started before is shut down.
     */
    public static void startLocalServer(final int port, final String project) throws RemoteException {
        if (localServer != null) {
            localServer.shutdown();
        }
        localServer = new HmxServerImpl(port, project);
    }

    /**
     * @param host
     *            null for the server of this program, reached through the loopback
     */
    public static NetworkClient connect(final String host, final int port, final String chatterName, final ProjectControl project) throws RemoteException, NotBoundException {
        // With a null host the registry is reached as localhost. The cast holds because the server
        // binds an HmxServer under BINDING_NAME.
        final HmxServer server = (HmxServer) LocateRegistry.getRegistry(host == null ? "localhost" : host, port).lookup(HmxServer.BINDING_NAME);
        String address = host;
        if (address == null) {
            // The shown address uses the RMI hostname property if it is set, else the local host's
            // address, else the word localhost. The port is appended after a colon.
            address = System.getProperty("java.rmi.server.hostname");
            if (address == null) {
                try {
                    address = InetAddress.getLocalHost().getHostAddress();
                } catch (final UnknownHostException ex) {
                    address = "localhost";
                }
            }
        }
        return new NetworkClient(server, chatterName, address + ':' + port, project);
    }

    /**
     * Enters the chat, which the panel shows from now on.
     */
    public void join(final ChatPanel panel) throws InternalHmxException, RemoteException {
        // The panel is set before joining, because the server's join announces the chatters at
        // once and so calls updateChatters on this client.
        this.chatPanel = panel;
        if (!this.server.join(this.chatterName, this)) {
            // A refused client is unexported, so it leaves no exported object behind.
            UnicastRemoteObject.unexportObject(this, true);
            throw new InternalHmxException(".Network.NameTaken", null);
        }
    }

    /**
     * Leaves the chat; this client is unexported whether or not the server answers.
     */
    public void leave() {
        try {
            // The inner finally unexports even when the server call throws. That RemoteException,
            // and any from unexporting, is only printed.
            try {
                this.server.leave(this.chatterName);
            } finally {
                UnicastRemoteObject.unexportObject(this, true);
            }
        } catch (final RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public String getChatterName() {
        return this.chatterName;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public void sendChatMessage(final String text) {
        try {
            this.server.sendChatMessage(this.chatterName, text);
        } catch (final RemoteException ex) {
            MessageHandler.showException(ex);
        }
    }

    public void requestPermission() {
        try {
            this.server.requestPermission(this.chatterName);
        } catch (final RemoteException ex) {
            MessageHandler.showException(ex);
        }
    }

    public void giveUpPermission() {
        try {
            this.server.giveUpPermission(this.chatterName);
        } catch (final RemoteException ex) {
            MessageHandler.showException(ex);
        }
    }

    /**
     * @return the writer's name, or null if there is none or the server can't be reached
     */
    public String getWriter() {
        try {
            return this.server.getWriter();
        } catch (final RemoteException ex) {
            // A failed call counts as no writer, so isWriter is false and ProjectControl refuses
            // changes.
            return null;
        }
    }

    public boolean isWriter() {
        // The comparison starts from this client's name because getWriter may return null.
        return this.chatterName.equals(getWriter());
    }

    public String getProject() throws RemoteException {
        return this.server.getProject();
    }

    public void sendProject(final String changedProject) {
        try {
            this.server.setProject(this.chatterName, changedProject);
        } catch (final RemoteException ex) {
            MessageHandler.showException(ex);
        }
    }

    @Override
    public void receiveChatMessage(final String message) {
        // Callbacks come on RMI threads, and Swing components are touched only on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                NetworkClient.this.chatPanel.addText(message);
            }
        });
    }

    @Override
    public void updateChatters(final List<String> chatterNames) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                NetworkClient.this.chatPanel.updateList(chatterNames);
                NetworkClient.this.chatPanel.highlightWriter(NetworkClient.this.chatterName);
            }
        });
    }

    @Override
    public void receiveProject(final String changedProject) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The project replaces its model with the XML that the writer sent.
                NetworkClient.this.project.receiveProject(changedProject);
            }
        });
    }
}
