/*
 * Runs one As2 step for a Task on the v2 engine. It first asks the host, through As2V2RpcClient,
 * whether that engine is ready. It then sends each item that passes sourceFilter through a single
 * As2V2Sender. A result that is already settled is reported at once; any other result is kept as
 * an {item, Sent} pair for poll. Both settled and failed go through emit, so each reported item
 * lands in t.newItems followed by its encrypted file and receipt, and each returns an error line
 * that run joins into t.error.
 */
package tasks.as2v2;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/**
 * Runs an As2 step on the AS2 v2 engine: the host's gate, one sender for the task, a send per
 * item (v1's filter rules), then polling the host for the asynchronous MDNs until their deadline.
 * It never throws: failures end up in t.error.
 */
public final class As2V2TaskRunner {

    public static void run(Task t) {
        As2V2Sender sender = null;
        String errors = "";
        try {
            As2V2RpcClient rpc = new As2V2RpcClient(t);
            Properties gate = rpc.gate();
            if (!"true".equals(gate.getProperty("ok")) || !"true".equals(gate.getProperty("ready"))) {
                // Only one item is reported here: lastItem if set, else the first item; with
                // neither, nothing is handed on but t.error is still set.
                Properties item = t.lastItem != null || t.items.size() == 0 ? t.lastItem : (Properties) t.items.elementAt(0);
                String why = "AS2 v2 not available: " + gate.getProperty("reason", gate.getProperty("error", ""));
                if (item != null) {
                    item.put("error", why);
                    t.newItems.addElement(item);
                }
                t.error = new Exception(why);
                t.msg(why);
                t.log(false, why, null);
                // Returning here skips the error block below, so the gate failure is logged once;
                // the finally still runs but finds no sender.
                return;
            }
            sender = new As2V2Sender(t, rpc, gate);
            // pending entries: {item, Sent}
            Vector pending = new Vector();
            for (int x = 0; x < t.items.size(); x++) {
                if (x > 0)
                    Thread.sleep(Integer.parseInt(t.prefs.getProperty("delay_interval", "0")) * 1000L);
                Start.checkStatus(t.tracker, t);
                if (t.prefs.getProperty("recent", "").equals("true"))
                    x = t.items.size() - 1;
                Properties item = (Properties) t.items.elementAt(x);
                t.lastItem = item;
                // The filter is expanded for this item, then it and the item's url are url-decoded
                // before matching; a skipped item produces no output.
                if (!Common.do_search(Common.url_decode(t.replace_vars_line(t.prefs.getProperty("sourceFilter"), item, t.info)), Common.url_decode(item.getProperty("url")), false, 0))
                    continue;
                try {
                    As2V2Sender.Sent s = sender.send(item);
                    // A pending Sent keeps its uuid and async_deadline, which poll reads.
                    if (s.settled)
                        errors += settled(t, item, s);
                    else
                        pending.addElement(new Object[]{item, s});
                } catch (Exception e) {
                    // The sender's last-call diagnostics go onto the item before failed emits it,
                    // so a failed send still carries its HTTP status and the body sent.
                    item.put("http_status", "" + sender.lastHttpStatus());
                    item.put("body_sent", "" + sender.lastBodySent());
                    if (sender.lastMdnHttpResponse() != null)
                        item.put("mdn_http_response", sender.lastMdnHttpResponse());
                    errors += failed(t, item, e.getMessage(), sender.lastEncryptedItem(), sender.lastMdnItem());
                }
                // process_first stops after the first item that passed the filter, whatever its
                // result; a pending item is still polled below.
                if (t.prefs.getProperty("process_first", "false").equals("true"))
                    break;
            }
            // Reached even after an early break; with nothing pending, poll returns "" at once.
            errors += poll(t, rpc, sender, pending);
        } catch (Throwable e) {
            // Catching Throwable here also covers gate, delay and polling errors; the text is
            // appended to any item error lines already gathered.
            errors += e + "\r\n";
        } finally {
            if (sender != null)
                sender.cleanup();
        }
        if (!errors.equals("")) {
            // trim drops the final CRLF, e.g. two failures give "a\r\nb".
            t.error = new Exception(errors.trim());
            t.msg("" + t.error);
            t.log(false, "" + t.error, null);
        }
    }

    /** Emits a settled item, then its encrypted file and receipt; answers its error line, or "". */
    static String settled(Task t, Properties item, As2V2Sender.Sent s) {
        // The host's fields, such as mic, are merged in first, so both branches emit the item with
        // them.
        item.putAll(s.item_props);
        if (!s.success)
            return failed(t, item, "AS2 v2 message " + s.message_id + " for " + As2V2Sender.safeUrl(item.getProperty("url")) + " ended " + s.outcome + ": " + s.detail, s.encrypted_item, s.mdn_item);
        emit(t, item, s.encrypted_item, s.mdn_item);
        t.addStat(item, true);
        t.log(true, "AS2 v2 " + s.outcome + " " + s.message_id, item);
        // An absent mic leaves the message ending after "verified. ".
        t.msg("AS2 send successful for file " + As2V2Sender.safeUrl(item.getProperty("url")) + ", MDN received and verified. " + s.item_props.getProperty("mic", ""));
        return "";
    }

