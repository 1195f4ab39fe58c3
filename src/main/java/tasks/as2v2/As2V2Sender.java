package tasks.as2v2;

import QualaLor.Start;

import com.crushftp.as2core.as2.As2Ids;
import com.crushftp.as2core.as2.As2Version;
import com.crushftp.as2core.as2.Mic;
import com.crushftp.as2core.client.As2Client;
import com.crushftp.as2core.client.ClientOptions;
import com.crushftp.as2core.client.MdnTrust;
import com.crushftp.as2core.client.Outcome;
import com.crushftp.as2core.client.RawMdn;
import com.crushftp.as2core.client.RetryPolicy;
import com.crushftp.as2core.client.SendResult;
import com.crushftp.as2core.compat.LegacyItemProperties;
import com.crushftp.as2core.compat.LegacyTaskSettings;
import com.crushftp.as2core.crypto.CryptoPolicy;
import com.crushftp.as2core.crypto.DigestAlg;
import com.crushftp.as2core.http.SocketSupplier;
import com.crushftp.as2core.outbound.MdnMode;
import com.crushftp.as2core.outbound.OutboundPackager;
import com.crushftp.as2core.outbound.OutboundSettings;
import com.crushftp.as2core.outbound.PackagedMessage;
import com.crushftp.as2core.outbound.Payload;
import com.crushftp.as2core.outbound.PayloadSource;
import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import crushftp.server.as2v2.As2V2Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import tasks.Task;

/**
 * The sending half of the AS2 v2 backend: parses the task settings, asks the
 * server to record the message before anything is sent, runs the retries, and
 * reports every POST's result to the server.
 *
 * Every step checks the task status, so a stopped task stops sending.
 */
public class As2V2Sender {

    /** The outcome of one sending: what the job records, what the task needs. */
    public static final class Sent {
        public String uuid = "";
        public String message_id = "";
        /** The outcome name the server answered (an Outcome name). */
        public String outcome = "";
        /** The server's state of the message. */
        public String state = "";
        public String detail = "";
        public int http_status = 0;
        public boolean settled = false;
        /** True when the message is delivered or accepted. */
        public boolean success = false;
        public boolean body_sent = false;
        /** The item.* properties of the server's answer, without the prefix. */
        public Properties item_props = new Properties();
        /** The raw response when the receipt came back on this connection (capped). */
        public byte[] raw_receipt = null;
        /**
         * When the message was packaged from a local file: a clone of the item
         * with url, size and names pointing at the .encrypted file beside the
         * source. Null otherwise.
         */
        public Properties encrypted_item = null;
        /**
         * When a local-file send came back with a delivered/rejected/mic_mismatch
         * receipt: the same kind of clone, for the .mdn file written beside the
         * source. Null otherwise.
         */
        public Properties mdn_item = null;
        /**
         * For an item that stays pending, the epoch milliseconds after which it
         * is given up; 0 when already settled.
         */
        public long async_deadline = 0L;
        /** The original item and its url, for a local source. */
        Properties source_item = null;
        String source_url = null;
    }

    /** Extra tries of a record/result ask that got no ok answer. */
    static int rpc_retries = 3;
    /** Pause between tries. */
    static long rpc_pause_ms = 2000L;
    /** Extra wait beyond the RPC client's call timeout. */
    static final long RPC_GRACE_MS = 30000L;
    /**
     * The delay a rate-limited partner asks for is trusted only up to a cap:
     * one bad answer must not park the task for hours.
     */
    static final long MAX_RETRY_AFTER_SECONDS = 60L;
    /** How long a leftover job spool file is kept before it is purged. */
    static final long SPOOL_MAX_AGE_MS = 48L * 60L * 60L * 1000L;
    static final String SPOOL_DIR = "as2v2_jobspool";
    static final int MAX_HTTP_RESPONSE_TEXT = 64 * 1024;
    /** The biggest receipt kept from a partner. */
    static final int MAX_RAW_RECEIPT = 1024 * 1024;
    /** Cap of the task name and item url sent to the server. */
    static final int MAX_CONTEXT = 1024;
    static final int CACHE_SIZE = 64;

    /** Task settings passed on without %var% substitution. */
    static final String[] RAW_KEYS = {"use_dmz", "acceptAnyCert", "as2_mic_alg", "as2_engine"};

    /** The task the sender works for. */
    private final Task t;
    private final As2V2RpcClient rpc;
    /** Server-given settings: task_version, policy_floor and product_version. */
    private final Properties gate;
    /** The job spool directory for remote source bodies. */
    private final File spool_dir;
    /** Parsed settings and keys, cached per set of substituted settings. */
    private static final class Prepared {
        LegacyTaskSettings.Config c = null;
        CryptoPolicy policy = null;
        X509Certificate partner_cert = null;
        OutboundSettings settings = null;
    }

    /** A failure whose message is already safe for the job. */
    private static final class Stop extends Exception {
        Stop(String text) {
            super(text);
        }
    }

    private static final class Cancelled extends Exception {
        Cancelled() {
            super("Task cancelled!");
        }
    }

    /** A record or result ask run on its own thread, with a bounded wait for its answer. */
    private static final class Rpc implements Runnable {
        private final As2V2RpcClient rpc;
        private final boolean record;
        private final Properties req;
        private Properties answer = null;
        private boolean done = false;

        Rpc(As2V2RpcClient rpc, boolean record, Properties req) {
            this.rpc = rpc;
            this.record = record;
            this.req = req;
        }

        public void run() {
            Properties a = null;
            try {
                // Any throw from the ask leaves a null answer, which await returns as if no answer
                // came. issue() turns that into a not-ok answer.
                a = record ? rpc.record(req) : rpc.result(req);
            } catch (Throwable e) {
            }
            synchronized (this) {
                answer = a;
                done = true;
                notifyAll();
            }
        }

        /** The answer, or null when none came within ms. */
        synchronized Properties await(long ms) throws InterruptedException {
            // The wait is bounded by wall time, so spurious wakeups only loop again. Returning
            // null leaves the thread running; its late answer is dropped.
            long end = System.currentTimeMillis() + ms;
            while (!done) {
                long left = end - System.currentTimeMillis();
                if (left <= 0L)
                    return null;
                wait(left);
            }
            return answer;
        }

        synchronized boolean done() {
            return done;
        }
    }

