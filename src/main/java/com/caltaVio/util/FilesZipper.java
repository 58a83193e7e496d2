package com.caltaVio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into one zip archive over the given stream; closeStreams must be called once all
 * files are added, or the archive stays incomplete.
 */
public class FilesZipper {

	private final OutputStream outputStream;
	private final ZipOutputStream zipOutputStream;

	public FilesZipper(OutputStream outputStream) {
		this.outputStream = outputStream;
		// The zip stream owns the buffer; closing it closes the buffer and the given stream
		// beneath it.
		this.zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
	}

	/**
	 * Adds the file as one entry under folder inside the archive. Leading slashes are dropped, so
	 * ("/", logs.txt) gives the entry "logs.txt" and ("logs", logs.txt) gives "logs/logs.txt". A
	 * missing file or a folder is skipped; a failure while reading it throws.
	 */
	public void addFileToZippedFile(String folder, File file) throws IOException {
		if (file == null || !file.isFile())
			return;

		ZipEntry entry = new ZipEntry(entryFolder(folder) + file.getName());
		entry.setTime(file.lastModified());
		// Two files with the same name under the same folder give the same entry name, and
		// putNextEntry throws ZipException for the second.
		zipOutputStream.putNextEntry(entry);

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				zipOutputStream.write(buffer, 0, read);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// Runs even when reading failed, so the entry is not left open for the next entry or
			// for close.
			zipOutputStream.closeEntry();
		}
	}

	private static String entryFolder(String folder) {
		if (folder == null)
			return "";
		// Zip entry names use '/' only, so logs\2 becomes "logs/2/".
		String name = folder.replace('\\', '/');
		while (name.startsWith("/"))
			name = name.substring(1);
		// An empty or slash-only folder stays empty, so the entry goes to the archive root.
		if (name.length() > 0 && !name.endsWith("/"))
			name += "/";
		return name;
	}

	/**
	 * Finishes the archive and closes the streams; failures are only printed, so it is safe in a
	 * finally block.
	 */
	public void closeStreams() {
		try {
			zipOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
