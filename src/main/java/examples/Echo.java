package examples;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The echo object of EchoServer as an RMI-IIOP remote interface; a reference narrowed to it
 * (javax.rmi.PortableRemoteObject.narrow) is a _Echo_Stub.
 */
public interface Echo extends Remote
{
    String echo(String message) throws RemoteException;
}
