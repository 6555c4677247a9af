/*
 * Holds one shared project text, the joined chatters and at most one writer, and binds itself in
 * an RMI registry that it creates on its port. State changes happen under the object's lock. Every
 * call back to a chatter runs after the lock is released, over a copied list of chatters. A
 * chatter whose callback throws RemoteException is removed through leave, which frees the writing
 * right if that chatter held it and announces the shorter list.
 */
package org.pelterel.control.server;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one project in an RMI registry of its own.
 */
public final class HmxServerImpl extends UnicastRemoteObject implements HmxServer {

    private final Registry registry;

    /**
     * The insertion order keeps the names in joining order for updateChatters.
     */
    private final Map<String, Chatter> chatters = new LinkedHashMap<String, Chatter>();

    /**
     * This is the name of the only chatter allowed in setProject, or null while nobody writes.
     */
    private String writer = null;

    private String project;

    public HmxServerImpl(final int port, final String project) throws RemoteException {
        super(port);
        this.project = project;
        // The registry is created, not looked up, so the port must not already hold one; if it
        // does, the constructor fails with a RemoteException.
        this.registry = LocateRegistry.createRegistry(port);
        this.registry.rebind(BINDING_NAME, this);
    }

    @Override
    public boolean join(final String chatterName, final Chatter chatter) {
        synchronized (this) {
            if (this.chatters.containsKey(chatterName)) {
                return false;
            }
            this.chatters.put(chatterName, chatter);
        }
        // The announcement runs outside the lock because it makes remote calls.
        announceChatters();
        return true;
    }

    @Override
    public void leave(final String chatterName) {
        synchronized (this) {
            this.chatters.remove(chatterName);
            // A leaving writer frees the right, so another chatter can request it.
            if (chatterName.equals(this.writer)) {
                this.writer = null;
            }
        }
        announceChatters();
    }

    @Override
    public void sendChatMessage(final String chatterName, final String text) {
        // The loop works on a snapshot, so calls to leave for unreachable chatters may change the
        // map while it runs.
        for (final Map.Entry<String, Chatter> chatter : getChatters()) {
            try {
                chatter.getValue().receiveChatMessage(chatterName + '\t' + text);
            } catch (final RemoteException ex) {
                leave(chatter.getKey());
            }
        }
    }

    @Override
    public void requestPermission(final String chatterName) {
        synchronized (this) {
            // Only a joined chatter can become writer. A request while someone else writes changes
            // nothing, but it still triggers an announcement.
            if (this.writer == null && this.chatters.containsKey(chatterName)) {
                this.writer = chatterName;
            }
        }
        announceChatters();
    }

    @Override
    public void giveUpPermission(final String chatterName) {
        synchronized (this) {
            if (chatterName.equals(this.writer)) {
                this.writer = null;
            }
        }
        announceChatters();
    }

    @Override
    public synchronized String getWriter() {
        return this.writer;
    }

    @Override
    public synchronized String getProject() {
        return this.project;
    }

    @Override
    public void setProject(final String chatterName, final String changedProject) {
        synchronized (this) {
            if (!chatterName.equals(this.writer)) {
                return;
            }
            this.project = changedProject;
        }
        // The writer who sent the project doesn't get it back.
        for (final Map.Entry<String, Chatter> chatter : getChatters()) {
            if (!chatter.getKey().equals(chatterName)) {
                try {
                    chatter.getValue().receiveProject(changedProject);
                } catch (final RemoteException ex) {
                    leave(chatter.getKey());
                }
            }
        }
    }

    @Override
    public void shutdown() throws RemoteException {
        try {
            this.registry.unbind(BINDING_NAME);
        } catch (final NotBoundException ex) {
            // gone already
        }
        // The true argument forces unexporting even while calls are running. The registry is
        // unexported too, which releases its port.
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(this.registry, true);
    }

    private synchronized List<Map.Entry<String, Chatter>> getChatters() {
        // The map is copied before its entries are listed, so the list doesn't follow later
        // changes to chatters.
        return new ArrayList<Map.Entry<String, Chatter>>(new LinkedHashMap<String, Chatter>(this.chatters).entrySet());
    }

    /**
     * Tells every chatter the names of all; a chatter that can't be reached is dropped.
     */
    private void announceChatters() {
        final List<Map.Entry<String, Chatter>> current = getChatters();
        final List<String> names = new ArrayList<String>();
        for (final Map.Entry<String, Chatter> chatter : current) {
            names.add(chatter.getKey());
        }
        // A dropped chatter calls leave, which announces again with the shorter list, so chatters
        // later in this loop may get two updates.
        for (final Map.Entry<String, Chatter> chatter : current) {
            try {
                chatter.getValue().updateChatters(names);
            } catch (final RemoteException ex) {
                leave(chatter.getKey());
            }
        }
    }
}