    /** Emits a failed item with its error, then its encrypted file and receipt; answers its error line. */
    static String failed(Task t, Properties item, String why, Properties encrypted_item, Properties mdn_item) {
        // Overwrites any earlier error on the item.
        item.put("error", why);
        emit(t, item, encrypted_item, mdn_item);
        t.addStat(item, false);
        t.msg(why);
        t.log(false, why, item);
        // The CRLF terminator lets run concatenate lines from several items.
        return why + "\r\n";
    }

    /**
     * The order is item, encrypted file, receipt; As2Steps.sent relies on these triples.
     */
    static void emit(Task t, Properties item, Properties encrypted_item, Properties mdn_item) {
        t.newItems.addElement(item);
        if (encrypted_item != null)
            t.newItems.addElement(encrypted_item);
        if (mdn_item != null)
            t.newItems.addElement(mdn_item);
    }

    /**
     * Polls the host about every second, at most 100 uuids a call, until every pending item
     * settled or passed its deadline. The answer holds, per uuid, "uuid.state" (pending,
     * delivered, failed, unknown), "uuid.outcome", "uuid.detail", "uuid.raw_b64" (the MDN) and
     * "uuid.item.*" (the properties for the item).
     */
    static String poll(Task t, As2V2RpcClient rpc, As2V2Sender sender, Vector pending) throws Exception {
        String errors = "";
        if (pending.size() > 0)
            t.msg("Waiting for " + pending.size() + " MDN responses.");
        while (pending.size() > 0) {
            // The sleep comes before each round, so even the first poll waits a second.
            Thread.sleep(1000);
            Start.checkStatus(t.tracker, t);
            Properties all = new Properties();
            // Example: 250 pending give batches of 100, 100 and 50, merged into one Properties
            // keyed by uuid prefix.
            for (int b = 0; b < pending.size(); b += 100) {
                Vector uuids = new Vector();
                for (int x = b; x < pending.size() && x < b + 100; x++)
                    uuids.addElement(((As2V2Sender.Sent) ((Object[]) pending.elementAt(x))[1]).uuid);
                Properties a = rpc.poll(uuids);
                // A failed batch leaves its uuids pending for this round; they are retried next
                // second or time out.
                if (!"true".equals(a.getProperty("ok")))
                    t.msg("AS2 v2: the MDNs could not be polled: " + a.getProperty("error", ""));
                else
                    all.putAll(a);
            }
            // Walking backwards keeps removeElementAt from shifting entries not yet visited.
            for (int x = pending.size() - 1; x >= 0; x--) {
                Properties item = (Properties) ((Object[]) pending.elementAt(x))[0];
                As2V2Sender.Sent s = (As2V2Sender.Sent) ((Object[]) pending.elementAt(x))[1];
                // A uuid missing from every answer counts as pending.
                String u = s.uuid, state = all.getProperty(u + ".state", "pending");
                if (!state.equals("pending")) {
                    pending.removeElementAt(x);
                    s.outcome = all.getProperty(u + ".outcome", "");
                    // detail falls back to the state name, e.g. "failed" or "unknown".
                    s.detail = all.getProperty(u + ".detail", state);
                    s.success = state.equals("delivered");
                    Enumeration en = all.propertyNames();
                    while (en.hasMoreElements()) {
                        String k = (String) en.nextElement();
                        // Cutting u.length()+6 drops "uuid.item.", e.g. "ab.item.mic" becomes
                        // "mic".
                        if (k.startsWith(u + ".item."))
                            s.item_props.put(k.substring(u.length() + 6), all.getProperty(k));
                    }
                    byte[] raw = all.containsKey(u + ".raw_b64") ? Base64.getDecoder().decode(all.getProperty(u + ".raw_b64")) : null;
                    if (raw != null)
                        s.item_props.put("mdn_http_response", As2V2Sender.httpResponseText(raw));
                    // raw is null when the answer has no raw_b64.
                    s.mdn_item = sender.asyncMdnItem(s, raw);
                    errors += settled(t, item, s);
                } else if (System.currentTimeMillis() > s.async_deadline) {
                    pending.removeElementAt(x);
                    errors += failed(t, item, "Timeout reached while waiting for the MDN of " + As2V2Sender.safeUrl(item.getProperty("url")) + " (AS2 v2 message " + s.message_id + ")", s.encrypted_item, null);
                }
            }
        }
        return errors;
    }
}
