package almevan.server;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Monitor class for the server.
 * Listens to a STOP port. If any connection is
 * made on this port, the Stoppable's
 * destroy() is called to shutdown the
 * server.
 */

public class Monitor extends Thread
{
  public Monitor(Stoppable stoppable, int stop_port) throws Exception
  {
    _stoppable = stoppable;
    System.out.println("Service stop port is "+stop_port);
    // Bound to loopback only, so a stop request can only come from this machine.
    server_socket = new ServerSocket(stop_port, 50, InetAddress.getLoopbackAddress());
    server_socket.setSoTimeout(0);
    start();
  }

  public void run()
  {
    try
    {
      // Any one connection triggers shutdown; nothing is read from it.
      server_socket.accept();
      _stoppable.destroy();
    }
    catch(Exception e) {}
  }
  ServerSocket server_socket = null;
  Stoppable _stoppable = null;
}
