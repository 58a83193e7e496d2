/*
 * Downloads a bitmap from a URL on an AsyncTask and shows it in an ImageView. Decoded bitmaps are
 * kept in two static insertion-ordered maps, one for ordinary images and one for big ones, which
 * every instance and the cleaner thread share. load records the scale, the size flag and the
 * target view. It then hands a cached bitmap straight to onPostExecute, or runs the task so that
 * doInBackground downloads, decodes, scales and caches the image. onPostExecute shows the bitmap,
 * or a placeholder when it is null, and for big images with a save path it writes a JPEG and
 * reports the result in the activity. An AsyncTask can execute only once, so each instance serves
 * a single load call.
 */
package com.caltaVio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltaVio.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImageProvider extends AsyncTask<String, Void, Bitmap> {

	/**
	 * LinkedHashMap keeps insertion order, so the first keys are the oldest and cleanUp evicts
	 * those; the synchronized wrapper guards single calls, while iteration takes the map's lock
	 * explicitly.
	 */
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
	/**
	 * Big images are never trimmed by count; cleanBigImages empties this whole map only after a
	 * failed load or display.
	 */
	private static Map<String, Bitmap> cacheBigImages = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
	/**
	 * If either scale is zero, no scaling is done; when both are nonzero, the decoded bitmap and
	 * the placeholder are resized to exactly scaleX by scaleY.
	 */
	private int scaleX = 0;
	private int scaleY = 0;
	private boolean isBigSize = false;
	private ImageView imageView;
	/**
	 * The placeholder is scaled once, at the size the first requesting instance asked for, and
	 * every later instance reuses it whatever its own scale.
	 */
	private static Bitmap noCar;
	private String savedPath;
	private Activity context;
	private String fileName;
	
	/**
	 * Evicts and recycles the needRemove oldest small-cache entries; zero or negative removes
	 * nothing, and a count above the cache size makes keys.next() throw. The cache is locked while
	 * it is walked, as the cleaner thread and the loading tasks share it.
	 */
	private static void cleanUp(int needRemove) {
		if (needRemove > 0) synchronized (cache) {
			Iterator<String> keys = cache.keySet().iterator();
			List<String> toRemove = new LinkedList<String>();
			for (int i = 0; i < needRemove; i++)
				toRemove.add(keys.next());
			for (String key : toRemove) {
				Bitmap bitmap = cache.remove(key);
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Recycles each big bitmap, then clears the map; holding the map's lock makes a concurrent put
	 * wait until the walk is done.
	 */
	private static void cleanBigImages(){
		synchronized (cacheBigImages) {
			for (Bitmap bitmap : cacheBigImages.values())
				bitmap.recycle();
			cacheBigImages.clear();
		}
	}
	
	/**
	 * Each call starts another endless thread. Each pass sleeps period milliseconds, then evicts
	 * the excess over maxCache: 120 entries with maxCache 100 evicts the 20 oldest, and a size at
	 * or under maxCache passes zero or less, which removes nothing.
	 */
	public static final void startCacheCleaner(final long period, final int maxCache){
		new Thread(){
			public void run() {
				// Periodically trims the oldest cached images down to maxCache entries
				while (true) {
					try {
						sleep(period);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					cleanUp(cache.size() - maxCache);
				}
			}

		}.start();
	}
	
	public void load(ImageView imageView, String url){
		load(imageView, url, 0, 0);
	}
	
	public void load(ImageView imageView, String url, boolean isBigSize){
		load(imageView, url, 0, 0, isBigSize);
	}
	
	/**
	 * Stores the activity, folder and file name that onPostExecute uses to save the result; the
	 * target view is whatever this instance's imageView field already holds.
	 */
	public void load(Activity context, String url, boolean isBigSize, String savedPath, String fileName){
		this.context = context;
		this.savedPath = savedPath;
		this.fileName = fileName;
		load(imageView, url, 0 , 0, isBigSize);
	}
	
	/**
	 * On a cache hit, onPostExecute runs synchronously on the caller's thread and the task never
	 * executes; only the map chosen by isBigSize is searched.
	 */
	public void load(ImageView imageView, String url, int scaleX, int scaleY, boolean isBigSize){
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.isBigSize = isBigSize;
		this.imageView = imageView;
		Bitmap bm;
		if (isBigSize)
			bm = cacheBigImages.get(url);
		else 
			bm = cache.get(url);
		if (bm != null) {
			onPostExecute(bm);
		} else {
			execute(url);
		}
	}
	
	public void load(ImageView imageView, String url, int scaleX, int scaleY){
		load(imageView, url, scaleX, scaleY, false);
	}
	
	@Override
	protected Bitmap doInBackground(String... url) {
		// The first attempt allows one retry after a failure.
		return loadImage(true, url);
	}
	
	private Bitmap loadImage(boolean retryOnFail, String... url){
		Bitmap bm = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			// Only url[0] is read, and it is also the cache key.
			URL myUrl = new URL(url[0]);
			URLConnection conn = myUrl.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			// The false flag scales without filtering, and the aspect ratio is not kept.
			if (scaleX != 0 && scaleY != 0)
				bm = Bitmap.createScaledBitmap(bm, scaleX, scaleY, false);
			// An answer that is no image is not cached.
			if (bm == null)
				return null;
			if (isBigSize)
				cacheBigImages.put(url[0], bm);
			else
				cache.put(url[0], bm);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			// Free cached memory and try once more
			if (retryOnFail){
				// This catch also takes OutOfMemoryError; the first failure keeps only the 10
				// newest small images (nothing is evicted if ten or fewer are cached) and drops
				// every big one, and the retry passes false so recursion stops after one level.
				cleanUp(cache.size() - 10);
				cleanBigImages();
				return loadImage(false, url);
			} else {
				return null;
			}
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if(imageView != null)
			try {
				scaleImage(result, true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		// The image is saved only for big images loaded through the five-argument load, and only
		// when a bitmap arrived.
		if(isBigSize && savedPath != null && result != null){
			File file = new File(savedPath + File.separator + fileName);
			boolean saved = false;
			try {
				FileOutputStream out = new FileOutputStream(file);
				// Written as JPEG at quality 90 to savedPath/fileName, with no extension added to
				// the name.
				result.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// This is in finally, so the download button is restored and re-enabled whether
				// the save worked or not.
				View saveImg = context.findViewById(R.id.download_imgBtn);
				if(saveImg != null){
					saveImg.setBackgroundResource(R.drawable.save_image_selector);
					saveImg.setEnabled(true);
					// A failed save shows the fail message, as a failed download does.
					if(!saved) {
						Toast.makeText(context, context.getResources().getString(R.string.fail_message), Toast.LENGTH_LONG).show();
						return;
					}
					String labels[] = context.getResources().getStringArray(R.array.download_pdf_details);
					String details[] = {fileName, "jpg", savedPath + File.separator + fileName};
					StringBuilder message = new StringBuilder();
					// Each line pairs labels[i] with details[i], which hold the file name, "jpg"
					// and the full path.
					for(int i = 0; i < labels.length; i++)
						message.append(labels[i]).append(" ").append(details[i]).append("\n");
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setMessage(message.toString())
					.setTitle(context.getResources().getString(R.string.save_image))
	        				.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						dialog.cancel();
	        					}
	        				});
	        		AlertDialog alertDialog = alertDialogBuilder.create(); 
	        		alertDialog.show();
				}	
			}	
		}
	}
	
	/**
	 * A null result shows the scaled placeholder when a size was given, and the raw drawable
	 * otherwise. Any failure recycles every cached bitmap, small and big, then tries once more
	 * with no further retry.
	 */
	private void scaleImage(Bitmap result, boolean retryOnFail){
		try {
			if (result == null) {
				if (scaleX != 0 && scaleY != 0) {
					imageView.setImageBitmap(getNoCarImage());
				} else {
					imageView.setImageResource(R.drawable.no_car);
				}
			} else {
				this.imageView.setImageBitmap(result);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (retryOnFail){
				cleanUp(cache.size());
				cleanBigImages();
				scaleImage(result, false);
			}
		}
	}
	
	private Bitmap getNoCarImage(){
		try {
			if (noCar == null)
				noCar = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(imageView.getContext().getResources(), R.drawable.no_car), 
						scaleX, scaleY, false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return noCar;
	}
	
}
