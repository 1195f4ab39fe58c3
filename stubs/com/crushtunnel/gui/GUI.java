// Stand-in for the host's tunnel status view: the status lines of a running tunnel.
package com.crushtunnel.gui;

import com.crushftp.tunnel3.StreamController;

public class GUI {
	public static String getInfoLines(StreamController sc) throws Exception {
		return "" + sc;
	}
}
