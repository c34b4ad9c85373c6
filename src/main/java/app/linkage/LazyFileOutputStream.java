/*
 * Delays opening the file at path until the first write, flush or close, then sends every call to
 * the one FileOutputStream it opened.
 */
package app.linkage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class LazyFileOutputStream extends OutputStream {
	private FileOutputStream out = null;
	private String path;

	LazyFileOutputStream(String path) {
		this.path = path;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		open();
		out.write(buffer, offset, length);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		open();
		out.write(buffer);
	}

	@Override
	public void write(int value) throws IOException {
		open();
		out.write(value);
	}

	@Override
	public void close() throws IOException {
		open();
		out.close();
	}

	@Override
	public void flush() throws IOException {
		open();
		out.flush();
	}

	/**
	 * Close and flush also call this, so closing a stream that was never written still creates or
	 * truncates the file before closing it.
	 */
	private void open() throws IOException {
		if (out == null) {
			out = new FileOutputStream(path);
		}
	}
}
