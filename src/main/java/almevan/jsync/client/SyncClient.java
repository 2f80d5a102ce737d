/*
 * A polling client that keeps a local root folder in step with a sync server over one TCP
 * connection per pass. It compares the server's file list with local files by modification time,
 * downloads or uploads zipped files to reconcile them, then uploads local files the server did not
 * list. main loads the ini file into system properties, may redirect output to a log file, and
 * then runs the loop. run re-runs init before each pass, calls sync_it, emails any errors
 * collected in err_message, and then pauses DELAY ms. Configuration lives in static fields that
 * init rewrites from system properties.
 */
package almevan.jsync.client;

import almevan.jsync.file.Manager;
import almevan.server.Monitor;
import almevan.server.Request;
import almevan.server.Response;
import almevan.server.Stoppable;
import almevan.utils.SMTP;
import almevan.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is a client (slave) for the JSync synchronization server.
 */

public class SyncClient implements Runnable, Stoppable {
	
	static final String APPNAME				= "FileSyncProClient 2.0",
						COPYRIGHT			= "(c) Copyright 2001 - Sample Software",
						VERSION				= "2001.04.02";
	/**
	 * Size threshold in bytes checked once in main; a larger log.txt is renamed with a date suffix
	 * or deleted before logging starts.
	 */
	final static long MAX_LOG_SIZE = 1000000;
	
	static final String DEFAULT_PARAM_FILE = "client.ini";
	static String param_file;

	/**
	 * DOWNLOAD, UPLOAD and NOOP are the per-file actions chosen in sync_it; TCP_BUFFER_SIZE sets
	 * both socket buffer sizes.
	 */
	final static int BUFFER_SIZE			= 1000,		//-- my default buffer size
						TCP_BUFFER_SIZE		= 8000,
						DOWNLOAD			= 2,
						UPLOAD				= 3,
						NOOP				= 0;
	
	static char SEP = System.getProperty("file.separator").charAt(0);
	
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy/HH:mm:ss");
	
	static String HOSTNAME = "localhost";			//-- the fs pro slave dns or ip address
	static int PORT	= 9001;							//-- the port of the sync server
	static int STOP_PORT = 9099;
	/**
	 * The initial value is in ms, but init replaces it with a property given in minutes and then
	 * multiplies by 60000.
	 */
	static int SOTIMEOUT = 30 * 60 * 1000;			//-- when to give up on a read/write operation
	static long DELAY = 5 * 60 * 1000;				//-- send a new sync request every five minutes
	static String EMAIL_TO, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_SMTP;

	static int FULL_UPDATE = -1;			//-- full update interval in hours, -1 means no forced full updates
	/**
	 * Set to the current time by the constructor; set_next_full_update moves it FULL_UPDATE hours
	 * ahead, e.g. 24 hours gives now + 86,400,000 ms.
	 */
	static long FULL_UPDATE_MS = 0;			//-- this the date in ms when we want to do a full update
	
	/**
	 * Filled by init only while null, then overwritten by set_last_update after each pass that
	 * finishes without an exception.
	 */
	String last_upd;								//-- date of the last completed synchronization
	static String DEFAULT_UPDATE = "01/01/1980/01:00:00";	//-- mm/dd/yyyy/hh:mm:ss	

	static String IGNORE_FILTER, SET_IGNORE_FILTER;
	static String ROOT_FOLDER, ROOT_START, SET_ROOT_START;			//-- client root folder is fixed by default -- this last one can be changed in ini file
	
	StringBuffer err_message = new StringBuffer();
	
	/**
	 * param_file is static, so the path given here is shared by every instance and is later
	 * replaced by the resolved path from load_parameters.
	 */
	public SyncClient(String ini_file) throws Exception {
		this.param_file = ini_file;
		FULL_UPDATE_MS = System.currentTimeMillis();
		init();
	}
    
