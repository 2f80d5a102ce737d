/*
 * Serves one jsync connection. Each process call reads a command list from the request and
 * dispatches on its first element to the Manager. It answers with pipe-separated STATUS or ERROR
 * lines, followed by a zip or a file listing for the data commands. Request and response must be
 * set before init or process; with keep-alive off, process closes both after one command.
 */
package almevan.jsync.server;

import almevan.server.GenericService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JSyncService implements GenericService{

	/**
	 * Subtracted from the client's date, so FETCH_MIRROR sends files modified at T-120000 ms or
	 * later for a client date of T ms.
	 */
	static final long TIME_CORRECTION=120000l; // 2 minutes

	boolean keep_alive_flag=true;
	almevan.server.Request request;
	almevan.server.Response response;
	String header;
	ArrayList command;
	almevan.jsync.file.Manager file_manager;

	public JSyncService() throws Exception{
		file_manager=new almevan.jsync.file.Manager();
	}
	public void setKeepAlive(boolean keep_alive){
		keep_alive_flag=keep_alive;
	}
	public void setRequest(almevan.server.Request request){
		this.request=request;
	}
	public void setResponse(almevan.server.Response response){
		this.response=response;
	}
	public void init() throws Exception{
		response.send("READY\n");
		return;
	}

	/**
	 * Format of the FETCH_MIRROR date argument: month, day, year and a 24-hour time, separated by
	 * slashes.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy/HH:mm:ss");
	Date dt_upd;
	long dt_upd_ms;
	String command_name;
	
	void sendStatus(String status)throws Exception{
		 request.eat(); // drop what is left of the request before answering
		 response.send(status + "\n" );
		 response.flush();
	}
	void sendError(String err)throws Exception{
		request.eat();
		response.send(err + "\n");
	}
	/**
	 * Always returns 0. CLOSE surfaces as an InterruptedException for the caller. Any other
	 * exception becomes an ERROR|301 reply, and if that reply itself fails, the original exception
	 * is rethrown.
	 */
	public int process() throws Exception{

		try{
			command=request.getCommand();
			if(command.size()<1){
				sendError("ERROR|101|NO_COMMAND");
				return 0;
			}

			command_name=(String) command.get(0);

			if("FETCH_MIRROR".equals(command_name)){
				try{
					// A missing argument or an unparseable date both end in ERROR|201.
					dt_upd=sdf.parse((String)command.get(1));
					dt_upd_ms=dt_upd.getTime()-TIME_CORRECTION;
					sendStatus("STATUS|001|SENDING_ZIP");
					file_manager.sendZip(dt_upd_ms, response.getOutputStream());
				}catch(Exception sdfe){
					sdfe.printStackTrace();
					sendError("ERROR|201|INVALID_PARAMETER");
				}

			}else if("CLOSE".equals(command_name)){
				throw new InterruptedException("Close Client");
			}else if("SET_ROOT_START".equals(command_name)){
				file_manager.setRoot((String)command.get(1));
				sendStatus("STATUS|000|OK");
			}else if("SET_IGNORE".equals(command_name)){
				file_manager.setIgnore((String)command.get(1));
				sendStatus("STATUS|000|OK");
			}else if("GET_FILE_LIST".equals(command_name)){
				sendStatus("STATUS|400|SENDING_LIST");
				file_manager.sendFileList(response.getOutputStream());
			}else if("UPLOADING".equals(command_name)){
				StringBuffer sb=new StringBuffer();
				// Success depends only on whether the error buffer stayed empty.
				file_manager.put_zip_stream(request.getInputStream(),sb);
				String er=sb.toString();
				if(!"".equals(er)){
					System.out.println("UPLOAD ERROR: "+er);
					sendError("ERROR|301|GENERAL_ERROR");
				}else sendStatus("STATUS|000|OK");
			}else if("DOWNLOAD".equals(command_name)){
				try{
					String file_name=(String)command.get(1); // check the parameter before the status goes out
					if(!new java.io.File(System.getProperty("almevan.jsync.root_folder")+file_name).exists()) throw new Exception("No such file "+file_name);
					sendStatus("STATUS|001|SENDING_ZIP");
					file_manager.sendZipFile(file_name, response.getOutputStream());
				}catch(Exception sdfe){
					sdfe.printStackTrace();
					sendError("ERROR|201|INVALID_PARAMETER");
				}
			}else if("GET_TIME".equals(command_name)){
				// The server's epoch milliseconds go in the third field of the status line.
				long t=System.currentTimeMillis();
				sendStatus("STATUS|900|"+t);
			}else{
				sendError("ERROR|102|NO_SUCH_COMMAND");
			}
		}catch(InterruptedException ie){
			throw ie;
		}catch(Exception ei){
			ei.printStackTrace();
			try{
				sendError("ERROR|301|GENERAL_ERROR");
				request.eat();
			}catch(Exception ge){
				throw ei;
			}
		}
		if(!keep_alive_flag){
			request.close();
			request=null;
			response.close();
			response=null;
		}
		return 0;
	}
}
