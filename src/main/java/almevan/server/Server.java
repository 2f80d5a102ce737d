/*
 * Starts a socket server from a properties file and hands each accepted client to its own thread.
 * main loads the INI file, can redirect all output to a log file, then builds a Server. The
 * constructor checks the key, reads the static settings, binds the listening socket, starts a
 * Monitor on the stop port, and blocks in listen(). Each accepted socket runs as a
 * ClientConnection in the CLIENTS thread group. When the Monitor calls destroy(), it interrupts
 * those threads, closes the listening socket and exits the JVM.
 */
package almevan.server;

import almevan.utils.License;
import almevan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/*****************************
* The server takes the path of server.ini
* (or of its folder) as first argument.
*****************************/

public class Server implements Stoppable
{
  // Server socket
  ServerSocket server_socket=null;

  // Threads
  ThreadGroup tgroup=null;

  // Constructor
  public Server(Properties params) throws Exception
  {
    this.params = params;
    KEY = params.getProperty("almevan.license.key");
    // A missing key or a null result from validate() aborts startup; main then prints the stack
    // trace.
    if( KEY == null ) throw new Exception("Invalid license.");
    License lic = new License(modulus, pub_e);
    if( lic.validate(KEY) == null ) throw new Exception("Expired license.");    
    SERVICE_CLASS = params.getProperty("almevan.server.service_class");
    HOSTNAME = params.getProperty("almevan.server.hostname");
    // A missing property makes trim() throw, which also aborts the constructor.
    PORT = Integer.parseInt( params.getProperty("almevan.server.port").trim() );
    STOP_PORT = Integer.parseInt( params.getProperty("almevan.server.stop_port").trim() );
    SOTIMEOUT = Integer.parseInt(params.getProperty("almevan.server.timeout").trim());
    System.out.println("Client connections will timeout in "+SOTIMEOUT+" minutes of inactivity.");
    // Minutes become milliseconds, e.g. 30 becomes 1,800,000, which listen() sets as each client
    // socket's read timeout.
    SOTIMEOUT *= 60000;
    InetAddress ip_address=null;

    try
    {
      // A blank hostname, or one that fails to resolve (see the catch below), makes the socket
      // bind to all addresses.
      if( HOSTNAME == null || "".equals(HOSTNAME.trim()) ) HOSTNAME = ""; // bind to all addresses
      else ip_address = InetAddress.getAllByName(HOSTNAME)[0];
    }
    catch(Exception urle)
    {
      HOSTNAME = "";
    }

    Utils.copy_params_to_system(params);
    test_generic_service();

    if( ip_address != null ) // bind to a single address
    {
      // The backlog of 5 limits how many connections can queue while the accept loop is busy.
      server_socket = new ServerSocket(PORT, 5, ip_address);
    }
    else // bind to all addresses
    {
      server_socket = new ServerSocket(PORT, 5);
    }

    tgroup = new ThreadGroup("CLIENTS");
    // The Monitor starts its own thread in its constructor, so it must be created before listen(),
    // which blocks this constructor.
    new Monitor(this, STOP_PORT);
    listen();
  }

  /**
   * This only tries to instantiate SERVICE_CLASS and print any failure, including a failed cast;
   * startup continues either way.
   */
  void test_generic_service()
  {
    GenericService service=null;
    try
    {
      service = (GenericService) (Class.forName(SERVICE_CLASS).newInstance());
    }
    catch(Exception e)
    {
      System.out.println("Service error: "+e.toString());
    }
    service = null;
  }

  //
  // Starts listening for client calls to the server.
  //
  void listen() throws Exception
  {
    System.out.println(new java.util.Date()+" Server ready on Host "+HOSTNAME+" Port "+PORT);
    // A failed accept is logged and the loop goes on; after destroy() closes the socket, accept
    // throws and the null check ends the loop.
    while(!done)
    {
      try
      {
        Socket client_socket = server_socket.accept();
        client_socket.setSoTimeout(SOTIMEOUT);
        String client_address = client_socket.getInetAddress().toString();
        System.out.println(new Date()+": new connection from "+client_address);
        ClientConnection client = new ClientConnection(client_address, client_socket, SERVICE_CLASS);
        Thread client_thread = new Thread(tgroup, client);
        client_thread.start();
        int nclients = tgroup.activeCount();
        System.out.println("Serving "+nclients+" clients.");
      }
      catch(Exception e)
      {
        System.out.println(e.toString());
      }

      if(server_socket==null) break;
    }
  }

