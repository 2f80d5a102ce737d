package almevan.utils;

import java.util.Enumeration;
import java.util.Properties;

public class Utils
{
  //
  // Copies every parameter into the System properties.
  //
  public static void copy_params_to_system(Properties params)
  {
    Enumeration names = params.propertyNames();
    while(names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      System.setProperty(name, params.getProperty(name));
    }
  }

  //
  // Waits the given milliseconds.
  //
  public static void pause(long ms) throws Exception
  {
    Thread.sleep(ms);
  }

  //
  // Turns a string of hex digits into bytes, two digits a byte.
  //
  public static byte[] hex_to_bytes(String hex)
  {
    byte[] b = new byte[hex.length()/2];
    for(int i=0; i<b.length; i++)
    {
      b[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
    }
    return b;
  }
}
