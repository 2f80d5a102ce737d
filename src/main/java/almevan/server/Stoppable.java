package almevan.server;

/**
 * Generic interface implemented by
 * classes that need to be shutdown
 * gracefully.
 */

public interface Stoppable
{
  public void destroy();
}
