/*
 * Sends each item that passes the source filter to an AS2 partner over HTTP and checks the MDN
 * receipt for each one against the MIC of the message that was sent. The task thread builds each
 * message with As2Msg from the signing and encryption settings, posts it with retries, and adds an
 * entry for it to as2_sent_items. A worker thread started first polls As2Msg.mdnResponses by
 * message oid, merges each response into the output items and compares the MICs. The two threads
 * share sending, waiting, as2_sent_items and mdn_errors. Clearing sending starts the MDN timeout,
 * and the worker clears waiting when it ends; run waits for that and then throws if any MDN error
 * was collected. If a step fails, items that were not sent are still passed on, with the error
 * recorded.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.As2Msg;
import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import crushftp.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;

/**
 * Set to false after every item has been posted, or when sending fails; until then the MDN
 * collector keeps running and its timeout clock keeps resetting.
 */
public class As2Task extends Task {

    boolean sending = true;
    /**
     * Cleared in the collector's finally block whenever the collector exits, for any reason. run
     * polls this flag after sending ends so that all output items are in place before the task
     * finishes.
     */
    boolean waiting = true;


    /**
     * A failure in Common.configureBC is only logged, so the task is still constructed.
     */
    public As2Task(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
        try {
            Common.configureBC();
        } catch (Exception e) {
            Common.log("SERVER", 0, e);
        }
    }

    /**
     * Holds entries that were posted but not yet matched to an MDN. The sender appends to it and
     * the collector removes from it.
     */
    Vector as2_sent_items = new Vector();
    Vector failedItems = new Vector();

    /**
     * Collects one line per MIC mismatch, plus any collector exception text. If it is not empty
     * once the collector ends, run throws it as the task error.
     */
    String mdn_errors = "";

    /**
     * Lets the anonymous Runnable pass the task to Start.checkStatus, because this inside the
     * Runnable refers to the Runnable.
     */
    Task thisObj = this;

