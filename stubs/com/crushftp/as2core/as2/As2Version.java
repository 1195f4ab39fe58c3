// Stand-in for the host's AS2 protocol versions.
package com.crushftp.as2core.as2;

public enum As2Version {
	V1_2, V1_3
}
