/*
 * Loads images through the download cache and returns them as Bitmaps decoded to fit a requested
 * longest side. Synchronous calls decode on the caller's thread. Asynchronous calls run downloads
 * on the inherited executors and route results through ForwardingListener, which decodes on the
 * worker thread and posts each callback to the main looper through mainHandler. The ImageCallback
 * path first decodes any copy already on disk on a single decode thread, then queues a network
 * refresh. A caller can therefore receive onLoadedFromDisk followed by onLoaded for the same URL.
 */
package com.dorrodex.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache extends ImageCache {
	/**
	 * Callbacks produced on worker threads are posted through this handler, so listeners run on
	 * the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by loadBitmapAsyncConfig with one thread, so DecodeTask disk decodes run one
	 * at a time in submission order. shutdownExecutors resets it to null, so the next call makes a
	 * fresh pool.
	 */
	private ExecutorService decodeExecutor = null;
	
	public BitmapCache() {
		super();
	}

	public BitmapCache(String dir, long max, int threads) {
		super(dir, max, threads);
	}

	public static interface LoadListener{
		public void onProgress(String url, int current, int total);
		public void onLoaded(String url, String path, Bitmap image);
	}
	
	public static interface ImageCallback extends LoadListener {
		public void onLoadedFromDisk(String url, String path, Bitmap image);
	}

	/**
	 * Decodes in two passes: a bounds-only pass reads the dimensions, then a subsampled decode
	 * keeps memory down before scaleDown brings the longest side to target. Example: a 3000x2000
	 * file with target 1024 gets inSampleSize 3000/1024 = 2, and the decoded result is then
	 * resized to 1024 wide. Returns null if the file can't be decoded.
	 */
	private Bitmap decodeSampled(String path,int target, Bitmap.Config config){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(path, options);
		int greatestSide = ( options.outWidth>options.outHeight ?options.outWidth : options.outHeight );
		if( greatestSide>target ) options.inSampleSize=greatestSide/target;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(bitmap!=null){
			// With no config given, other formats use RGB_565 to halve memory, while PNGs keep
			// ARGB_8888 so transparency survives.
			if( config==null ){
				config=Bitmap.Config.RGB_565;
				if( options!=null && options.outMimeType!=null && options.outMimeType.equals("image/png")) config=Bitmap.Config.ARGB_8888;
			}
			bitmap=scaleDown(bitmap, target, config, true);
		}
		return bitmap;
	}

	/**
	 * Both sides are clamped to at least 1 because Bitmap.createBitmap rejects zero or negative
	 * sizes, which the integer truncation in scaleDown can produce for very thin images.
	 */
	private Bitmap resize(Bitmap source, int newWidth, int newHeight, Bitmap.Config config){
		if(newWidth<1) newWidth=1;
		if(newHeight<1) newHeight=1;
		Bitmap b = Bitmap.createBitmap(newWidth, newHeight, config);
		Canvas canvas = new Canvas(b);
		// Filtering makes the stretched draw smooth rather than nearest-pixel. The source covers
		// the whole new bitmap, so the aspect ratio is whatever the caller computed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(source,null,new Rect(0,0,newWidth,newHeight),null);
		return b;
	}

	/**
	 * Fits the longer side to max and derives the other side from the aspect ratio, truncating.
	 * Example: 600x1200 with max 1024 gives ratio 0.5, height 1024 and width 512. With keepSize,
	 * an image smaller than max on both sides is returned unchanged rather than enlarged.
	 */
	private Bitmap scaleDown(Bitmap source, int max, Bitmap.Config config, boolean keepSize){
		int width = source.getWidth();
		int height = source.getHeight();
		if(keepSize && width<max && height<max) return source;
		float ratio = (float) width / height;
		if (ratio < 1.0f) {
			height = max;
			width = (int) (height * ratio);
		} else {
			width = max;
			height = (int) (width / ratio);
		}
		return resize(source,width,height,config);
	}
	
	/**
	 * Also stops the decode pool, interrupting a running DecodeTask so it skips queuing its
	 * network refresh.
	 */
	@Override
	public void shutdownExecutors(){
		super.shutdownExecutors();
		if(decodeExecutor!=null){
			decodeExecutor.shutdown();
			decodeExecutor.shutdownNow();
			decodeExecutor=null;
		}
	}
	
	/**
	 * Adapts worker-thread DownloadTask callbacks to LoadListener. Progress is forwarded
	 * unchanged, and the finished file is decoded here, off the main thread, before the result is
	 * posted.
	 */
	private class ForwardingListener implements DownloadTask.Listener {
		private Bitmap.Config config=null;
		private LoadListener listener=null;
		private int maxSize=1024;

		public ForwardingListener(LoadListener l, int size, Bitmap.Config config) {
			listener = l;
			// Sizes below 10 are raised to 10, so decoding never targets a near-zero side.
			if(size<10) size=10;
			maxSize = size;
			this.config=config;
		}

		public void onProgress(String url, int current, int total) {
			if(listener!=null){
				mainHandler.post(new Runnable() {
					public void run() {
						if(listener!=null){
							listener.onProgress(url, current, total);
						}
					}
				});
			}
		}

		/**
		 * Posts one onLoaded in every outcome: the decoded bitmap on success, or a null bitmap
		 * when the path is null or decoding fails or throws. The return after the success post
		 * keeps the fallback post from also running.
		 */
		public void onDone(final String url,final String path) {
			try {
				final Bitmap bitmap=(path!=null ?  decodeSampled(path,maxSize, config) : null);
				if( bitmap!=null ){
					mainHandler.post(new Runnable() {
					public void run() {
						if(listener!=null){
							listener.onLoaded(url,path,bitmap);
								
						}
					}
				});
					return;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			mainHandler.post(new Runnable() {
				public void run() {
					if(listener!=null){
						listener.onLoaded(url, path, null);
						
					}
				}
			});
			
		}
	}

	public Bitmap getBitmap(String url, int maxSize){
		return getBitmapWithConfig(url, maxSize,null);
	}
	/**
	 * Blocking: uses the cached file when present, otherwise downloads it on the calling thread,
	 * then decodes. Returns null for a null URL, a non-positive size or a failed download.
	 */
	public Bitmap getBitmapWithConfig(String url, int maxSize, Bitmap.Config config){
		if(url==null || maxSize<=0) return null;
		String path=pathFor(url);
		if( isCached(url)){
			return decodeSampled(path,maxSize,config);
		} else {
			DownloadTask task = new DownloadTask(url, path);
			if(task.download()) return decodeSampled(path,maxSize,config);
		}
		return null;
	}

	public void loadBitmapAsync(String url,	int maxSize, ImageCallback callback){
		loadBitmapAsyncConfig(url, maxSize, null, callback);
	}
	/**
	 * Input errors are reported synchronously on the caller's thread, not through the handler.
	 * Otherwise the disk decode is queued on the single decode thread, and DecodeTask then starts
	 * the network part.
	 */
	public void loadBitmapAsyncConfig(String url,	int maxSize, Bitmap.Config config, ImageCallback callback){
		if(url==null || maxSize<=0 ){
			callback.onLoaded(url, null, null);
			return;
		}
		if( decodeExecutor==null ) decodeExecutor=Executors.newFixedThreadPool(1);
		decodeExecutor.submit(new DecodeTask(url, maxSize, config, callback));
	}
	
	public void loadBitmapWithListener(String url, int maxSize, LoadListener listener){
		loadBitmapWithListenerConfig(url, maxSize, null, listener);
		
	}
	/**
	 * Goes through loadAsync, so a cached file is served from the priority executor without a
	 * network request, and only missing files are downloaded.
	 */
	public void loadBitmapWithListenerConfig(String url, int maxSize, Bitmap.Config config, LoadListener listener){
		if(url==null || maxSize<=0){
			listener.onLoaded(url, null, null);
			return;
		}
		loadAsync(url,new ForwardingListener(listener,maxSize, config));
	}

	private class DecodeTask implements Runnable {
		private int maxSize;
		private String url;
		private ImageCallback callback;
		private Bitmap.Config config=null;

		public DecodeTask(String url, int maxSize, Bitmap.Config config, ImageCallback callback) {
			this.config=config;
			this.url=url;
			this.maxSize=maxSize;
			this.callback=callback;
		}
		public void run() {
			// first deliver the cached copy if there is one, then refresh it from the network
			if( url!=null && maxSize>0 && callback!=null ){
				final String path = pathFor(url);
				if( path!=null && (new File(path)).exists() ){
					try {
						final Bitmap bitmap=decodeSampled(path,maxSize, config);
						if(bitmap!=null) mainHandler.post(new Runnable() {
							public void run() {
								if(callback!=null) callback.onLoadedFromDisk(url,path,bitmap);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// shutdownNow interrupts this thread, so a task cancelled during the disk pass stops
			// here; the check also clears the interrupt flag.
			if(Thread.interrupted()) return;
			// usePriority is false, so the load always goes to the general pool, and FetchTask
			// does not accept the cached file. DownloadTask then compares the file with the
			// server's Content-Length and refetches it when the lengths differ.
			submitLoad(url, new ForwardingListener(callback,maxSize, config),false);
		}
	}
	
}
