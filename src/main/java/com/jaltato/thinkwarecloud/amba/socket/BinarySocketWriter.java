/*
 * Streams a local file to the socket in chunks of up to 64 KiB, after any queued messages, and
 * reports progress and completion to the listener on the connection's handler. appendFile opens
 * the file and wakes the writer thread under the base class lock. The base run loop then calls
 * readBytes, which returns a queued message if there is one and otherwise the next file chunk.
 * writeBytes adds each written array to the upload count and posts onProgress. When a read returns
 * no data, the file is closed and onUploadFinish is posted.
 */
package com.jaltato.thinkwarecloud.amba.socket;

import com.jaltato.thinkwarecloud.util.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinarySocketWriter extends SocketWriter {
	private static final String tag = BinarySocketWriter.class.getSimpleName();
	private static final int bufferSize = 65536;
	int uploadedBytes;
	int totalBytes;
	private BufferedInputStream fileStream;
	byte[] chunkBuffer = null;

	public interface BinarySocketWriterListener extends SocketWriterListener {
		void onUploadFinish();
		void onProgress(final int uploadedBytes, final int totalBytes);
	}

	public BinarySocketWriter(OutputStream stream, SocketWriterListener listener) {
		super(stream, listener);
	}

	/**
	 * The listener passed to the constructor must implement BinarySocketWriterListener, or this
	 * cast throws ClassCastException.
	 */
	private BinarySocketWriterListener getBinaryListener() {
		return (BinarySocketWriterListener) listener;
	}

	/**
	 * Writes up to max bytes as two hex digits each, with a newline before every tenth byte; 32
	 * bytes give four lines of 10, 10, 10 and 2 bytes.
	 */
	private static String hexDump(byte[] bytes, int max) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<bytes.length && i<max; ++i) {
			if (i%10==0) {
				sb.append("\n");
			}
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}


	private byte[] readFileChunk() {
		if (fileStream==null) {
			return null;
		}
		if (chunkBuffer==null) {
			chunkBuffer = new byte[bufferSize];
		}
		// A full read returns the shared buffer itself, so each chunk must be written before the
		// next readBytes call overwrites it; the base loop does this.
		byte[] chunk = chunkBuffer;
		final BufferedInputStream fs = fileStream;
		try {
			int len = fs.read(chunk, 0, bufferSize);
			// End of file returns -1; the upload then counts as finished, and the stream is
			// cleared so later calls return null and the writer waits.
			if (len<=0) {
				Logger.e(tag, "read() returned: "+len+". EOF?");
				reportEOF();
				fs.close();
				fileStream = null;
				return null;
			}
			// A short read is copied into an array of exact length, so writeBytes counts only real
			// bytes; a 1000-byte read gives a 1000-byte array.
			if (len!=bufferSize) {
				chunk = new byte[len];
				System.arraycopy(chunkBuffer, 0, chunk, 0, len);
			}
			Logger.v(tag, "Read :"+chunk.length+" bytes");
			return chunk;
		} catch (Exception e) {
			Logger.e(tag, "Error Reading from file: "+e);
			try {
				fs.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
			fileStream = null;
			return null;
		}

	}


	/**
	 * Returns false if the file cannot be opened. totalSize is only reported back as the total and
	 * is not checked against the file length.
	 */
	public boolean appendFile(String fullPath, int totalSize) {
		BufferedInputStream fs;
		try {
			FileInputStream fis = new FileInputStream(fullPath);
			fs = new BufferedInputStream(fis);
		} catch (Exception e) {
			return false;
		}

		synchronized (lock) {
			fileStream = fs;
			totalBytes = totalSize;
			uploadedBytes = 0;
			lock.notify();
		}
		return true;
	}

	/**
	 * Closing under the lock keeps the writer thread from reading the stream at the same time; no
	 * finish callback is posted.
	 */
	public void cancelUploading() {
		synchronized (lock) {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fileStream = null;
			}
		}
	}

	@Override
	protected byte[] readBytes() {		
		Logger.d("TRACE==============", "BinarySocket readbyte");		
		byte[] bytes = super.readBytes();
		if (bytes != null) {
			return bytes;
		}
		return readFileChunk();
	}

	protected void reportEOF() {
		getHandler().post(new Runnable() {
			public void run() {
				getBinaryListener().onUploadFinish();
			}
		});
	}

	@Override
	protected void writeBytes(byte[] bytes) throws IOException {
		super.writeBytes(bytes);
		// Queued messages go through this method too, so their bytes are counted in uploadedBytes
		// along with file chunks.
		uploadedBytes += bytes.length;
		final int uploaded = uploadedBytes;
		final int total = totalBytes;
		Logger.v(tag, "Wrote:"+bytes.length+" Uploaded:"+uploaded+" Total:"+total+" Bytes:"+hexDump(bytes, 32));
		getHandler().post(new Runnable() {
			public void run() {
				getBinaryListener().onProgress(uploaded, total);
			}
		});
	}

}
