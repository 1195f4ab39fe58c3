// Stand-in for the host's AS2 payload stream source.
package com.crushftp.as2core.outbound;

import java.io.IOException;
import java.io.InputStream;

public interface PayloadSource {
	InputStream open() throws IOException;
}
