/*
 * RMI remote interface through which another process can ask for a shutdown or a restart.
 */
package com.rp.sip.rmi;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SipBootstrapController extends Remote {

    public void shutdown() throws RemoteException, NotBoundException;

    public void restart()throws RemoteException;

}
