package almevan.jsync.client;

import almevan.jsync.Protocol;
import almevan.jsync.file.Manager;
import almevan.server.Monitor;
import almevan.server.Request;
import almevan.server.Response;
import almevan.server.Stoppable;
import almevan.utils.SMTP;
import almevan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Client application - the client side of JSync
 */
public class Client implements Runnable, Stoppable {

	static final String APPNAME = "FileReplicationProClient 2.0";
  static final String COPYRIGHT = "(c) Copyright 2001 - Example Software Ltd";
  static final String VERSION = "2001.04.02";

	static final long MAX_LOG_SIZE = 1000000;

	static final String DEFAULT_PARAM_FILE = "client.ini";

	static String param_file;

	static final int BUFFER_SIZE = 1000000;
  static final int TCP_BUFFER_SIZE = 8000; //8k
  static char SEP = System.getProperty("file.separator").charAt(0);

  SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy/HH:mm:ss");

  //Server listen port
	static String HOSTNAME = "localhost";
	static int PORT = 9001;

	//stop or shutdown port
  static int STOP_PORT = 9099;

  //Close the connection (socket) if no operations are performed in
  //the specified time
  static int SOTIMEOUT = 1800000; //30 minutes

  //delay between two updates (milliseconds)
	static long DELAY = 1000 * 60 * 5; //5 minutes

  //Email parameters
	static String EMAIL_TO;
	static String EMAIL_FROM;
	static String EMAIL_SUBJECT;
	static String EMAIL_SMTP;

  //hour - use -1 for no full update
	static int FULL_UPDATE = -1;

  //Time of the next full update in milliseconds
	static long FULL_UPDATE_MS;

  //last update time, updated after each synchronization iteration
  String last_upd;

  //DEFAULT_UPDATE - Sync starting time
	static String DEFAULT_UPDATE = "01/01/1980/01:00:00";

  static String IGNORE_FILTER;
  static String SET_IGNORE_FILTER;

  static String ROOT_FOLDER; //Root folder of all module directories

  /**
   * Root start path used to grab relative Path for an absolute path.
   */
  static String ROOT_START;
	static String SET_ROOT_START; //SET_ROOT_START command to send to the server

  //Errors collected during a synchronization run
  StringBuffer err_message = new StringBuffer();

  /**
   * @param ini_file starting path for the ini file. If it is
   * a directory the file will be "ini_file"/DEFAULT_PARAM_FILE (client.ini)
   * @throws Exception
   */
	public Client(String ini_file) throws Exception {
		param_file = ini_file;
    FULL_UPDATE_MS = System.currentTimeMillis();
    init(); //NOTE: any config errors will be thrown out.
	}

  /**
   * Load the Client parameters from the param_file.
   * @throws Exception
   */
  void init() throws Exception {
		param_file = load_parameters(param_file); //may load a alternative file if dir

		HOSTNAME = System.getProperty("almevan.client.hostname");
		// A missing or non-numeric port, timeout or interval throws here. That fails the
		// constructor, or stops the run() loop.
		PORT = Integer.parseInt(System.getProperty("almevan.client.port").trim());

		SOTIMEOUT = Integer.parseInt(
	    System.getProperty("almevan.client.timeout")
			                             .trim());

		// Printed before the conversion below, so the value shown is still in minutes.
		System.out.println("Client connections will timeout in "+SOTIMEOUT+" minutes of inactivity.");

		// For example, a timeout of 30 becomes 1800000 ms.
		SOTIMEOUT *= 60000; //Convert from minutes to milliseconds

		int interval = Integer.parseInt(System.getProperty("almevan.client.jsync.interval").trim());
   /* convert minutes to milliseconds */
		DELAY = ((long) interval) * 60000;

    // Only the first init() sets last_upd and FULL_UPDATE. Later reloads from run() keep the
    // in-memory sync time, so edits to last_update or full_update in the INI apply only after a
    // restart.
    if (last_upd == null) {
      last_upd = System.getProperty("almevan.client.jsync.last_update");
			if (last_upd == null)
				last_upd = DEFAULT_UPDATE;

			String s = System.getProperty("almevan.client.jsync.full_update");
			if (s != null) {
				FULL_UPDATE = Integer.parseInt(s.trim());
				set_next_full_update();
			}
		}

		ROOT_FOLDER = System.getProperty("almevan.jsync.root_folder");
		if (ROOT_FOLDER == null)
			System.out.println("almevan.client.jsync.root_folder must be defined");
    ROOT_START = System.getProperty("almevan.client.jsync.root_start");
		if (ROOT_START != null)
			SET_ROOT_START = "SET_ROOT_START|"+ROOT_START+'\n';

    //Load ignore list spaced by commas
		IGNORE_FILTER = null;
    SET_IGNORE_FILTER = null;
    StringBuffer sb = new StringBuffer();
    //Call servers SET_IGNORE
    try {
      String p;
			// Scans the keys ignore0 to ignore99, and gaps in the numbering are allowed.
			for (int k=0;k<100;k++) {
				p = System.getProperty("almevan.client.jsync.ignore"+k);
        if (p != null) {
          sb.append(p);
  				sb.append(',');
        }
      }
		}
		catch (Exception e) {
		}

		int n = sb.length();
    if (n > 0) {
			// For example, "a,b," becomes "a,b". An empty buffer means no filter is sent.
			sb.setLength(n-1); //remove the last comma
      IGNORE_FILTER = sb.toString();
			SET_IGNORE_FILTER = "SET_IGNORE|"+IGNORE_FILTER+'\n';
		}

		//Get email configuration
		EMAIL_SMTP = System.getProperty("almevan.client.jsync.email_smtp");
		EMAIL_TO = System.getProperty("almevan.client.jsync.email_to");
		EMAIL_FROM = System.getProperty("almevan.client.jsync.email_from");
		EMAIL_SUBJECT = System.getProperty("almevan.client.jsync.email_subject");

		// Email alerts are off unless the SMTP host, recipient and sender are all set. Only the
		// subject has a default.
		if (EMAIL_SMTP == null || EMAIL_TO == null || EMAIL_FROM == null) {
			EMAIL_SMTP = null;
      EMAIL_TO = null;
			EMAIL_FROM = null;
		}
		else if (EMAIL_SUBJECT == null) {
			EMAIL_SUBJECT = "JSync Alert";
		}
	}

