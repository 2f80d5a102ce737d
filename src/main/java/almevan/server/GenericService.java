package almevan.server;

/**
 * Generic interface for services that handle
 * a client's requests.
 **/

public interface GenericService
{
  //
  // Method to set Request instance
  //
  public void setRequest(Request request);

  //
  // Method to set Response instance
  //
  public void setResponse(Response response);

  //
  // Method to indicate KEEP ALIVE mode
  //
  public void setKeepAlive(boolean keep_alive);

  //
  // Method to init service process
  //
  public void init() throws Exception;

  //
  // Method to process a request
  //
  public int process() throws Exception;
}
