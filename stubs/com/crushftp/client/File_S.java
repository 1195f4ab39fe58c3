// Stand-in for the host's File_S: a plain java.io.File for the host's server-side files.
package com.crushftp.client;

public class File_S extends java.io.File {
	public File_S(String path) {
		super(path);
	}
}
