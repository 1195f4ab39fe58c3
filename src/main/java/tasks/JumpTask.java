/*
 * Routes the job's items to other tasks by testing a condition on two variables for each item.
 * Each item that passes sourceFilter has variable1 and variable2 resolved and compared with the
 * variableCondition operator. It is then put in a "true" or "false" group, or, for "matches
 * pattern" with variable1 set to GROUPBY, in a group named by variable2's value. In the normal
 * mode each non-empty group is run at once through parentObj.doTasks against a matching task, and
 * a final doTasks call follows with the collected pending connections. In the if/else mode nothing
 * is run here; instead this task's connections list is rewritten to point at the true or false
 * target.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task {

    public JumpTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public Task go() {
        run();
        return null;
    }

    public void run() {
        // Held so the placeholder can be recognised by reference later and removed from items,
        // groups and newItems.
        Properties fake_item = null;
        try {
            String cond = prefs.getProperty("variableCondition", "equals");
            Properties grouped = new Properties();
            // The "true" and "false" groups exist from the start so comparison branches can always
            // look one up. GROUPBY adds other keys next to them, which is why the group count
            // below subtracts 2.
            grouped.put("true", new Vector());
            grouped.put("false", new Vector());
            if (items.size() == 0) {
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }
            // First pass: counts the items, placeholder excluded, that pass sourceFilter. The
            // count is stored in user_info as filtered_count before the second pass resolves any
            // variables.
            int filtered_count = 0;
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                this.lastItem = item;
                String url = (String) item.getProperty("url");
                if (item != fake_item && Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
                    filtered_count++;
                }
            }
            // user_info is created if it is missing and put back into info, so the count is always
            // stored.
            Properties user_info = (Properties) info.get("user_info");
            if (user_info == null) {
                user_info = new Properties();
            }
            info.put("user_info", user_info);
            user_info.put("filtered_count", "" + filtered_count);
            int processed = 0;
            Properties messages = new Properties();
            String perm_var1 = null;
            String perm_var2 = null;
            boolean groupby = false;
            for (int x = 0; x < items.size(); x++) {
                // Stops after the first processed item only when process_first and
                // if_else_scenario are both set to something other than "false".
                if (processed != 0 && !prefs.getProperty("process_first", "false").equals("false") && !prefs.getProperty("if_else_scenario", "false").equals("false")) {
                    break;
                }
                Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                // The placeholder is removed from items on the first turn, but item still refers
                // to it, so it is still tested. Because the list is now empty, the loop then ends.
                if (x == 0 && item == fake_item) {
                    items.remove(0);
                }
                this.lastItem = item;
                String url = (String) item.getProperty("url");
                // At enterprise level 0 or below, no item is compared, processed stays 0 and both
                // groups stay empty; the notice is logged only if a variable is set.
                if (Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0) {
                    if (!prefs.getProperty("variable1", "").equals("") || !prefs.getProperty("variable2", "").equals("")) {
                        msg("Conditionals only apply for Enterprise licenses.");
                    }
                } else if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
                    processed++;
                    String var1 = prefs.getProperty("variable1", "");
                    // Uses the current list size, placeholder excluded. With no real items the
                    // placeholder has already been removed, so the value is "0".
                    if (var1.equals("{item_count}") || var1.equals("{items_count}")) {
                        var1 = "" + items.size();
                        if (fake_item != null && items.indexOf(fake_item) >= 0) {
                            var1 = "" + (items.size() - 1);
                        }
                    } else if (var1.startsWith("{load_item_value_no_variable_replacement}")) {
                        var1 = var1.substring("{load_item_value_no_variable_replacement}".length());
                        var1 = item.getProperty(var1, "");
                    } else {
                        // Once a replacement leaves last_scope set to "static" in info, the value
                        // is kept and reused for every later item instead of being worked out
                        // again.
                        if (perm_var1 != null) {
                            var1 = perm_var1;
                        } else {
                            var1 = replace_vars_line(var1, item, info);
                            if (info.getProperty("last_scope", "").equals("static")) {
                                perm_var1 = var1;
                            }
                        }
                    }
                    String var2 = prefs.getProperty("variable2", "");
                    if (perm_var2 != null) {
                        var2 = perm_var2;
                    } else {
                        var2 = replace_vars_line(var2, item, info);
                        if (info.getProperty("last_scope", "").equals("static")) {
                            perm_var2 = var2;
                        } else if (var2.indexOf("{") < 0 && var2.equals(prefs.getProperty("variable2", ""))) {
                            perm_var2 = var2;
                        }
                    }
                    // The size of the false group is taken before the comparison; the log line
                    // reports "false" if it grew and "true" otherwise.
                    int false_count_start = ((Vector) grouped.get("false")).size();
                    // The group key is var2's value: with var2 "pdf" the item goes into
                    // grouped["pdf"]. A var2 of "true" or "false" joins those fixed groups.
                    if (cond.equals("matches pattern") && var1.equals("GROUPBY")) {
                        groupby = true;
                        Vector v = (Vector) grouped.get(var2);
                        if (v == null) {
                            v = new Vector();
                        }
                        grouped.put(var2, v);
                        v.addElement(item);
                    } else if (cond.equals("equals")) {
                        ((Vector) grouped.get("" + var1.equals(var2))).addElement(item);
                    } else if (cond.equals("contains")) {
                        ((Vector) grouped.get("" + (var1.indexOf(var2) >= 0))).addElement(item);
                    } else if (cond.equals("matches pattern")) {
                        ((Vector) grouped.get("" + Common.do_search(var2, var1, false, 0, true))).addElement(item);
                    } else if (cond.equals("doesn't equal") || cond.equals("!equal")) {
                        ((Vector) grouped.get("" + !var1.equals(var2))).addElement(item);
                    } else if (cond.equals("doesn't contain") || cond.equals("!contain")) {
                        ((Vector) grouped.get("" + (var1.indexOf(var2) < 0))).addElement(item);
                    } else if (cond.equals("doesn't match pattern") || cond.equals("!match pattern")) {
                        ((Vector) grouped.get("" + !Common.do_search(var2, var1, false, 0, true))).addElement(item);
                    } else if (cond.equals("greater than")) {
                        // Whole numbers are tried first and floats second. "10" > "9" is decided
                        // as longs, and "1.5" > "1.25" fails as longs but is true as floats. If
                        // both parses fail, the item goes into neither group.
                        try {
                            ((Vector) grouped.get("" + (Long.parseLong(var1.trim()) > Long.parseLong(var2.trim())))).addElement(item);
                        } catch (Exception e) {
                            try {
                                ((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) > Float.parseFloat(var2.trim())))).addElement(item);
                            } catch (Exception ignored) {
                            }
                        }
                    } else if (cond.equals("less than")) {
                        // Same two-step parse as "greater than", with the opposite comparison.
                        try {
                            ((Vector) grouped.get("" + (Long.parseLong(var1.trim()) < Long.parseLong(var2.trim())))).addElement(item);
                        } catch (Exception e) {
                            try {
                                ((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) < Float.parseFloat(var2.trim())))).addElement(item);
                            } catch (Exception ignored) {
                            }
                        }
                    } else if (cond.equals("greater than or equal")) {
                        try {
                            ((Vector) grouped.get("" + (Long.parseLong(var1.trim()) >= Long.parseLong(var2.trim())))).addElement(item);
                        } catch (Exception e) {
                            try {
                                ((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) >= Float.parseFloat(var2.trim())))).addElement(item);
                            } catch (Exception ignored) {
                            }
                        }
                    } else if (cond.equals("less than or equal")) {
                        try {
                            ((Vector) grouped.get("" + (Long.parseLong(var1.trim()) <= Long.parseLong(var2.trim())))).addElement(item);
                        } catch (Exception e) {
                            try {
                                ((Vector) grouped.get("" + (Float.parseFloat(var1.trim()) <= Float.parseFloat(var2.trim())))).addElement(item);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    String s = "Checking the condition " + var1 + " " + cond + " " + var2 + " results in: " + (((Vector) grouped.get("false")).size() != false_count_start ? "false" : "true");
                    // Each distinct result line is logged once, so many items with the same
                    // outcome don't repeat it.
                    if (!messages.containsKey(s)) {
                        msg(s);
                        messages.put(s, "");
                    }
                    // In if/else mode the first item that lands in the true group ends the scan.
                    if (prefs.getProperty("if_else_scenario", "false").equals("true") && ((Vector) grouped.get("true")).size() > 0) {
                        break;
                    }
                }
            }
            if (groupby) {
                msg("Found " + (grouped.size() - 2) + " grouped selections on " + prefs.getProperty("variable2", ""));
            } else {
                msg("Found " + ((Vector) grouped.get("true")).size() + " matching the condition " + prefs.getProperty("variable1", "") + " " + cond + " " + prefs.getProperty("variable2", ""));
            }
            Vector pending_connections = new Vector();
            Properties pp;
            Vector threads2;
            Vector connections;
            Properties p;
            Vector pending_connections_tmp;
            // Groups are run here in the normal mode, and always when GROUPBY was used.
            if (groupby || prefs.getProperty("if_else_scenario", "false").equals("false")) {
                Enumeration keys = grouped.keys();
                while (keys.hasMoreElements()) {
                    String key = "" + keys.nextElement();
                    Vector grouped_selection = (Vector) grouped.get(key);
                    // Empty groups are skipped, so an outcome that no item reached starts nothing.
                    if (grouped_selection.size() == 0) {
                        continue;
                    }
                    String jump_job = prefs.getProperty("jump_job", "").trim();
                    if (jump_job.equals("")) {
                        jump_job = "(This Job)";
                    }
                    msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the \"" + key + "\" items (count=" + grouped_selection.size() + ").");
                    Vector tasks2 = this.tasks_2;
                    for (int x = 0; x < tasks2.size(); x++) {
                        pp = (Properties) tasks2.elementAt(x);
                        boolean ok = false;
                        // Only the true group can match a task by its name (jump_task) or by
                        // jump_task_id. The false group matches jump_false_task_id only. With
                        // GROUPBY, every group matches jump_task_id. The break below means only
                        // the first matching task runs for each group.
                        if (!groupby && key.equals("true") && (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", "")))) {
                            ok = true;
                        }
                        if (!groupby && key.equals("false") && pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))) {
                            ok = true;
                        }
                        if (groupby && pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))) {
                            ok = true;
                        }
                        if (ok) {
                            threads2 = new Vector();
                            connections = new Vector();
                            p = new Properties();
                            p.put("type", "success");
                            p.put("connectionID", pp.getProperty("connectionID"));
                            connections.addElement(p);
                            // The target's connection ID is appended to activity's next_id, with a
                            // comma before it.
                            this.activity.put("next_id", this.activity.getProperty("next_id") + "," + pp.getProperty("connectionID"));
                            pending_connections_tmp = new Vector();
                            // The placeholder is taken out of the group before it is handed on, so
                            // target tasks never receive it.
                            if (fake_item != null && grouped_selection.contains(fake_item)) {
                                grouped_selection.remove(fake_item);
                            }
                            // Each group runs with a fresh threads vector; its pending connections
                            // are collected in pending_connections for the single doTasks call
                            // after the loop.
                            this.parentObj.doTasks(connections, tasks2, this.tracker, grouped_selection, this.info, threads2, this.d, false, pending_connections_tmp, 500, this.pools, true);
                            this.info.put("jumpCount", "" + (Integer.parseInt(this.info.getProperty("jumpCount", "0")) - 1));
                            pending_connections.addAll(pending_connections_tmp);
                            break;
                        }
                    }
                }
            }
            // Normal mode: one more doTasks call with no connections and no items, given all
            // collected pending connections. After that, every item is passed on.
            if (prefs.getProperty("if_else_scenario", "false").equals("false")) {
                threads2 = new Vector();
                this.parentObj.doTasks(new Vector(), this.tasks_2, this.tracker, null, this.info, threads2, this.d, true, pending_connections, 500, this.pools, true);
                this.newItems.addAll(this.items);
            } else {
                // If/else mode: newItems is a copy of items, and the task's own connections list
                // is emptied and refilled with success links to the chosen target, replacing any
                // that were configured.
                this.newItems = (Vector) this.items.clone();
                Vector connections2 = (Vector) this.prefs.get("connections");
                connections2.removeAllElements();
                String jump_job = prefs.getProperty("jump_job", "").trim();
                if (jump_job.equals("")) {
                    jump_job = "(This Job)";
                }
                msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the true items.");
                Vector tasks2 = this.tasks_2;
                for (int x = 0; x < tasks2.size(); x++) {
                    pp = (Properties) tasks2.elementAt(x);
                    // If the true group has items, every task that matches jump_task by name or
                    // jump_task_id is linked, with a success stat for the first true item.
                    // Otherwise every task that matches jump_false_task_id is linked, with a
                    // failure stat only if a false item exists.
                    if (((Vector) grouped.get("true")).size() > 0) {
                        if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))) {
                            addStat((Properties) ((Vector) grouped.get("true")).elementAt(0), true);
                            p = new Properties();
                            p.put("type", "success");
                            p.put("connectionID", pp.getProperty("connectionID"));
                            connections2.addElement(p);
                            msg("Jumping on true condition to:" + pp.getProperty("connectionID"));
                        }
                    } else if (pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", ""))) {
                        if (((Vector) grouped.get("false")).size() > 0) {
                            addStat((Properties) ((Vector) grouped.get("false")).elementAt(0), false);
                        }
                        p = new Properties();
                        p.put("type", "success");
                        p.put("connectionID", pp.getProperty("connectionID"));
                        connections2.addElement(p);
                        msg("Jumping on false condition to:" + pp.getProperty("connectionID"));
                    }
                }
            }
            // Keeps the placeholder out of the items passed on, whichever mode ran.
            if (fake_item != null) {
                this.newItems.remove(fake_item);
            }
        } catch (Exception e) {
            this.error = e;
            msg(e);
            log(false, e.toString(), null);
            // On failure, the item being worked on is passed on, but not if it is already there.
            if (this.newItems.indexOf(this.lastItem) < 0) {
                this.newItems.addElement(this.lastItem);
            }
        }
    }
}
