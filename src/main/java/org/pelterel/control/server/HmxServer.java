package org.pelterel.control.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A served project with its chatters and its one writer.
 */
public interface HmxServer extends Remote {

    String BINDING_NAME = "HmxServer";

    /**
     * @return false if the name is taken already
     */
    boolean join(String chatterName, Chatter chatter) throws RemoteException;

    void leave(String chatterName) throws RemoteException;

    void sendChatMessage(String chatterName, String text) throws RemoteException;

    /**
     * Makes the chatter the writer while there is none.
     */
    void requestPermission(String chatterName) throws RemoteException;

    void giveUpPermission(String chatterName) throws RemoteException;

    String getWriter() throws RemoteException;

    String getProject() throws RemoteException;

    /**
     * Takes the writer's project and hands it to every other chatter; ignored from others.
     */
    void setProject(String chatterName, String project) throws RemoteException;

    void shutdown() throws RemoteException;
}
