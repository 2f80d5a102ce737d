/*
 * Mirrors the folder tree under the almevan.jsync.root_folder property as zip streams and text
 * listings. init rebuilds one static file list, shared by all instances, at most once a minute
 * through add_children_to_list. sendZip and sendFileList filter that list by the instance's root
 * prefix, the ignore patterns and, for zips, a modification time. put_zip_stream is the receiving
 * side: it unpacks an incoming zip under ROOT_FOLDER, skips the DUMMY_IGNORE marker and stops at
 * DUMMY_IGNORE1, which sendZipFile writes around its entry. Zips sent through the OutputStream
 * overloads are followed by a 1024-byte pad.
 */
package almevan.jsync.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Manager {
	/**
	 * Read once when the class loads; every path here is built by prefixing it, so it must be set
	 * before first use and must match the start of File.getAbsolutePath results.
	 */
	static String ROOT_FOLDER=System.getProperty("almevan.jsync.root_folder");
	static char SEP=System.getProperty("file.separator").charAt(0);
	static final int BUFFER_SIZE=1000;
	/**
	 * Depth cap for add_children_to_list, checked against recursion_level.
	 */
	static final int MAX_RECURSION=25;
	/**
	 * Built lazily by init_pad and reused for every later send.
	 */
	byte pad[]=null;

	/**
	 * Time of the last finished scan; its start value of 0 makes the first init call scan.
	 */
	static long last_sync=0l;

	/**
	 * Upper-cased ROOT_FOLDER plus sub-folder, compared as a prefix against upper-cased absolute
	 * paths.
	 */
	String root;

	/** Construct Manager rooted at 'root' sub-folder
	 * @param root Sub-folder to manage - relative to ROOT_FOLDER
	 */
	public Manager(String root) throws Exception{
		setRoot(root);
	}
	public Manager() throws Exception{
		setRoot("");
	}

	// true if the path contains a ".." segment, which would leave ROOT_FOLDER
	static boolean has_parent_ref(String path){
		if(path==null) return false;
		StringTokenizer st=new StringTokenizer(path,"/\\");
		while(st.hasMoreTokens()){
			if("..".equals(st.nextToken())) return true;
		}
		return false;
	}

	/**
	 * Returns the number of directories created plus file entries attempted. Failures for a single
	 * entry are printed and appended to err_message with a timestamp instead of thrown, so callers
	 * detect them by a non-empty buffer.
	 */
	public int put_zip_stream(java.io.InputStream istream,StringBuffer err_message) throws Exception{
		ZipInputStream zis=new ZipInputStream(new BufferedInputStream(istream,80));
		BufferedOutputStream fos=null;
		ZipEntry zentry=null;
		String name;
		File f;
		int c;
		int upd_count=0;
		long mod=0;
		// The loop ends only when reading an entry fails or the end marker arrives; at the end of
		// the stream getNextEntry returns null and getName throws, which lands in the catch.
		while(true){
			try{
				zentry=zis.getNextEntry();
				name=zentry.getName().replace('/',SEP);
			}catch (Exception ee){
				break;
			}
			if("DUMMY_IGNORE".equals(name)){
				zis.closeEntry();
				continue;
			}
			if("DUMMY_IGNORE1".equals(name)){
				zis.closeEntry();
				break;
			}
			if(has_parent_ref(name)){
				String err=" Problem updating "+name+" : path outside root folder";
				System.out.println(err);
				err_message.append(new java.util.Date()+err+"\n");
				zis.closeEntry();
				continue;
			}

			f=new File(ROOT_FOLDER,name);
			mod=0;
			if(zentry.isDirectory()){
				try{
					if(!f.exists()){
						// mkdir creates one level only, so a directory entry must come before its
						// contents; the pre-order list built by add_children_to_list gives that
						// order.
						if(f.mkdir()){
							upd_count++;
						}
					}
				}catch(Exception eez){
					String err=" Problem creating "+name+" : "+eez.toString();
					System.out.println(err);
					err_message.append(new java.util.Date()+err+"\n");
				}

				zis.closeEntry();
				continue;
			}else mod=zentry.getTime();

			upd_count++;
			try{

				fos = new BufferedOutputStream(new FileOutputStream(f),BUFFER_SIZE);
				// Copies one byte at a time until the current entry is exhausted.
				while((c = zis.read())!=-1){
					fos.write(c);
				}
				fos.close();
				fos=null;
				// Restores the sender's timestamp so later time-based comparisons see the original
				// modification time.
				if(mod!=0) f.setLastModified(mod);
			}catch(Exception eee){
				// Closes a partly written file before logging, so the handle is not left open.
				try{ if(fos!=null) fos.close(); }catch(Exception ce){}
				fos=null;
				String err=" Problem updating "+name+" : "+eee.toString();
				System.out.println(err);
				err_message.append(new java.util.Date()+err+"\n");
			}
			zis.closeEntry();
		}
		return upd_count;
	}
	String [] ignore_pattern=null;
	int ignore_pattern_size=0;

	boolean do_ignore=false;
	/**
	 * Splits on commas and upper-cases each pattern; an empty string yields no patterns, so
	 * nothing is filtered even though do_ignore becomes true.
	 */
	public void setIgnore(String pattern) throws Exception{

		ArrayList ignore_p=new ArrayList();
		java.util.StringTokenizer st= new java.util.StringTokenizer(pattern, ",");
		while(st.hasMoreElements()){
			String p=st.nextToken().toUpperCase();
			ignore_p.add(p);
		}

		ignore_pattern_size=ignore_p.size();
		ignore_pattern=new String[ignore_pattern_size];
		ignore_p.toArray(ignore_pattern);
		do_ignore=true;
	}

	/**
	 * Plain substring match, not a glob: pattern "TMP" ignores any upper-cased path containing
	 * "TMP".
	 */
	boolean ignore_filter(String name){
		for(int i=0;i<ignore_pattern_size;i++){
			if(name.indexOf(ignore_pattern[i])>-1) return true;
		}
		return false;
	}
	/**
	 * 1023 'A' bytes followed by a newline.
	 */
	void init_pad(){
		if(pad==null){
			pad=new byte[1024];
			for(int i=0;i<1024;i++) pad[i]='A';
			pad[1023]='\n';
		}
	}

	/**
	 * The pad goes to the raw stream after the zip has been finished.
	 */
	public void sendZipFile(String file_name, OutputStream ostream) throws Exception{
		ZipOutputStream zo = new ZipOutputStream(ostream);
		sendZipFile(file_name, zo);
		if(pad==null) init_pad();
		ostream.write(pad);
		ostream.flush();
	}

	public void sendZip(long upd, OutputStream ostream) throws Exception{
		ZipOutputStream zo = new ZipOutputStream(ostream);
		sendZip(upd, zo);
		if(pad==null) init_pad();
		ostream.write(pad);
		ostream.flush();
	}

	/**
	 * Sends one file or folder between the start and end markers; only the end marker makes
	 * put_zip_stream stop reading.
	 */
	public void sendZipFile(String file_path, ZipOutputStream zo) throws Exception{
		BufferedInputStream fis=null;
		ZipEntry zentry;
		int upd_count=0;
		int c;

		// dummy entry at the beginning
		zentry=new ZipEntry("DUMMY_IGNORE");
		zo.putNextEntry(zentry);
		zo.closeEntry();

		// Runs once, so each continue skips straight to the end marker.
		for(int i=0;i<1;i++){
			try{
				if(has_parent_ref(file_path)) continue;
				// Plain concatenation with no separator inserted, so file_path must start with
				// one.
				File f=new File(ROOT_FOLDER + file_path);
				String name=f.getAbsolutePath();
				String name_up=name.toUpperCase();
				long mod=f.lastModified();

				// A path outside root or matching an ignore pattern still produces a zip, holding
				// only the two markers.
				if(!name_up.startsWith(root)) continue;
				if(do_ignore){
					if(ignore_filter(name_up)) continue;
				}

				String rel_name=name.substring(ROOT_FOLDER.length()).replace(SEP,'/');
				if(!f.isDirectory()){
					zentry=new ZipEntry(rel_name);
					zentry.setTime(mod);
					zo.putNextEntry(zentry);

					fis = new BufferedInputStream(new FileInputStream(name),BUFFER_SIZE);
					upd_count++;
					while(true){
						try{
							c=fis.read();
						}catch(Exception fe){
							break;
						}
						if(c==-1) break;
						zo.write(c);
					}
					zo.closeEntry();
					fis.close();
					fis=null;
				}else{
					zentry=new ZipEntry(rel_name+"/");
					zentry.setTime(mod);
					zo.putNextEntry(zentry);
					zo.closeEntry();
					upd_count++;
				}
			}catch(Exception e){
				System.out.println("Error: "+e.toString());
			}
		}

		// dummy entry at the very end
		zentry=new ZipEntry("DUMMY_IGNORE1");
		zo.putNextEntry(zentry);
		zo.closeEntry();

		try{
			zo.finish();
			zo.flush();
			if(fis!=null){
				fis.close();
				fis=null;
			}
		}catch (Exception ze){
			ze.printStackTrace();
		}
	}

	int loop=0;
	/**
	 * Sends every listed file or folder under root, not ignored and modified at or after upd.
	 * Unlike sendZipFile, it writes no end marker.
	 */
	public void sendZip(long upd, ZipOutputStream zo) throws Exception{
		init();
		BufferedInputStream fis=null;
		File f;
		ZipEntry zentry;
		int upd_count=0;
		int c;

		// dummy entry at the beginning
		zentry=new ZipEntry("DUMMY_IGNORE");
		zo.putNextEntry(zentry);
		zo.closeEntry();

		for(int i=0;i<file_list.size();i++){
			try{
				f=(File)file_list.get(i);
				String name=f.getAbsolutePath();
				String name_up=name.toUpperCase();

				if(!name_up.startsWith(root)) continue;
				if(do_ignore){
					if(ignore_filter(name_up)) continue;
				}
				long mod=f.lastModified();
				// With upd 1000, a file stamped 999 ms is skipped and one stamped 1000 ms is sent.
				if(mod<upd) continue;

				// Removes the ROOT_FOLDER prefix and uses '/' separators: with ROOT_FOLDER
				// "/data", "/data/a/b.txt" becomes "/a/b.txt".
				String rel_name=name.substring(ROOT_FOLDER.length()).replace(SEP,'/');
				if(!f.isDirectory()){
					zentry=new ZipEntry(rel_name);
					zentry.setTime(mod);
					zo.putNextEntry(zentry);

					fis = new BufferedInputStream(new FileInputStream(name),BUFFER_SIZE);
					upd_count++;
					while(true){
						try{
							c=fis.read();
						}catch(Exception fe){
							break;
						}
						if(c==-1) break;
						zo.write(c);
					}
					zo.closeEntry();
					fis.close();
					fis=null;
				}else{
					zentry=new ZipEntry(rel_name+"/");
					zentry.setTime(mod);
					zo.putNextEntry(zentry);
					zo.closeEntry();
					upd_count++;
				}
			}catch(Exception e){
				System.out.println("Error: "+e.toString());
			}
		}

		try{
			zo.finish();
			zo.flush();
			if(fis!=null){
				fis.close();
				fis=null;
			}
		}catch (Exception e){
		}

		System.out.println("Sent " + upd_count + " updates");
	}


	static boolean syncing=false;
	static ArrayList file_list;

	public ArrayList getFileList(){
		init();
		return file_list;
	}
	/**
	 * Writes one "relative-path|mtime-ms|size" line per entry, then a terminator line, through a
	 * writer using the default charset.
	 */
	public void sendFileList(OutputStream os) throws Exception{
		init();

		StringBuffer sb=new StringBuffer();
		java.io.OutputStreamWriter writer=null;

		for(int i=0;i<file_list.size();i++){
			try{
				File f=(File)file_list.get(i);
				String name=f.getAbsolutePath();
				String name_up=name.toUpperCase();
				if(!name_up.startsWith(root)) continue;
				if(do_ignore){
					if(ignore_filter(name_up)) continue;
				}
				long mod=f.lastModified();
				// Keeps native separators, unlike the zip entry names.
				String rel_name=name.substring(ROOT_FOLDER.length());
				long sz=f.length();

				sb.append(rel_name).append('|').append(mod).append('|').append(sz).append('\n');
			}catch(Exception e){
				throw e;
			}
		}
		sb.append("|--END--|").append('\n');


		writer = new java.io.OutputStreamWriter(os);
		writer.write(sb.toString());
		writer.flush();
		os.flush();
	}

	/**
	 * Skips the scan while one is running or when under a minute has passed: 59,999 ms since
	 * last_sync divides to 0 and returns, while 60,000 divides to 1 and rescans.
	 */
	static void init(){
		if(syncing) return;
		long now=System.currentTimeMillis();

		if((now-last_sync)/60000 < 1) return;
		System.out.println("Syncing");
		syncing=true;
		ArrayList file_list_temp=new ArrayList();

		File f=new File(ROOT_FOLDER);
		recursion_level=0;
		add_children_to_list(f,file_list_temp);
		last_sync=System.currentTimeMillis();
		// The list is built into a temporary list and swapped in whole, so readers keep the old
		// list until the scan ends.
		file_list=file_list_temp;
		syncing=false;
	}
	static int recursion_level=0;
	/**
	 * Adds each child before recursing into it. Calls entered at levels 0 to 25 list their folder,
	 * so listing stops 26 folders below ROOT_FOLDER; unreadable folders, where listFiles returns
	 * null, are skipped.
	 */
	static void add_children_to_list(File f, ArrayList file_list){
		if(recursion_level > MAX_RECURSION) return;
		File flist[]=f.listFiles();
		if(flist==null) return;
		recursion_level++;
		for(int i=0;i<flist.length;i++){
			file_list.add(flist[i]);
			if(flist[i].isDirectory()){
				add_children_to_list(flist[i],file_list);
			}
		}
		recursion_level--;
	}

	/**
	 * Throws when ROOT_FOLDER plus root is not an existing directory; the stored value is
	 * upper-cased for prefix matching.
	 */
	public void setRoot(String root) throws Exception{
		this.root=ROOT_FOLDER+root;
		File f=new File(this.root);
		if(!f.isDirectory()){
			throw new Exception("Invalid ROOT FOLDER "+ROOT_FOLDER + " - Check parameter almevan.jsync.root_folder");
		}
		this.root=this.root.toUpperCase();
	}
	public String getRoot(){
		return root;
	}
	public void writeFileList(java.io.Writer writer) throws Exception{}
	public void writeFileList(java.io.Writer writer,long last_upd) throws Exception{}
	public Date getLastModified(){
		return null;
	}
}
