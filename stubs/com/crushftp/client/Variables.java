// Stand-in for the host's Variables: fills date tokens such as {yyyy}{MM}{dd}{HH}{mm}{ss} from a set date.
package com.crushftp.client;

import java.text.SimpleDateFormat;
import java.util.*;

public class Variables {
	Date d = new Date();

	public void setDate(Date d) throws Exception {
		this.d = d;
	}

	// each token made of date pattern letters (and - _ . : space) is formatted with SimpleDateFormat; other tokens
	// stay as they are (the callers' p is always empty)
	public String replace_vars_line_date(String s, Properties p, String open, String close) throws Exception {
		StringBuffer sb = new StringBuffer();
		int pos = 0, i;
		while ((i = s.indexOf(open, pos)) >= 0) {
			int j = s.indexOf(close, i + open.length());
			if (j < 0)
				break;
			String tok = s.substring(i + open.length(), j);
			sb.append(s, pos, i);
			if (tok.matches("[GyYMLwWDdFEuaHkKhmsSzZX_.: -]*[GyYMLwWDdFEuaHkKhmsSzZX][GyYMLwWDdFEuaHkKhmsSzZX_.: -]*"))
				sb.append(new SimpleDateFormat(tok).format(d));
			else
				sb.append(open + tok + close);
			pos = j + close.length();
		}
		return sb.append(s.substring(pos)).toString();
	}
}
