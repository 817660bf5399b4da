package examples;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The echo client: reads the server's reference from a file, sends each
 * argument to "echo" and prints the replies, then sends a list by value to
 * "echoValue" and prints the copy it gets back; the list holds the echo object
 * as the remote interface Echo, which the copy is called through.
 *
 * Usage: EchoClient [reference-file [message...]]  (defaults: echo.ior, "hello")
 */
public class EchoClient
{
    public static void main(String[] args) throws Exception
    {
        String file = args.length > 0 ? args[0] : "echo.ior";
        ORB orb = ORB.init(args, EchoServer.orbProperties("127.0.0.1"));
        String ior = new String(Files.readAllBytes(Paths.get(file))).trim();
        ObjectImpl echo = (ObjectImpl) orb.string_to_object(ior);
        System.out.println("is_a IDL:Echo:1.0: " + echo._is_a("IDL:Echo:1.0"));
        int n = Math.max(args.length - 1, 1);
        for (int i = 0; i < n; i++) {
            String message = args.length > 1 ? args[i + 1] : "hello";
            OutputStream out = echo._request("echo", true);
            out.write_string(message);
            InputStream in = echo._invoke(out);
            System.out.println("echo: " + in.read_string());
        }
        java.util.ArrayList values = new java.util.ArrayList();
        values.add(new java.util.Date(0));
        values.add(values);
        values.add(PortableRemoteObject.narrow(echo, Echo.class));
        OutputStream out = echo._request("echoValue", true);
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(values);
        java.util.List back = (java.util.List) ((org.omg.CORBA_2_3.portable.InputStream) echo._invoke(out)).read_value();
        System.out.println("echoValue: " + back.get(0) + ", holds itself: " + (back.get(1) == back));
        Echo remote = (Echo) PortableRemoteObject.narrow(back.get(2), Echo.class);
        System.out.println("echo through the value: " + remote.echo("by value"));
        orb.shutdown(true);
    }
}
