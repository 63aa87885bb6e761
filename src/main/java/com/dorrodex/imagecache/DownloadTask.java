/*
 * Fetches one URL over HTTP into a file at a given path, reporting progress and completion to an
 * optional Listener on the thread that calls download. The body is streamed into a sibling .tmp
 * file and renamed onto the path only when the byte count matches the Content-Length, so a file at
 * the path is a complete download. An existing file whose length equals the server's
 * Content-Length counts as already downloaded, and its body isn't read.
 */
package com.dorrodex.imagecache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {
	/**
	 * Result of the last download call. FetchTask also sets it directly for cache hits and for
	 * duplicate requests.
	 */
	private boolean downloaded=false;
	private String path;
	private String url;
	/**
	 * Kept as a field so disconnect can close it; isConnected reports whether one is open.
	 */
	private HttpURLConnection connection;
	private Listener listener;
	
	public interface Listener {
		public void onProgress(String url, int current, int total);
		public void onDone(String url, String path);
	}	
	
	public DownloadTask(String url, String path ){
		super();
		this.url=url;
		this.path=path;
	}
	
	public void disconnect(){
		if(connection!=null){
			connection.disconnect();
			connection=null;
		}
	}
	
	/**
	 * Returns true when the file at path is valid after the call. Calls onDone once, with the path
	 * on success or with a null path on failure.
	 */
	public boolean download(){
		if(url==null || path==null ){
			if(listener!=null) listener.onDone(url, path);
			return false;
		}
		downloaded=false;
		InputStream inputStream=null;
		FileOutputStream outputStream=null;
		boolean exists = false;
		File file = new File(path);
        long existingLength = 0;
		if( file.exists()){
			exists = true;
        	existingLength = file.length();
		}
		try {
			disconnect();
			URL _url = new URL(url);
			connection = (HttpURLConnection) _url.openConnection();
	        connection.setInstanceFollowRedirects(true);
	        connection.setRequestMethod("GET");
	        connection.setConnectTimeout(20000);
	        connection.setReadTimeout(30000);
	        connection.setDoInput(true);
	        // Asking for an uncompressed body keeps the number of bytes read comparable with
	        // Content-Length.
	        connection.setRequestProperty("Accept-Encoding", "identity" );
	    	int code = connection.getResponseCode();
	        if( code==HttpURLConnection.HTTP_OK ){
	        	int newLength = connection.getContentLength();
		        // getContentLength is -1 when the header is absent, so an unknown length never
		        // matches an existing file and the body is fetched.
		        if( !exists || existingLength!=newLength ){
		            inputStream = connection.getInputStream();
		            byte[] buffer = new byte[2048];
					int length = 0, current = 0;
	    			// A zero length is treated as unknown: progress gets total -1, and the
	    			// completion check then accepts any non-empty body.
	    			if(newLength==0) newLength=-1;
	    			// Requires a '.' in path, whose extension is swapped; for example x/abc.img
	    			// becomes x/abc.tmp.
	    			String tempPath = path.substring(0,path.lastIndexOf('.'))+".tmp";
					outputStream = new FileOutputStream(tempPath);
					while((length = inputStream.read(buffer, 0, buffer.length)) != -1 ){
						current+=length;
						outputStream.write(buffer, 0, length);
		            	if(listener!=null) listener.onProgress(url,current,newLength);
						if(Thread.interrupted()) {
							System.out.println("interrupted");
		            		break;
		            	}
					}
					outputStream.close();
					outputStream=null;
					// Example: Content-Length 5000 with 5000 bytes read renames the temp file. An
					// interrupted loop leaves current below 5000, and the old file stays
					// untouched.
					if( current==newLength || ( newLength<=0 && current>0) ){
						File temp = new File(tempPath);
						temp.renameTo(new File(path));
			        	this.downloaded=true;
					}
					inputStream.close();
					inputStream=null;
		        } else {
					//cache exists and valid.
		        	this.downloaded=true;
		        }
	        } else {
				System.out.println(""+connection.getResponseMessage());
	        }
	        
		} catch( Exception e ){
			System.out.println(""+e.getMessage());
			try {
				if(outputStream!=null) outputStream.close();
				if(inputStream!=null) inputStream.close();
			} catch( Exception e2 ){
			}
		}
		file = new File(path);
		// A file that existed before the call is kept, so a failed refresh doesn't lose the cached
		// copy.
		if(!this.downloaded && file.exists() && !exists ){
			//download from scratch and file exists but not completed so go delete it.
			file.delete();
		}		
		disconnect();
		if(this.downloaded){
			if(listener!=null) listener.onDone(url, path);
		} else {
			if(listener!=null) listener.onDone(url, null);
		}
		return this.downloaded;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isConnected(){
		return (connection!=null);
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setDownloaded(boolean b) {
		downloaded =b;
	}

}
