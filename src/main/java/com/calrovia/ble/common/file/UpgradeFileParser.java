/*
 * init starts a worker thread that runs parse. readFile loads the whole file, parseIntelHex turns
 * HEX text into bytes, and the image is then split into frames. report passes the outcome to the
 * listener on the main looper. release clears the listener and interrupts the thread; parse and
 * the posted task both read the listener again, so a result is dropped whenever release runs
 * first.
 */
package com.calrovia.ble.common.file;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an upgrade image off the caller's thread and cuts it into the 20-byte frames a BLE write
 * carries. An Intel HEX file (text lines starting with ':') gives the bytes of its data records;
 * any other file is taken as the binary image.
 */
public class UpgradeFileParser {

	/**
	 * A 45-byte image gives frames of 20, 20 and 5 bytes; only the last frame may be short.
	 */
	static final int FRAME_SIZE = 20;

	/**
	 * volatile because release writes it on the caller's thread while the worker thread and the
	 * main-looper task read it.
	 */
	private volatile FileParseListener listener;
	private Thread parser;
	private final Handler main = new Handler(Looper.getMainLooper());

	public UpgradeFileParser(FileParseListener listener) {
		this.listener = listener;
	}

	/** Starts reading the file; the result reaches the listener once, on the main looper. */
	public synchronized void init(final File file, String macAddress) {
		parser = new Thread(new Runnable() {
			@Override
			public void run() {
				parse(file);
			}
		}, "upgrade-file-" + macAddress);
		parser.start();
	}

	/** No result is reported after this. */
	public synchronized void release() {
		listener = null;
		if (parser != null) {
			parser.interrupt();
			parser = null;
		}
	}

	void parse(File file) {
		byte[] image = null;
		String error = null;
		try {
			byte[] content = readFile(file);
			// Only the first byte decides the format; an empty file skips the HEX branch and gives
			// an empty image.
			image = content.length > 0 && content[0] == ':' ? parseIntelHex(new String(content, "US-ASCII")) : content;
			if (image.length == 0) {
				error = "empty image in " + file.getName();
			}
		} catch (IOException e) {
			error = e.toString();
		} catch (IllegalArgumentException e) {
			// Also catches NumberFormatException from a non-hex digit in a record, since it
			// extends IllegalArgumentException.
			error = e.getMessage();
		}
		// Checked after the slow read, so a release made during it suppresses the report.
		if (listener == null || Thread.currentThread().isInterrupted()) {
			return;
		}
		if (error != null) {
			// On failure the size is 0 and frames are null. image is null after a read error and
			// the empty array otherwise.
			report(0, null, image, error);
			return;
		}
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int start = 0; start < image.length; start += FRAME_SIZE) {
			byte[] frame = new byte[Math.min(FRAME_SIZE, image.length - start)];
			System.arraycopy(image, start, frame, 0, frame.length);
			frames.add(frame);
		}
		report(image.length, frames, image, null);
	}

	/** On the main looper, where the task that asked runs, so its connect call has returned first. */
	private void report(final int imageSize, final List<byte[]> frames, final byte[] image, final String error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				// Read again here because release may run between the post and this task.
				FileParseListener target = listener;
				if (target != null) {
					target.onParseResult(imageSize, frames, frames == null ? 0 : frames.size(), image, error);
				}
			}
		});
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The data records (type 00) of an Intel HEX text, in file order, up to the end-of-file record.
	 * Each record's checksum is checked.
	 */
	static byte[] parseIntelHex(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			// The minimum of 11 characters is the colon plus five bytes: length, two address
			// bytes, type and checksum. Counting the colon, the length must be odd.
			if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
				throw new IllegalArgumentException("bad hex record: " + line);
			}
			byte[] record = new byte[(line.length() - 1) / 2];
			int sum = 0;
			for (int i = 0; i < record.length; i++) {
				record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
				// Summing signed bytes leaves the same low 8 bits as summing unsigned ones, so the
				// mask below still checks the checksum.
				sum += record[i];
			}
			int length = record[0] & 0xff;
			// For example, ":0400000001020304F2" has 9 bytes and a length of 4, so 4+5 matches.
			// Its bytes sum to 0x100, whose low byte is 0, and it adds the data bytes 01 02 03 04.
			if ((sum & 0xff) != 0 || record.length != length + 5) {
				throw new IllegalArgumentException("bad hex record checksum: " + line);
			}
			int type = record[3] & 0xff;
			// Lines after the end-of-file record are not read, even malformed ones.
			if (type == 0x01) {
				break;
			}
			// Other record types are checked but dropped. Record addresses are never read, so data
			// lands back to back in file order.
			if (type == 0x00) {
				out.write(record, 4, length);
			}
		}
		return out.toByteArray();
	}
}