	/**
	 * Performed after each successful synchronization. This method should not
	 * be called if there is any events during the run that means the files have
   * not been updated fully e.g. some files or diretory difficulties or any
	 * other error report during file synchronization.
	 */
	void set_last_update() {
    last_upd = sdf.format(new Date(start_time)); // changes made during the run are fetched next time
  }

	/**
	 * after each full update, this should be called within sync_it() method of
	 * Client otherwise full updated will not occur
	 */
  void set_next_full_update() {
		if (FULL_UPDATE == -1)
			return;
		// FULL_UPDATE is a number of hours from now. For example, 24 gives now + 86400000 ms.
		FULL_UPDATE_MS = System.currentTimeMillis()+(((long) FULL_UPDATE * 3600) * 1000);
	}

  long time_sec = 0L;
  long start_time;
  long end_time;
  String time_unit;
  boolean done = false;

	/**
	 * Sets done to true and exits the application
	 */
  public synchronized void destroy() {
		try {
    done = true;
			System.exit(0);
		} catch (Exception e) {
	}
	}

  int err_length = 0;

	/**
	 * The run method repeats the synchronization, pausing DELAY milliseconds
	 * between two runs.
	 */
  public void run() {
    while (!done) {
			try {
        try {
					init(); //reload in case INI values have changed
				}
				catch (Exception ee) { //Pretty serious file problems
					ee.printStackTrace();
					System.out.println("Check the parameter file and restart the service");
					break; //quit now
				}
        System.out.println(new Date()+" starting synchronization.");
				err_message.setLength(0); //clean previous message
        start_time = System.currentTimeMillis();
        sync_it(); //make actual synchronization call
        // The since-time moves forward only after a run with no errors. A failed run is retried
        // from the previous time.
        if (err_message.length() == 0)
          set_last_update(); // sync succeessful - set last updated time
				end_time = System.currentTimeMillis();
				time_sec = (end_time - start_time) / 1000; //convert to seconds
				time_unit = " seconds";
				// Integer division, so for example 150 seconds is reported as 2 minutes.
				if (time_sec > 120) {
					time_sec /= 60; //convert to minutes
					time_unit = " minutes";
				}
				System.out.println(new Date()+" synchronization completed in "+time_sec+time_unit);
				System.out.println("Next synchronization due in "+(DELAY/60000L)+" minutes");
			} catch (Exception e) { //Just report the error
				e.printStackTrace();
        err_message.append(new Date()+" Error: "+e.toString()+"\n");
				System.out.println("Continuing to run");
				// Drop a half-used connection so the next iteration opens a fresh socket.
				if (socket != null)
					try {
						socket.close();
					}
					catch (Exception ee) {}
			}
			// err_message is cleared at the start of each iteration. Errors must be emailed here
			// or they are lost.
			err_length = err_message.length();
			if (EMAIL_SMTP != null && err_length > 0) {
				send_email_alert();
			}
			try {
				Thread.yield();
         Utils.pause(DELAY);
      } catch (Exception e) {
			}
		}
	}

