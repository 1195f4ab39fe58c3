/*
 * Ends a job by setting the tracker's final_status according to the end_status pref: "completed",
 * "polling", or cancelled for any other value, including a missing one. All input items are passed
 * through to newItems first. The completed and polling branches hold the status at "canceling" for
 * about ten seconds before setting it to running or polling, while the cancel branch sets
 * "cancelled" at once.
 */
package tasks;

import java.util.Properties;
import java.util.Vector;

public class KillTask extends Task {
    public KillTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    public Task go() {
        run();
        return null;
    }

    @Override
    public void run() {
        newItems.addAll(items);
        msg("Killing task");
        // The comparisons ignore case, and a missing end_status falls through to the cancel
        // branch.
        if (prefs.getProperty("end_status", "").equalsIgnoreCase("completed")) {
            tracker.put("final_status", "completed");
            if (items.size() > 0) {
                // A stat is recorded for the first item only, and it is marked successful only in
                // the completed branch.
                addStat((Properties) items.elementAt(0), true);
            }
            try {
                // Keep the status at canceling for ten seconds
                for (int x = 0; x < 10; x++) {
                    tracker.put("status", "canceling");
                    // An interrupt during the sleep falls into the empty catch, which leaves the
                    // status at "canceling" with final_status already set.
                    Thread.sleep(1000);
                }
                // The completed and cancelled branches empty the tracker's errors vector, while
                // the polling branch leaves it as it is.
                if (tracker.get("errors") != null) {
                    ((Vector) tracker.get("errors")).removeAllElements();
                }
                tracker.put("status", "running");
            } catch (Exception e) {
            }
        } else if (prefs.getProperty("end_status", "").equalsIgnoreCase("polling")) {
            if (items.size() > 0) {
                addStat((Properties) items.elementAt(0), false);
            }
            tracker.put("final_status", "polling");
            try {
                // Keep the status at canceling for ten seconds
                for (int x = 0; x < 10; x++) {
                    tracker.put("status", "canceling");
                    Thread.sleep(1000);
                }
                tracker.put("status", "polling");
            } catch (Exception e) {
            }
        } else {
            if (items.size() > 0) {
                addStat((Properties) items.elementAt(0), false);
            }
            tracker.put("final_status", "cancelled");
            if (tracker.get("errors") != null) {
                ((Vector) tracker.get("errors")).removeAllElements();
            }
            tracker.put("status", "cancelled");
        }
    }
}
