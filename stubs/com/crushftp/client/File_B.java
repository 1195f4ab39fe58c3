// Stand-in for the host's File_B: a plain java.io.File for the host's mail attachment files.
package com.crushftp.client;

public class File_B extends java.io.File {
	public File_B(String path) throws Exception {
		super(path);
	}
}
