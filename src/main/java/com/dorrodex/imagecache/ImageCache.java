/*
 * Maps URLs to files in one directory, downloads missing ones with DownloadTask, and keeps the
 * directory under a byte limit by deleting the oldest files. submitLoad and loadAsync queue a
 * FetchTask on a pool of threadCount threads, or on a single priority thread for cache hits.
 * FetchTask uses the shared inProgress list so that a second request for a URL already loading
 * waits for the first and reuses its result. After each successful download, addAndEvict records
 * the file in the shared entries list, kept oldest first, and scans the directory once on first
 * use.
 */
package com.dorrodex.imagecache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {
	/**
	 * These static defaults are read only by the no-argument constructor, so setting them affects
	 * only caches created afterwards.
	 */
	private static int defaultMaxSize=10444800;
	private static int defaultThreadCount=3;
	private static String defaultDir = null;
	public static void setDefaultDir(String dir){
		defaultDir=dir;
	}
	public static void setDefaultMaxSize(int size){
		defaultMaxSize=size;
	}
	public static void setDefaultThreadCount(int count){
		defaultThreadCount=count;
	}

	private long maxSize;	
	/**
	 * Sum of entry sizes in bytes, updated under the entries lock.
	 */
	private long currentSize;
	private int threadCount=3;
	private String directory;
	private boolean scanned = false;
	private ExecutorService executor = null;
	private ExecutorService priorityExecutor = null;
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private ArrayList<DownloadTask> inProgress = new ArrayList<DownloadTask>(); 
	
	/**
	 * Runs once per instance, lazily from addAndEvict, loading every file already in the directory
	 * together with their total size.
	 */
	private synchronized void scanDirectory(){ 
		if(scanned) return;
		scanned = true;
		currentSize=0;
		File dir = new File(directory);
		File[] files = dir.listFiles();
		if( files!=null && files.length>0 ){
			ArrayList<Entry> arrayList = new ArrayList<Entry>();
			for(int i=0; i<files.length;i++){
				Entry e=new Entry();
				e.path=files[i].getAbsolutePath();
				e.lastModified=files[i].lastModified();
				e.size=files[i].length();
				arrayList.add(e);
				currentSize+=e.size;
			}
			Entry[] array = arrayList.toArray(new Entry[arrayList.size()]);
			// oldest files first, so they are evicted first
			Arrays.sort(array, new Comparator<Entry>(){
				public int compare(Entry e1, Entry e2) {
					if(e1.lastModified==e2.lastModified) return 0;
					return ((e1.lastModified>e2.lastModified) ? 1 : -1);
				}
				
			});
			synchronized (entries) {
				for(int i=0;i<array.length;i++){
					entries.add(array[i]);
				}
			}
		}
	}
	
	/**
	 * The default directory must be set with setDefaultDir before this constructor is used.
	 */
	public ImageCache() {
		super();
		this.directory=defaultDir;
		this.maxSize=defaultMaxSize;
		this.threadCount=defaultThreadCount;
		if( this.directory==null ) throw new IllegalArgumentException("the default cache path can't be null");
	}

	public ImageCache(String dir, long max, int threads) {
		super();
		this.directory=dir;
		this.maxSize=max;
		this.threadCount=threads;
	}

	// registers a new cache file and deletes the oldest ones while the cache is over its size limit
	private void addAndEvict(String path){
		File file = new File(path);
		if(file.exists()){
			scanDirectory();
			Entry e=new Entry();
			e.path=file.getAbsolutePath();
			e.lastModified=file.lastModified();
			e.size=file.length();
			synchronized (entries) {
				// the first scan already listed this file, and a reloaded url brings its file again: count each file once
				for(int i=entries.size()-1;i>=0;i--) if(e.path.equals(entries.get(i).path)) currentSize-=entries.remove(i).size;
				entries.add(e);
				currentSize+=e.size;
			}
			// At least one entry is kept, so the file just added is never deleted even if it alone
			// exceeds maxSize. Example: with a limit of 100 and sizes 40, 50 and a new 30, only
			// the 40 entry is removed, leaving 80.
			while( currentSize>maxSize ){
				e = null;
				synchronized (entries) {
					if (entries.size()>1){
						e = entries.remove(0);
						currentSize-=e.size;	
					}else break;
				}
				// The file is deleted outside the lock; e is non-null here because the break
				// covers the other case.
				if( e.path!=null) new File(e.path).delete();
			}
		}
	}

	/**
	 * Executors are shut down first so that running downloads are asked to stop before their files
	 * are deleted; the size accounting is then reset.
	 */
	public void clear(){
		shutdownExecutors();
		if( directory!=null ){
			File dir = new File(directory);
			File[] files = dir.listFiles(); 
			if( files!=null && files.length>0 ){
				for(int i=0; i<files.length;i++){
					files[i].delete();
				}
			}
		}
		synchronized (entries) {
			entries.clear();
			currentSize=0;
		}
	}

	public String pathFor( String url ){
		if(url==null) return null;
		File dir = null;
		String path = directory;
		dir = new File(path);
		if( !dir.exists() ) dir.mkdirs();
		int index = url.lastIndexOf('/');
		path = ( index==-1 ? url : url.substring(index) );
		path=path.replace("?", "" ).replace("&", "" ).replace("=", "" ).replace(".", "" ).replace(":", "" );
		path=path+url.hashCode();
		return directory+path+".img";
	}

	/**
	 * Only checks existence. Because downloads are renamed into place when complete, an existing
	 * file is treated as usable.
	 */
	public boolean isCached(String url){
		String path=pathFor(url);
		return new File(path).exists();
	}

	public String getCached(String url){
		if(url==null) return null;
		String path=pathFor(url);
		if(isCached(url)) return path;
		DownloadTask task = new DownloadTask(url, path);
		if(task.download()) return path;
		return null;
	}

	/**
	 * Blocking like getCached, but reports progress; a cache hit returns without calling the
	 * listener.
	 */
	public String fetch(String url, DownloadTask.Listener listener){
		String path=pathFor(url);
		if(isCached(url)) return path;
		DownloadTask task = new DownloadTask(url, path);
		task.setListener(listener);
		if(task.download()) return path;
		return null;
	}
	
	/**
	 * A null URL is reported at once on the caller's thread. Both pools are created lazily on
	 * first use.
	 */
	public void submitLoad(String url, DownloadTask.Listener listener, boolean usePriority){
		if(url==null){
			listener.onDone(url, null);
			return;
		}
		if( executor==null ) executor=Executors.newFixedThreadPool(threadCount);
		if( priorityExecutor==null ) priorityExecutor=Executors.newFixedThreadPool(1);
		String path=pathFor(url);
		DownloadTask task = new DownloadTask(url, path);
		task.setListener(listener);
		// Cache hits that may be served from disk go to the single priority thread, so they aren't
		// stuck behind slow downloads in the general pool.
		if( isCached(url) && usePriority ){
			priorityExecutor.submit(new FetchTask(task, listener, usePriority));
		} else {
			executor.submit(new FetchTask(task, listener, usePriority));
		}
	}
	
	public void loadAsync(String url, DownloadTask.Listener listener){
		submitLoad(url, listener, true);
	}
	
	public void shutdownExecutors(){
		if(executor!=null){
			executor.shutdown();
			executor.shutdownNow();
			executor=null;
		}
		if(priorityExecutor!=null){
			priorityExecutor.shutdown();
			priorityExecutor.shutdownNow();
			priorityExecutor=null;
		}
	}
	
	private class FetchTask implements Runnable{
		private boolean allowCached;
		private DownloadTask task;
		private DownloadTask.Listener listener; 
		public FetchTask(DownloadTask _task, DownloadTask.Listener _listener, boolean _allowCached){
			task=_task;
			listener=_listener;
			allowCached=_allowCached;

		}
		/**
		 * The task is added to inProgress even when it is a duplicate, so the removal at the end
		 * always matches.
		 */
		public void run() {
			DownloadTask pending = null;
			boolean exists=false;
			synchronized (inProgress) {
				for(int i=0;i<inProgress.size();i++){
					pending = inProgress.get(i);
					if( pending.getUrl().equals(task.getUrl())){
						exists=true;
						break;
					}
				}
				inProgress.add(task);
			}
			if(!exists){
				// The lock on task is held for the whole load, so a duplicate request blocks on it
				// in the else branch until this load finishes.
				synchronized (task) {
					if( allowCached && isCached(task.getUrl())){
						task.setDownloaded(true);
						if(listener!=null)listener.onDone(task.getUrl(), task.getPath());
					}else{
						if(task!=null ){
							// download has already called onDone with the listener set in
							// submitLoad. Only successful downloads are counted toward the size
							// limit.
							if( task.download() ) addAndEvict(task.getPath());
						}
					}
				}
			}else{
				// the same url is already being loaded: wait for it and take over its result
				synchronized (task) {
					synchronized (pending) {
						task.setDownloaded(pending.isDownloaded());
					}
				}
				if(listener!=null){
					listener.onDone(task.getUrl(), ( task.isDownloaded() ? task.getPath() : null ) );
				}
			}
			synchronized (inProgress) {
				inProgress.remove(task);
			}
		}
	}
	
	/**
	 * One cached file: its absolute path, its length in bytes and its modification time, which
	 * sets the eviction order.
	 */
	private class Entry{
		public long lastModified;
		public long size;
		public String path;
	}
	
}
