/*
 * Sends job items to a Kafka topic through CrushFTPKafkaProducer, either as one templated message
 * per run or by streaming each matching file's bytes as a series of keyed messages. run loads the
 * connection config into prefs, logs it with passwords masked, resolves the topic name against the
 * first item and tests the connection. It then walks the items, filtering them by sourceFilter.
 * Items that are handled are appended to newItems, and the producer is closed in a finally block
 * once it has been built. On any exception the error is stored, its cause chain is logged and the
 * last item touched is passed on.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.job.utils.CrushFTPKafkaProducer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class KafkaTask extends Task {
    public KafkaTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Runs the task synchronously on the caller's thread and always returns null.
     */
    public Task go() {
        run();
        return null;
    }

    @Override
    public void run() {
        try {

            try {
                // A failure to set the class loader is only logged, and processing continues.
                Thread.currentThread().setContextClassLoader(Common.common_classLoader);
            } catch (Exception e) {
                msg(e);
            }

            Properties fake_item = null;
            // With no input items, a placeholder item is added to the shared items vector, so that
            // items.get(0) exists for resolving the topic name and the loop runs once.
            if (items.size() == 0) {
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }

            msg("Starting kafka processing...");

            msg("Loading kafka config...");
            Properties props = new Properties();

            // Load the Kafka producer properties into prefs
            CrushFTPKafkaProducer.loadConfig(prefs);
            // props is the Properties object that loadConfig stored in prefs, so later puts on it
            // are visible through prefs as well.
            props = (Properties) prefs.get("kafka_connection_config");

            msg("Initializing Kafka producer...");

            // Log the Kafka properties with passwords masked
            msg("KafkaTask: Kafka properties:");
            for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
                String k = keys.nextElement().toString();
                String v = props.getProperty(k);
                // For sasl.jaas.config, everything from "password=" onward is replaced, so
                // ...password="abc"; is logged as ...password=****". Any other key whose name
                // contains "password" in any case is logged fully masked.
                if (k.equals("sasl.jaas.config") && v.contains("password=")) {
                    v = v.substring(0, v.indexOf("password=")) + "password=****\"";
                } else if (k.toLowerCase().contains("password")) {
                    v = "****";
                }
                msg("Kafka Config -> " + k + " = " + v);
            }

            // The topic is resolved once, against the first item, and then used for every item; it
            // defaults to "test".
            String topic_name = replace_vars_line(prefs.getProperty("kafka_topic_name", "test"), (Properties) items.get(0), info);
            props.put("kafka_topic_name", topic_name);
            msg("Kafka Config -> kafka_topic_name = " + topic_name);

            msg("Kafka Config -> kafka_costum_topic = " + prefs.getProperty("kafka_costum_topic", "false"));

            CrushFTPKafkaProducer producer_helper = new CrushFTPKafkaProducer(prefs, getTaskTools());

            try {
                // The connection is tested before any item is touched; a failure here goes to the
                // outer catch after the producer is closed.
                producer_helper.testConnection();

                msg("Processing items with kafka...");

                // Process the items
                for (int x = 0; x < items.size(); x++) {
                    Start.checkStatus(tracker,this);
                    Properties item = (Properties) items.elementAt(x);
                    // lastItem is recorded so the error path can pass on the item in progress.
                    lastItem = item;

                    String url = item.getProperty("url");
                    String sourceFilter = replace_vars_line(prefs.getProperty("sourceFilter"), item, info);
                    // Only items whose decoded URL matches the decoded filter are handled; the
                    // others are neither sent nor added to newItems.
                    if (Common.do_search(Common.url_decode(sourceFilter), Common.url_decode(url), false, 0)) {
                        Start.checkStatus(tracker,this);
                        VRL vrl = new VRL(url);

                        // In custom-topic mode one message is sent, for the first matching item,
                        // with a key and body built from templates and encoded as UTF-8. The whole
                        // items vector then becomes newItems and the loop stops.
                        boolean costum_topic = prefs.getProperty("kafka_costum_topic", "false").equals("true");
                        if (costum_topic) {
                            msg("KafkaTask one item only...");
                            // Send the data to the Kafka topic
                            producer_helper.sendData(
                                    topic_name,
                                    replace_vars_line(prefs.getProperty("kafka_message_key", ""), item, info),
                                    replace_vars_line(prefs.getProperty("kafka_topic_message", ""), item, info).getBytes("UTF8"));
                            newItems = items;
                            break;
                        }

                        // Paths ending in "/" are skipped and not added to newItems.
                        if (!vrl.getPath().endsWith("/")) {

                            msg("KafkaTask item :" + vrl.safe());
                            GenericClient.copyConnectionItems(item);
                            GenericClient c = getClient(vrl, prefs, item);
                            Start.checkStatus(tracker,this);
                            InputStream in = null;
                            try {
                                in = c.download(vrl.getPath(), 0, -1, true);

                                // Each non-empty read becomes one message keyed by its sequence
                                // number. A 150000-byte file read in full buffers gives keys 0, 1
                                // and 2 carrying 65535, 65535 and 18930 bytes.
                                byte[] b = new byte[65535];
                                int bytesRead = 0;
                                int count = 0;
                                // The loop ends when read returns -1; a zero-length read sends
                                // nothing and does not advance count.
                                while (bytesRead >= 0) {
                                    Start.checkStatus(tracker,this);
                                    bytesRead = in.read(b);
                                    if (bytesRead > 0) {
                                        producer_helper.sendData(
                                                topic_name,
                                                count + "",
                                                Arrays.copyOf(b, bytesRead));
                                        count++;
                                    }
                                }
                            } catch (Exception e) {
                                // An exception whose text contains "exists" in any case is
                                // swallowed, and the item still counts as a success. Any other
                                // exception is rethrown after the finally block runs.
                                if (("" + e).toLowerCase().indexOf("exists") < 0) {
                                    throw e;
                                }
                            } finally {
                                // The stream is closed and the client logged out on failure too.
                                if (in != null) {
                                    in.close();
                                }
                                c.logout();
                            }

                            log(true, "true", item);
                            addStat(item, true);

                            newItems.add(item);
                            // With process_first set to true, processing stops after the first
                            // file is sent.
                            if (prefs.getProperty("process_first", "false").equals("true")) {
                                break;
                            }
                        }
                    }
                }

                msg("Finished processing items with kafka...");

            } finally {
                producer_helper.close();
            }





        } catch (Exception ex) {
            this.error = ex;
            String errorString = "" + ex;
            // Up to four levels of the cause chain are logged. A cause that is not an Exception
            // makes the cast fail, and that failure is itself logged.
            if (this.error.getCause() != null) {
                try {
                    Exception e2 = (Exception) this.error.getCause();
                    for (int xxx = 0; xxx < 4; xxx++) {
                        msg(e2);
                        if (e2.getCause() == null) {
                            break;
                        } else {
                            e2 = (Exception) e2.getCause();
                        }
                    }
                } catch (Exception e) {
                    msg(e);
                }
            }
            drainLog(true);
            msg(ex);
            msg(errorString);

            // The failure is logged without an item.
            log(false, "" + ex, null);
            // The item being worked on when the error happened is passed on once, not added again
            // if it was already there; none when the failure came before the first item.
            if (lastItem != null && newItems.indexOf(lastItem) < 0) {
                newItems.addElement(lastItem);
            }
        }
    }
}
