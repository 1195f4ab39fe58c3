/*
 * Splits the incoming items into those whose decoded url matches the sourceFilter pattern and
 * those that do not, then orders the matching ones by one item property. Both groups are passed
 * on, with the sorted matches first. run does all the work, and go only calls it on the caller's
 * thread. The inherited newItems and lastItem fields carry the result and the item in progress to
 * the error handler.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Properties;
import java.util.Vector;

public class SortTask extends Task {
    
    public SortTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }
    
    /**
     * Runs the task synchronously on the calling thread and returns null.
     */
    public Task go() {
        this.run();
        return null;
    }
    
    @Override
    public void run() {
        // Items that fail the filter skip sorting and are appended after the sorted ones, in their
        // original order.
        Vector otherItems = new Vector();
        try {
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(this.tracker, this);
                Properties item = (Properties) items.elementAt(x);
                // Recorded so the catch block can still pass on the item being handled if an
                // exception stops the loop.
                lastItem = item;
                String url = item.getProperty("url");
                // Variables in the sourceFilter pref are filled from this item and the task info,
                // and both the pattern and the item url are url-decoded before matching.
                if (Common.do_search(Common.url_decode(this.replace_vars_line(prefs.getProperty("sourceFilter"), item, this.info)), Common.url_decode(url), false, 0)) {
                    newItems.addElement(item);
                } else {
                    otherItems.addElement(item);
                }
                Start.checkStatus(this.tracker, this);
            }
            String key = this.prefs.getProperty("sort_variable", "name");
            // A key written as a variable, such as {size}, is reduced to the bare property name
            // size.
            if (key.startsWith("{") && key.endsWith("}"))
                key = key.substring(1, key.length() - 1);
            // sort
            for (int x = 0; x < newItems.size(); x++) {
                // Exchange sort: position x is compared with every later position, and the two
                // items trade places whenever the later one should come first. Example, ascending
                // text 3,1,2: at x=0, 1 is swapped in, giving 1,3,2; at x=1, 2 is swapped in,
                // giving 1,2,3.
                Properties item1 = (Properties) newItems.elementAt(x);
                lastItem = item1;
                for (int xx = x; xx < newItems.size(); xx++) {
                    Properties item2 = (Properties) newItems.elementAt(xx);
                    lastItem = item2;
                    String s1 = item1.getProperty(key, "").trim();
                    String s2 = item2.getProperty(key, "").trim();
                    boolean swap = false;
                    // Any direction other than ascending, compared without regard to case, sorts
                    // descending.
                    if (this.prefs.getProperty("sort_direction").equalsIgnoreCase("ascending")) {
                        if (this.prefs.getProperty("sort_type", "").equalsIgnoreCase("text")) {
                            // Text mode is plain lexicographic, so ascending puts 10 before 9.
                            if (s2.compareTo(s1) < 0)
                                swap = true;
                        } else {
                            // Values compare as longs unless either contains a dot, and then as
                            // floats, so 10 and 9.5 put 9.5 first when ascending.
                            if (s1.indexOf(".") < 0 && s2.indexOf(".") < 0) {
                                if (Long.parseLong(s2) < Long.parseLong(s1))
                                    swap = true;
                            } else {
                                if (Float.parseFloat(s2) < Float.parseFloat(s1))
                                    swap = true;
                            }
                        }
                    } else {
                        // descending
                        if (this.prefs.getProperty("sort_type", "").equalsIgnoreCase("text")) {
                            if (s2.compareTo(s1) > 0)
                                swap = true;
                        } else {
                            if (s1.indexOf(".") < 0 && s2.indexOf(".") < 0) {
                                if (Long.parseLong(s2) > Long.parseLong(s1))
                                    swap = true;
                            } else {
                                if (Float.parseFloat(s2) > Float.parseFloat(s1))
                                    swap = true;
                            }
                        }
                    }
                    if (swap) {
                        newItems.setElementAt(item2, x);
                        newItems.setElementAt(item1, xx);
                        // item1 must track the new occupant of position x, or later comparisons
                        // would use the item just moved to xx.
                        item1 = item2;
                    }
                }
            }
            newItems.addAll(otherItems);
            // Only the first output item is recorded in the stats.
            if (newItems.size() > 0)
                this.addStat(((Properties) newItems.elementAt(0)), true);
            log(true, "true", lastItem);
        } catch (Exception e) {
            this.error = e;
            msg(e);
            log(false, e.toString(), null);
            // The output here may be partly sorted; the item being handled is added if it is
            // missing.
            if (newItems.indexOf(lastItem) < 0)
                newItems.addElement(lastItem);
            // The items outside the filter are still passed on after them.
            for (int x = 0; x < otherItems.size(); x++)
                if (newItems.indexOf(otherItems.elementAt(x)) < 0)
                    newItems.addElement(otherItems.elementAt(x));
        }
    }
}
