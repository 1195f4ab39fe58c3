// Stand-in for the host's client over several targets: not part of this project; getClient hands none out, and the tasks only ask whether a client is one.
package com.crushftp.client;

import java.util.Vector;

public class GenericClientMulti extends GenericClient {
	private GenericClientMulti(String header, Vector log) {
		super(header, log);
	}
}
