// Stand-in for the host's File_U: a plain java.io.File for the host's user-side files.
package com.crushftp.client;

public class File_U extends java.io.File {
	public File_U(String path) throws Exception {
		super(path);
	}
}
