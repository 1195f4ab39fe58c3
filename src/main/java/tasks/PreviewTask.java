/*
 * Builds previews for file-protocol items that match the sourceFilter pattern, using the first
 * enabled preview worker whose extension check accepts the file. Metadata extracted by the worker
 * is merged into the item, and every file item is counted with addStat. The output is the input
 * vector itself, so items that are skipped or left without a preview still flow on.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import crushftp.handlers.PreviewWorker;
import crushftp.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task {

	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the work on the calling thread and returns null instead of a follow-on task.
	 */
	public Task go() {
		this.run();
		return null;
	}

	public void run() {
		try {
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				// Before the match, both the url and the expanded sourceFilter are URL-decoded; an
				// item that does not match is skipped but still stays in the output.
				String url = item.getProperty("url");

				// verify that this item passes the filter
				if( !Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)),Common.url_decode(url), false,0) )
					continue;
				Start.checkStatus(tracker, this);

				//for now, this only fires on FILE threads
				msg("Checking URL for FILE preview:" + new VRL(url).getProtocol() + ": " + new VRL(url).safe());
				// Items with any protocol other than file are passed through without a preview and
				// without addStat.
				if (new VRL(url).getProtocol().equalsIgnoreCase("file")) {
					Start.checkStatus(tracker, this);
					for( int xx = 0; xx < ServerStatus.thisObj.previewWorkers.size(); xx++ ) {
						PreviewWorker preview = (PreviewWorker)ServerStatus.thisObj.previewWorkers.elementAt(xx);
						msg("Checking preview worker for enabled and extension:" + xx + ":" + Common.last(url) + ": debug_enabled=" + preview.prefs.getProperty("preview_debug"));
						// The break after a conversion means at most one worker, the first match
						// in previewWorkers order, produces a preview for each item.
						if( preview.prefs.getProperty("preview_enabled", "false").equalsIgnoreCase("true") && preview.checkExtension(Common.last(url), item)) {
							msg("Using preview worker :" + xx + ", generating preview.");
							GenericClient c = Common.getClient(url, "PREVIEW", new Vector());
							Properties metainfo = new Properties();
							
							// qlmanage conversions are run one at a time per worker
							if( preview.prefs.getProperty("preview_command_line").indexOf("qlmanage") >= 0 ) {
								// Conversions whose command line contains qlmanage are run one at
								// a time per worker by locking on that worker object; other
								// commands run without the lock.
								synchronized(preview) {
									preview.doConvert(c, item, null, false, metainfo, false);
								}
							} else {
								preview.doConvert(c, item, null, false, metainfo, false);
							}
							msg("Preview generation complete: " + new VRL(url).safe());
							
							// update the job info to include what we could extract
							metainfo.putAll(item);
							// Values already in the item win, because metainfo is overwritten by
							// the item before being copied back. For example, metainfo {width=100,
							// name=x} and item {name=a.jpg} leave the item as {name=a.jpg,
							// width=100}.
							item.putAll(metainfo);
							log(true, "true", item);
							break;
						}
					}
					// Counted for each file item that passes the filter, whether or not any worker
					// matched.
					addStat(item, true);
					if (prefs.getProperty("process_first", "false").equals("true")) {
						break;
					}
				}
			}
			// The output is the same vector as the input.
			newItems = items;
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);

			// lastItem is added only when it is missing, so a failure does not drop the item in
			// progress.
			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}

}
