package com.caltaVio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltaVio.R;
import com.caltaVio.data.env.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One-shot AsyncTask that downloads a file from the server into a folder, keeps the download icon
 * busy meanwhile, and then offers the file in a dialog. Like ImageProvider, each instance loads only
 * once.
 */
public class FileProvider extends AsyncTask<String, Void, File> {

	/**
	 * Every file is handed over as PDF, whatever its extension.
	 */
	private static final String MIME_TYPE = "application/pdf";

	/**
	 * The files fetched or offered so far, least recently offered first (access order), which is
	 * the order the cleaner deletes them in. Only these are ever deleted; other files in the same
	 * folder, such as the pictures ImageProvider saves into Download, are left alone.
	 */
	private static final Map<String, File> cache = Collections.synchronizedMap(new LinkedHashMap<String, File>(16, 0.75f, true));

	private ImageView icon;
	/**
	 * The icon's picture before the download, put back when the download ends.
	 */
	private Drawable iconImage;
	private File file;

	/**
	 * Deletes the least recently offered files until at most maxFiles are left; files already gone
	 * are only forgotten.
	 */
	private static void cleanUp(int maxFiles) {
		List<File> toDelete = new LinkedList<File>();
		// Iterating the views of a synchronized map needs the map's own lock.
		synchronized (cache) {
			Iterator<File> files = cache.values().iterator();
			while (files.hasNext()) {
				// Files deleted elsewhere are dropped first, so they do not count toward maxFiles.
				if (!files.next().exists())
					files.remove();
			}
			// Zero or negative when few enough files are left, and then nothing is deleted; 12
			// files with maxFiles 10 delete the 2 least recently offered.
			int needRemove = cache.size() - maxFiles;
			files = cache.values().iterator();
			for (int i = 0; i < needRemove; i++) {
				toDelete.add(files.next());
				files.remove();
			}
		}
		// Deleted outside the lock, so file I/O never holds up put calls.
		for (File file : toDelete)
			file.delete();
	}

	/**
	 * Each call starts a further thread; it is a daemon, so it never keeps the process alive.
	 * period is in milliseconds.
	 */
	public static final void startCacheCleaner(final long period, final int maxFiles) {
		Thread cleaner = new Thread() {
			public void run() {
				// Periodically trims the oldest fetched files down to maxFiles
				while (true) {
					try {
						sleep(period);
					} catch (InterruptedException e) {
						// An interrupt does not end the loop; the cleanup still runs.
						e.printStackTrace();
					}
					cleanUp(maxFiles);
				}
			}
		};
		cleaner.setDaemon(true);
		cleaner.start();
	}

	/**
	 * Downloads the server address plus path into folder/fileName and offers it in a dialog. A file
	 * that is already there is offered again at once, without a download. The icon is disabled
	 * and shows the active picture until the download ends.
	 */
	public void load(ImageView icon, String path, String folder, String fileName) {
		this.icon = icon;
		this.file = new File(folder, fileName);
		// An existing empty file counts as not fetched and is downloaded again.
		if (file.isFile() && file.length() > 0) {
			// Recorded, so the cleaner also counts a file found on disk.
			cache.put(file.getAbsolutePath(), file);
			showFileDialog(R.string.found_file);
		} else {
			iconImage = icon.getDrawable();
			icon.setImageResource(R.drawable.icon_download_pdf_active);
			icon.setEnabled(false);
			// A second execute on the same instance throws IllegalStateException.
			execute(Environment.getServerDomain() + Environment.getServerName() + path);
		}
	}

	@Override
	protected File doInBackground(String... url) {
		// Written to a side file first, so a broken download never looks like a fetched file.
		File part = new File(file.getParentFile(), file.getName() + ".part");
		InputStream is = null;
		OutputStream out = null;
		try {
			// Creates the folder before the side file is opened in it.
			file.getParentFile().mkdirs();
			URLConnection conn = new URL(url[0]).openConnection();
			conn.connect();
			// A status of 400 or above returns null, so an error page is never saved as the file.
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400)
				return null;
			is = new BufferedInputStream(conn.getInputStream());
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
			}
			// Closed before the rename so every byte is written; nulled so the finally block does
			// not close it again.
			out.close();
			out = null;
			// An empty body fails; an old file is deleted first, because renameTo may not replace
			// it.
			if (total > 0 && (!file.exists() || file.delete()) && part.renameTo(file))
				return file;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// After a successful rename the side file no longer exists, so this only removes
			// leftovers.
			part.delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		// Without an earlier picture the icon gets the selector drawable.
		if (iconImage != null)
			icon.setImageDrawable(iconImage);
		else
			icon.setImageResource(R.drawable.download_pdf_button_selector);
		icon.setEnabled(true);
		if (result != null) {
			// With access order, each put moves the file to the end, away from the next cleanup.
			cache.put(result.getAbsolutePath(), result);
			showFileDialog(R.string.download_file);
		} else {
			Context context = icon.getContext();
			Toast.makeText(context, context.getResources().getString(R.string.fail_message), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same dialog as ImageProvider's save dialog: one "label value" line per entry of
	 * download_pdf_details (name, type, path), with open and ok buttons.
	 */
	private void showFileDialog(int titleId) {
		try {
			final Context context = icon.getContext();
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			// The type is the text after the last dot, e.g. "report.pdf" gives "pdf"; a name
			// without a dot is shown as "pdf".
			String type = dot >= 0 ? fileName.substring(dot + 1) : "pdf";
			String labels[] = context.getResources().getStringArray(R.array.download_pdf_details);
			String details[] = {fileName, type, file.getAbsolutePath()};
			StringBuilder message = new StringBuilder();
			// Stops at the shorter array, so extra labels or details are left out.
			for (int i = 0; i < labels.length && i < details.length; i++)
				message.append(labels[i]).append(" ").append(details[i]).append("\n");

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setMessage(message.toString())
			.setTitle(context.getResources().getString(titleId))
					.setPositiveButton(context.getResources().getString(R.string.open), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							openFile(context);
						}
					})
					.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Throwable e) {
			// Any failure while building or showing the dialog is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Hands the file to a PDF viewer; with none installed nothing opens and the error is printed.
	 */
	private void openFile(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI, handed over with the PDF type.
			intent.setDataAndType(Uri.fromFile(file), MIME_TYPE);
			context.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