  /**
   * Sends error report by email if errors happened before or during the run.
   * This is called automatically if err_length > 0
   */
  void send_email_alert() {
    try {
      SMTP email = new SMTP();
			email.setSMTPHost(EMAIL_SMTP);
			email.setHeaders(EMAIL_FROM, EMAIL_TO, EMAIL_SUBJECT);
			// The header and the buffer clearing happen only after send() has not thrown. A failed
			// send leaves the text unchanged.
			err_message.insert(0, "JSync update had these errors:\n");
			email.setMessage(err_message.toString());
			email.send();
			email = null;
			err_message.setLength(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

  static String READY = "READY"; // Server is ready for commands
  Socket socket; //The network socket
  String err;    //Last error message

  /**
   * This is the actual synchronization interaction with the server.
   * This is called from run() method.
   * @throws Exception
   */
  void sync_it() throws Exception {
		socket = new Socket(HOSTNAME, PORT);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(SOTIMEOUT);
		socket.setReceiveBufferSize(TCP_BUFFER_SIZE);
		socket.setSendBufferSize(TCP_BUFFER_SIZE);

    InputStream
			    istream = socket.getInputStream();
		OutputStream
				ostream = socket.getOutputStream();
		Request request = new Request(istream);
		Response response = new Response(ostream);

		// The server must greet with READY first. Otherwise the run is recorded as an error and
		// last_upd is not advanced.
		ArrayList stats = request.getCommand(); //initial READY response from server
		String status = (String) stats.get(0);
		System.out.println("SERVER: "+stats);
		if (!READY.equals(status)) {
      err_message.append(new Date()+" Server not ready: "+stats+"\n");
      socket.close();
      return;
		}
		stats.clear();

    if (SET_ROOT_START != null) {
			response.send(SET_ROOT_START + '\n');
			// Replies to SET commands are logged but never checked.
			stats = request.getCommand();
			status = (String) stats.get(0);
      System.out.println("SERVER: "+stats);
      stats.clear();
		}

		if (SET_IGNORE_FILTER != null) {
			response.send(SET_IGNORE_FILTER + '\n');
			stats = request.getCommand();
			status = (String) stats.get(0);
			System.out.println("SERVER: "+stats);
			stats.clear();
		}

    String fetch_command;
    //Do synch now or do full update?
		if (FULL_UPDATE != -1 && System.currentTimeMillis() > FULL_UPDATE_MS) {
			fetch_command = "FETCH_MIRROR|"+DEFAULT_UPDATE+'\n';
      set_next_full_update();
		}
		else {  //Regular partial sync
			fetch_command = "FETCH_MIRROR|"+last_upd+'\n';
		}
		response.send(fetch_command);

		// After FETCH_MIRROR the reply is a header line, and the zip data follows on the same
		// stream.
		status = request.readHeader();
		System.out.println("SERVER: "+status);
    if (!Protocol.STATUS_SENDING_ZIP.equals(status)) { //Server returned error?
      System.out.println("FETCH_MIRROR returned error: "+status);
      err_message.append(new Date()+" FETCH_MIRROR returned error: "+status+"\n");
      socket.close();
			return; // Had a problem!!!
		}

    //Sync status non-error -- start manager to receive the files
    Manager manager = new Manager();
		// Reads the zip from the socket stream. Per-file problems go into err_message, which
		// blocks set_last_update().
		int upd_count = manager.put_zip_stream(istream, err_message);

    System.out.println("Closing connection: updated "+upd_count+" files");
    try {
      response.send("CLOSE\n");
      socket.close();
		} catch (Exception ee) {
		}
	}

  /**
   * must call this method before loading anything else
   * @param file_name parent directory or the full ini file name
   * @return actual ini file full name
   * @throws Exception
   */
  public static String load_parameters(String file_name) throws Exception {
		File file = new File(file_name);
		// A directory means the default client.ini inside it.
		if (file.isDirectory()) { //Build the default ini file name
			file = new File(file, DEFAULT_PARAM_FILE);
			file_name = file.getAbsolutePath();
		}

    FileInputStream fis = new FileInputStream(file);
		Properties params = new Properties();
		params.load(fis);
		fis.close();

		// Settings are read back through System.getProperty, so they must be copied in before
		// init() runs.
		Utils.copy_params_to_system(params);

    return file_name;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("INI file path is missing.");
			System.exit(1);
    }
    //load one parameter to check the validity of the param file
    load_parameters(args[0]);
		PrintStream out = null;
    String log_path = System.getProperty("almevan.client.log");
		if (log_path != null) {
      String sep = System.getProperty("file.separator");
      String log_file = log_path+sep+"log.txt";
      SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
			String date_str = sdf.format(new Date());
			sdf = null;
      File f = new File(log_file);
			// A log over MAX_LOG_SIZE is renamed with a MMddyyyy suffix. If the rename fails, it
			// is deleted.
			if (f.length() > MAX_LOG_SIZE)
				try {
					if (!f.renameTo(new File(log_file+date_str)))
						f.delete();
				}
				catch (Exception ffe) {
					f.delete();
        }

				try {
					out = new PrintStream(new FileOutputStream(log_file, true), true);
          // Printed before the redirect so it still reaches the console.
          System.out.println("Errors will be sent to the file "+log_file);
					System.out.println(APPNAME+" running...");
					System.setOut(out);
					System.setErr(out);
				}
        catch (Exception e) {
					e.printStackTrace();
				}
		}


		//Display the application header
    System.out.println(new Date()+" "+APPNAME+" "+VERSION+" starting.");
		try {
			Client client = new Client(args[0]);
			new Monitor(client, STOP_PORT);
			// Runs on the main thread, so the stop message below appears only after the loop ends.
			client.run();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(new Date()+" "+APPNAME+" "+VERSION+" stopped.");
		if (out != null)
      out.close();
	}
}