    /**
     * Re-reads the ini file and takes settings from system properties. If a required key
     * (hostname, port, timeout, interval) is missing, trim or parseInt throws, and run stops the
     * loop. Example: timeout 30 becomes 1,800,000 ms.
     */
    void init() throws Exception {
		param_file = this.load_parameters(this.param_file);
		HOSTNAME = System.getProperty("almevan.client.hostname");
		PORT = Integer.parseInt(System.getProperty("almevan.client.port").trim());
		SOTIMEOUT = Integer.parseInt(System.getProperty("almevan.client.timeout").trim());
		
		System.out.println("Client connections will timeout in " + SOTIMEOUT + " minutes of inactivity.");
		SOTIMEOUT *= 60000;		//-- convert to ms
		
		//-- this is how long we must wait to process another sync interval
		int interval = Integer.parseInt(System.getProperty("almevan.client.jsync.interval").trim());
		DELAY = (long)interval * 60000;		//-- min -> ms
		
		// last_upd stays non-null after the first call, so the last_update and full_update
		// properties are read only on the first init.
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
		
		//-- it is fixed
		ROOT_FOLDER = System.getProperty("almevan.jsync.root_folder");		//-- the FS Pro RootFolder param
		// A missing root folder is only reported here; init carries on.
		if (ROOT_FOLDER == null) {
			System.out.println("almevan.client.jsync.root_folder must be defined");
		}
		ROOT_START = System.getProperty("almevan.client.jsync.root_start");	//-- start syncing from this folder on down
		// SET_ROOT_START is not cleared when the key is absent, so a value from an earlier init
		// stays in effect.
		if (ROOT_START != null)
			SET_ROOT_START = "SET_ROOT_START|" + ROOT_START + '\n';
		
		// The ignore filter is cleared before each rebuild so removed keys take effect on the next
		// pass.
		IGNORE_FILTER = SET_IGNORE_FILTER = null;
		StringBuffer sb = new StringBuffer();
		try {
			// Keys ignore0 through ignore99 are scanned, and gaps are allowed. For example,
			// ignore0="*.tmp" and ignore5="*.bak" give the filter "*.tmp,*.bak" and the command
			// "SET_IGNORE|*.tmp,*.bak\n".
			for (int k=0;k<100;k++) {
				String p = System.getProperty("almevan.client.jsync.ignore"+k);
				if (p != null) {
					sb.append(p);
					sb.append(',');
				}
			}
		}
		catch (Exception e) {}
		int n = sb.length();
		if (n > 0) {
			// Drops the trailing comma left by the loop.
			sb.setLength(n-1);
			IGNORE_FILTER = sb.toString();
			SET_IGNORE_FILTER = "SET_IGNORE|" + IGNORE_FILTER + '\n';
		}
		
		//----- email stuff
		EMAIL_SMTP = System.getProperty("almevan.client.jsync.email_smtp");
		EMAIL_TO = System.getProperty("almevan.client.jsync.email_to");
		EMAIL_FROM = System.getProperty("almevan.client.jsync.email_from");
		EMAIL_SUBJECT = System.getProperty("almevan.client.jsync.email_subject");
		
		// Email stays enabled only when host, recipient and sender are all set; otherwise all
		// three are nulled, and run tests EMAIL_SMTP alone.
		if (EMAIL_SMTP== null || EMAIL_TO == null || EMAIL_FROM == null) {
			EMAIL_SMTP = EMAIL_TO = EMAIL_FROM = null;
		}
		else if (EMAIL_SUBJECT == null)
			EMAIL_SUBJECT = "JSync Alert";
    }
	
	void set_last_update() {
		// Uses the same MM/dd/yyyy/HH:mm:ss layout as DEFAULT_UPDATE.
		last_upd = sdf.format(new Date());
	}
	
	void set_next_full_update() {
		// A value of -1 disables forced full updates and leaves FULL_UPDATE_MS unchanged.
		if (this.FULL_UPDATE == -1)
			return;
		FULL_UPDATE_MS = System.currentTimeMillis() + (long)this.FULL_UPDATE * 3600 * 1000;
	}
	
