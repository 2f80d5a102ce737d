/*
 * Serves one client socket on its own thread: run tunes the socket, wraps its streams in a Request
 * and a Response, loads the service class by name, gives it both wrappers, calls init once and
 * then calls process over and over. The loop has no exit of its own, so the connection ends only
 * when setup or process throws. Each exception is caught and logged, and then close runs, which
 * destroy also calls.
 */
package almevan.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
* Runnable that runs a service
* for one connected client.
*/

public class ClientConnection implements Runnable
{
  /**
   * The constructor only stores its arguments; the socket is not touched until run.
   */
  public ClientConnection(String connection_name, Socket client_socket, String service_class) throws Exception
  {
    this.client_socket = client_socket;
    connection_ident = connection_name;
    this.service_class = service_class;
  }

  public void run()
  {
    try
    {
      // Set fixed size buffers for Socket
      client_socket.setTcpNoDelay(true);
      client_socket.setSendBufferSize(SEND_BUFFER_SIZE);
      client_socket.setReceiveBufferSize(RCV_BUFFER_SIZE);

      InputStream istream = client_socket.getInputStream();
      OutputStream ostream = client_socket.getOutputStream();
      request = new Request(istream);
      response = new Response(ostream);
      // service_class must name a GenericService subclass with a public no-argument constructor;
      // otherwise the catch-all below logs the error and the connection closes.
      service = (GenericService) (Class.forName(service_class).newInstance());
      service.setRequest(request);
      service.setResponse(response);
      service.init();

      while(true)
      {
        service.process();
      }
    }
    catch(InterruptedException ie)
    {
      System.out.println("Shutting down client "+connection_ident);
    }
    catch( SocketException se )
    {
      System.out.println("Shutting down client "+connection_ident);
    }
    catch(Exception e)
    {
      System.out.println(e.toString());
      System.out.println("Shutting down client "+connection_ident);
    }

    close();
  }

  public void destroy()
  {
    close();
  }

  public void close()
  {
    // Each resource is closed only if it exists, so close works even when run failed before the
    // streams were wrapped; an exception while closing one skips the closes after it.
    try
    {
      if(request != null) request.close();
      if(response != null) response.close();
      if(client_socket != null) client_socket.close();
    }
    catch(Exception e) {}
    client_socket = null;
    System.out.println("Closed connection "+connection_ident);
  }

  static final int SEND_BUFFER_SIZE = 8000;
  static final int RCV_BUFFER_SIZE = 8000;
  Socket client_socket;
  String connection_ident;
  Request request=null;
  Response response=null;
  GenericService service=null;
  String service_class;
}
