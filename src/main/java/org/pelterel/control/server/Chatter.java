package org.pelterel.control.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * What the server tells a connected client.
 */
public interface Chatter extends Remote {

    /**
     * @param message
     *            the sender's name, a tab and the text
     */
    void receiveChatMessage(String message) throws RemoteException;

    void updateChatters(List<String> chatterNames) throws RemoteException;

    void receiveProject(String project) throws RemoteException;
}
