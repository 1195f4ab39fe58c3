/*
 * Starts, stops or reports a named tunnel to a remote server, using the task info Properties as a
 * registry that maps each tunnel name to its running Tunnel2 or StreamController. run chooses the
 * action from the tunnel_action pref and from whether the name is already registered. To start a
 * tunnel, it logs a client in for its auth token, registers the tunnel and hands it to a
 * background worker. doTunnelWait keeps the tunnel running while the job does, then stops it, logs
 * out and unregisters the name. Items pass through unchanged.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;
import com.crushftp.job.JobBroker;
import com.crushftp.tunnel2.Tunnel2;
import com.crushftp.tunnel3.StreamController;
import com.crushtunnel.gui.GUI;

import java.util.Properties;
import java.util.Vector;

public class TunnelTask extends Task {
    public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }
    
    @Override
    public void run() {
        Properties fake_item = null;
        GenericClient c = null;
        try {
            // destUrl is given a trailing slash and written back into prefs, so every later read
            // sees the slash.
            if (!this.prefs.getProperty("destUrl").endsWith("/")) {
                this.prefs.put("destUrl", this.prefs.getProperty("destUrl") + "/");
            }
            
            if (items.size() == 0) {
                // Placeholder item so the tunnel can still start when there are no items
                fake_item = new Properties();
                // The placeholder also gives variable replacement an item to read; it is taken out
                // of newItems at the end of run but stays in items.
                fake_item.put("url", this.prefs.getProperty("destUrl"));
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", this.prefs.getProperty("destUrl"));
                items.addElement(fake_item);
            }
            
            // All items, including any placeholder, are passed on; this task acts only on the
            // tunnel.
            newItems.addAll(items);
            Start.checkStatus(tracker, this);
            Properties item = (Properties) items.elementAt(0);
            lastItem = item;
            
            Start.checkStatus(tracker, this);
            
            Start.checkStatus(tracker, this);
            log(true, "Connecting to destUrl:" + this.prefs.getProperty("destUrl"), null);
            // Variables in the tunnel name are filled from the first item only.
            String tunnel_name = this.replace_vars_line(this.prefs.getProperty("tunnel_name", ""), (Properties) items.elementAt(0), info);
            // STOP removes the registered object and stops it only if it is still active; a name
            // bound to neither tunnel type is left alone.
            if (this.prefs.getProperty("tunnel_action", "").equalsIgnoreCase("STOP")) {
                msg("Finding prior tunnel:" + tunnel_name);
                if (this.info.get(tunnel_name) instanceof Tunnel2) {
                    Tunnel2 t = (Tunnel2) this.info.remove(tunnel_name);
                    if (t != null) {
                        msg("Stopping prior tunnel:" + tunnel_name);
                        if (t.isActive() == true) {
                            t.stopThisTunnel();
                        }
                    }
                } else if (this.info.get(tunnel_name) instanceof StreamController) {
                    StreamController sc = (StreamController) this.info.remove(tunnel_name);
                    if (sc != null) {
                        msg("Stopping prior tunnel:" + tunnel_name);
                        if (sc.isActive() == true) {
                            sc.startStopTunnel(false);
                        }
                    }
                }
            } else if (this.info.containsKey(tunnel_name)) {
                // A name that is already registered is never started again; only its state is
                // reported.
                Object existing = this.info.get(tunnel_name);
                boolean active = existing instanceof Tunnel2 ? ((Tunnel2) existing).isActive() : existing instanceof StreamController && ((StreamController) existing).isActive();
                msg("Tunnel '" + tunnel_name + " already exists: active=" + active);
            } else {
                String password = this.prefs.getProperty("password", "");
                // A non-blank password pref is decrypted before variables are replaced in it.
                if (password.trim().equals("") == false) {
                    password = Common.encryptDecrypt(password, false);
                }
                password = this.replace_vars_line(password, (Properties) items.elementAt(0), this.info);
                String username = this.replace_vars_line(this.prefs.getProperty("username", ""), (Properties) items.elementAt(0), this.info);
                String dest_url = this.replace_vars_line(this.prefs.getProperty("destUrl"), (Properties) items.elementAt(0), this.info);
                c = Common.getClient(dest_url, "QualaLor7", this.clientLogIn);
                VRL vrl = new VRL(dest_url);
                this.setClientConfig(this.prefs, c, vrl);
                // S3 clients get the parent of the url path as the third login argument, and other
                // clients get an empty string.
                if (c instanceof S3CrushClient) {
                    c.login(username, password, Common.all_but_last(vrl.getPath()));
                } else {
                    c.login(username, password, "");
                }
                msg("Starting tunnel:" + tunnel_name);
                Tunnel2 t = new Tunnel2(dest_url, username, password, false);
                // The session token from the client login is handed to the tunnel.
                t.setAuth(c.getConfig("crushAuth", ""));
                Properties serverTunnel = t.getTunnelItem(tunnel_name);
                // Without a server definition for this name, nothing is started, and the catch
                // block logs the client out.
                if (serverTunnel == null || serverTunnel.size() == 0) {
                    throw new Exception("Tunnel '" + tunnel_name + "' not found!");
                }
                StreamController streamController = null;
                // A tunnel3 definition is run by a StreamController, and the Tunnel2 is marked
                // inactive so that doTunnelWait's checks follow the StreamController. Otherwise
                // the Tunnel2 runs itself. In both cases the running object is registered under
                // the name, where a later STOP task sharing this info can find it.
                if (serverTunnel.getProperty("tunnel_version", "tunnel2").equalsIgnoreCase("tunnel3")) {
                    t.setActive(false);
                    streamController = new StreamController(dest_url, username, password, null);
                    streamController.setTunnel(serverTunnel);
                    streamController.setAuth(c.getConfig("crushAuth", ""));
                    streamController.startThreads();
                    this.info.put(tunnel_name, streamController);
                    msg("Tunnel3 started:" + tunnel_name);
                } else {
                    t.setTunnel(serverTunnel);
                    t.startThreads();
                    this.info.put(tunnel_name, t);
                    msg("Tunnel2 started:" + tunnel_name);
                }
                
                // Copies captured by the worker runnable, which outlives run; the client is not
                // logged out here because doTunnelWait does that.
                final String tunnel_name2 = tunnel_name;
                final StreamController sc = streamController;
                final GenericClient c2 = c;
                Worker.startWorker(new Runnable() {
                    public void run() {
                        doTunnelWait(t, sc, tunnel_name2, c2);
                    }
                });
                
                // Stats are recorded only when a tunnel is started.
                this.addStat(item, true);
            }
        } catch (Exception e) {
            this.error = e;
            msg(e);
            log(false, e.toString(), null);
            if (lastItem != null && newItems.indexOf(lastItem) < 0)
                newItems.addElement(lastItem);
            // A client logged in for a tunnel that did not start is logged out here.
            try {
                if (c != null) {
                    c.logout();
                }
            } catch (Exception e2) {
            }
        }
        
        // Keeps the placeholder from reaching the following tasks.
        if (fake_item != null)
            newItems.remove(fake_item);
    }
    
    /**
     * Runs on the worker thread for the life of a started tunnel. The 10 second wait comes before
     * the first activity check, because the loop ends as soon as neither tunnel reports active.
     */
    public void doTunnelWait(Tunnel2 t, StreamController sc, String tunnel_name, GenericClient c) {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e1) {
        }
        
        // Polls once a second while the tracker is still among JobBroker's running tasks, either
        // tunnel is active, and the lowercased status appears in the list active, running, paused.
        // When any of these stops holding, the tunnel is shut down.
        while (JobBroker.indexOfRunningTask(this.tracker) >= 0 && (t.isActive() == true || sc != null && sc.isActive()) && "active,running,paused".indexOf(this.tracker.getProperty("status").toLowerCase()) >= 0) {
            try {
                Thread.sleep(1000);
                // Tunnel2 reports its send and get counts, while a StreamController's info lines
                // have <br> turned into CRLF; a failed report is ignored and polling continues.
                if (t.isActive()) {
                    msg("(Tunnel is Active: Out=" + t.getSends() + ", In=" + t.getGets() + ")");
                } else if (sc.isActive()) {
                    msg(Common.replace_str(GUI.getInfoLines(sc), "<br>", "\r\n"));
                }
            } catch (Exception e) {
            }
        }
        
        msg("Stopping tunnel:" + tunnel_name + ": active=" + (t.isActive() == true || sc != null && sc.isActive()) + " Task status:" + this.tracker.getProperty("status"));
        
        // Each shutdown step has its own try block, so a failure in one does not skip the others
        // or the unregistering.
        try {
            if (t.isActive() == true) {
                t.stopThisTunnel();
            }
        } catch (Exception e1) {
        }
        try {
            if (sc != null) {
                sc.startStopTunnel(false);
            }
        } catch (Exception e1) {
        }
        try {
            c.logout();
        } catch (Exception e) {
        }
        // Unregistering frees the name, so a later task can start a tunnel under it again.
        this.info.remove(tunnel_name);
    }
}
