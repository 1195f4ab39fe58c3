/*
 * Runs a configured SQL statement for each item that matches the source filter, over one JDBC
 * connection, optionally in a transaction committed at the end and rolled back on error. Item and
 * info values are escaped before being pasted into the query text. Each result row becomes a new
 * item appended after the passed-through items, and its columns are also merged into the item that
 * ran the query; update counts are stored as result_count. Drivers loaded from jar files are
 * cached in a static map shared by all instances.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SQLTask extends Task {
	/**
	 * Maps "driver files:driver class" to a loaded Driver instance, so each pair is loaded only
	 * once per JVM.
	 */
	static Properties driverCache = new Properties();

	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run() {
		Connection conn = null;
		Properties fake_item = null;
		try {
			newItems = (Vector) items.clone();
			// Without input a placeholder item lets the query run once; it is removed from
			// newItems at the end.
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}

			conn = getConnection();
			// With rollback on, auto-commit is turned off and all items commit together after the
			// loop.
			if (prefs.getProperty("rollback", "false").equals("true"))
				conn.setAutoCommit(false);

			// info is escaped once outside the loop, each item is escaped per pass; results are
			// written to the unescaped item.
			Properties info_escaped = sqlEscapeProps(info, 0);
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if ((Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))) {
					Start.checkStatus(tracker, this);
					// The query is built by text substitution and then prepared with no bound
					// parameters.
					String sql = replace_vars_line(prefs.getProperty("db_query"), sqlEscapeProps(item, 0), info_escaped);
					PreparedStatement ps = conn.prepareStatement(sql);
					msg("Executing SQL:" + sql);
					int count = 0;
					ps.execute();
					boolean bad_oracle = false;
					msg("Looping through query results...");
					// When there is no ResultSet, the update count is recorded and the next result
					// is fetched; a count below 0 means no more results and ends the loop. At the
					// first ResultSet all rows are read and the loop breaks, so later result sets
					// are skipped; at most ten passes are made.
					for (int hhh = 0; hhh < 10; hhh++) {
						ResultSet rs = ps.getResultSet();
						if (rs == null) {
							count = ps.getUpdateCount();
							if (count >= 0) {
								msg("Result count:" + count);
								item.put("result_count", "" + count);
							}
						} else {
							msg("Got ResultSet for query...");
						}
						if (rs == null && count < 0) {
							break;
						}
						if (rs == null) {
							ps.getMoreResults();
							continue;
						}
						Vector cols = new Vector();
						count = 0;
						SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("crushftp.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);
						while (rs.next()) {
							count++;
							cols.removeAllElements();
							Properties p = new Properties();
							p.put("row", "" + count);
							// Each column is stored under its label and its lowercased label;
							// TIMESTAMP uses the log date format, DOUBLE becomes plain decimal
							// text so 2.50 gives "2.5" and 1.0E3 gives "1000", and a null string
							// value becomes "null".
							for (int xx = 0; xx < rs.getMetaData().getColumnCount(); xx++) {
								String key = rs.getMetaData().getColumnLabel(xx + 1);
								if (rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("TIMESTAMP")) {
									try {
										p.put(key, logDateFormat.format(new Date(rs.getTimestamp(xx + 1).getTime())));
									} catch (Exception e) {
										msg(e);
									}
								} else if (rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("DOUBLE")) {
									try {
										p.put(key, BigDecimal.valueOf(rs.getDouble(xx + 1)).stripTrailingZeros().toPlainString());
									} catch (Exception e) {
										msg(e);
									}
								} else {
									String val = null;
									try {
										val = rs.getString(xx + 1);
									} catch (Exception e) {
										// This driver message sets bad_oracle, which stops the row
										// loop, the result loop and the item loop without logging.
										if (("" + e).toUpperCase().indexOf("RESULTSET.NEXT WAS NOT CALLED") >= 0) {
											bad_oracle = true;
										} else
											msg(e);
									}
									if (bad_oracle)
										break;
									if (val == null)
										val = "null";
									p.put(key, val);
								}
								if (bad_oracle)
									break;
								p.put(key.toLowerCase(), p.getProperty(key, ""));
								cols.addElement(key);
							}
							if (bad_oracle)
								break;
							// The triggering item takes each row's values in turn, so it ends with
							// the last row's columns.
							item.putAll(p);
							if (!p.containsKey("url"))
								p.put("url", "sql://" + count + "/" + p);
							newItems.addElement(p);
							addStat(p, true);
							msg("Result:" + p);
							try {
								if (rs.isClosed())
									break;
							} catch (Throwable t) {
							}
						}
						rs.close();
						// cols holds the column names of the last row read, or is empty when there
						// were no rows.
						item.put("sql_columns", cols);
						msg("Finished looping through query results...:" + count);
						break;
					}
					if (bad_oracle)
						break;

					ps.close();
					log(true, "true", item);
					// With process_first on, only the first matching item runs the query.
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
			if (prefs.getProperty("rollback", "false").equals("true")) {
				conn.commit();
			}
		} catch (Exception e) {
			// Errors whose text holds "FETCH OUT OF SEQUENCE" are neither recorded nor rolled
			// back.
			if ((("" + e).toUpperCase().indexOf("FETCH OUT OF SEQUENCE") < 0)) {
				error = e;
				msg(e);
				log(false, e.toString(), null);
				try {
					if (conn != null && prefs.getProperty("rollback", "false").equals("true")) {
						conn.rollback();
					}
				} catch (SQLException ee) {
					msg(ee);
					log(false, ee.toString(), null);
				}
			}
			if (lastItem != null && newItems.indexOf(lastItem) < 0)
				newItems.addElement(lastItem);
		}
		msg("Ending SQL with newItems.size:" + newItems.size());
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}

	/**
	 * With "O'Brien%" the result is "O''Brien_": backslash and percent become "_" and each single
	 * quote is doubled.
	 */
	private static String sqlEscapeValue(String v) {
		// Neutralize characters that could break out of quoted SQL literals.
		v = Common.replace_str(v, "\\", "_");
		v = Common.replace_str(v, "%", "_");
		v = Common.replace_str(v, "'", "''");
		// Disarm the sql_start/sql_end markers.
		v = Common.replace_str(v, "{sql_start}", "_sql_start_");
		v = Common.replace_str(v, "{sql_end}", "_sql_end_");
		return v;
	}

	/**
	 * Returns an escaped copy: strings are escaped, nested Properties and Vectors are handled
	 * recursively, and other values are kept as they are. Past depth 20 a level is returned as a
	 * plain clone without escaping; null gives null.
	 */
	private static Properties sqlEscapeProps(Properties p, int depth) {
		if (p == null)
			return null;
		Properties out = (Properties) p.clone();
		if (depth > 20)
			return out;
		Enumeration keys = out.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object val = out.get(key);
			if (val instanceof String) {
				out.put(key, sqlEscapeValue((String) val));
			} else if (val instanceof Properties) {
				out.put(key, sqlEscapeProps((Properties) val, depth + 1));
			} else if (val instanceof Vector) {
				Vector vin = (Vector) val;
				Vector vout = new Vector();
				for (int i = 0; i < vin.size(); i++) {
					Object el = vin.elementAt(i);
					if (el instanceof Properties) {
						vout.addElement(sqlEscapeProps((Properties) el, depth + 1));
					} else if (el instanceof String) {
						vout.addElement(sqlEscapeValue((String) el));
					} else {
						vout.addElement(el);
					}
				}
				out.put(key, vout);
			}
		}
		return out;
	}

	/**
	 * Builds the URL, user, password and driver settings with variables replaced against a
	 * placeholder ftp item and info; the password is decrypted before replacement. Any driver name
	 * holding "DERBY" in any case is rejected. With a semicolon-separated list of driver files,
	 * the driver is loaded once and cached; without one, it is loaded from the common class loader
	 * on every call. The connection is returned with auto-commit on, and callers change that as
	 * needed.
	 */
	public Connection getConnection() throws Exception {
		Connection conn = null;
		Properties fake_item = new Properties();
		fake_item.put("url", "ftp://127.0.0.1/");
		String db_url = replace_vars_line(prefs.getProperty("db_url"), fake_item, info);
		try {
			String db_pass = "";
			db_pass = Common.encryptDecrypt(prefs.getProperty("db_pass"), false);
			db_pass = replace_vars_line(db_pass, fake_item, info);
			String db_user = replace_vars_line(prefs.getProperty("db_user"), fake_item, info);
			String db_driver_file = replace_vars_path(prefs.getProperty("db_driver_file"), fake_item, info);
			final String db_driver = replace_vars_line(prefs.getProperty("db_driver"), fake_item, info);
			if (db_driver.toUpperCase().indexOf("DERBY") >= 0) {
				throw new Exception("Derby driver is not allowed for SQLTask due to security risks.");
			}
			if (!db_driver_file.equals("")) {
				final String db_driver_file2 = db_driver_file;
				if (!driverCache.containsKey(db_driver_file + ":" + db_driver)) {
					String[] db_drv_files = db_driver_file.split(";");
					final URL[] urls = new URL[db_drv_files.length];
					for (int x = 0; x < db_drv_files.length; x++) {
						File_U db_drv_file = new File_U(db_drv_files[x]);
						urls[x] = db_drv_file.toURI().toURL();
					}
					// Load failures are returned from the privileged action rather than thrown,
					// then rethrown here.
					Exception load_error = (Exception) AccessController.doPrivileged(new PrivilegedAction<Object>() {
						public Object run() {
							try {
								Driver driver = null;
								ClassLoader cl = null;
								// The jar URLs are used only when crushftp.security.classloader is
								// "true"; otherwise the class is loaded from
								// Common.common_classLoader.
								if (!System.getProperty("crushftp.security.classloader", "false").equals("true")) {
									cl = Common.common_classLoader;
								} else {
									cl = new URLClassLoader(urls);
								}
								driver = (Driver) cl.loadClass(db_driver).newInstance();
								driverCache.put(db_driver_file2 + ":" + db_driver, driver);
							} // end try
							catch (Exception e) {
								msg(e);
								return e;
							}
							return null;
						}
					});
					if (load_error != null)
						throw load_error;
				}
				Properties props = new Properties();
				props.setProperty("user", db_user);
				props.setProperty("password", db_pass);
				conn = ((Driver) driverCache.get(db_driver_file + ":" + db_driver)).connect(db_url, props);
			} else {
				Class drvCls = Common.common_classLoader.loadClass(db_driver);
				Driver driver = (Driver) drvCls.newInstance();
				Properties props = new Properties();
				props.setProperty("user", db_user);
				props.setProperty("password", db_pass);
				conn = driver.connect(db_url, props);
			}
			conn.setAutoCommit(true);
		} catch (Exception e) {
			msg(e);
			throw e;
		}
		return conn;
	}
}
