package tasks;

import com.crushftp.client.Common;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Entry point for the AS2 v2 engine, which is loaded lazily by reflection.
 *
 * <p>Fails closed: when v2 cannot run, the task records an error instead of
 * falling back to the legacy {@link As2Task} send.</p>
 */
public class As2V2Door {

    /**
     * Run the v2 engine for {@code t}, after checking that it can run in this process.
     */
    public static void run(As2Task t) {
        try {
            String why = null;
            // These checks run before the engine class is loaded, so an unsupported process gets a
            // clear reason instead of a load error.
            if (Common.dmz_mode) {
                why = "AS2 v2 tasks do not run in a DMZ";
            } else if (Common.javaFeatureVersion() < 17) {
                why = "AS2 v2 needs Java 17 or later; this JVM is " + System.getProperty("java.version");
            } else if (t.task_bridge == null) {
                why = "AS2 v2 tasks need the CrushFTP server (no TaskBridge in this process)";
            }

            if (why != null) {
                failClosed(t, "AS2 v2 not available: " + why);
                return;
            }

            // The engine is named only as a string, so it is loaded and initialized only when v2
            // is chosen.
            Class c = Class.forName("tasks.as2v2.As2V2TaskRunner", true, As2V2Door.class.getClassLoader());
            c.getMethod("run", new Class[]{Task.class}).invoke(null, new Object[]{t});
        } catch (Throwable e) {
            // Unwrap the reflected cause and report its exception class.
            Throwable e2 = e;
            if (e2 instanceof InvocationTargetException && e2.getCause() != null)
                e2 = e2.getCause();
            String what = e2.getClass().getName();
            // Other exceptions are reported by class name only, without their message.
            if ((e2 instanceof LinkageError || e2 instanceof ClassNotFoundException) && e2.getMessage() != null)
                what += ": " + e2.getMessage();
            // Errors while reporting are swallowed, so run never throws.
            try {
                // Don't overwrite an error that is already recorded on the task.
                if (t.error == null)
                    failClosed(t, "AS2 v2 task failed: " + what);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fail closed: record {@code why}, route the first item to errored and log.
     */
    static void failClosed(As2Task t, String why) {
        Exception e = new Exception(why);
        try {
            Properties first = t.lastItem;
            // lastItem is preferred, and the first input item is used only when no item has been
            // recorded.
            if (first == null && t.items != null && t.items.size() > 0)
                first = (Properties) t.items.elementAt(0);
            if (first != null) {
                t.lastItem = first;
                first.put("error", "" + e);
                // A duplicate entry is avoided if the item is already routed.
                if (!t.newItems.contains(first))
                    t.newItems.addElement(first);
            }
        } catch (Throwable ignored) {
        }
        // This is set outside the try, so the error is recorded even if routing or logging failed.
        t.error = e;
        try {
            t.msg("" + e);
            t.log(false, e.toString(), null);
        } catch (Throwable ignored) {
        }
    }
}
