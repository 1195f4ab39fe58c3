// Stand-in for the host's tunnel status view: not joined yet.
package com.crushtunnel.gui;

import com.crushftp.tunnel3.StreamController;

public class GUI {
	public static String getInfoLines(StreamController sc) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
