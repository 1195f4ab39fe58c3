/*
 * Drops the items whose URL matches sourceFilter and copies every other item into newItems for the
 * next step. When process_first is true, only the first match is dropped. When limit_size is set,
 * each non-matching item is also dropped once newItems already holds that many items.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class ExcludeTask extends Task {

	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		this.run();
		return null;
	}
	
	public void run() {
		try {
			boolean size_exclude_msg = false;
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				String filter = replace_vars_line(prefs.getProperty("sourceFilter"), item, info);
				filter = Common.url_decode(filter);
				// processed counts the items dropped. Under process_first, later matches fall
				// through to the size check and are usually kept, so two matches give one
				// exclusion.
				if (Common.do_search(filter, Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					processed++;
					Start.checkStatus(tracker, this);
					msg("excluding:" + new VRL(url).safe());
					log(true, "true", item);
					addStat(item, true);
				} else if (!prefs.getProperty("limit_size", "").equals("") && newItems.size() >= Integer.parseInt(replace_vars_line(prefs.getProperty("limit_size"), item, info))) {
					if(!size_exclude_msg){
						size_exclude_msg = true;
						msg("excluding the rest of the list due to size of list:"+prefs.getProperty("limit_size"));
						addStat(item, true);
					}
				} else {
					newItems.addElement(item);
					addStat(item, false);
				}
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
}
