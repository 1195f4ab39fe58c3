package tasks.as2v2;

import com.crushftp.client.Worker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * Thin client of the AS2 v2 RPC, reached through TaskBridge.as2v2(Properties) by reflection,
 * so this class imports neither the server nor any plugin.  It issues the ops "gate",
 * "out_record", "out_result" and "out_poll", plus any op passed to call(Properties).
 *
 * Job token: built from the task's own job id, sanitised to [A-Za-z0-9_.:-] (at most 143
 * characters), then a random suffix, so two tasks that share one job id still get distinct
 * tokens.
 *
 * All failures are carried in the returned Properties (ok false), so a failed call lands in
 * the caller's normal result path.
 */
public class As2V2RpcClient {

    /** Per-call wait limit, in milliseconds. */
    static long call_timeout_ms = 30000L;

    final static String NO_ANSWER = "no answer from the server";

    private final Task t;
    private final String job;

    public As2V2RpcClient(Task t) {
        this.t = t;
        // The token is fixed once per client, so every call from this instance carries the same
        // job.
        this.job = makeJob(t);
    }

    /** This task's job. Sent with every call.
     * @return the job sent with every call */
    public String job() {
        return job;
    }

    /** Send one request and wait for the reply, on a bounded wait. A reply that is not a
     * Properties comes back as a failed call, and a call that outlives the bound comes back
     * as a no-answer failure that says which.
     * @param request the request; its "op" names the call
     * @return the server's reply, or a failed-call Properties (ok false) */
    public Properties call(Properties request) {
        String op = "";
        try {
            Properties req = strings(request);
            op = req.getProperty("op", "");
            // The job is set after copying, so a caller's own job key is always replaced, while
            // the caller's op is kept as given.
            req.put("job", job);
            return invoke(req, op);
        } catch (Throwable e) {
            return failure(op, NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** The gate probe.
     * @return the gate reply; a failed call reports not ready */
    public Properties gate() {
        return withOp(new Properties(), "gate");
    }

    /** Register an outgoing outcome (op "out_record").
     * @param request the outcome to register
     * @return the server's reply; a failed call reports ok false */
    public Properties record(Properties request) {
        return withOp(request, "out_record");
    }

    /** Report a final outcome (op "out_result").
     * @param request the outcome to report
     * @return the server's reply; a failed call reports ok false */
    public Properties result(Properties request) {
        return withOp(request, "out_result");
    }

    /** Send one out_poll batch, bounded by the same per-call timeout as every other call.
     * @param uuids up to 100 outbound uuids, sent in one call
     * @return the server's reply; a failed call reports ok false */
    public Properties poll(Vector uuids) {
        try {
            int n = (uuids == null ? 0 : uuids.size());
            // An oversized batch is refused whole, before any call; an empty or null vector sends
            // an empty uuids field.
            if (n > 100) {
                return failure("out_poll", "out_poll refused: " + n + " uuids, at most 100 per call");
            }
            // "uuids" is one comma-separated field.  Reject (not quote) anything that is empty
            // or carries a comma.
            StringBuffer sb = new StringBuffer();
            for (int x = 0; x < n; x++) {
                Object o = uuids.elementAt(x);
                // A non-String element becomes "" and so is refused as empty.
                String u = (o instanceof String ? ((String) o).trim() : "");
                if (u.equals("") || u.indexOf(',') >= 0) {
                    return failure("out_poll",
                        "out_poll refused: uuid " + (x + 1) + " of " + n + " is empty or not a uuid");
                }
                if (sb.length() > 0) sb.append(',');
                sb.append(u);
            }
            Properties req = new Properties();
            req.put("uuids", sb.toString());
            return withOp(req, "out_poll");
        } catch (Throwable e) {
            return failure("out_poll", NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    // Strip to non-null strings, set the op and our job, and run the call.
    private Properties withOp(Properties request, String op) {
        try {
            Properties req = strings(request);
            req.put("op", op);
            req.put("job", job);
            return invoke(req, op);
        } catch (Throwable e) {
            return failure(op, NO_ANSWER + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    // Reach the bridge and run the call on a worker while this thread waits with a ceiling.
    // A timed-out call returns a failure instead of blocking the caller; the worker is left
    // to finish by itself.
    private Properties invoke(final Properties req, final String op) {
        final Object bridge = (t == null ? null : t.task_bridge);
        if (bridge == null) {
            return failure(op, NO_ANSWER + " (the TaskBridge is not available)");
        }
        // Looked up by reflection, so this class needs no compile-time link to the bridge.
        final Method m;
        try {
            // getDeclaredMethod finds only a method declared on the bridge's own class, not one it
            // inherits.
            m = bridge.getClass().getDeclaredMethod("as2v2", Properties.class);
        } catch (Throwable e) {
            return failure(op, NO_ANSWER + " (this CrushFTP has no AS2 v2 RPC)");
        }
        final Object[] box = new Object[2];   // [0]=answer, [1]=failure reason (null if none)
        final Object lock = new Object();
        final boolean[] done = new boolean[]{false};
        Runnable r = new Runnable() {
            public void run() {
                Object answer = null;
                String why = null;
                try {
                    answer = m.invoke(bridge, req);
                } catch (InvocationTargetException e) {
                    // Reflection wraps the bridge's own exception, so the cause's class is
                    // reported, falling back to the wrapper if it has none.
                    Throwable c = (e.getCause() == null ? e : e.getCause());
                    why = NO_ANSWER + " (the call failed: " + c.getClass().getSimpleName() + ")";
                } catch (Throwable e) {
                    why = NO_ANSWER + " (the call failed: " + e.getClass().getSimpleName() + ")";
                }
                // All three fields are written together inside the lock, so the waiter never sees
                // done true with a half-filled box.
                synchronized (lock) { box[0] = answer; box[1] = why; done[0] = true; lock.notifyAll(); }
            }
        };
        // A worker that could not be started must fail now rather than wait out the timeout.
        boolean started = false;
        // A false return and a thrown error are treated alike, as no thread.
        try { started = Worker.startWorker(r, "AS2 v2 RPC " + safeOp(op)); } catch (Throwable e) { started = false; }
        if (!started) {
            return failure(op, NO_ANSWER + " (no thread for the call)");
        }
        long end = System.currentTimeMillis() + call_timeout_ms;
        Object answer = null;
        String why = null;
        boolean interrupted = false;
        synchronized (lock) {
            // Looping re-checks done and recomputes the remaining time, so spurious wakeups or
            // early notifies neither end the wait too soon nor stretch it past end.
            while (!done[0] && !interrupted) {
                long left = end - System.currentTimeMillis();
                // Stopping at left <= 0 keeps lock.wait from ever being called with 0, which would
                // wait with no time limit at all.
                if (left <= 0) break;
                try { lock.wait(left); } catch (InterruptedException e) { interrupted = true; }
            }
            // Restore the interrupt flag for the caller.
            if (interrupted) Thread.currentThread().interrupt();
            // done is read under the same lock the worker writes it under, so an answer that lands
            // just as the wait ends is either fully seen or not seen at all.
            if (!done[0]) {
                return failure(op, NO_ANSWER + (interrupted ? " (the wait was interrupted)"
                                                            : " (no answer within " + (call_timeout_ms / 1000) + " s)"));
            }
            answer = box[0]; why = (String) box[1];
        }
        if (why != null) return failure(op, why);
        if (!(answer instanceof Properties)) {
            // A null answer yields the bare no-answer text, and any other non-Properties answer is
            // labelled as the wrong type.
            return failure(op, NO_ANSWER + (answer == null ? "" : " (an answer of the wrong type)"));
        }
        // The reply is copied first, so adding ok or error below never changes the object the
        // server returned.
        Properties a = strings((Properties) answer);
        // A reply with no 'ok' is a failure with an error, not an ambiguous success.
        if (a.getProperty("ok") == null) {
            a.put("ok", "false");
            if (a.getProperty("error") == null) a.put("error", "the server answer has no ok");
        }
        return a;
    }

    // op is used in the worker's thread name; keep it to the plain op-name form.
    static String safeOp(String op) {
        StringBuffer sb = new StringBuffer();
        // At most the first 32 characters are examined, and a null op gives an empty name.
        for (int x = 0; op != null && x < op.length() && x < 32; x++) {
            char c = op.charAt(x);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') sb.append(c);
        }
        return sb.toString();
    }

    /** Copy a Properties to a String-keyed, String-valued one, dropping non-String keys and
     * null values.
     * @param p the Properties to normalise (may be null)
     * @return a new Properties of the String keys and values */
    static Properties strings(Properties p) {
        Properties out = new Properties();
        if (p == null) return out;
        // propertyNames also walks default entries, and getProperty reads them too, so defaults
        // are flattened into the copy.
        Enumeration keys = p.propertyNames();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            // Non-String keys and values are skipped because getProperty returns null for a
            // non-String value.
            if (!(k instanceof String)) continue;
            String v = p.getProperty((String) k);
            if (v != null) out.put(k, v);
        }
        return out;
    }

    /** A uniform failed Properties; a gate failure also marks not ready.
     * @param op the op that failed
     * @param text the failure text
     * @return the failure Properties */
    static Properties failure(String op, String text) {
        Properties p = new Properties();
        p.put("ok", "false");
        p.put("error", text);
        // Gate callers read ready and reason, so a gate failure fills both alongside ok and error.
        if ("gate".equals(op)) {
            p.put("ready", "false");
            p.put("reason", text);
        }
        return p;
    }

    // The task's job id, sanitised and capped at 143 characters, followed by ':' and a random
    // 16-hex-digit suffix so tokens never collide.
    static String makeJob(Task t) {
        String id = "";
        try {
            // Any failure reading the tracker falls back to the empty id rather than failing
            // construction.
            if (t != null && t.tracker != null) id = t.tracker.getProperty("id", "");
        } catch (Throwable e) {
            id = "";
        }
        StringBuffer sb = new StringBuffer();
        // The 143 cap applies to kept characters, so a token is at most 143 + 1 + 16 = 160
        // characters.
        for (int x = 0; id != null && x < id.length() && sb.length() < 143; x++) {
            char c = id.charAt(x);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == ':' || c == '-') {
                sb.append(c);
            }
        }
        // An absent, null or fully stripped id still yields a token such as "job:" plus 16 hex
        // digits.
        if (sb.length() == 0) sb.append("job");
        byte[] b = new byte[8];
        new java.security.SecureRandom().nextBytes(b);
        sb.append(':');
        for (int x = 0; x < b.length; x++) {
            // The mask drops the sign extension of negative bytes: byte 0xA5 gives 'a' then '5',
            // so 8 bytes always give 16 lowercase hex digits.
            sb.append(Character.forDigit((b[x] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[x] & 0xf, 16));
        }
        return sb.toString();
    }
}
