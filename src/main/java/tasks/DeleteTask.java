/*
 * Deletes the target that each matching item's destPath resolves to, in two passes: all FILE items
 * first, then every other type once the file deletions have finished. Each item runs through
 * doDelete, inline or on a worker thread, with at most max_threads running at once. The shared
 * item_threads vector counts running items, and the status properties hold the processed count and
 * the overall result. Clients for non-file URLs are pooled by base URL in pools and shared across
 * items under client_lock. Skipped or failed items are passed on in newItems, and any failed
 * delete makes run raise one error at the end.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task{
    public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    @Override
    public void run() {
        // With no items a placeholder with a virtual URL is added so the run still takes its usual
        // path; virtual URLs are never deleted, and the placeholder is removed from newItems in
        // finally.
        Properties fake_item = null;
        DeleteTask owner = this;
        try
        {
            if( items.size() == 0 ) {
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }
            Vector item_threads = new Vector();

            // Shared with every worker: processed counts items taken for deletion and ok_overall
            // turns false on any failed delete; values are stored as strings.
            Properties status = new Properties();
            Object client_lock = new Object();
            status.put("processed", "0");
            status.put("ok_overall", "true");

            // Starts at 1 so an unparseable max_threads setting leaves a single thread;
            // process_first also forces 1 so items run in order and only the first match is
            // deleted.
            int max_threads = 1;
            try {
                max_threads = Integer.parseInt(prefs.getProperty("max_threads", "20"));
            } catch (Exception e) {
                msg(e);
            }
            if (prefs.getProperty("process_first", "false").equals("true"))
                max_threads = 1;
            if (max_threads < 1)
                max_threads = 1;

            // Start FILE type items first...
            for (int x = 0; x < items.size(); x++) {
                // Waits for a free slot; workers remove their item from item_threads when done.
                while (item_threads.size() >= max_threads) {
                    Start.checkStatus(tracker, this);
                    Thread.sleep(100);
                }
                Start.checkStatus(tracker, this);

                Properties item = (Properties) items.elementAt(x);
                if (item.getProperty("type", "").equalsIgnoreCase("FILE"))
                    doDelete(item, status, client_lock, owner, item_threads, max_threads > 1);
            }
            // All file deletions must end before the second pass starts on other types.
            while (item_threads.size() > 0) {
                Start.checkStatus(tracker, this);
                Thread.sleep(100);
            }

            // THEN all other types...
            for (int x = 0; x < items.size(); x++) {
                while (item_threads.size() >= max_threads) {
                    Start.checkStatus(tracker, this);
                    Thread.sleep(100);
                }
                Start.checkStatus(tracker, this);

                Properties item = (Properties) items.elementAt(x);
                if (!item.getProperty("type", "").equalsIgnoreCase("FILE"))
                    doDelete(item, status, client_lock, owner, item_threads, max_threads > 1);
            }
            while (item_threads.size() > 0) {
                Start.checkStatus(tracker, this);
                Thread.sleep(100);
            }

            // Raised only after every item had its turn, so the run records one failure when any
            // delete did not succeed.
            if (!status.getProperty("ok_overall").equals("true"))
                throw new Exception("Delete failed after " + prefs.getProperty("retry", "1") + " attempts.");
        }
        catch(Exception e) {
            drainLog(true);
            error=e;
            msg(e);
            log(false, e.toString(), null);
        }
        finally {
            if (fake_item != null)
                newItems.remove(fake_item);
        }
    }

    /**
     * Resolves the target URL for one item, deletes it with retries and records the result; the
     * work runs inline or on a worker depending on multi_threaded.
     */
    public void doDelete(Properties item, Properties status, Object client_lock, DeleteTask owner, Vector item_threads, boolean multi_threaded) throws Exception{
        Runnable deleteRunnable = new Runnable(){
            @Override
            public void run(){
                lastItem = item;
                try{
                    // A blank destPath falls back to {url}, the item's own URL.
                    String destPath = prefs.getProperty( "destPath", "{url}" );
                    if( destPath.trim().equals("") )
                        destPath = "{url}";
                    String targetUrl = replace_vars_path( destPath, item, info );
                    targetUrl = Common.dots(targetUrl);
                    if( targetUrl.indexOf( ":////" ) < 0 ) {
                        // Normalize slashes unless the URL uses the ":////" form.
                        targetUrl = Common.replace_str( targetUrl, "\\", "/" );
                        targetUrl = Common.replace_str( targetUrl, "://", ":\\\\" );
                        targetUrl = Common.replace_str( targetUrl, "//", "/" );
                        targetUrl = Common.replace_str( targetUrl, ":\\\\", "://" );
                    }
                    if( targetUrl.startsWith( "/" ) )
                        targetUrl = "file:/"+targetUrl;
                    if( targetUrl.toLowerCase().startsWith( "file:/" ) && ! targetUrl.toLowerCase().startsWith( "file://" ) ) {
                        targetUrl = "file://"+targetUrl.substring( "file:/".length() );
                    }

                    // The item is taken when the target matches sourceFilter, when nothing was
                    // processed yet or process_first is off, and, with ignore_folders on, when its
                    // the_file_type (or type, default FILE) is not DIR; otherwise it is passed on
                    // in newItems.
                    if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(targetUrl), false, 0) && (Integer.parseInt(status.getProperty("processed")) == 0 || prefs.getProperty("process_first", "false").equals("false")) && (prefs.getProperty("ignore_folders", "false").equals("false") || (prefs.getProperty("ignore_folders", "false").equals("true") && !(item.getProperty("the_file_type", item.getProperty("type", "FILE"))).equalsIgnoreCase("DIR")))) {
                        VRL vrl=new VRL(targetUrl);
                        // Virtual URLs, such as the placeholder from run, match but are neither
                        // deleted nor passed on.
                        if(!vrl.getProtocol().equalsIgnoreCase("virtual")) {
                            status.put("processed", "" + (Integer.parseInt(status.getProperty("processed")) + 1));

                            Start.checkStatus(tracker, owner);

                            GenericClient client = null;
                            boolean ok=false;
                            boolean quick_delete = false;
                            int retry;
                            // Share client connections across simultaneous deletions.
                            synchronized (client_lock) {
                                Vector pool_src = null;
                                String base_url = Common.getBaseUrl(vrl.toString());
                                // Pools are keyed by base URL; only non-file clients are added,
                                // and a pooled client is taken from index 0 and shared by every
                                // item on the same server.
                                pool_src = (Vector) pools.get(base_url);
                                if (pool_src == null) {
                                    pool_src = new Vector();
                                    pools.put(base_url, pool_src);
                                }
                                if (client == null) {
                                    if (!vrl.getProtocol().toUpperCase().equals("FILE") && pool_src.size() > 0)
                                        client = (GenericClient) pool_src.get(0);
                                    if (client == null) {
                                        client = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
                                        if (client == null) {
                                            msg("Setting up delete failed for URL for "+vrl.safe());
                                            throw new Exception("No client could be created for " + vrl.safe());
                                        }

                                        setClientConfig(prefs, client, vrl);
                                        Properties tempPrefs = GenericClient.copyConnectionItems(item);
                                        client.setupConfig(tempPrefs, item);
                                        // When find_deleted is set on an S3 client the login is
                                        // skipped and delete2 is used later.
                                        if(item.getProperty("find_deleted", "").equals("true") && client instanceof S3CrushClient)
                                            quick_delete = true;
                                        else
                                            client.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                                        if (!vrl.getProtocol().toUpperCase().equals("FILE"))
                                            pool_src.add(client);
                                    }
                                }
                                // Decided per item, also for a client taken from the pool.
                                quick_delete = item.getProperty("find_deleted", "").equals("true") && client instanceof S3CrushClient;
                                retry = 0;
                            }

                            try {
                                // retry counts extra attempts; when missing or not a number it
                                // stays 0, which still gives one attempt.
                                retry = Integer.parseInt(prefs.getProperty("retry"));
                            } catch (Exception e) {
                            }

                            // Example with retry 2: the loop runs with 2, 1 and 0, so up to three
                            // attempts; once ok is true the remaining turns do nothing, and the
                            // one-second pause only follows a failure that has another attempt
                            // left.
                            while (retry-- >= 0) {
                                if (ok) continue;
                                Start.checkStatus(tracker, owner);
                                msg("Deleting " + vrl.safe());
                                if(quick_delete) {
                                    client.setConfig("ignore_login_errors", "true");
                                    ok = ((S3CrushClient) client).delete2(vrl.getPath());
                                }else{
                                    ok = client.delete(vrl.getPath());
                                }
                                // A failed delete whose path no longer exists counts as success.
                                if(!ok && client.stat(vrl.getPath()) == null)
                                    ok = true;
                                if (!ok && retry >= 0) {
                                    msg("Delete failed, trying again..."+vrl.safe());
                                    Thread.sleep(1000);
                                }
                            }

                            // Failed items are passed on and mark the whole run as failed; deleted
                            // items are not passed on.
                            if (!ok){
                                newItems.addElement(item);
                                status.put("ok_overall", "false");
                            }

                            log(ok, ok + "", item);
                            addStat(item, ok);
                        }
                    } else {
                        newItems.addElement(item);
                    }
                } catch(Exception e) {
                    // Exceptions are caught here so the worker always reaches the removal below;
                    // the item is logged as failed and passed on.
                    error = e;
                    msg(e);
                    log(false, e.toString(), null);
                    newItems.addElement(item);
                }
                // Frees this item's slot in the throttle loops in run.
                item_threads.remove(item);
            }
        };
        // Registered before starting so run counts it at once, even before a worker picks it up.
        item_threads.addElement(item);
        if(multi_threaded)
            Worker.startWorker(deleteRunnable);
        else
            deleteRunnable.run();
    }
}