  public synchronized void destroy()
  {
    try
    {
      done = true;
      int nclients = tgroup.activeCount();
      System.out.println(new Date()+" Closing down all "+nclients+" clients.");
      Thread[] client_thread = new Thread[nclients];
      // enumerate() returns how many threads it actually copied, so the loop uses that count
      // rather than activeCount().
      nclients = tgroup.enumerate(client_thread);
      for(int i=0; i<nclients; i++)
      {
        try
        {
          client_thread[i].interrupt();
        }
        catch(Exception ei) {}
      }
      server_socket.close();
      server_socket = null;
      System.out.println(new Date()+" Closed all clients.\n---------\n");
      // The JVM exits here, so the "stopped" line in main is printed only when the constructor
      // throws.
      System.exit(0);
    }
    catch(Exception e) {}
  }

  public static void main(String[] args) throws Exception
  {
    if(args.length < 1)
    {
      System.out.println("INI file path is missing.");
      System.exit(1);
    }

    File file = new File(args[0]);
    // A directory argument means server.ini inside that directory.
    if(file.isDirectory()) file = new File(file, INI_FILE);
    FileInputStream fis = new FileInputStream(file);
    Properties params = new Properties();
    params.load(fis);
    fis.close();

    // do we have to redirect all output to a error log?
    PrintStream out=null;
    String log_path = params.getProperty("almevan.server.log");
    if(log_path != null)
    {
      String sep = System.getProperty("file.separator");
      String log_file = log_path+sep+"log.txt";

      // get the local date
      SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
      String date_str = sdf.format(new Date());
      sdf = null;

      File log_file_obj = new File(log_file);
      // length() is 0 for a missing file, so nothing rotates. A file over 1,000,000 bytes is
      // renamed with the formatted date appended, and deleted if the rename fails.
      if(log_file_obj.length() > MAX_LOG_SIZE)
      {
        try
        {
          if(!log_file_obj.renameTo(new File(log_file + date_str))) log_file_obj.delete();
        }
        catch(Exception re)
        {
          log_file_obj.delete();
        }
      }

      try
      {
        // The log opens in append mode with autoflush. The next two messages still go to the
        // console, before output is redirected. If the file can't be opened, output stays on the
        // console.
        out = new PrintStream(new FileOutputStream(log_file, true), true);
        System.out.println("Errors will be sent to the file "+log_file);
        System.out.println(APPNAME+" running... hit CTRL-C to exit.");
        System.setOut(out);
        System.setErr(out);
      }
      catch(Exception ne) {}
    }

    System.out.println(new Date()+" "+APPNAME+" "+VERSION+" starting.");
    try
    {
      new Server(params);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    System.out.println(new Date()+" "+APPNAME+" "+VERSION+" stopped.");
    if(out != null) out.close();
  }

  static final String APPNAME = "FileSyncProServer 2.0";
  static final String COPYRIGHT = "(c) Copyright 2001 - Example Vendor Ltd.";
  static final String VERSION = "2001.04.02";
  static final long MAX_LOG_SIZE = 1000000 ;
  static final String INI_FILE = "server.ini";
  // public license certificate
  static final String modulus = "10720762858582180418198985956963676648339706994128863897286168648848353724172671040388446087494568023072892964389090521065053622002559033645489667536326459";
  static final String pub_e = "65537";

  // True when server is stopped
  boolean done=false;

  /**
   * These statics are filled by the constructor and read by listen() and ClientConnection
   * creation.
   */
  static int PORT, STOP_PORT;
  static int SOTIMEOUT=30; // idle connection timeout in minutes
  static String HOSTNAME = "";
  static String ROOT_FOLDER;
  static String SERVICE_CLASS;
  static String KEY;

  Properties params;
}
