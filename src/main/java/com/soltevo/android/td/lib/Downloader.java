/*
 * Transfers one byte range of a Download on its own thread. Downloads stream an HTTP response into
 * a shared file at an offset, and uploads send a slice of a local file in an HTTP request body.
 * run hands off to dispatch, which picks the upload path, a native JNI path or the Java download
 * loop. Progress is the position rangeBase + totalBytesRead measured against rangeEnd. The owning
 * Download reads the done, complete, finished and error flags, while other threads may call
 * setQuit or setByteEnd to stop this worker or shrink its range mid-transfer. In defensive mode
 * each worker starts its successor after its first buffer, and network failures go through recover
 * so the Download can fall back to fewer workers.
 */
package com.soltevo.android.td.lib;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soltevo.android.td.config.Config;
import com.soltevo.android.td.config.Constants.DownloadStatus;
import com.soltevo.android.td.config.Settings;
import com.soltevo.android.td.lib.store.DownloadStore;
import com.soltevo.android.utils.HttpUtils;
import com.soltevo.android.utils.Logger;
import com.soltevo.android.utils.SeekableFile;
import com.soltevo.android.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class Downloader  extends Thread {
	public String url ="";
	public Download download;
	public int bytesRead;
	public Context context= null;
	public String tag = "Downloader";
	public String uploadTag = "Uploader";
	/**
	 * rangeStart is the file offset where writing or reading begins, and rangeEnd is the exclusive
	 * end position. rangeBase is the origin that totalBytesRead counts from, so the position
	 * reached is rangeBase + totalBytesRead.
	 */
	public long rangeStart = 0;
	public long rangeEnd = 0;
	public long rangeBase;
	public long startTime;
	public long endTime;
	public String filePath = "";
	public boolean done = false;
	public boolean complete = false;
	public boolean quit = false;
    /**
     * Default of 32768 bytes, which the constructor always overwrites with the caller's buffer
     * size.
     */
    int bufferSize = 	8192*4;
    public boolean error = false;
    /**
     * Once set, the end-of-range checks below no longer clamp totalBytesRead or set complete.
     */
    public boolean fallbackMode;
    /**
     * Guards startNextDownloader so each worker launches its successor at most once.
     */
    public boolean nextStarted = false;
    /**
     * Incremented by every constructor call; nothing in this class decrements it.
     */
    static public int instanceCount = 0;
    public boolean finished;
    BufferedInputStream inputStream;
    SeekableFile outputFile;
    int index = 0;
    private boolean aborted = false;
    protected boolean cancelled = false;
    /**
     * Native calls in getTotalBytesRead and setByteEnd are skipped while this is 0.
     */
    private long nativeHandle;
    public static String TAG = "Downloader";
    private int progress = 0;
    public boolean seekDone =false;
    public boolean seeking =false;
    public boolean connecting = false;
    public boolean reading = false;
    /**
     * Index of the worker this one was split from, or -1. With -1 the overlap check in download
     * compares against worker index-1 instead.
     */
    public int parentIndex = -1;
    /**
     * Alternative sources tried in order until one connects; null means the plain url is used.
     */
    public ArrayList<HttpHelper.ChunkInfo> chunkList;
    private HttpHelper.ChunkInfo currentChunk;
	protected long totalBytesRead;


	HttpURLConnection connection =null;
	boolean connected= false;

	/**
	 * With the native downloader, the count is pulled from native code until the worker completes;
	 * after that, and in Java mode, the Java counter is returned.
	 */
	public long getTotalBytesRead() {
		if (Config.useNativeDownloader) {
			if (complete== false) {
				if (nativeHandle!=0) totalBytesRead = getTotalBytesReadJNI(nativeHandle);
			}
		}
		return  totalBytesRead;
	}
	/**
	 * Meant to be called from another thread. Besides setting quit, it marks the worker cancelled
	 * if the Download is canceling, and it unblocks a read in progress.
	 */
	public void setQuit(boolean quit) {
		Logger.d(tag,"Setting Quit = " +  quit);
		this.quit = quit;
		if (download.status== DownloadStatus.DOWNLOAD_CANCELING) cancelled = true;
		if (Config.useNativeDownloader) {
			Logger.d(tag,"Interrupting thread JNI");
			stopDownloadJNI(nativeHandle);
		} else {
			Logger.d(tag,"Interrupting thread");
			interrupt();
			// Closing the stream makes a blocked read throw, and the catch in download then sees
			// the pausing or canceling status and skips recovery. After finished is set, the
			// finally block has already closed it.
			if (!finished) {
				// close inputStream
				try {
					Logger.d(tag,"Force Close Input Stream");
					if (inputStream!=null) inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public boolean isComplete() {
		return complete;
	}
	/**
	 * Percentage of this worker's span that has been read. Example: rangeBase 1000, rangeEnd 3000
	 * and totalBytesRead 500 give 500/2000*100 = 25.
	 */
	public int getProgress() {

		progress = (int)(((double)totalBytesRead/(double)(this.rangeEnd-this.rangeBase))*100);
		return progress;
	}
	/**
	 * bytes_read seeds totalBytesRead, so a resumed worker continues from rangeBase + bytes_read.
	 * The tag gains the index, for example "Downloader(2)", to tell workers apart in the log.
	 */
	public Downloader(String url, String filePath, Context context, long byteStart, long byteEnd,long bytes_read, int bufferSize, int index, long rangeBase, Download download) {
		this.url = url;
		this.filePath = filePath;
		this.context = context;
		this.rangeStart = byteStart;
		this.rangeEnd = byteEnd;
		this.totalBytesRead = bytes_read;
		Logger.d(tag,"Setting totalBytesRead=" +totalBytesRead);
		instanceCount++;
		this.tag +="(" + index +")"; 
		this.index = index;
		this.bufferSize = bufferSize;
		// Only logs the buffer size when OkHttp is enabled; no setting is changed here.
		if (Settings.useOkHttp(context))
			Logger.d(this.tag,"Setting  OkHttp Segment.SIZE_DEFAULT="+bufferSize);
		this.rangeBase = rangeBase;
		this.download = download;
	} 	
	@Override
	public void run() {

		dispatch();
	
	}
	/**
	 * Uploads always take the Java path. Downloads go native when configured, and otherwise use
	 * download().
	 */
	public void dispatch() {

		if (download.isUpload) {				
			upload();	
		} else {
			if (Config.useNativeDownloader) {
				// The target file is created before the native call, so the native side finds an
				// existing file. A creation failure is only logged.
				File file = new File(download.getFilePath());
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						Logger.error(tag,"Could not create file before native call");
					}		
				}
				
				// The timeout setting is treated as milliseconds and converted to seconds, with -1
				// meaning Config.defaultTimeout. The alternative-protocol setting is passed as 1
				// or 0. The Download's URL and path are passed here, not this worker's fields.
				startDownloadJNI(index,download.url,download.getFilePath(),rangeStart,rangeEnd,totalBytesRead, rangeBase, bufferSize, Settings.getTimeout(context) == -1 ? Config.defaultTimeout : Settings.getTimeout(context)/1000,
						Settings.useAltProtocol(context) ? 1: 0);
			} else download();
		}
	}
	
	/**
	 * Opens a connection and fixes the body length or chunking. It then writes an optional
	 * multipart header, the file slice from rangeStart and an optional footer. The response is
	 * read into responseLog and handed to HttpHelper.onUploadResponse.
	 */
	public void upload() {
		HttpURLConnection con = null;
		BufferedOutputStream os = null;
		BufferedInputStream is = null;
		SeekableFile file = null;
		String lineEnd = "\r\n";
		String headerNme= "Content-Disposition: form-data; name=\"file\";filename="+"\""+download.getFilePath()+"\"" + lineEnd ;	
		String headLine = "--*****++++++************++++++++++++"+lineEnd + headerNme ;
		String footLine = lineEnd + "--*****++++++************++++++++++++--";
		String headerStr = "";
		String footStr = "";
		cancelled = false;
		done = false;
		complete = false;
		finished = false;
		try
		{ 
			Logger.d(uploadTag, "********* Uploading Chunk " + (index+1) + "/" + download.maxDownloaders + " *********** ");
			if (true) {
				// With a chunk list, the first source that yields a non-null connection is used.
				// If every source returns null, con stays null, and the first call on it throws
				// into the generic catch below.
				if (chunkList== null) {
					con = HttpHelper.openConnection(Download.appContext, url,download.cookies, download.referer, download.userAgent, (index ==0),download.isUpload,download.headers, null);
				} else {
					HttpURLConnection tmpCon = null;
					for (Iterator<HttpHelper.ChunkInfo> it = chunkList.iterator(); it.hasNext(); ) {
						HttpHelper.ChunkInfo chunk = it.next();
						tmpCon = HttpHelper.openConnection(Download.appContext, url,download.cookies, download.referer, download.userAgent, (index ==0),download.isUpload,download.headers, chunk);
						if (tmpCon!=null) {
							con = tmpCon;
							break;
						}
					}
				}
			}
			// headerStr and footStr stay empty unless multipart is enabled, so the declared length
			// then covers only the slice.
			if (Config.multipartUpload) {
				headLine = "--*****++++++************++++++++++++"+lineEnd + headerNme ;
				footLine = lineEnd + "--*****++++++************++++++++++++--";
				headerStr = headLine + lineEnd;
				footStr = footLine;
			}
			
			if (Config.chunkedUpload) {
				con.setChunkedStreamingMode(Config.uploadChunkSize);
			} else {
				try {
					// The declared length must equal the bytes written. Example: a 1,000,000-byte
					// slice with a 150-byte header and footer declares 1,000,150.
					con.setFixedLengthStreamingMode((rangeEnd-rangeStart) + (headerStr+footStr).getBytes().length);
				} catch (Error e) {
					// the long overload is missing on older platforms, fall back to the int one
					long length = (rangeEnd-rangeStart) + (headerStr+footStr).getBytes().length;
					con.setFixedLengthStreamingMode((int)length);
				}
			}
		
			HttpHelper.instance.addRequestProperties(con ,download);
			
			// Range headers are sent only when the upload is configured to use ranges or to be
			// resumable.
			if ((Config.uploadWithRange)|| (Config.uploadResumable)) {
				HttpHelper.setRange(con,this);
			} 
			 
			if (true) {
				reading=false;	
				connecting = true;		
				con.connect();
				os =new BufferedOutputStream(con.getOutputStream());	
				Logger.d(uploadTag, "Connected");
			}
			
			if (os==null) {			
				download.setError("Empty OutputStream");
				Logger.error(uploadTag, download.errorMessage);
				error=true;					
				return;
			} else Logger.d(uploadTag, "Got Stream");
			
			if (Config.multipartUpload) os.write(headerStr.getBytes());
			file = new SeekableFile(filePath,"r", download.fileMode, false);
			byte[] buffer = new byte[bufferSize];
	    	bytesRead = 0;
	    	Logger.d(uploadTag, "Byte Start=" +  rangeStart);
	    	Logger.d(uploadTag, "Byte End=" +  rangeEnd);
	    	Logger.d(uploadTag, "Starting: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
	    	// A resumed worker whose position already reaches rangeEnd sends nothing but still
	    	// reads the response. In fallback mode it continues anyway.
	    	if (rangeBase+totalBytesRead >= rangeEnd) {
	    		if (!fallbackMode) {
	    			Logger.d(uploadTag, "File Already Uploaded");
	    			quit = true;
	    		}
	    	}
	    	if (!quit) {
	    	
		       	if (!seeking){		    		
		    		Logger.d(uploadTag, "Seeking to: " + rangeStart +" Start");	    			    		
		    		seeking = true;
		    		seekDone = false;
		    		if (!quit) {
		    			// The first read is clamped so the position never passes rangeEnd.
		    			// Example: rangeBase 0, totalBytesRead 0, rangeEnd 10000 and a 32768-byte
		    			// read give 10000 bytes sent.
		    			file.seek(rangeStart);
			    		Logger.d(uploadTag, "Start Writing Initial Bytes= " +  bytesRead);
			    		bytesRead = file.read(buffer, 0, bufferSize);
			    		if (rangeBase+totalBytesRead+bytesRead > rangeEnd) bytesRead = (int)Math.max(0, rangeEnd-rangeBase-totalBytesRead);
			    		os.write(buffer, 0 ,bytesRead);
			    		totalBytesRead +=  bytesRead;
			    		Logger.d(uploadTag,"Initial Bytes wrote=" + bytesRead);
			    		seeking = false;
			    		seekDone = true;
			    		Logger.d(uploadTag, "Seeking to: " + rangeStart +" End");
		    		}
		    	} 
				// The successor is started only after the first bytes have gone out, and only if
				// the whole file is bigger than one buffer. Otherwise nextStarted is set so this
				// is never retried.
				if (!quit && !nextStarted && download.defensiveMode && download.size > bufferSize) {
					Logger.d(uploadTag,"Defensive Mode, Started Downloading attempt to start next downloader, Bytes Reads=" + bytesRead);
					startNextDownloader();
				} else {
					nextStarted = true;
				}
			}
			reading = true;
			connecting = false;	
			Logger.d(uploadTag, "Start reading rest of File");
	    	// Streams the rest of the slice with the same clamp. When the end is reached,
	    	// totalBytesRead is snapped to the exact span and the loop stops, unless in fallback
	    	// mode.
	    	while (!quit )  {
	    		bytesRead = file.read(buffer, 0, bufferSize);	    		
				if (bytesRead<0) break;	
				if (rangeBase+totalBytesRead+bytesRead > rangeEnd) bytesRead = (int)Math.max(0, rangeEnd-rangeBase-totalBytesRead);
				os.write(buffer, 0 ,bytesRead);
				totalBytesRead += bytesRead;
				if (rangeBase+totalBytesRead >= rangeEnd) { 
	    			if (!fallbackMode) {
						totalBytesRead = rangeEnd - rangeBase;
						Logger.d(TAG, "startUpload(), Setting totalBytesRead="+totalBytesRead);
		    			quit = true;
	    			}
	    		}
	    	} 
	    	if (Config.multipartUpload) {
	    		os.write(footStr.getBytes());
	    	}
			if (os!=null) os.flush();
			is =new BufferedInputStream(con.getInputStream());
			try {
				byte[] response = StreamUtils.readBytes(is);
				String ss = new String(response,"UTF-8");
			     download.responseLog+= ss;
			     download.responseLog+="\n";
			     HttpHelper.instance.onUploadResponse(Download.appContext,this, ss);	
			} catch (IOException e) {			
				e.printStackTrace();
			}		
	    	// complete is only claimed when the full span was sent and no fallback happened; done
	    	// is set either way.
	    	if (rangeBase+totalBytesRead >= rangeEnd) {
	    		if (!fallbackMode) {
					totalBytesRead = rangeEnd - rangeBase;
					Logger.d(uploadTag, "Complete: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
	    			complete=true;
	    		}
	    	}
			done = true;
			Logger.d(uploadTag, "Finished: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
			
		} catch (SocketTimeoutException ce) {
			Logger.error(uploadTag, "Connection Timeout, could not connect to server: "+ce.toString());
			// the main downloader in defensive mode fails instead of falling back
			if ((!download.defensiveMode || index!=0)&&(!Settings.isFallbackDisabled(context))){
				Logger.error(uploadTag,"Defensive mode, falling back to maxDownloaders="+index);
				// Fallback trims the Download to the workers before this one. Example: worker 2
				// timing out sets maxDownloaders to 2, leaving workers 0 and 1.
				fallbackMode = true;
				reading = false;				
				connecting = false;							
				done = true;
				download.maxDownloaders=index; // index starts at 0
				download.fallBack(index,"Connection Timeout, could not connect to server: "+ce.toString());
			} else {
				download.setError("Connection Timeout, could not connect to server: "+ce.toString());
				error=true;		
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage()!=null)
				download.setError("Downloader Exception: "+e);
				
			Logger.error(uploadTag,  download.errorMessage);
			BufferedInputStream es=null;
			//then retrieve the error stream
			e.printStackTrace();
			if (con!=null) {
				es = new BufferedInputStream(con.getErrorStream());
				try {
					byte[] response = StreamUtils.readBytes(es);
			 	    String ss = new String(response,"UTF-8");
					download.errorLog+= ss;
					download.errorLog+="\n";
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
			error = true;
		} finally{
			try
		    { 
		    	if ((con!=null)||(os!=null))  {
		    		Logger.d(uploadTag,"Closing connection") ;
					ConnectionUtils.close(con, null, os); 
		        }
		    	if (file!=null)  { 
		    		Logger.d(uploadTag,"Closing file") ;
		    		file.close();   		
		    	}
				
		    } catch(Exception e) 
		    { 
		    	Logger.error(TAG,"Error: "+e.getMessage());
		    }  
			finished = true;
		}	
			
	}
	/**
	 * A non-first worker first reports itself as started, then asks the Download to launch its
	 * successor, passing parentIndex for split workers.
	 */
	public String startNextDownloader(){
		if (index>0)
			download.onDownloaderStarted(index);
		download.startNextDownloader(index,parentIndex);
		nextStarted = true;
		return "Downloader Started";
	}
	/**
	 * Tries each source until one connects, then validates the response and settles the total
	 * length. It may adopt the server's file name before streaming into the file from rangeStart.
	 * Exceptions are sorted into recovery, abort, or error.
	 */
	public void download() {  
		
		startTime = System.currentTimeMillis();
		connected = false;
		cancelled = false;
		done = false;
		complete = false;
		finished = false;
		inputStream = null;
		outputFile = null;
		try 
	    {  
			Logger.d(tag, "********* Downloading Chunk " + (index+1) + "/" + download.maxDownloaders + " *********** ");
			if (Config.registerDownloaders)
				HttpHelper.registerDownloader(download, this);
			// A null chunk list becomes a single null entry, so the loop below runs once with the
			// plain url.
			ArrayList<HttpHelper.ChunkInfo> chunkListCopy = new ArrayList<HttpHelper.ChunkInfo>();
			if (chunkList== null)	chunkListCopy.add(null);
			else chunkListCopy = chunkList;
			Exception lastException =null;
			// A failed source is disconnected and its exception remembered; the first successful
			// connect ends the loop.
			for (Iterator<HttpHelper.ChunkInfo> it = chunkListCopy.iterator(); it.hasNext(); ) {
				currentChunk = it.next();
				try {
					connection = HttpHelper.openConnection(Download.appContext, url,download.cookies, download.referer, download.userAgent, (index ==0),download.isUpload,download.headers, currentChunk);
					if (connection==null) {
						lastException= new Exception("Could not create connection");
						continue;
					}
					HttpHelper.setRequestHeaders(connection ,download, this);
					// A Range header is needed when the file is split across several workers
					// without multiChunk, on resume, or when forced by configuration.
					if ((!download.multiChunk && download.maxDownloaders!=1) || download.initialStatus== DownloadStatus.DOWNLOAD_RESUMED  || Config.alwaysSetRange)
						HttpHelper.setRange(connection,this);					
					reading = false;	
					connecting = true;	
					if (Config.customConnect) {
						HttpHelper.connect(connection, download);
					} else {
						connection.connect();
					}
					break;
				} catch (Exception e) {
					if (connection!=null) {
						try {
							connection.disconnect();
						}catch (Exception e1) {
							
						}
					}
					connection = null;
					lastException= e;
				}
			}
			// The last real exception is rethrown, so the catch below can classify it, for example
			// a SocketTimeoutException leading to recover.
			if (connection==null) {
				if (lastException!=null) throw	lastException;
				else 	throw new Exception("Could not connect, check Network Settings");
			}
			// A failed check records an error message, but the method continues reading the body.
			connected = HttpHelper.checkResponse(connection, download, index);
			if (!connected){
				download.setError("Could not Connect");	
				Logger.error(tag, download.errorMessage);
			}
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				Logger.d(TAG, "Response Header Key : " + entry.getKey() 
				                           + " ,Value : " + entry.getValue());
			}
			 // The length comes from the response, else expectedLength. Failing both, it is
			 // Long.MAX_VALUE, and end-of-stream then marks completion in the read loop.
			 long length = HttpHelper.getContentLength(connection);
			 if (length<=0&& download.expectedLength!=0){
				 length = download.expectedLength;
			 }
			 if (length<=0) {
				 length = Long.MAX_VALUE;
				 download.unknownLength = true; // unknown length
			}			 
			 // Only the first worker sets the total size, and only when it is still unknown.
			 // Example: rangeStart 0 with length 5,000,000 gives rangeEnd and size 5,000,000.
			 if ((index==0) &&(download.defensiveMode||download.multiChunk || download.maxDownloaders==1)&& download.size<=0 ) {
				 rangeEnd = length+rangeStart;
				 download.setSize(rangeEnd);
			 }			 
			 Logger.d(tag, "Connected length = " + rangeEnd);
				 // Only worker 0 applies a Content-Disposition name, once, since the flag is
				 // cleared afterwards. getName strips any directories, and the names empty,
				 // "null", "." and ".." are rejected. filePath changes before the output file is
				 // opened, so this worker writes under the new name.
				 if (download.useServerFileName) {
					 if (index==0) {
						 String contentDisposition =connection.getHeaderField("Content-Disposition"); 
						 if (contentDisposition!=null) {
							if (!contentDisposition.equals("")) {
								String fileName = HttpUtils.parseFileName(contentDisposition);
								if (fileName!=null) {
									fileName = new File(fileName).getName();
									if (!fileName .equals("") && !fileName .equals("null") && !fileName.equals(".") && !fileName.equals("..")) {
										download.fileName = fileName;
										download.displayName = fileName;
										DownloadStore.onFileNameChanged(download,context);
										// construct new absolute path on disk
										filePath = download.directory + "/"+ download.fileName;
										DownloadStore.database.update(download);
										DownloadStore.notifyChanged(false);
									}						 
								}
							}
						}
						download.useServerFileName = false;
					 }
			 } 
		    inputStream = new BufferedInputStream(connection.getInputStream(), bufferSize);
			Logger.d(tag,"Got Stream");
	    	if (inputStream==null) {		    		
	    		download.setError("Empty Stream");	
	    		Logger.error(tag, download.errorMessage);
	    		error=true;		    			
	    		return;
	    	}
	    	
	    	// Opened read-write because several workers write disjoint ranges of the same file.
	    	outputFile = new SeekableFile(filePath,"rw", download.fileMode, true);
	    	
	    	byte[] buffer = new byte[bufferSize];
	    	bytesRead = 0;
	    	Logger.d(tag, "Byte Start=" +  rangeStart);
	    	Logger.d(tag, "Byte End=" +  rangeEnd);
	    	Logger.d(tag, "Starting: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
	    	
	    	if (!quit)  { 
	    	    // An immediate end-of-stream (-1) becomes 0, so the first write below is empty
	    	    // rather than failing.
	    	    bytesRead = Math.max(inputStream.read(buffer), 0);
	    		Logger.d(tag, "First Bytes Read="+bytesRead);
				reading = true;
				connecting = false;
		       	if (!seeking){
		    		
		    		Logger.d(tag, "Seeking to: " + rangeStart +" Start");
		    		
		    		seeking = true;
		    		seekDone = false;
		    		if (!quit) {
		    			// The single seek positions the file; every later write continues
		    			// sequentially from there.
		    			outputFile.seek(rangeStart);
			    		Logger.d(tag, "Start Writing Initial Bytes= " +  bytesRead);
			    		outputFile.write(buffer, 0, bytesRead);
			    		totalBytesRead += bytesRead;
			    		Logger.d(tag,"Initial Bytes wrote=" + bytesRead);
			    		seeking = false;
			    		seekDone = true;
			    		Logger.d(tag, "Seeking to: " + rangeStart +" End");
		    		}
		    	}         	
		     	// if a bytes was past us, then abort us
	       		int currIndex = -1;
				if (parentIndex>=0) {
					currIndex = parentIndex;
					Logger.d(tag, "Checking Parent Split if passed: " + currIndex);
				} else if (index>0){
					currIndex = index-1;
					Logger.d(tag, "Checking Previous if passed: " + currIndex);
				} else Logger.d(tag, "No Parent or Previous Downloader skipping check");
				if (currIndex >=0 && download.defensiveMode && (currIndex>=0)&&(download.downloaders[currIndex].rangeBase+download.downloaders[currIndex].totalBytesRead>rangeBase)) {
					Logger.error(tag, "Parent/Previous Downloader passed us: " + currIndex);
					rangeEnd = rangeBase;
					totalBytesRead = 0;
					complete =true;
					// Caught below as an AbortedException, which returns without setting error.
					throw new AbortedException("Aborted, Parent/Previous has passed us");
				}
				if (!quit && !nextStarted && download.defensiveMode && download.size > bufferSize) {
					Logger.d(tag,"Defensive Mode, Started Downloading attempt to start next downloader, Bytes Reads=" + bytesRead);
					startNextDownloader();
				} else {
					nextStarted = true;
				}
	    	}
			Logger.d(tag,"Start reading rest of InputStream");
  	     // Zero-length reads are skipped. rangeEnd is re-read on every pass, so a setByteEnd from
  	     // another thread takes effect at the next read. Example: rangeBase 1000, rangeEnd 5000,
  	     // totalBytesRead 3900 and 200 more bytes give 5100 ≥ 5000, so totalBytesRead becomes
  	     // 4000.
  	     while ( !quit)  {
	    		   	bytesRead = inputStream.read(buffer);
					if (bytesRead<0) {
						// For a stream of unknown length, end-of-stream fixes rangeEnd to the
						// bytes actually received.
						if (rangeEnd == Long.MAX_VALUE) {
							// downloading a stream with unknown size
							rangeEnd = rangeBase+totalBytesRead;
							complete = true;							
						}
						break;
					}	
					if (bytesRead!=0) {
						outputFile.write(buffer, 0, bytesRead);	    				
		    			totalBytesRead += bytesRead;	 
						if (rangeBase+totalBytesRead >= rangeEnd) { 
							totalBytesRead = rangeEnd - rangeBase;
							Logger.d(tag,"startDownload Loop, Setting totalBytesRead="+totalBytesRead);
							quit = true;
						}
	    			} 
    	}
    
  	  	if (rangeBase+totalBytesRead >= rangeEnd) {
  	  		if (!fallbackMode) {
				totalBytesRead = rangeEnd - rangeBase;
				Logger.d(tag,"Finished: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
  	  			complete=true;
  	  		}
  	  	}
	    done = true;
	    Logger.d(tag, "Finished: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
	    // markCompleted notifies the Download only when the full span was reached.
	    if (rangeBase+totalBytesRead >= rangeEnd) markCompleted();
	    } catch (Exception e) {  
	    	// While pausing or canceling, the exception is most likely the stream closed by
	    	// setQuit, so neither recovery nor the error flag applies.
	    	boolean cancelCheck = false;
	    	if ((download.status==DownloadStatus.DOWNLOAD_PAUSING)||
	    		(download.status==DownloadStatus.DOWNLOAD_PAUSED)||
	    		(download.status==DownloadStatus.DOWNLOAD_CANCELING)||
	    		(download.status==DownloadStatus.DOWNLOAD_CANCELED)) {
	    		{
	    			cancelCheck =true;
	    		}	    																		
	    	}	    							
			// Timeouts and refused connections go through recover, which may shrink the worker
			// count instead of failing the download.
			if(e instanceof SocketTimeoutException)	{
				String errStr;
				if (Config.debug )
				e.printStackTrace();
				errStr ="Connection Timeout, could not connect to server: "+e.toString();
	    		
				Logger.error(tag, errStr);
				if (!cancelCheck) recover(e.toString());
	    		return;
	    	} else if(e instanceof ConnectException) {
	    		if (Config.debug )
				e.printStackTrace();
	    		String errStr = "Connection Timeout, could not connect to server"+e.toString();

	    		Logger.error(tag, errStr );			
	    		if (!cancelCheck) recover(e.toString());		
	    		return;
	    	}  else if(e instanceof AbortedException)	{
	    		if (Config.debug )
				e.printStackTrace();
	    		rangeEnd = rangeBase;
	    		totalBytesRead = 0;
	    		complete =true;
	    		return;
	    	} else if(e instanceof RecoverableException) {
	    		if (Config.debug )
				e.printStackTrace();
    			if (!cancelCheck) recover(e.toString());				
	    		return;
	    	} 			
			// Any other exception flags an error unless canceling, and appends the server's error
			// body to errorLog when it can be read.
			e.printStackTrace();
			download.setError("Downloader Exception: "+e);
			Logger.error(tag, download.errorMessage);
			if (!cancelCheck)
				error = true;
			try {
	    		BufferedInputStream  es = new BufferedInputStream(connection.getErrorStream());
    			if (es!=null) {
	    			byte[] response = StreamUtils.readBytes(es);
				     String ss = new String(response,"UTF-8");
				     download.errorLog+= ss;
				     download.errorLog+="\n";			     
	    		}
	    	} catch (Exception ee) {
	    		Logger.error(TAG,"Could not get Error from connection");
	    	}	 			
	    } finally{ 	    	
	    	try
		    { 
		    	if (outputFile!=null)  {
		    		Logger.d(tag,"Closing file") ;
		    		outputFile.close();   		
		    	}
		    	if (connection!=null) {
		    		Logger.d(tag,"Closing connection") ;
		    		ConnectionUtils.close(connection, inputStream, null);
		    	}
		    } catch(Exception e) 
		    { 
		    	Logger.error(TAG,"Error: "+e.getMessage());
		    }
	    	if (rangeBase+totalBytesRead >= rangeEnd) {
	    		if (!fallbackMode) {
					totalBytesRead = rangeEnd - rangeBase;
					Logger.d(tag,"Finished: Range = " + rangeBase +"<" +(rangeBase+totalBytesRead) +"<" + rangeEnd);
		    		complete=true;
	    		}
	    	}
	    				 	     
		    finished = true;
		    endTime = System.currentTimeMillis();
	    }  
	}	
	
	/**
	 * Synchronized so concurrent failures on this worker are handled one at a time. Aggressive
	 * mode just records the error. Defensive mode records it too, then marks fallback and lets a
	 * non-first worker that read nothing give up its range. It ends as done but not complete,
	 * decrements maxDownloaders down to a floor of 1, and asks the Download to redistribute via
	 * fallBack.
	 */
	public synchronized String recover(String errorStr) {
		if (!download.defensiveMode) {
			// aggresive mode, abort & error
			download.setError(errorStr);				
			Logger.d(tag, "Recover Aggresive Mode ErrStr = "+ download.errorMessage);
			error = true;
			
		} else {
			download.setError(errorStr);
			Logger.d(tag, "Recover Defensive Mode ErrStr = "+ download.errorMessage);
			download.recovered = true;
			fallbackMode = true;
			if (index!=0) {
				if (totalBytesRead==0) {
					rangeEnd= rangeStart; // igore this thread, continue from next		
				}
			}
			connecting=false;
			// signal main thread that we are done & maxDownloaders decrement, 
			done = true;
			complete = false;
			if (download.maxDownloaders>1) {
				download.maxDownloaders--;
			}
			download.fallBack(index,null);   
			Logger.error(tag,"Defensive mode, falling back to maxDownloaders="+download.maxDownloaders);				
		}
		return "Recover OK";
	}
	public boolean hasError() {
		return error;
	}
	/**
	 * Flags are set before onDownloaderCompleted, so the Download sees this worker as complete
	 * when notified.
	 */
	public String markCompleted() {
		complete = true;
		done = true;
		download.onDownloaderCompleted(index);
		finished = true;
		return "downloaderHasCompleted";			
	}
	/**
	 * Can shrink the range while the worker runs. The Java loop picks it up on its next read, and
	 * the native side is told when a handle exists.
	 */
	public void setByteEnd(long byteEnd) {
		this.rangeEnd = byteEnd;
		Logger.d(tag,"setByteEnd "+ index +" = " + byteEnd);
		if (Config.useNativeDownloader)
    	if (nativeHandle!=0) setByteEndJNI(nativeHandle, this.rangeEnd); 			
	}
	/**
	 * Takes effect only if set before the thread runs, since the list is read when the transfer
	 * starts.
	 */
	public void setChunkList(ArrayList<HttpHelper.ChunkInfo> chunkList) {
		this.chunkList= chunkList;
	}
	/**
	 * Returns the source actually in use; null when the plain url was used.
	 */
	public String getUrl() {
		return currentChunk!=null? currentChunk.url :null;
	}
	public String getFileName() {
		return currentChunk!=null? currentChunk.fileName :null;
	}
	/**
	 * dispatch passes the worker index, the URL, the file path, the range values, the buffer size,
	 * the timeout in seconds and the protocol flag, in that order.
	 */
	public native void startDownloadJNI (int filenameNumStart, String filePath, String rootDirPath, long byteStart, long byteEnd, long bytesRead, long rangeBase, int bufferSize,
			int timeout, int protocol);
	public native void stopDownloadJNI (long nativeHandle);
	private native long getTotalBytesReadJNI (long nativeHandle);
	private native void setByteEndJNI (long nativeHandle, long byteEnd);
	
}