    public void run() {
        // With no items, nothing is sent, no collector is started and nothing is logged.
        if (items.size() == 0)
            return;
        // A v2 engine setting hands the whole task to As2V2Door and skips the collector and the
        // send loop below.
        if (prefs.getProperty("as2_engine", "").trim().equalsIgnoreCase("v2")) {
            As2V2Door.run(this);
            return;
        }
        // Holds each item, and then its AS2 entry, from the moment the item is picked until its
        // post succeeds. On failure, the catch at the end of run passes on whatever remains here.
        Vector temp_items_before_send = new Vector();
        try {
            // The collector runs on a worker thread alongside the send loop and matches sent
            // entries to MDNs that appear in As2Msg.mdnResponses.
            Worker.startWorker(new Runnable() {
                public void run() {
                    try {
                        long mdnStart = System.currentTimeMillis();
                        while (as2_sent_items.size() > 0 || sending) {
                            if (sending)
                                mdnStart = System.currentTimeMillis();
                            // The limit is mdnWaitSeconds (default 600) after variable replacement
                            // against the last item. Because mdnStart is reset on every pass while
                            // sending is true, the count starts only after sending ends. Example:
                            // with 600, the collector gives up 600 seconds after sending becomes
                            // false.
                            if (System.currentTimeMillis() - mdnStart > 1000L * Long.parseLong(replace_vars_line(prefs.getProperty("mdnWaitSeconds", "600"), lastItem, info)))
                                throw new Exception("Timeout reached while waiting for MDN responses." + as2_sent_items);
                            Start.checkStatus(tracker, thisObj);

                            // Iterates from the end so that removeElementAt does not shift entries
                            // that have not been visited yet.
                            for (int x = as2_sent_items.size() - 1; x >= 0; x--) {
                                Start.checkStatus(tracker, thisObj);

                                Properties as2_item = (Properties) as2_sent_items.elementAt(x);
                                Properties item = (Properties) as2_item.get("item");
                                Properties encrypted_item = (Properties) as2_item.get("encrypted_item");
                                // An entry is resolved only once a response keyed by its oid
                                // exists. Removing the entry from both collections means each MDN
                                // is handled only once.
                                if (As2Msg.mdnResponses.containsKey(as2_item.getProperty("oid"))) {
                                    as2_sent_items.removeElementAt(x);
                                    Properties as2_item2 = (Properties) As2Msg.mdnResponses.remove(as2_item.getProperty("oid"));
                                    // The MDN item, msgInfo and mdnInfo are cloned so that the
                                    // merges below do not alter the stored response.
                                    Properties mdn_item = (Properties) ((Properties) as2_item2.get("mdn_item")).clone();

                                    Properties msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
                                    Properties mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();
                                    // The merge gives priority to the item, then mdnInfo, then
                                    // msgInfo. Both copies are first overwritten with the item's
                                    // values, then both are poured into the item. Example: a key
                                    // present in all three keeps the item's value; a key present
                                    // only in msgInfo and mdnInfo takes the mdnInfo value.
                                    mdnInfo.putAll(item);
                                    msgInfo.putAll(item);
                                    item.putAll(msgInfo);
                                    item.putAll(mdnInfo);

                                    if (encrypted_item != null) {
                                        // Fresh clones are needed because the previous merge wrote
                                        // item values into msgInfo and mdnInfo. The same priority
                                        // then applies to the encrypted item.
                                        msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
                                        mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();

                                        msgInfo.putAll(encrypted_item);
                                        mdnInfo.putAll(encrypted_item);
                                        encrypted_item.putAll(msgInfo);
                                        encrypted_item.putAll(mdnInfo);
                                    }

                                    // The last merge is with the MDN item, and these msgInfo and
                                    // mdnInfo copies are the ones used for the MIC comparison
                                    // below.
                                    msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
                                    mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();
                                    msgInfo.putAll(mdn_item);
                                    mdnInfo.putAll(mdn_item);
                                    mdn_item.putAll(msgInfo);
                                    mdn_item.putAll(mdnInfo);

                                    // When the parsed MDN lacks the MIC, it is cut from the raw
                                    // response, from the header name up to the next CR or the end.
                                    // Without the header the MIC stays missing and fails the
                                    // comparison below.
                                    if (mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "").equals("") && as2_item.getProperty("mdn_http_response", "").toUpperCase().indexOf("Received-Content-MIC".toUpperCase()) >= 0) {
                                        String received_content_mic = as2_item.getProperty("mdn_http_response", "").substring(as2_item.getProperty("mdn_http_response", "").toUpperCase().indexOf("Received-Content-MIC".toUpperCase()));
                                        // Example: a response containing 'Received-Content-MIC:
                                        // ab=, sha1' followed by CR LF yields 'ab=, sha1'.
                                        // Appending a CR lets a header at the very end of the
                                        // response run to the end of the text.
                                        received_content_mic = received_content_mic.substring(received_content_mic.indexOf(":") + 1, (received_content_mic + "\r").indexOf("\r")).trim();
                                        mdnInfo.put("Received-Content-MIC".toLowerCase(), received_content_mic);
                                    }

                                    // Both MICs are normalized before comparing: spaces and commas
                                    // are removed, the text is upper-cased, and SHA-1 and SHA-256
                                    // lose their hyphens. Example: 'ab+c=, sha-256' becomes
                                    // 'AB+C=SHA256'. A missing received MIC becomes NONE and does
                                    // not match.
                                    String sendMic = Common.replace_str(msgInfo.getProperty("mic"), " ", "");
                                    String receiveMic = Common.replace_str(mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "NONE"), " ", "");
                                    sendMic = Common.replace_str(sendMic, ",", "").toUpperCase();
                                    receiveMic = Common.replace_str(receiveMic, ",", "").toUpperCase();
                                    sendMic = Common.replace_str(sendMic, "SHA-1", "SHA1");
                                    receiveMic = Common.replace_str(receiveMic, "SHA-1", "SHA1");
                                    sendMic = Common.replace_str(sendMic, "SHA-256", "SHA256");
                                    receiveMic = Common.replace_str(receiveMic, "SHA-256", "SHA256");
                                    String s = "";
                                    // On a match, s is reset to empty after logging, so an empty
                                    // mdn_result marks a verified MDN. On a mismatch, the message
                                    // stays in mdn_result and is also added to mdn_errors.
                                    if (sendMic.equals(receiveMic)) {
                                        s = "AS2 send successful for file " + new VRL(item.getProperty("url")).safe() + ", MDN received and verified. " + sendMic;
                                        msg(s + mdnInfo);
                                        // A statistics record is added only when Common.V() is at
                                        // least 9 and the server's stat tools exist.
                                        if (Common.V() >= 9 && ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null)
                                            ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", (tracker.getProperty("id") + "_" + parentObj.getSettings().getProperty("scheduleName", "job")), tracker.getProperty("SESSION_RID"), parentObj.getStatItem(item, s.trim(), true), "JOB:AS2:MIC");
                                        s = "";
                                    } else {
                                        s = "AS2 send MIC (" + sendMic + ") did not match with received MIC (" + receiveMic + ") for file " + new VRL(item.getProperty("url")).safe();
                                        mdn_errors += s + "\r\n";
                                        msg(s);
                                        if (Common.V() >= 9 && ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null)
                                            ServerStatus.thisObj.statTools.add_item_stat("127.0.0.2", (tracker.getProperty("id") + "_" + parentObj.getSettings().getProperty("scheduleName", "job")), tracker.getProperty("SESSION_RID"), parentObj.getStatItem(item, s.trim(), false), "JOB:AS2:MIC");
                                    }

                                    // The item, any encrypted item and the MDN item all carry the
                                    // same result and are passed on together.
                                    item.put("mdn_result", s);
                                    if (encrypted_item != null)
                                        encrypted_item.put("mdn_result", s);
                                    mdn_item.put("mdn_result", s);
                                    newItems.addElement(item);
                                    if (encrypted_item != null) {
                                        newItems.addElement(encrypted_item);
                                    }
                                    newItems.addElement(mdn_item);
                                }
                            }
                            Start.checkStatus(tracker, thisObj);
                            // Sleeps one second between passes, but only while more work may still
                            // arrive.
                            if (as2_sent_items.size() > 0 || sending)
                                Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        // Any failure in the collector, including the timeout or a status check,
                        // ends it. The error is added to mdn_errors, and each remaining entry's
                        // items are passed on with the error text as mdn_result. The MDN item is
                        // missing for entries whose MDN was async.
                        msg(e);
                        mdn_errors += e;
                        while (as2_sent_items.size() > 0) {
                            Properties as2_item = (Properties) as2_sent_items.remove(0);
                            Properties item = (Properties) as2_item.remove("item");
                            Properties encrypted_item = (Properties) as2_item.remove("encrypted_item");
                            Properties mdn_item = (Properties) as2_item.remove("mdn_item");
                            item.put("mdn_result", "" + e);
                            if (encrypted_item != null)
                                encrypted_item.put("mdn_result", "" + e);
                            if (mdn_item != null)
                                mdn_item.put("mdn_result", "" + e);
                            newItems.addElement(item);
                            if (encrypted_item != null) {
                                newItems.addElement(encrypted_item);
                            }
                            if (mdn_item != null) {
                                newItems.addElement(mdn_item);
                            }
                        }
                    } finally {
                        // Clearing waiting here, whatever happened above, releases run from its
                        // wait loop.
                        waiting = false;
                    }
                }
            });

            // The send loop runs on the task thread. Each item waits delay_interval seconds after
            // the previous one; the first item does not wait.
            for (int x = 0; x < items.size(); x++) {
                if (x > 0)
                    Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
                Start.checkStatus(tracker, thisObj);
                // With recent set to true, only the last item is processed, because the index
                // jumps to the end.
                if (prefs.getProperty("recent", "").equals("true"))
                    x = items.size() - 1;
                Properties item = (Properties) items.elementAt(x);
                // lastItem feeds the collector's timeout variables and receives the error text if
                // the task fails.
                lastItem = item;
                temp_items_before_send.addElement(item);
                int total_sent = 0;
                // Items whose url does not match the sourceFilter pattern are skipped. Both sides
                // are URL-decoded, and the filter has its variables replaced for this item.
                if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0)) {
                    // The item gains every pref key but keeps its own values on conflicts, so
                    // variable replacement can see both. item_original keeps an untouched copy,
                    // which is used to build the output items.
                    Properties copyPrefs = (Properties) prefs.clone();
                    copyPrefs.putAll(item);
                    Properties item_original = (Properties) item.clone();
                    item.putAll(copyPrefs);
                    Start.checkStatus(tracker, thisObj);
                    String recipientUrl = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");
                    recipientUrl = replace_vars_line(recipientUrl, item, info);
                    Properties otherParams = new Properties();
                    if (recipientUrl.indexOf("#") >= 0) {
                        String[] s = recipientUrl.substring(recipientUrl.indexOf("#") + 1).split("&");
                        recipientUrl = recipientUrl.substring(0, recipientUrl.indexOf("#"));
                        for (int xx = 0; xx < s.length; xx++) {
                            otherParams.put(s[xx].split("=")[0].trim(), s[xx].substring(s[xx].indexOf("=") + 1).trim());
                        }
                    }
                    // msgInfo starts empty and is handed to createMessage. The mic read from it
                    // afterwards is sent with the post and later compared with the MDN.
                    Properties msgInfo = new Properties();
                    VRL vrl = new VRL(item.getProperty("url"));
                    Object file = null;
                    // A local source is passed as a file. Any other protocol is downloaded whole
                    // into memory and passed as bytes.
                    if (vrl.getProtocol().equalsIgnoreCase("file")) {
                        file = new File_U(vrl.getPath());
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        Properties tempPrefs = GenericClient.copyConnectionItems(item);

                        GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
                        setClientConfig(prefs, c, vrl);
                        c.setupConfig(tempPrefs, item);
                        // An S3 client logs in with the file's parent folder as its start path;
                        // other clients start with an empty path.
                        if (c instanceof S3CrushClient)
                            c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                        else
                            c.login(vrl.getUsername(), vrl.getPassword(), "");
                        Start.checkStatus(tracker, thisObj);
                        try {
                            // A download error whose text contains exists is ignored, and whatever
                            // bytes were read are sent. Any other error logs the client out and
                            // fails the task.
                            Common.streamCopier(c.download(vrl.getPath(), 0, -1, true), baos, false, true, true);
                        } catch (Exception e) {
                            if(("" + e).toLowerCase().indexOf("exists") < 0) {
                                c.logout();
                                throw e;
                            }
                        }
                        c.logout();
                        file = baos.toByteArray();
                    }
                    As2Msg m = new As2Msg();
                    Properties as2_item = new Properties();
                    // The signing and encryption algorithm names are lower-cased and looked up in
                    // As2Msg.algorithmLookup. A name missing from that table gives parseInt a
                    // null, which throws and fails the task.
                    Object outData = m.createMessage(msgInfo,
                            file,
                            replace_vars_line(prefs.getProperty("as2Compress", "false"), item, info).equals("true"),
                            Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2SignType", "sha1"), item, info).toLowerCase())),
                            replace_vars_line(prefs.getProperty("as2SignKeystoreFormat", "JKS"), item, info),
                            replace_vars_path(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info),
                            replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info),
                            replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info),
                            replace_vars_line(prefs.getProperty("as2SignKeyAlias", "myKey"), item, info),
                            Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2EncryptType", "3des"), item, info).toLowerCase())),
                            replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info),
                            replace_vars_path(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info),
                            replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
                            replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
                            vrl.getName(),
                            otherParams);

                    // When the message comes back as a file, an encrypted item describing it is
                    // built from the original item. Its url, size and names are swapped for the
                    // new file's, and path and the_file_path keep their folders. Any other result
                    // yields no encrypted item.
                    if (outData instanceof File_U) {
                        File_U f = (File_U) outData;
                        Properties encrypted_item = (Properties) item_original.clone();
                        encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
                        encrypted_item.put("size", "" + f.length());
                        encrypted_item.put("name", f.getName());
                        encrypted_item.put("the_file_name", f.getName());
                        if (encrypted_item.containsKey("path"))
                            encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
                        if (encrypted_item.containsKey("the_file_path"))
                            encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());

                        as2_item.put("encrypted_item", encrypted_item);
                    } else if (outData instanceof File) {
                        File f = (File) outData;
                        Properties encrypted_item = (Properties) item_original.clone();
                        encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
                        encrypted_item.put("size", "" + f.length());
                        encrypted_item.put("name", f.getName());
                        encrypted_item.put("the_file_name", f.getName());
                        if (encrypted_item.containsKey("path"))
                            encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
                        if (encrypted_item.containsKey("the_file_path"))
                            encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());

                        as2_item.put("encrypted_item", encrypted_item);
                    }

                    // The entry is registered before posting, so a failed post still routes it
                    // through the error path.
                    temp_items_before_send.addElement(as2_item);
                    Properties mdnInfo = null;

                    VRL vrl_recipient = new VRL(recipientUrl);

                    // Up to six post attempts are made. After failure n of the first five, it
                    // waits n seconds plus delay_interval seconds; a sixth failure is rethrown.
                    // Example: with delay_interval 2, the retries wait 3, 4, 5, 6 and 7 seconds,
                    // 25 seconds in total.
                    for (int loops = 0; loops < 6; loops++) {
                        try {
                            Start.checkStatus(tracker, thisObj);
                            // getSocket is called inside the loop, so each attempt uses a new
                            // socket.
                            mdnInfo = m.doPost(Common.getSocket("HTTP", vrl_recipient, prefs.getProperty("use_dmz", "false"), ""), "",
                                    "",
                                    replace_vars_line(prefs.getProperty("expect100", "false"), item, info).equals("true"),
                                    outData,
                                    replace_vars_line(prefs.getProperty("as2FromPartner", ""), item, info),
                                    replace_vars_line(prefs.getProperty("as2ToPartner", ""), item, info),
                                    replace_vars_line(prefs.getProperty("as2Subject", "AS2 Message"), item, info), replace_vars_line(prefs.getProperty("as2From", "AS2 User"), item, info),
                                    recipientUrl,
                                    replace_vars_line(prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), item, info),
                                    replace_vars_line(prefs.getProperty("as2AsyncMdn", "false"), item, info).equals("true"),
                                    replace_vars_path(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info),
                                    replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info),
                                    replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info),
                                    prefs.getProperty("acceptAnyCert", "false").equals("true"),
                                    replace_vars_path(prefs.getProperty("keystore_path", ""), item, info),
                                    replace_vars_line(prefs.getProperty("keystore_pass", "changeit"), item, info),
                                    replace_vars_line(prefs.getProperty("key_pass", "changeit"), item, info),
                                    replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info),
                                    replace_vars_path(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info),
                                    replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info),
                                    replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
                                    replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info),
                                    otherParams,
                                    prefs.getProperty("use_dmz", "false"),
                                    prefs.getProperty("as2_mic_alg", "optional, sha-256, sha1, md5"),
                                    msgInfo.getProperty("mic")
                            );
                            // The entry keeps every MDN field at its top level, plus msgInfo,
                            // mdnInfo and a clean copy of the original item, all of which the
                            // collector reads.
                            as2_item.putAll(mdnInfo);
                            as2_item.put("msgInfo", msgInfo);
                            as2_item.put("mdnInfo", mdnInfo);
                            as2_item.put("item", item_original.clone());
                            total_sent += 1;

                            msg("AS2 item (" + total_sent + ") POST completed for " + new VRL(item.getProperty("url")).safe());
                            break;
                        } catch (Exception e) {
                            if (loops < 5) {
                                msg(e);
                                Start.checkStatus(tracker, thisObj);
                                msg("Retrying (" + (loops + 1) + ") AS2 POST for " + new VRL(item.getProperty("url")).safe());
                                Thread.sleep(1000 * (loops + 1));
                                Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
                            } else {
                                throw e;
                            }
                        }
                    }

                    // Reached only after a successful post, since a sixth failure leaves the loop
                    // by throwing, so mdnInfo is set here.
                    msg("Sent file:" + new VRL(item.getProperty("url")).safe() + ", MIC=" + msgInfo.getProperty("mic"));
                    addStat(item, true);
                    // A sync MDN came back in the POST response. It is saved as a .mdn file beside
                    // the source (beside the message file for a remote source) and registered at
                    // once, so the collector resolves it on its next pass.
                    if (mdnInfo.getProperty("async", "false").equals("false")) {
                        String filename = "";
                        try {
                            filename = mdnInfo.getProperty("oid").replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
                        } catch (Exception e) {
                            msg(e);
                            filename = mdnInfo.getProperty("Original-Message-ID".toLowerCase()).replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
                        }
                        String mdnUrl = Common.all_but_last(item.getProperty("url")) + filename;
                        // For a remote source, the .mdn file goes beside the file-based message
                        // instead, because it is written through the local file system.
                        if (!vrl.getProtocol().equalsIgnoreCase("file") && outData instanceof File)
                            mdnUrl = "file://" + Common.all_but_last(((File) outData).getAbsolutePath().replace('\\', '/')) + filename;
                        RandomAccessFile out = new RandomAccessFile(new File_U(new VRL(mdnUrl).getPath()), "rw");
                        // The file holds the MDN properties as UTF-8 text, and its byte count
                        // becomes the size of the MDN item.
                        byte[] b = mdnInfo.toString().getBytes("UTF8");
                        out.write(b);
                        out.close();
                        Properties mdn_item = (Properties) item_original.clone();
                        mdn_item.put("url", mdnUrl);
                        mdn_item.put("size", "" + b.length);
                        mdn_item.put("name", filename);
                        mdn_item.put("the_file_name", filename);
                        if (mdn_item.containsKey("path"))
                            mdn_item.put("path", Common.all_but_last(mdn_item.getProperty("path")) + filename);
                        if (mdn_item.containsKey("the_file_path"))
                            mdn_item.put("the_file_path", Common.all_but_last(mdn_item.getProperty("the_file_path")) + filename);
                        as2_item.put("mdn_item", mdn_item);
                        As2Msg.mdnResponses.put(mdnInfo.getProperty("oid"), as2_item);
                        as2_sent_items.addElement(as2_item);
                    } else {
                        // An async entry waits in the collector until a response under its oid
                        // appears in As2Msg.mdnResponses, or until the timeout.
                        as2_sent_items.addElement(as2_item);
                    }
                    // Once posted, the item and its entry leave the failure list; from here on the
                    // collector decides their result.
                    temp_items_before_send.remove(item);
                    temp_items_before_send.remove(as2_item);
                    log(true, "true", item);
                    // process_first stops the loop after the first item that passed the filter and
                    // was sent.
                    if (prefs.getProperty("process_first", "false").equals("true"))
                        break;
                }
            }

            msg("Waiting for " + as2_sent_items.size() + " MDN responses.");
            // Clearing sending starts the collector's timeout clock and lets the collector exit
            // once no entries are waiting.
            sending = false;

            // Polled every 100 ms until the collector's finally block runs, so every result is in
            // newItems before mdn_errors is checked.
            while (waiting) {
                Thread.sleep(100);
            }

            if (mdn_errors.length() > 0)
                throw new Exception(mdn_errors);
        } catch (Exception e) {
            // On any failure, sending is cleared so the collector can finish. The error goes on
            // the last item, and each item or entry still in the failure list is passed on, using
            // an entry's encrypted item when it has one.
            sending = false;
            if (lastItem != null)
                lastItem.put("error", "" + e);
            while (temp_items_before_send.size() > 0) {
                Properties item = (Properties) temp_items_before_send.remove(0);
                if (item.containsKey("encrypted_item"))
                    newItems.add(item.get("encrypted_item"));
                else
                    newItems.add(item);
            }
            error = e;
            msg(e);
            log(false, e.toString(), null);
        }
    }
}
