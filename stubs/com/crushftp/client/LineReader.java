// Stand-in for the host's LineReader: reads lines of a stream and gives each back ending in the chosen end-of-line.
package com.crushftp.client;

import java.io.*;

public class LineReader {
	InputStream in;
	String eol;

	public LineReader(InputStream in, String eol) throws Exception {
		this.in = new BufferedInputStream(in);
		this.eol = eol;
	}

	// the next line (CRLF, LF or CR ended) with eol in place of its own ending; the last line keeps none if it had none; null at the end
	public byte[] readLineOS() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n' || c == '\r') {
				if (c == '\r') {
					in.mark(1);
					if (in.read() != '\n')
						in.reset();
				}
				b.write(eol.getBytes("UTF-8"));
				return b.toByteArray();
			}
			b.write(c);
		}
		return b.size() == 0 ? null : b.toByteArray();
	}

	public void close() throws Exception {
		in.close();
	}
}
