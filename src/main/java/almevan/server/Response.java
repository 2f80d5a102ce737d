package almevan.server;

import java.io.OutputStream;

/**
 * Wrapper for outgoing response to a client.
 **/

public class Response
{
  //
  // Constructs a Response with a given OutputStream to write to.
  //
  public Response() {}
  public Response(OutputStream ostream)
  {
    setOutputStream(ostream);
  }

  public void flush()
  {
    try
    {
      ostream.flush();
    }
    catch(Exception e) {}
  }

  //
  // Method to set the OutputStream to write data to.
  //
  public void setOutputStream(OutputStream ostream)
  {
    this.ostream = ostream;
  }

  //
  // Method to get the OutputStream to write data to.
  //
  public OutputStream getOutputStream()
  {
    return ostream;
  }

  //
  // Method to send a String response back to the client.
  //
  public void send(String s) throws Exception
  {
    ostream.write(s.getBytes());
    ostream.flush();
  }

  //
  // Method to send a byte response back to the client.
  //
  public void send(byte[] b) throws Exception
  {
    ostream.write(b);
    ostream.flush();
  }

  //
  // Method to close this Response.
  //
  public void close()
  {
    try
    {
      ostream.close();
    }
    catch(Exception e) {}
  }

  OutputStream ostream;
}
