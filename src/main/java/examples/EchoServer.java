package examples;

import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The echo server: starts the ORB, serves one echo object through the root
 * POA and writes its reference to a file.
 *
 * Usage: EchoServer [reference-file [host]]  (defaults: echo.ior, 127.0.0.1)
 */
public class EchoServer
{
    /**
     * The echo servant: "echo" returns its string argument, "echoValue" its value argument (a
     * Java object passed by value), "ping" is oneway. It is also the RMI-IIOP interface Echo.
     */
    public static class EchoServant extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] objectId)
        {
            return new String[] { "IDL:Echo:1.0", "RMI:examples.Echo:0000000000000000" };
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler)
        {
            if (method.equals("echo")) {
                String s = in.read_string();
                OutputStream out = handler.createReply();
                out.write_string(s);
                return out;
            }
            if (method.equals("echoValue")) {
                java.io.Serializable v = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
                OutputStream out = handler.createReply();
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(v);
                return out;
            }
            if (method.equals("ping")) {
                System.out.println("ping " + in.read_string());
                return null;
            }
            throw new org.omg.CORBA.BAD_OPERATION(method);
        }
    }

    /** The ORB properties of both examples. */
    public static Properties orbProperties(String host)
    {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        props.setProperty("com.ibm.CORBA.ServerHostName", host);
        return props;
    }

    public static void main(String[] args) throws Exception
    {
        String file = args.length > 0 ? args[0] : "echo.ior";
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        ORB orb = ORB.init(args, orbProperties(host));
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        org.omg.CORBA.Object ref = root.servant_to_reference(new EchoServant());
        Writer w = new FileWriter(file);
        w.write(orb.object_to_string(ref));
        w.close();
        System.out.println("EchoServer ready, reference in " + file);
        orb.run();
    }
}