	//----------------------------------------------
    long time_sec=0, start_time, end_time;
	String time_unit;
	/**
	 * Tested by the run loop; destroy sets it and then ends the VM at once.
	 */
	boolean done = false;
	//----------------------------------------------
	
	/**
	 * Stops the client loop and exits the VM.
	 */
	public synchronized void destroy() {
		try {
			done = true;
			System.exit(0);
		}
		catch (Exception e) {}
	}
	
	int err_length = 0;
	public void run() {
		while (!done) {
			try {
				try {
					// Reloading on each pass lets ini edits apply to the next pass; a failed
					// reload ends run for good.
					init();
				}
				catch (Exception ee) {
					ee.printStackTrace();
					System.out.println("Check the parameter file and restart the service");
					return;
				}
				
				System.out.println(new Date() + " starting synchronization.");
				// Clears errors from the previous pass, including any left behind when the email
				// failed.
				err_message.setLength(0);
				start_time = System.currentTimeMillis();
				sync_it();
				set_last_update();
				end_time = System.currentTimeMillis();
				// Integer division in both steps; for example, 150 s is above 120, so it is
				// reported as 2 minutes.
				time_sec = (end_time-start_time)/1000;
				time_unit = " seconds";
				if (time_sec > 120) {
					time_sec /= 60;
					time_unit = " minutes";
				}
				System.out.println(new Date() + " synchronization completed in " + time_sec + time_unit);
				System.out.println("Next synchronization due in "+(DELAY/60000)+" minutes");
			}			
			catch (Exception e) {
				e.printStackTrace();
				err_message.append(new Date() + " Error: " + e.toString() + "\n");
				System.out.println("Continuing to run");
				// Closes the connection a failed pass may have left open.
				if (this.socket != null) {
					try { socket.close(); } catch (Exception e1) {}
				}
			}
			err_length = err_message.length();
			if (EMAIL_SMTP != null && err_length > 0) {
				send_email_alert();
			}
			try {
				Thread.yield();
				// The delay applies after failed passes too, so a server that is down is retried
				// every DELAY ms.
				Utils.pause(DELAY);
			}
			catch (Exception e) {}
		}
	}
		