    /**
     * This is an access-ordered LinkedHashMap, so removeEldestEntry drops the least recently used
     * settings once more than CACHE_SIZE (64) are held. This keeps a task with many item-dependent
     * settings from growing without bound.
     */
    private final Map<String, Prepared> prepared = new LinkedHashMap<String, Prepared>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Prepared> e) {
            return size() > CACHE_SIZE;
        }
    };
    /** Parsed key material, cached by keystore+alias+key-password identity. */
    private final Map<String, Object> keys = new LinkedHashMap<String, Object>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Object> e) {
            return size() > CACHE_SIZE;
        }
    };
    /**
     * logged is cleared once it passes 10000 keys, so a settings set may be logged again after
     * that.
     */
    private final HashSet<String> logged = new HashSet<String>();
    private final Vector spool_files = new Vector();

    private Properties last_encrypted_item = null;
    private Properties last_mdn_item = null;
    private Properties last_report = null;
    private boolean last_report_final = false;
    private String last_mdn_http_response = null;
    private int last_http_status = 0;
    private boolean last_body_sent = false;
    private boolean warned_delay = false;
    /** The last ask started; a best-effort result waits for it. */
    private Rpc in_flight = null;

    public As2V2Sender(Task t, As2V2RpcClient rpc, Properties gate) {
        this.t = t;
        this.rpc = rpc;
        // The gate is cloned, so a later change by the caller does not change the policy of sends
        // already being set up.
        this.gate = gate == null ? new Properties() : (Properties) gate.clone();
        spool_dir = new File(System.getProperty("user.dir", ".") + "/" + SPOOL_DIR);
        // Files left by a crashed run are purged once per sender, not on every send.
        purgeSpool(System.currentTimeMillis()); // removes old files left by earlier runs
    }

    /** Sends one item. Throws with a QualaLor-safe message on failure. */
    public Sent send(Properties item) throws Exception {
        last_encrypted_item = null;
        last_mdn_item = null;
        last_mdn_http_response = null;
        last_report = null;
        last_report_final = false;
        last_http_status = 0;
        last_body_sent = false;
        // Each send starts with clean per-send state, so a previous item's receipt or report can
        // never be attributed to this one.
        in_flight = null;
        File[] spool = new File[1];
        try {
            return send2(item, spool);
        } catch (Stop e) {
            throw new Exception(e.getMessage());
        } catch (Cancelled e) {
            throw new Exception("Task cancelled!");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Exception("Task cancelled!");
        } catch (Throwable e) {
            throw new Exception(text("AS2 v2 could not send " + safeUrl(item == null ? "" : item.getProperty("url", "")) + ": " + reason(e)));
        } finally {
            if (spool[0] != null)
                deleteSpool(spool[0]);
        }
    }

    /** The job's encrypted file, when the message was built from a local file. */
    public Properties lastEncryptedItem() {
        return last_encrypted_item;
    }

    /** The HTTP status of the last finished POST; 0 when none answered. */
    int lastHttpStatus() {
        return last_http_status;
    }

    /** Whether the last finished POST had handed its body to the transport. */
    boolean lastBodySent() {
        return last_body_sent;
    }

    /** The receipt file item written after a failed send, or null. */
    public Properties lastMdnItem() {
        return last_mdn_item;
    }

    /** The raw receipt text of the last failed send, for the HTTP audit row. */
    public String lastMdnHttpResponse() {
        return last_mdn_http_response;
    }

    /**
     * Writes the receipt beside the source for an item that finishes later, on
     * the callback's raw bytes. Null when nothing was written.
     */
    public Properties asyncMdnItem(Sent s, byte[] raw) {
        try {
            if (s == null || raw == null || raw.length == 0 || s.source_item == null || s.source_url == null)
                return null;
            return writeMdn(s.source_item, s.source_url, s.message_id, raw, safeUrl(s.source_url));
        } catch (Throwable e) {
            return null;
        }
    }

    /** Deletes every spool file the sender created and still holds. */
    public void cleanup() {
        try {
            while (spool_files.size() > 0)
                deleteSpool((File) spool_files.elementAt(0));
        } catch (Throwable e) {
        }
    }

    /**
     * The send itself. spool[0] gets the spool file of a remote body, so the
     * caller can delete it even when packaging half-wrote it.
     */
    private Sent send2(Properties item, File[] spool) throws Exception {
        if (item == null)
            throw new Stop("AS2 v2: there is no item to send");
        Properties original = (Properties) item.clone();
        String url = item.getProperty("url", "");
        String safe = safeUrl(url);
        if (url.trim().equals(""))
            throw new Stop("AS2 v2: the item has no url");

        // 1) The task parameters, %var% substituted.
        Properties vars = (Properties) t.prefs.clone();
        vars.putAll(item);
        Properties props = substitute(vars);

        // 2) Parse + cache the per-run material, load the keys once.
        Prepared p = prepare(props, cacheKey(props), safe);
        LegacyTaskSettings.Config c = p.c;

        // 3) The HTTP options, with the Basic password decrypted here when needed.
        String basic_pw = basicPassword(c);
        ClientOptions options;
        try {
            options = LegacyTaskSettings.clientOptions(c, basic_pw);
        } catch (Exception e) {
            throw new Stop(text("AS2 v2 cannot use the Basic credentials of as2RecipientUrl: " + reason(e)));
        }
        MdnTrust trust = LegacyTaskSettings.mdnTrust(c, p.partner_cert, p.policy);
        RetryPolicy rp = LegacyTaskSettings.retryPolicy();

        // 4) The payload: a local file is packaged into a file beside the
        // source; a remote file is streamed into the job spool.
        VRL vrl = new VRL(url);
        boolean local = "file".equalsIgnoreCase(vrl.getProtocol());
        String uuid = UUID.randomUUID().toString();
        Payload payload;
        File body;
        if (local) {
            File_U src = fileU(vrl.getPath(), "the source " + safe);
            try {
                payload = LegacyTaskSettings.payload(c, src.toPath());
            } catch (Exception e) {
                throw new Stop(text("AS2 v2 cannot read " + safe + ": " + reason(e)));
            }
            // The name has a random boundary, so two sends of the same source do not overwrite
            // each other's .encrypted file.
            body = fileU(Common.all_but_last(src.getPath()) + "as2_" + Common.makeBoundary(11) + ".encrypted", "the body file beside " + safe);
        } else {
            payload = new Payload(vrl.getName(), null, -1L,
                    remoteSource(url, vars), LegacyTaskSettings.payloadHeaders(c));
            // The spool file is created only after the payload is set up.
            body = spoolFile(uuid);
            // spool[0] is set before packaging, so a body that is only half written is still
            // deleted in send()'s finally.
            spool[0] = body; // send() deletes it when done
        }
        PackagedMessage pm;
        try {
            pm = new OutboundPackager(new SecureRandom()).packageTo(
                    body.toPath(), Collections.singletonList(payload), p.settings, uuid, null);
        } catch (Throwable e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            if (Thread.currentThread().isInterrupted() || cancelled())
                throw new Cancelled();
            throw new Stop(text("AS2 v2 could not package " + safe + ": " + reason(e)));
        }
        // Only a local source keeps its packaged body as a job file. A remote body lives in the
        // spool and is deleted by send().
        if (local)
            last_encrypted_item = encryptedItem(original, body);
        else
            ownerOnly(body.toPath(), false); // the spooled body is readable by its owner only

        // This is the last point where a cancel costs nothing on the partner side. After it, the
        // record ask and the POSTs follow.
        if (cancelled())
            throw new Cancelled(); // before anything leaves the host

        // 5) Phase one: record the message on the server before anything is sent.
        long deadline = System.currentTimeMillis() + c.mdnWaitSeconds() * 1000L;
        Properties rec = recordRequest(pm, c, trust, safe, deadline);
        Properties recordAnswer;
        try {
            // The message must be recorded before any byte reaches the partner. Otherwise a
            // delivered message could exist with no server record to settle.
            recordAnswer = call(true, rec);
        } catch (Cancelled e) {
            // The record ask may have reached the server before the cancel, so a final FATAL is
            // sent to keep the record from staying open.
            finalBestEffort(pm, 1, "the task was cancelled");
            throw e;
        }
        if (!ok(recordAnswer)) {
            String why = text("AS2 v2: the message could not be recorded on the server: " + recordAnswer.getProperty("error", ""));
            finalBestEffort(pm, 1, why);
            throw new Stop(why);
        }

        // 6) Phase two: send, retry, report. Each POST's result is reported to
        // the server, which answers whether another POST is due; the final
        // report settles the record. supplier is declared outside the try so
        // the catch can close its socket on a cancel.
        CancellableSupplier supplier = null;
        int attempt = 0, reported = 0;
        boolean closed = false;
        // unreported holds the POST whose result has not been reported yet.
        SendResult sendResult = null;
        SendResult unreported = null;
        Properties answer = null;
        String outcome = "";
        try {
            supplier = new CancellableSupplier(new CrushSocketSupplier(c));
            As2Client client = new As2Client(supplier, options);
            long start = System.currentTimeMillis();
            while (true) {
                attempt++;
                if (cancelled()) throw new Cancelled();          // stops before the next I/O
                sendResult = sendOnce(client, pm, c.url(), trust, supplier);
                unreported = sendResult;
                last_http_status = sendResult.httpStatus();
                last_body_sent = sendResult.bodySent();
                Duration wait = null;
                if (sendResult.outcome() == Outcome.RETRYABLE) {
                    Duration ra = sendResult.retryAfter();
                    // The partner's Retry-After value is capped before the policy sees it.
                    // Example: a Retry-After of 3600 s becomes 60 s, and the policy may then add
                    // its own backoff.
                    if (ra != null && ra.getSeconds() > MAX_RETRY_AFTER_SECONDS)
                        ra = Duration.ofSeconds(MAX_RETRY_AFTER_SECONDS);
                    wait = rp.delayBefore(attempt, ra,
                            Duration.ofMillis(System.currentTimeMillis() - start));
                }
                // A null wait means the outcome is not RETRYABLE, or that the retry policy gave
                // up. Either way this is the last POST, and its report closes the record.
                boolean fin = wait == null;
                reported = attempt;
                answer = report(pm, attempt, sendResult, fin);
                // From here on the server holds this attempt's result, so a later failure must not
                // write its receipt a second time as an unreported one.
                unreported = null; // the server now holds this attempt's result
                // closed is only set after report() returned ok for a final report. Up to that
                // point the catch still owes the server a final result.
                closed = fin; // the server closed the record
                outcome = answer.getProperty("outcome", "");
                if (outcome.equals("")) outcome = sendResult.outcome().name();
                logAttempt(attempt, sendResult, outcome, text(answer.getProperty("detail", "")), safe);
                // Retry only while the server says so, after the policy delay
                // plus delay_interval seconds.
                if (fin || !outcome.equals(Outcome.RETRYABLE.name())) break;
                // Example: a policy wait of 5 s and a delay_interval of 10 give 15000 ms. The log
                // line rounds this up to whole seconds, so 15000 ms shows as 15 s and 15001 ms as
                // 16 s.
                long ms = wait.toMillis() + delayInterval() * 1000L;
                log("Retrying (" + attempt + ") AS2 POST for " + safe + " in " + ((ms + 999L) / 1000L) + " s.");
                if (!pause(ms)) throw new Cancelled();
            }
        } catch (Throwable e) {
            // A failed or cancelled send must still be settled on the server.
            boolean cancel = (e instanceof Cancelled) || (e instanceof InterruptedException);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            String why = cancel ? "the task was cancelled"
                    : (e instanceof Stop ? e.getMessage() : text("AS2 v2 could not send " + safe + ": " + reason(e)));
            if (cancel && supplier != null) supplier.cancel();
            // The receipt of an unreported POST is kept for the audit row and,
            // for a local source, written beside it.
            keepReceipt(unreported, local, original, url, pm.messageId(), safe);
            if (!closed) {
                // A final report that may not have arrived is sent again;
                // otherwise the record is closed FATAL at the next attempt number.
                if (last_report_final && last_report != null && reported == attempt)
                    bestEffort(pm, (Properties) last_report.clone());
                else
                    finalBestEffort(pm, reported + 1, why);
            }
            if (cancel) throw new Cancelled();
            throw new Stop(why);
        }

        Sent s = new Sent();
        s.uuid = pm.uuid();
        s.message_id = pm.messageId();
        s.outcome = outcome;
        s.state = answer.getProperty("state", "");
        s.detail = text(answer.getProperty("detail", ""));
        s.http_status = sendResult.httpStatus();
        s.body_sent = sendResult.bodySent();
        // Only ASYNC_PENDING leaves the item open. Every other outcome, including FATAL and
        // RETRYABLE after the last try, counts as settled.
        s.settled = !outcome.equals(Outcome.ASYNC_PENDING.name());
        s.success = outcome.equals(Outcome.DELIVERED.name())
                || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
                || outcome.equals(Outcome.ACCEPTED.name());
        s.encrypted_item = last_encrypted_item;
        if (local) {
            s.source_item = original;
            s.source_url = url;
        }
        // The partner's receipt bytes, capped; null when none came back.
        RawMdn raw = sendResult.rawMdn();
        byte[] raw_bytes = raw == null ? null : capReceipt(raw.body());
        s.raw_receipt = raw_bytes;
        if (s.settled) {
            // The item.* properties of the server's answer, without the prefix.
            Enumeration en = answer.propertyNames();
            while (en.hasMoreElements()) {
                String k = (String) en.nextElement();
                if (k.startsWith("item.") && k.length() > "item.".length())
                    s.item_props.put(k.substring("item.".length()), answer.getProperty(k));
            }
            if (raw_bytes != null)
                s.item_props.put("mdn_http_response", httpResponseText(raw_bytes));
            // A local source gets the receipt file beside it.
            if (local && raw_bytes != null && receiptVerdict(outcome))
                s.mdn_item = writeMdn(original, url, pm.messageId(), raw_bytes, safe);
        } else {
            // Still pending: an async MDN keeps the recorded deadline,
            // otherwise the wait starts now.
            s.async_deadline = pm.mdnMode() == MdnMode.ASYNC
                    ? deadline
                    : System.currentTimeMillis() + c.mdnWaitSeconds() * 1000L;
        }

        // The "Sent file" line is logged only for a 2xx answer that either took the body or ended
        // in success. A 2xx refusal before upload is not logged as sent.
        if (s.http_status / 100 == 2 && (s.body_sent || s.success)) {
            log("Sent file:" + safe + ", MIC=" + s.item_props.getProperty("mic",
                    pm.expectedMics().isEmpty() ? "" : ((Mic) pm.expectedMics().get(0))
                            .format(DigestAlg.MicalgStyle.AS2))
                    + " (AS2 v2 " + outcome + ")");
        }
        return s;
    }

    /** Caps a partner receipt kept for the receipt file, the callback, and the log. */
    static byte[] capReceipt(byte[] raw) {
        // A receipt over 1 MiB is truncated, not dropped, so an oversized answer still leaves its
        // first 1 MiB in the file and the log.
        if (raw == null || raw.length <= MAX_RAW_RECEIPT) return raw;
        byte[] b = new byte[MAX_RAW_RECEIPT];
        System.arraycopy(raw, 0, b, 0, b.length);
        return b;
    }

    /** The HTTP receipt as text for the audit row: masked and capped. */
    static String httpResponseText(byte[] raw) {
        // The receipt is decoded as ISO-8859-1, so every byte maps to one char and no byte
        // sequence can fail decoding. The text is cut to 64 KiB both before and after masking.
        String s = maskAliases(new String(raw, 0, Math.min(raw.length, MAX_HTTP_RESPONSE_TEXT),
                StandardCharsets.ISO_8859_1));
        return s.length() > MAX_HTTP_RESPONSE_TEXT ? s.substring(0, MAX_HTTP_RESPONSE_TEXT) : s;
    }

    /**
     * Keeps the receipt of a POST whose result was not reported when the send
     * failed, and writes the receipt file beside a local source for a verdict.
     */
    private void keepReceipt(SendResult r, boolean local, Properties original, String url, String message_id, String safe) {
        try {
            RawMdn raw = r == null ? null : r.rawMdn();
            if (raw == null)
                return;
            byte[] b = capReceipt(raw.body());
            last_mdn_http_response = httpResponseText(b);
            if (local && receiptVerdict(r.outcome().name()))
                last_mdn_item = writeMdn(original, url, message_id, b, safe);
        } catch (Throwable e) {
        }
    }

    /**
     * The task settings with %var% replaced from the task prefs and the item;
     * the RAW_KEYS are kept as they are.
     */
    private Properties substitute(Properties vars) {
        Properties info = t.info == null ? new Properties() : t.info;
        Properties props = new Properties();
        Enumeration en = t.prefs.keys();
        while (en.hasMoreElements()) {
            Object k = en.nextElement();
            if (!(k instanceof String))
                continue;
            Object v = t.prefs.get(k);
            if (!(v instanceof String))
                continue;
            String s = (String) v;
            if (!isRaw((String) k))
                s = ((String) k).toLowerCase().endsWith("keystorepath") || ((String) k).equalsIgnoreCase("keystore_path")
                        ? t.replace_vars_path(s, vars, info)
                        : t.replace_vars_line(s, vars, info);
            if (s != null)
                props.put(k, s);
        }
        return props;
    }

    static boolean isRaw(String key) {
        for (int x = 0; x < RAW_KEYS.length; x++) {
            if (RAW_KEYS[x].equals(key))
                return true;
        }
        return false;
    }

    /**
     * A SHA-256 over the sorted settings, each key and value length-prefixed,
     * so that different settings cannot frame to the same bytes.
     */
    static String cacheKey(Properties props) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        Enumeration en = props.propertyNames();
        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            sorted.put(k, props.getProperty(k));
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, String> e : sorted.entrySet())
            md.update((e.getKey().length() + ":" + e.getKey() + "=" + e.getValue().length() + ":" + e.getValue() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        return hex(md.digest());
    }

    /**
     * Parses the task, logs it once per settings set, refuses what cannot be
     * used, and loads every referenced key once (per key identity).
     */
    private Prepared prepare(Properties props, String key, String safe) throws Exception {
        Prepared p = prepared.get(key);
        if (p != null)
            return p;
        LegacyTaskSettings.Config c = LegacyTaskSettings.parse(props);
        if (logged.size() > 10000)
            logged.clear();
        // The settings and their warnings are logged once per settings set.
        if (logged.add(key)) {
            log("AS2 v2 settings: " + maskConfig(c.toString(), c));
            List<String> w = c.warnings();
            for (int x = 0; x < w.size(); x++)
                log("AS2 v2 settings warning: " + maskConfig(w.get(x), c));
        }
        if (!c.usable()) {
            List<String> refusals = c.refusals();
            StringBuffer sb = new StringBuffer();
            for (int x = 0; x < refusals.size(); x++)
                sb.append(x == 0 ? "" : "; ").append(maskConfig(refusals.get(x), c));
            if (sb.length() == 0)
                sb.append("the recipient URL or an AS2 name is missing");
            throw new Stop(text("AS2 v2 cannot use the task settings: " + sb));
        }

        // The crypto policy the settings need, with the server's floor applied.
        CryptoPolicy policy = effectivePolicy(c);

        LegacyKeystores.Signer signer = null;
        if (c.signDigest() != null) {
            LegacyTaskSettings.KeystoreRef k = c.signKey();
            if (k == null)
                throw new Stop(text("AS2 v2 cannot sign: the task names no signing keystore"));
            // The signing key cache key includes the path, format, alias and both passwords. A
            // changed password reloads the key instead of reusing one opened with the old
            // password.
            String kk = digest("sign\n" + k.path() + "\n" + k.format() + "\n" + k.alias() + "\n" + k.password() + "\n" + k.keyPassword());
            signer = (LegacyKeystores.Signer) keys.get(kk);
            if (signer == null) {
                try {
                    signer = LegacyKeystores.signer(k.path(), k.format(), k.password(), k.keyPassword(), k.alias());
                } catch (Throwable e) {
                    throw new Stop(text("AS2 v2 could not load the signing key for " + safe + ": " + reason(e)));
                }
                // A keystore that opens but has no usable key or certificate under the alias is
                // refused here, not at signing time.
                if (signer == null || signer.key == null || signer.certificate == null)
                    throw new Stop(text("AS2 v2 could not load the signing key for " + safe + ": the keystore " + k.path() + " has no key " + k.alias()));
                keys.put(kk, signer);
            }
        }
        X509Certificate partner = null;
        if (c.partnerCertificate() != null) {
            LegacyTaskSettings.KeystoreRef k = c.partnerCertificate();
            String kk = digest("partner\n" + k.path() + "\n" + k.format() + "\n" + k.alias() + "\n" + k.password());
            partner = (X509Certificate) keys.get(kk);
            if (partner == null) {
                try {
                    partner = LegacyKeystores.partnerCertificate(k.path(), k.format(), k.password(), k.alias());
                } catch (Throwable e) {
                    throw new Stop(text("AS2 v2 could not load the partner certificate for " + safe + ": " + reason(e)));
                }
                if (partner == null)
                    throw new Stop(text("AS2 v2 could not load the partner certificate for " + safe + ": the keystore " + k.path() + " has no certificate " + k.alias()));
                keys.put(kk, partner);
            }
        }

        // AS2 1.3 when the server's task_version says so; a 1.3 message also
        // names the product version.
        boolean v13 = "1.3".equals(gate.getProperty("task_version", "").trim());
        OutboundSettings settings;
        try {
            OutboundSettings.Builder b = LegacyTaskSettings.toBuilder(c, signer == null ? null : signer.key,
                    signer == null ? null : signer.certificate, partner, policy);
            b.version(v13 ? As2Version.V1_3 : As2Version.V1_2);
            // The Message-ID domain comes from the My AS2 Name.
            b.messageIdDomain(messageIdDomain(c.as2From()));
            if (v13) {
                String version = gate.getProperty("product_version", "").trim();
                b.product(null, "crushftp", version.equals("") ? "unknown" : version);
            }
            settings = b.build();
        } catch (Exception e) {
            throw new Stop(text("AS2 v2 cannot use the task settings: " + maskConfig(reason(e), c)));
        }
        p = new Prepared();
        p.c = c;
        p.policy = policy;
        p.partner_cert = partner;
        p.settings = settings;
        prepared.put(key, p);
        return p;
    }

    /**
     * The crypto policy the message must use, with the gate's floor applied.
     * Throws when the task needs the legacy policy under an AS2 1.3, compat or
     * modern-floor gate.
     */
    private CryptoPolicy effectivePolicy(LegacyTaskSettings.Config c) throws Exception {
        CryptoPolicy p = LegacyTaskSettings.policyNeeded(c);
        if (p == null)
            throw new Stop("AS2 v2 cannot use the task settings: they name an algorithm no crypto policy sends");
        boolean v13 = "1.3".equals(gate.getProperty("task_version", "").trim());
        String floor = gate.getProperty("policy_floor", "").trim().toLowerCase(Locale.ROOT);
        String legacy_why = "the task signs with SHA-1 or encrypts with 3DES (the LEGACY crypto policy)";
        // Without AS2 1.3 and without a modern floor, the task's own policy is used. Only the
        // compat floor refuses LEGACY.
        if (!(v13 || floor.equals("modern"))) {
            if (floor.equals("compat") && p == CryptoPolicy.LEGACY)
                throw new Stop("AS2 v2 cannot use the task settings: as2v2_task_policy_floor is compat, but " + legacy_why);
            return p;
        }
        if (p == CryptoPolicy.LEGACY) {
            String why = v13 ? "AS2 1.3 (as2v2_task_version) needs the MODERN crypto policy"
                    : "as2v2_task_policy_floor is modern";
            throw new Stop("AS2 v2 cannot use the task settings: " + why + ", but " + legacy_why);
        }
        // Under AS2 1.3 or a modern floor, any non-LEGACY need is raised to MODERN.
        return CryptoPolicy.MODERN;
    }

    /**
     * The Message-ID domain: the My AS2 Name before the first "-_-", keeping
     * only letters, digits, hyphens and dots. Null when nothing is left.
     */
    static String messageIdDomain(String as2_from) {
        if (as2_from == null)
            return null;
        // Only the part before the first "-_-" counts. Example: "Acme Corp-_-x1" gives "AcmeCorp",
        // because the space is dropped.
        int x = as2_from.indexOf("-_-");
        if (x >= 0)
            as2_from = as2_from.substring(0, x);
        StringBuffer sb = new StringBuffer();
        for (int y = 0; y < as2_from.length(); y++) {
            char ch = as2_from.charAt(y);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-')
                sb.append(ch);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * The Basic password of as2RecipientUrl, decrypted on this host when it is
     * stored encrypted; null when it needs no decryption here.
     */
    static String basicPassword(LegacyTaskSettings.Config c) throws Exception {
        String pw = c.basicPassword();
        if (pw != null && LegacyTaskSettings.needsHostDecryption(pw)) {
            try {
                // The first four characters are a marker prefix and are dropped before decryption.
                // Only the exception class is reported, so no part of the secret reaches the job.
                return Common.encryptDecrypt(pw.substring(4), false);
            } catch (Throwable e) {
                throw new Stop("AS2 v2 cannot decrypt the Basic password of as2RecipientUrl (" + e.getClass().getSimpleName() + ")");
            }
        }
        return null;
    }

    /**
     * The task's delay_interval in whole seconds; 0 when negative or not a
     * number, which is logged once.
     */
    private int delayInterval() {
        String v = t.prefs.getProperty("delay_interval", "0");
        try {
            int n = Integer.parseInt(v.trim());
            return n < 0 ? 0 : n;
        } catch (Exception e) {
            if (!warned_delay)
                log("AS2 v2: delay_interval '" + As2V2Log.clean(v) + "' is not a number of seconds; 0 is used.");
            warned_delay = true;
            return 0;
        }
    }

    /** A File_U for the path, or a Stop naming what it was for. */
    static File_U fileU(String path, String what) throws Exception {
        try {
            return new File_U(path);
        } catch (RuntimeException e) {
            throw new Stop(text("AS2 v2 cannot use " + what + ": " + reason(e)));
        }
    }

    /** The encrypted file's clone (see Sent.encrypted_item). */
    static Properties encryptedItem(Properties original, File f) {
        Properties e = (Properties) original.clone();
        try {
            e.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
        } catch (Exception ex) {
            e.put("url", "file://" + f.getPath().replace('\\', '/'));
        }
        e.put("size", "" + f.length());
        e.put("name", f.getName());
        e.put("the_file_name", f.getName());
        if (e.containsKey("path"))
            e.put("path", Common.all_but_last(e.getProperty("path")) + f.getName());
        if (e.containsKey("the_file_path"))
            e.put("the_file_path", Common.all_but_last(e.getProperty("the_file_path")) + f.getName());
        return e;
    }

    /**
     * Writes the receipt beside the source, named after the message id, and
     * returns its .mdn item clone. Null when the file could not be written.
     */
    private Properties writeMdn(Properties original, String url, String message_id, byte[] raw, String safe) {
        String fn = "";
        try {
            fn = LegacyItemProperties.mdnFileName(message_id);
            String mdn_url = Common.all_but_last(url) + fn;
            File_U f = new File_U(new VRL(mdn_url).getPath());
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(raw);
            } finally {
                out.close();
            }
            Properties m = (Properties) original.clone();
            m.put("url", mdn_url);
            m.put("size", "" + raw.length);
            m.put("name", fn);
            m.put("the_file_name", fn);
            if (m.containsKey("path"))
                m.put("path", Common.all_but_last(m.getProperty("path")) + fn);
            if (m.containsKey("the_file_path"))
                m.put("the_file_path", Common.all_but_last(m.getProperty("the_file_path")) + fn);
            return m;
        } catch (Throwable e) {
            log("AS2 v2 could not write the receipt file " + fn + " beside " + safe + ": " + reason(e));
            return null;
        }
    }

    /** The outcomes whose receipt is written beside a local source. */
    static boolean receiptVerdict(String outcome) {
        return outcome.equals(Outcome.DELIVERED.name())
                || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
                || outcome.equals(Outcome.REJECTED.name())
                || outcome.equals(Outcome.MIC_MISMATCH.name());
    }

    /**
     * The job's spool file, in an owner-only spool directory created on demand.
     * The file is remembered so cleanup() can delete it.
     */
    private File spoolFile(String uuid) throws Exception {
        try {
            Path dir = spool_dir.toPath();
            if (!Files.isDirectory(dir)) {
                try {
                    Files.createDirectories(dir,
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
                } catch (UnsupportedOperationException e) {
                    Files.createDirectories(dir); // non-POSIX host filesystem
                }
            }
            // Tightens the directory permissions on every use.
            ownerOnly(dir, true);
        } catch (Exception e) {
            throw new Stop(text("AS2 v2 cannot create the job spool " + spool_dir.getPath() + ": " + reason(e)));
        }
        // The uuid keeps each job's spool file unique. The "job-" prefix and ".body" suffix are
        // what purgeSpool matches, so changing them leaves files that are never purged.
        File f = new File(spool_dir, "job-" + uuid + ".body");
        spool_files.addElement(f);
        return f;
    }

    /** Restricts a spool path to its owner; a no-op on a non-POSIX filesystem. */
    static void ownerOnly(Path p, boolean dir) {
        try {
            Files.setPosixFilePermissions(p,
                    PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
        } catch (Throwable e) {
        }
    }

    private void deleteSpool(File f) {
        try {
            spool_files.removeElement(f);
            if (f.exists() && !f.delete())
                log("AS2 v2 could not delete the job spool file " + f.getName() + ".");
        } catch (Throwable e) {
        }
    }

    /** Removes spool files older than SPOOL_MAX_AGE_MS. */
    void purgeSpool(long now) {
        try {
            File[] list = spool_dir.listFiles();
            for (int x = 0; list != null && x < list.length; x++) {
                File f = list[x];
                String n = f.getName();
                if (n.startsWith("job-") && n.endsWith(".body") && f.isFile()
                        && now - f.lastModified() > SPOOL_MAX_AGE_MS)
                    f.delete();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A PayloadSource that downloads the remote file through a fresh client
     * on every open; closing the stream logs the client out.
     */
    private PayloadSource remoteSource(String url, Properties vars) {
        return new PayloadSource() {
            public InputStream open() throws IOException {
                GenericClient gc = null;
                try {
                    VRL vrl = new VRL(url);
                    gc = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
                    if (gc == null)
                        throw new IOException("no client for the protocol " + vrl.getProtocol());
                    // setClientConfig gets a copy of the task prefs.
                    Properties prefs_copy = (Properties) t.prefs.clone();
                    t.setClientConfig(prefs_copy, gc, vrl);
                    gc.setupConfig(GenericClient.copyConnectionItems(vars), vars);
                    if (gc instanceof S3CrushClient)
                        gc.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                    else
                        gc.login(vrl.getUsername(), vrl.getPassword(), "");
                    checkStatus();
                    InputStream in = gc.download(vrl.getPath(), 0L, -1L, true);
                    if (in == null)
                        throw new IOException("the source could not be opened");
                    final GenericClient client = gc;
                    // Once the stream is handed out, gc is cleared so the catch blocks below do
                    // not log out a session the stream still uses.
                    gc = null; // the stream owns the session now
                    return new FilterInputStream(in) {
                        boolean closed = false;

                        public void close() throws IOException {
                            // close() is idempotent, so a double close does not log the client out
                            // twice.
                            if (closed)
                                return;
                            closed = true;
                            try {
                                super.close();
                            } finally {
                                logout(client);
                            }
                        }
                    };
                } catch (IOException e) {
                    logout(gc);
                    throw e;
                } catch (Throwable e) {
                    logout(gc);
                    // The remote's message is cleaned and its user info stripped.
                    throw new IOException(e.getClass().getSimpleName()
                            + (e.getMessage() == null ? "" : ": " + As2V2Log.stripUserInfo(As2V2Log.clean(e.getMessage()))));
                }
            }
        };
    }

    static void logout(GenericClient gc) {
        try {
            if (gc != null)
                gc.logout();
        } catch (Throwable e) {
        }
    }

    // ---- request building ----

    /**
     * The record ask: the packaged message's attributes (body left empty), its
     * headers redacted and base64-encoded, the AS2 names, the MDN trust
     * settings, the task name, the safe item url and the async deadline.
     */
    private Properties recordRequest(PackagedMessage pm, LegacyTaskSettings.Config c, MdnTrust trust, String safe, long deadline) throws Exception {
        Properties req = new Properties();
        req.put("uuid", pm.uuid());
        Map<String, String> attrs = pm.toAttributes();
        // pm.header_count must be present and numeric. A missing count throws here, before
        // anything is recorded.
        int n = Integer.parseInt(attrs.get("pm.header_count"));
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            String k = e.getKey();
            // Headers go separately in pm_header_b64.<i>; the body is sent empty.
            if (k.startsWith("pm.header."))
                continue;
            // The body is not sent to the server; only its attributes are, so the record ask stays
            // small.
            req.put(k, k.equals("pm.body") ? "" : e.getValue());
        }
        for (int x = 0; x < n; x++) {
            String line = attrs.get("pm.header." + x);
            req.put("pm_header_b64." + x,
                    Base64.getEncoder().encodeToString(redactHeader(line)
                            .getBytes(StandardCharsets.UTF_8)));
        }
        req.put("as2_from", c.as2From());
        req.put("as2_to", c.as2To());
        List<X509Certificate> certs = trust.partnerCertificates();
        int cn = certs == null ? 0 : certs.size();
        req.put("trust.cert_count", "" + cn);
        for (int x = 0; x < cn; x++)
            req.put("trust.cert." + x, Base64.getEncoder().encodeToString(certs.get(x).getEncoded()));
        req.put("trust.policy", trust.policy().name().toLowerCase(Locale.ROOT));
        req.put("trust.pin_by_key", "" + trust.pinByKey());
        req.put("trust.accept_unsigned", "" + trust.acceptUnsignedMdn());
        req.put("trust.require_mic", "" + trust.requireMicOnSuccess());
        req.put("trust.lenient_omid", "" + trust.lenientOriginalMessageId());
        req.put("task", cut(t.prefs.getProperty("name", ""), MAX_CONTEXT));
        req.put("item", cut(safe, MAX_CONTEXT));
        // Blank unless the MDN mode is async.
        req.put("async_deadline", pm.mdnMode() == MdnMode.ASYNC ? "" + deadline : "");
        return req;
    }

    /**
     * A header line with credential-carrying values replaced by ***, MDN
     * request URLs reduced, and AS2 names masked.
     */
    static String redactHeader(String line) {
        if (line == null)
            return "";
        int x = line.indexOf(": ");
        if (x < 0)
            return maskAliases(line);
        String name = line.substring(0, x);
        String value = line.substring(x + 2);
        String n = name.toLowerCase(Locale.ROOT);
        // Every x- header is masked, not only known secret ones, because custom headers may carry
        // tokens.
        if (n.startsWith("x-") || n.equals("authorization") || n.equals("cookie"))
            value = "***";
        else if (n.equals("receipt-delivery-option") || n.equals("disposition-notification-to"))
            value = reduceUrl(value);
        else if (n.equals("as2-from") || n.equals("as2-to"))
            value = maskAs2Header(value);
        return name + ": " + value;
    }

    /**
     * A URL value reduced to scheme, host, port and path. A value that does
     * not parse loses its user info and is cut at '?', '#' or ' ' after the
     * scheme.
     */
    static String reduceUrl(String v) {
        String s = v.trim();
        int x = s.indexOf("://");
        if (x <= 0)
            return maskAliases(s);
        try {
            URI u = new URI(s);
            if (u.getScheme() != null && u.getHost() != null) {
                String path = u.getRawPath() == null ? "" : u.getRawPath();
                return u.getScheme() + "://"
                        + (u.getHost().indexOf(':') >= 0 && !u.getHost().startsWith("[") ? "[" + u.getHost() + "]" : u.getHost())
                        + (u.getPort() >= 0 ? ":" + u.getPort() : "")
                        + path;
            }
        } catch (Exception e) {
        }
        String plain = As2V2Log.stripUserInfo(s);
        // The fallback cuts the query, fragment and anything after a space, so tokens in the query
        // are dropped even when the URL does not parse.
        int start = plain.indexOf("://") + 3;
        if (plain.startsWith("***@", start)) // drops the masked user info
            plain = plain.substring(0, start) + plain.substring(start + 4);
        for (int y = start; y < plain.length(); y++) {
            char ch = plain.charAt(y);
            if (ch == '?' || ch == '#' || ch == ' ') {
                plain = plain.substring(0, y);
                break;
            }
        }
        return maskAliases(plain);
    }

    /** As2-From/As2-To with the part after "-_-" masked. */
    static String maskAs2Header(String value) {
        if (value.indexOf("-_-") < 0)
            return value;
        try {
            String name = As2Ids.parse(value);
            return As2Ids.format(maskName(name));
        } catch (Throwable e) {
            return maskAliases(value);
        }
    }

    static String maskName(String name) {
        if (name == null)
            return null;
        int x = name.indexOf("-_-");
        return x < 0 ? name : name.substring(0, x) + "-_-***";
    }

    /** Masks alias names in a text with As2V2Log's rule. */
    static String maskAliases(String s) {
        return As2V2Log.maskAliases(s);
    }

    /**
     * A settings text with the AS2 names and the Basic user masked after their
     * "-_-", then alias names masked.
     */
    static String maskConfig(String text, LegacyTaskSettings.Config c) {
        if (text == null)
            return "";
        String[] names = {c.as2From(), c.as2To(), c.basicUser()};
        for (int x = 0; x < names.length; x++) {
            if (names[x] != null && names[x].indexOf("-_-") >= 0)
                text = text.replace(names[x], maskName(names[x]));
        }
        return maskAliases(text);
    }

    /** Reports one finished POST to the server. Returns the server's answer. */
    private Properties report(PackagedMessage pm, int attempt, SendResult r, boolean fin) throws Exception {
        Properties req = new Properties();
        req.put("uuid", pm.uuid());
        req.put("attempt", "" + attempt);
        req.put("outcome", r.outcome().name());
        req.put("http_status", "" + r.httpStatus());
        req.put("detail", text(r.detail()));
        // A negative Retry-After is reported as 0; an absent one is reported as blank.
        req.put("retry_after_secs", r.retryAfter() == null ? "" : "" + Math.max(0, r.retryAfter().getSeconds()));
        req.put("body_sent", "" + r.bodySent());
        RawMdn raw = r.rawMdn();
        if (raw != null) {
            if (raw.contentType() != null)
                req.put("raw_ct", raw.contentType());
            // The full receipt is reported here, not the capped copy used for files and logs.
            req.put("raw_b64", Base64.getEncoder().encodeToString(raw.body()));
        }
        req.put("final", "" + fin);
        last_report = req;
        last_report_final = fin;
        Properties resp = call(false, req);
        if (ok(resp))
            return resp;
        throw new Stop(text("AS2 message " + pm.messageId() + " was sent (partner answer: "
                + r.outcome().name() + ") but its result could not be recorded on the server: "
                + resp.getProperty("error", "")));
    }

    /** Best effort: reports a final FATAL result. */
    private void finalBestEffort(PackagedMessage pm, int attempt, String detail) {
        try {
            Properties req = new Properties();
            req.put("uuid", pm.uuid());
            req.put("attempt", "" + attempt);
            req.put("outcome", Outcome.FATAL.name());
            req.put("http_status", "0");
            req.put("detail", text(detail));
            req.put("retry_after_secs", "");
            req.put("body_sent", "false");
            req.put("final", "true");
            bestEffort(pm, req);
        } catch (Throwable e) {
        }
    }

    /**
     * Sends a result ask without failing: right away when no ask is running,
     * otherwise on its own thread after the running ask finished or timed out.
     */
    private void bestEffort(PackagedMessage pm, final Properties req) {
        try {
            final Rpc before = in_flight;
            // When no ask is still running, the final result is sent on the task thread and blocks
            // it. Otherwise it waits on another thread, so a hung record ask cannot delay the
            // task's failure.
            if (before == null || before.done()) {
                rpc.result(req);
                return;
            }
            startThread(new Runnable() {
                public void run() {
                    try {
                        // The wait is bounded by the call timeout plus 30 s of grace, so a stuck
                        // ask delays the final result but never blocks it forever.
                        before.await(As2V2RpcClient.call_timeout_ms + RPC_GRACE_MS);
                    } catch (Throwable e) {
                    }
                    try {
                        rpc.result(req);
                    } catch (Throwable e) {
                    }
                }
            }, "AS2 v2 out_result FINAL " + pm.uuid());
        } catch (Throwable e) {
        }
    }

    /** Issues the ask up to rpc_retries + 1 times, until it is answered ok. */
    private Properties call(boolean record, Properties req) throws Cancelled {
        Properties last = null;
        // With rpc_retries = 3 and rpc_pause_ms = 2000 the ask runs at most 4 times, pausing about
        // 6 s in all, plus up to 4 waits of call timeout + grace.
        for (int x = 0; x <= rpc_retries; x++) {
            if (x > 0 && !pause(rpc_pause_ms))
                throw new Cancelled();
            last = issue(record, req);
            if (ok(last))
                return last;
        }
        // After the last try, a not-ok answer is returned rather than thrown, so the caller can
        // read its error. An empty Properties is not ok().
        return last == null ? new Properties() : last;
    }

    /**
     * One ask on its own thread, waiting up to the call timeout plus grace; a
     * missing answer becomes a not-ok answer.
     */
    private Properties issue(boolean record, Properties req) throws Cancelled {
        final Rpc one = new Rpc(rpc, record, req);
        in_flight = one;
        startThread(one, "AS2 v2 " + (record ? "out_record" : "out_result") + " " + req.getProperty("uuid", ""));
        Properties answer;
        try {
            answer = one.await(As2V2RpcClient.call_timeout_ms + RPC_GRACE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Cancelled();
        }
        if (answer != null)
            return answer;
        answer = new Properties();
        answer.put("ok", "false");
        answer.put("error", "no answer from the server");
        return answer;
    }

    /** Runs r on a Worker, or on a daemon thread when no Worker starts. */
    static void startThread(Runnable r, String name) {
        boolean started = false;
        try {
            started = Worker.startWorker(r, name);
        } catch (Throwable e) {
        }
        if (!started) {
            Thread th = new Thread(r, name);
            th.setDaemon(true);
            th.start();
        }
    }

    /** True when the server answered ok. */
    static boolean ok(Properties a) {
        return a != null && "true".equals(a.getProperty("ok"));
    }

    // ---- the bounded send, the socket breaker and the pause ----

    /**
     * The POST on its own thread; the task thread waits, checking the task
     * status every second, and a cancel closes the socket.
     */
    private SendResult sendOnce(final As2Client client, final PackagedMessage pm, final URI url, final MdnTrust trust, final CancellableSupplier supplier) throws Exception {
        final Object lock = new Object();
        final SendResult[] box = new SendResult[1];
        Runnable run = new Runnable() {
            public void run() {
                SendResult res;
                try {
                    res = client.send(pm, url, trust);
                } catch (Throwable e) {
                    // Any throw becomes a FATAL result, so the waiting task is answered.
                    res = new SendResult(Outcome.FATAL, 0, null,
                            "the message cannot be sent: " + reason(e), null, false);
                }
                synchronized (lock) {
                    box[0] = res;
                    lock.notifyAll();
                }
            }
        };
        startThread(run, "AS2 v2 send " + pm.uuid());
        while (true) {
            // box[0] is checked both before and after wait, under the lock, so a result posted in
            // between is not missed and no extra second is lost.
            synchronized (lock) {
                if (box[0] != null)
                    return box[0];
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Closing the socket through the supplier is what interrupts a POST blocked in
                    // I/O. The send thread then finishes with its own result, which nobody reads.
                    supplier.cancel();
                    throw new Cancelled();
                }
                if (box[0] != null)
                    return box[0];
            }
            if (cancelled()) {
                supplier.cancel();
                throw new Cancelled();
            }
        }
    }

    /** Sleeps in slices, checking the task status: false when the task was stopped. */
    private boolean pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The sleep is at most 1000 ms per slice, so a stopped task is noticed within about a
            // second. A zero or negative ms returns at once with the current status.
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return !cancelled();
            try {
                Thread.sleep(Math.min(1000, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (cancelled())
                return false;
        }
    }

    private boolean cancelled() {
        try {
            checkStatus();
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    /** Throws when the task was stopped. */
    private void checkStatus() throws Exception {
        if (t.tracker != null)
            Start.checkStatus(t.tracker, t);
    }

    /**
     * The SocketSupplier handed to the engine: once cancelled it refuses new
     * connections and closes the current socket.
     */
    static final class CancellableSupplier implements SocketSupplier {
        final CrushSocketSupplier inner;
        volatile boolean cancelled = false;

        CancellableSupplier(CrushSocketSupplier inner) {
            this.inner = inner;
        }

        /** Refuses new connections and closes the current socket. */
        void cancel() {
            cancelled = true;
            try {
                inner.closeCurrent();
            } catch (Throwable e) {
            }
        }

        public Socket connect(URI url, InetAddress address, int timeout) throws IOException {
            if (cancelled)
                throw new IOException("the task was cancelled");
            Socket s = inner.connect(url, address, timeout);
            // a socket opened while the send was being cancelled is closed at once
            if (cancelled) {
                try {
                    s.close();
                } catch (Throwable e) {
                }
                throw new IOException("the task was cancelled");
            }
            return s;
        }
    }

    /** Logs one POST with its outcome and, when it did not go well, why. */
    private void logAttempt(int attempt, SendResult r, String outcome, String detail, String safe) {
        boolean fine = outcome.equals(Outcome.DELIVERED.name())
                || outcome.equals(Outcome.DELIVERED_WITH_WARNING.name())
                || outcome.equals(Outcome.ACCEPTED.name())
                || outcome.equals(Outcome.ASYNC_PENDING.name());
        String why = fine ? "" : (detail.equals("") ? text(r.detail()) : detail);
        if (r.httpStatus() / 100 == 2)
            log("AS2 item (" + attempt + ") POST completed for " + safe + " (AS2 v2 " + outcome + ")"
                    + (why.equals("") ? "" : ": " + why));
        else
            log("AS2 v2 POST (" + attempt + ") for " + safe + ": " + r.outcome().name()
                    + (outcome.equals(r.outcome().name()) ? "" : " (server: " + outcome + ")")
                    + (r.httpStatus() > 0 ? ", HTTP " + r.httpStatus() : "")
                    + ": " + why);
    }

    private void log(String s) {
        try {
            t.msg(As2V2Log.stripUserInfo(line(maskAliases(s))));
        } catch (Throwable e) {
        }
    }

    /** A text with alias names masked, cleaned, and its user info stripped. */
    static String text(String s) {
        return As2V2Log.stripUserInfo(As2V2Log.clean(maskAliases(s)));
    }

    /** Longest logged line. */
    private static final int MAX_LINE = 8000;

    /**
     * A log line with control characters, DEL..C1 and the Unicode line and
     * paragraph separators turned into spaces, cut at MAX_LINE.
     */
    static String line(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < s.length() && x < MAX_LINE; x++) {
            char ch = s.charAt(x);
            // Control characters, 127–159, U+2028 and U+2029 become spaces, so a partner text
            // cannot split or forge a log line. Text past 8000 characters is cut and ends in
            // "...".
            sb.append((ch < ' ' || (ch >= 127 && ch <= 159) || ch == 0x2028 || ch == 0x2029) ? ' ' : ch);
        }
        if (s.length() > MAX_LINE)
            sb.append("...");
        return sb.toString();
    }

    /** The real cause behind a reflective CrushFTP failure, not just the invoker. */
    static String reason(Throwable e) {
        if (e == null)
            return "";
        // A reflective call reports a bare InvocationTargetException whenever
        // the target throws; the cause is what matters.
        if (e instanceof InvocationTargetException && e.getCause() != null)
            e = e.getCause();
        String s = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        Throwable c = e.getCause();
        // The cause is appended only when its message is not already part of the outer message, to
        // avoid repeated text.
        if (c != null && c != e && c.getMessage() != null
                && (e.getMessage() == null || e.getMessage().indexOf(c.getMessage()) < 0))
            s += " (" + c.getClass().getSimpleName() + ": " + c.getMessage() + ")";
        return s;
    }

    /** The item url for logs: VRL's safe form with the user info stripped. */
    static String safeUrl(String url) {
        if (url == null)
            return "";
        String s;
        try {
            s = new VRL(url).safe();
        } catch (Throwable e) {
            s = url;
        }
        // The VRL safe form is used and then stripped of user info again. If VRL fails, the raw
        // url still loses its user info.
        return As2V2Log.stripUserInfo(s);
    }

    /** s cut to at most max characters. */
    static String cut(String s, int max) {
        if (s == null)
            return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    static String digest(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < b.length; x++) {
            sb.append(Character.forDigit((b[x] >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b[x] & 0x0f, 16));
        }
        return sb.toString();
    }
}
