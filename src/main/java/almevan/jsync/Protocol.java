package almevan.jsync;

/**
 *  Protocol between server and client.
 *
 * Requests from client to server:
 *
 * 1) FETCH_MIRROR|01/01/1980/12:00:00         - Send new or changed files
 * that are greater than this date.
 * 2) SET_ROOT_START|win/inprod                - Set root start path for
 * relative path name.
 * 3) CLOSE                                    - Close connection
 *
 * Responses from server to client:
 * 1) STATUS|000|OK                            - OK
 * 2) STATUS|001|SENDING_ZIP                   -Uploading zip stream
 * 3) ERROR|101|NO_COMMAND
 * 4) ERROR|102|NO_SUCH_COMMAND
 * 5) ERROR|201|INVALID_PARAMETER
 * 6) ERROR|301|GENERAL_ERROR
 *
 */
public class Protocol {
  //Status and error Codes
  public static final String ERROR_NO_COMMAND = "ERROR|101|NO_COMMAND";
  public static final String ERROR_NO_SUCH_COMMAND = "ERROR|102|NO_SUCH_COMMAND";
  public static final String ERROR_INVALID_PARAMETER = "ERROR|201|INVALID_PARAMETER";
  public static final String ERROR_GENERAL_ERROR = "ERROR|301|GENERAL_ERROR";

  public static final String STATUS_SENDING_ZIP = "STATUS|001|SENDING_ZIP";
  public static final String STATUS_OK = "STATUS|000|OK";
  public static final String STATUS_UPLOAD = "STATUS|310|UPLOAD";
  public static final String STATUS_DOWNLOAD = "STATUS|320|DOWNLOAD";
  public static final String STATUS_NOOP = "STATUS|300|NOOP";
  public static final String STATUS_SENDING_LIST = "STATUS|400|SENDING_LIST";

  public static final String STATUS_TIME = "STATUS|900";

  public static final String COMMAND_FETCH_MIRROR = "FETCH_MIRROR";
  public static final String COMMAND_CLOSE = "CLOSE";
  public static final String COMMAND_SET_ROOT_START = "SET_ROOT_START";
  public static final String COMMAND_SET_IGNORE = "SET_IGNORE";
  public static final String COMMAND_GET_TIME = "GET_TIME";
  public static final String COMMAND_GET_FILE_LIST = "GET_FILE_LIST";
  public static final String COMMAND_UPLOADING = "UPLOADING";
  public static final String COMMAND_DOWNLOAD = "DOWNLOAD";

  public static final String END_FILE_LIST = "|--END--|";


}
