// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: big-endian reading of a PSD file with
// its position, for skipping to the end of its sections.
package psd.parser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PsdInputStream extends DataInputStream {

	private final Counter counter;

	public PsdInputStream(InputStream in) {
		this(new Counter(new BufferedInputStream(in)));
	}

	private PsdInputStream(Counter counter) {
		super(counter);
		this.counter = counter;
	}

	public long getPos() {
		return counter.pos;
	}

	public void skipTo(long pos) throws IOException {
		while (getPos() < pos)
			if (skip(pos - getPos()) <= 0 && read() < 0)
				throw new IOException("Unexpected end of PSD file");
	}

	/** n bytes as ASCII (keys, ids) */
	public String readString(int n) throws IOException {
		byte[] b = new byte[n];
		readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/** 4 characters count, then UTF-16 characters, maybe ending with 0 */
	public String readUnicodeString() throws IOException {
		int n = readInt();
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++)
			sb.append(readChar());
		return sb.toString().replace("\0", "");
	}

	private static class Counter extends FilterInputStream {
		long pos;

		Counter(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				pos++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				pos += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			pos += skipped;
			return skipped;
		}
	}
}
