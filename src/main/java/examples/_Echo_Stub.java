package examples;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The stub of Echo, found by its name beside the interface. Written by hand (the JDK has no
 * rmic); "echo" sends and receives an IDL string, as EchoServer's servant reads it.
 */
public class _Echo_Stub extends Stub implements Echo
{
    public String[] _ids()
    {
        return new String[] { "RMI:examples.Echo:0000000000000000" };
    }

    public String echo(String message) throws RemoteException
    {
        try {
            OutputStream out = _request("echo", true);
            out.write_string(message);
            return _invoke(out).read_string();
        } catch (ApplicationException e) {
            throw new UnexpectedException(e.getId());
        } catch (RemarshalException e) {
            return echo(message);
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }
}