	void send_email_alert() {
		try {
			SMTP email = new SMTP();
			email.setSMTPHost(EMAIL_SMTP);
			email.setHeaders(EMAIL_FROM, EMAIL_TO, EMAIL_SUBJECT);
			// The header is inserted only here; on success the buffer is cleared, and on failure
			// it is cleared at the start of the next pass.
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
	
	static String READY = "READY";
	Socket socket;
	String err;
	/**
	 * Runs one session in a fixed order: read the READY greeting, send GET_TIME, optionally
	 * SET_ROOT_START and SET_IGNORE, then GET_FILE_LIST. It then handles each listed file, uploads
	 * local-only files, and finally sends CLOSE. Each command's reply is read before the next
	 * command is sent.
	 */
	void sync_it() throws Exception {
		//-- open a socket to the file server
		socket = new Socket(HOSTNAME, PORT);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(SOTIMEOUT);
		socket.setReceiveBufferSize(TCP_BUFFER_SIZE);
		socket.setSendBufferSize(TCP_BUFFER_SIZE);

		InputStream istream = socket.getInputStream();
		OutputStream ostream = socket.getOutputStream();
		Request request = new Request(istream);
		Response response = new Response(ostream);
		
		ArrayList stats = request.getCommand();
		String status = (String)stats.get(0);
		System.out.println("SERVER: " + stats);
		// Any other greeting ends the pass quietly, with nothing added to err_message.
		if (!READY.equals(status)) {
			socket.close();
			return;
		}
		stats.clear();
		
		response.send("GET_TIME\n");
		stats=request.getCommand();
		// The third field of the reply is taken as the server clock in epoch ms.
		status = (String)stats.get(2);
		long d = Long.parseLong(status);
		System.out.println("Peer time is "+new Date(d));
		System.out.println("Our time is "+new Date());
		
		long our_time = System.currentTimeMillis();
		// Positive when the server clock is ahead. For example, a server 90,000 ms ahead shifts
		// every local timestamp forward by 90 s before comparing.
		long time_correction = d - our_time;
		
		if (SET_ROOT_START != null) {
			response.send(SET_ROOT_START);
			// The reply is read only so that it is not mistaken for the reply to the next command.
			stats = request.getCommand();
			status = (String)stats.get(0);
			stats.clear();
		}
		if (SET_IGNORE_FILTER != null) {
			response.send(SET_IGNORE_FILTER);
			stats = request.getCommand();
			status = (String)stats.get(0);
			stats.clear();
		}
		response.send("GET_FILE_LIST\n");
		String line;

		status = request.readHeader();
		if (!"STATUS|400|SENDING_LIST".equals(status)) {
			err = "GET_FILE_LIST returned error " + status;
			err_message.append(err);
			System.out.println(err);
			socket.close();
			return;
		}
		
		try {
			//-- read in the file list and create a hashmap for easier compares
			BufferedReader bread = new BufferedReader(new InputStreamReader(istream),5);
			ArrayList lines = new ArrayList();
			HashMap map = new HashMap();
			int ii=0;
			while (true) {
				line = bread.readLine();
				if (line == null || "|--END--|".equals(line))
					break;
				lines.add(line);
				
				//-- create hash key		
				ii = line.indexOf('|');
				// Keys are the names upper-cased, so the later local-file lookup ignores case. A
				// line without '|' makes substring throw, which ends list processing through the
				// outer catch.
				line = line.substring(0, ii).toUpperCase();
				map.put(line, "1");
			}
			
			Manager manager = new Manager();
			int state=NOOP;
			for (int i=0;i<lines.size();i++) {
				//-- name|modified ms|...
				StringTokenizer st = new StringTokenizer((String)lines.get(i), "|");
				
				//-- the file name relative to the client's root
				String fname = st.nextToken();
				
				//-- the server's mod time, in minutes from ms
				long mod = Long.parseLong(st.nextToken())/60000;
				
				File our_file;
				long our_mod;
				
				our_file = new File(ROOT_FOLDER + fname);
				// Canonical paths reject names such as ../x that resolve outside ROOT_FOLDER; such
				// a file is logged and skipped.
				if (!is_under_root(our_file)) {
					err = "File name is outside the root folder: " + fname;
					err_message.append(err);
					System.out.println(err);
					continue;
				}
				
				state = SyncClient.NOOP;
				if (our_file.exists() == false)
					state = SyncClient.DOWNLOAD;
				else {		//-- if out time is ahead of the server time then subtract the diff to even out
					// A one-minute tolerance absorbs rounding. With a server time of 100 min, a
					// local time of 99 to 101 gives NOOP, 102 gives UPLOAD, and 98 gives DOWNLOAD.
					our_mod = (our_file.lastModified() + time_correction)/60000;		//-- in minutes
					if (our_mod > mod + 1)
						state=SyncClient.UPLOAD;
					else if (our_mod < mod - 1)
						state=SyncClient.DOWNLOAD;
				}
				request.eat();
				switch (state) {
					case DOWNLOAD: {	//-- this is a download
						response.send("DOWNLOAD|"+fname+'\n');
						status = request.readHeader();
						if (!"STATUS|001|SENDING_ZIP".equals(status)) {
							err = "DOWNLOAD was not successful for "+fname;
							err_message.append(err);
							System.out.println(err);
							break;
						}
						// The server's zip data is read straight from the socket stream, after the
						// header line.
						manager.put_zip_stream(istream, err_message);
						break;
					}
					case UPLOAD: {		//-- this is an upload
						response.send("UPLOADING|"+fname+'\n');
						// The zip bytes follow the command on the same stream, and only then is
						// the server's status read.
						manager.sendZipFile(fname, response.getOutputStream());
						status = request.readHeader();
						if (!"STATUS|000|OK".equals(status)) {
							err = "UPLOAD was not successful for "+fname;
							err_message.append(err);
							System.out.println(err);
						}
						break;
					}
				}
				// A 50 ms pause between files paces the requests.
				Thread.sleep(50);
			}
			
			//-- now upload all of our files
			lines = manager.getFileList();
			String t;
			for (int i=0;i<lines.size();i++) {
				File ff = (File)lines.get(i);

				String fname = ff.getAbsolutePath();
				fname = fname.substring(ROOT_FOLDER.length());
				String name_up = fname.toUpperCase();
				t = (String)map.get(name_up);
				if (t != null)
					continue;
					
				//-- upload the file, it is not on the other server
				request.eat();
				response.send("UPLOADING|" + fname + '\n');
				manager.sendZipFile(fname, response.getOutputStream());
				status = request.readHeader();
				if (!"STATUS|000|OK".equals(status)) {
					err = "UPLOAD was not successful.";
					err_message.append(err);
					System.out.println(err);
					continue;
				}
				Thread.sleep(50);
			}
		}
		catch (Exception ee) {
			// An error anywhere in either phase skips the remaining files, but CLOSE is still sent
			// below.
			ee.printStackTrace();
			err = "Error in processing file list: " + ee.toString();
			err_message.append(err);
			System.out.println(err);
		}
		//-- this will close both in and out streams so do it last
		try {
			response.send("CLOSE\n");
			socket.close();
		}
		catch (Exception e) {}
	}


	/**
	 * Compares canonical paths against the root plus a separator, so with root /data, /data/a
	 * passes and /data2/a fails.
	 */
	private static boolean is_under_root(File f) throws IOException {
		String base = new File(ROOT_FOLDER).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * This loads the parameters and copies them to the system properties.
	 */
	public static String load_parameters(String file_name) throws Exception {
		// A directory argument resolves to client.ini inside it; the resolved path is returned so
		// init can reload the same file.
		File file = new File(file_name);
		if (file.isDirectory()) {
			file=new File(file, DEFAULT_PARAM_FILE);
			file_name = file.getAbsolutePath();
		}
        FileInputStream fis = new FileInputStream(file);
		Properties params = new Properties();
        params.load(fis);
        fis.close();
		Utils.copy_params_to_system(params);		
		return file_name;
    }
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("INI file path is missing.");
			System.exit(1);
		}
		
		//-- load the parameters
		SyncClient.load_parameters(args[0]);
		
	   	String log_file;

		PrintStream out=null;
		if ( (log_file = System.getProperty("almevan.client.log")) != null) {
			String sep = System.getProperty("file.separator");
			log_file = log_file+sep+"log.txt";
				SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
				String date_str = sdf.format(new java.util.Date());
				sdf = null;
				File f = new File(log_file);
			// The old log gets an MMddyyyy suffix. If that name is already taken, the rename fails
			// and the log is deleted, to be created again below.
			if (f.length() > MAX_LOG_SIZE) {			//-- 1MB
				try {
					if (!f.renameTo(new File(log_file+date_str)))		//-- if another one is already there cannot save
						f.delete();
				}
				catch (Exception ffe) { 
					f.delete();							//-- delete it, it will be created again
				}
			}
				
			try {
				// Opens in append mode with autoflush, so lines survive an abrupt exit.
				out=new PrintStream(new FileOutputStream(log_file,true),true);
				System.out.println("Errors will be sent to the file " + log_file);
				System.out.println(APPNAME + " running... hit CTRL-C to exit.");
				System.setOut(out);		//-- set the console output destinations
				System.setErr(out);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		System.out.println(new Date()+" "+APPNAME+" "+VERSION+" starting.");

		try {
			SyncClient client = new SyncClient(args[0]);
			new Monitor(client, STOP_PORT);
			// run executes on the main thread and returns only when init fails, because destroy
			// exits the VM directly.
			client.run();
		}
		catch (Exception e) {
			e.printStackTrace();
		}			
		System.out.println(new Date()+" "+"FileReplicationProClient 2.0"+" "+VERSION+" stopped.");			
		if (out!=null)
			out.close();
	}
}	//-- end of class
