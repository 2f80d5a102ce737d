package almevan.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Wrapper for incoming requests.
 **/

public class Request
{
  //
  // Constructs a Request with a given InputStream to get from.
  //
  public Request() {}
  public Request(InputStream istream)
  {
    setInputStream(istream);
  }

  public void eat() throws Exception
  {
    int av=0;
    // Discards only bytes already buffered; stops once available() reports zero, so data arriving
    // later stays in the stream.
    while((av = istream.available()) > 0)
    {
      byte[] b = new byte[av];
      istream.read(b);
    }
  }

  //
  // Method to set the input stream to get data from.
  //
  public void setInputStream(InputStream istream)
  {
    this.istream = istream;
  }

  //
  // Method to get the input stream to get data from.
  //
  public InputStream getInputStream()
  {
    return istream;
  }

  // Method to get the command from the input stream
  public ArrayList getCommand() throws Exception
  {
    return getCommand(readHeader());
  }

  // Method for getting command from a string
  public ArrayList getCommand(String header) throws Exception
  {
    ArrayList command_list = new ArrayList();
    // Consecutive delimiters yield no empty fields: "a||b" gives two elements, an empty header an
    // empty list.
    StringTokenizer st = new StringTokenizer(header, "|");
    while( st.hasMoreElements() )
    {
      command_list.add(st.nextElement());
    }

    return command_list;
  }

  //
  // Method to read the header command from the input stream.
  //
  public String readHeader() throws Exception
  {
    StringBuffer header = new StringBuffer();
    int ch;
    int count=0;
    // A line longer than MAX_HEADER_SIZE bytes is cut here; its remainder stays in the stream for
    // the next read.
    while(count < MAX_HEADER_SIZE)
    {
      ch = istream.read();
      if(count == 0 && ch == 'A') // 'A' as first byte: discard pending input
      {
        eat();
        return "";
      }
      count++;
      // End of stream returns what was read so far, so an empty stream gives "".
      if( ch == '\n' || ch == -1 ) return header.toString().trim();
      if(ch=='\r') continue;
      header.append((char) ch);
    }
    return header.toString().trim();
  }

  //
  // Method to close this Request.
  //
  public void close()
  {
    try
    {
      istream.close();
    }
    catch(Exception e) {}
  }

  // Maximum header size
  static final int MAX_HEADER_SIZE = 100;

  // Input stream
  InputStream istream;
}
