/*
 * Runs Kafka and JMS job steps end to end through JobRun against real brokers started inside the
 * test JVM. Both brokers start once per class with their data in a shared temp folder, and they
 * stop after the last test. Each test first points the job home at its own temp folder. Tests feed
 * file items into jobs, then read back what reached the brokers and check the tracker's status,
 * handed-on items and log. Kafka is read by a consumer that reads a partition directly, and JMS by
 * consumer steps that write messages to disk. main starts the same brokers by hand and prints
 * config text for them.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import jakarta.jms.JMSContext;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Kafka and JMS jobs against a one-node KRaft Kafka and an embedded Artemis, both on loopback. */
@Timeout(120)
class KafkaJmsJobsTest {
	/**
	 * Static, so one folder holds both brokers' data for the whole class.
	 */
	@TempDir
	static File brokers;
	/**
	 * A fresh folder per test, used as the job home and as the place files are made and stored.
	 */
	@TempDir
	File dir;
	static KafkaRaftServer kafka;
	static EmbeddedActiveMQ artemis;
	static int kafkaPort, jmsPort;

	/**
	 * Binding port 0 lets the OS pick a free port. The socket closes on return, so only the number
	 * is handed on, for a broker to bind later.
	 */
	static int port() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts both brokers with their data under d. */
	static void start(File d, int kPort, int jPort) throws Exception {
		kafkaPort = kPort;
		jmsPort = jPort;
		// KRaft needs a listener for the controller quorum apart from the client port.
		int controller = port();
		Properties s = new Properties();
		// One node acts as both broker and controller; the "1@" in the voters list must match
		// node.id.
		s.put("process.roles", "broker,controller");
		s.put("node.id", "1");
		s.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		s.put("listeners", "PLAINTEXT://127.0.0.1:" + kPort + ",CONTROLLER://127.0.0.1:" + controller);
		s.put("controller.listener.names", "CONTROLLER");
		s.put("log.dirs", d + "/kafka");
		// Internal topics default to three replicas, which a single broker cannot place, so they
		// are set to one.
		s.put("offsets.topic.replication.factor", "1");
		s.put("transaction.state.log.replication.factor", "1");
		s.put("transaction.state.log.min.isr", "1");
		// Short heartbeat and election times let the single node settle quickly at startup.
		s.put("broker.heartbeat.interval.ms", "200");
		s.put("controller.quorum.election.timeout.ms", "200");
		// StorageTool takes its config by file path, so the same settings are written out before
		// formatting.
		File f = new File(d, "server.properties");
		try (FileWriter w = new FileWriter(f)) {
			s.store(w, null);
		}
		// KRaft storage must be formatted with a cluster id before startup; a nonzero exit fails
		// the setup.
		assertEquals(0, StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", f.getPath() }, System.out));
		kafka = new KafkaRaftServer(KafkaConfig.fromProps(s), Time.SYSTEM);
		kafka.startup();
		ConfigurationImpl c = new ConfigurationImpl();
		// In-memory and without authentication, so clients connect with no credentials and nothing
		// outlives the run.
		c.setPersistenceEnabled(false);
		c.setSecurityEnabled(false);
		c.setBrokerInstance(new File(d, "artemis"));
		c.addAcceptorConfiguration("tcp", "tcp://127.0.0.1:" + jPort);
		artemis = new EmbeddedActiveMQ().setConfiguration(c).start();
	}

	@BeforeAll
	static void start() throws Exception {
		start(brokers, port(), port());
	}

	@AfterAll
	static void stop() throws Exception {
		// awaitShutdown blocks until the Kafka threads have ended, before Artemis is stopped.
		kafka.shutdown();
		kafka.awaitShutdown();
		artemis.stop();
	}

	/** Starts the brokers for RunJob runs: [kafka port] [jms port], 9092 and 61616 by default. */
	public static void main(String[] a) throws Exception {
		// This folder is not removed; its path is printed so the data can be found.
		File d = Files.createTempDirectory("brokers").toFile();
		start(d, a.length > 0 ? Integer.parseInt(a[0]) : 9092, a.length > 1 ? Integer.parseInt(a[1]) : 61616);
		System.out.println("kafka_config_data:\n" + kafkaConfig(kafkaPort) + "\njms_config_data:\n" + jndi(jmsPort, "jobs") + "\nrunning, data in " + d + "; Ctrl-C stops");
		// Keeps the JVM and both brokers alive until the process is killed.
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * Text in properties form, as the Kafka task's kafka_config_data expects. The short request
	 * timeout keeps requests to a broker that is down brief.
	 */
	static String kafkaConfig(int port) {
		return "bootstrap.servers=127.0.0.1:" + port + "\nrequest.timeout.ms=3000\n";
	}

	/**
	 * The dynamicQueues/ prefix makes Artemis JNDI resolve the queue by name without defining it
	 * first.
	 */
	static String jndi(int port, String queue) {
		return "java.naming.factory.initial=org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory\njava.naming.provider.url=tcp://127.0.0.1:" + port + "\njms.destination=dynamicQueues/" + queue + "\n";
	}

	@BeforeEach
	void setUp() {
		home(dir);
	}

	/** Every record of partition 0 of the topic. */
	static List<ConsumerRecord<String, byte[]>> topic(String topic) {
		// No group.id is set, because assign and seek below need no consumer group.
		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:" + kafkaPort);
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", ByteArrayDeserializer.class.getName());
		List<ConsumerRecord<String, byte[]>> out = new ArrayList<>();
		try (KafkaConsumer<String, byte[]> c = new KafkaConsumer<>(p)) {
			List<TopicPartition> tp = List.of(new TopicPartition(topic, 0));
			c.assign(tp);
			c.seekToBeginning(tp);
			// The end offset is taken once, so records written after this call are not waited for.
			long end = c.endOffsets(tp).get(tp.get(0));
			// Polls until the read position reaches that end; an empty topic returns at once with
			// no records.
			while (c.position(tp.get(0)) < end)
				c.poll(Duration.ofMillis(200)).forEach(out::add);
		}
		return out;
	}

	String read(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	/**
	 * 150000 characters, so with "one" in the same task it yields several chunks.
	 */
	static final String BIG = "0123456789".repeat(15000);

	@Test
	void kafkaJob() throws Exception {
		// c.log is kept out by the first step's *.txt filter, so only two items go on to the
		// second step.
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", BIG, "c.log", "left out");
		Properties files = task("Kafka", "files", "kafka_config_data", kafkaConfig(kafkaPort), "kafka_topic_name", "files_{name}", "sourceFilter", "*.txt");
		Properties note = task("Kafka", "note", "kafka_config_data", kafkaConfig(kafkaPort), "kafka_topic_name", "notes", "kafka_costum_topic", "true", "kafka_message_key", "{name}", "kafka_topic_message", "got {name}");
		Properties tracker = run(job("kafka", files, note), items);
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		// chunks of 65535 bytes keyed 0, 1, 2 per file, all to the topic named from the first item
		String keys = "", text = "";
		for (ConsumerRecord<String, byte[]> r : topic("files_a.txt")) {
			keys += r.key();
			text += new String(r.value());
		}
		// "one" fits in chunk 0. BIG splits into 65535 + 65535 + 18930 bytes, keyed 0, 1, 2, which
		// gives "0012".
		assertEquals("0012", keys);
		assertEquals("one" + BIG, text);
		assertEquals(2, out(tracker, "files").size());
		// one custom message for the first item, and every item passed on
		List<ConsumerRecord<String, byte[]>> notes = topic("notes");
		assertEquals(1, notes.size());
		assertEquals("a.txt", notes.get(0).key());
		assertEquals("got a.txt", new String(notes.get(0).value()));
		assertEquals(2, out(tracker, "note").size());
	}

	@Test
	void jmsJob() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one", "b.txt", BIG);
		// Producer steps send to the queue named in jms.destination; the consumer steps after them
		// drain that same queue.
		Properties send = task("JMS", "send", "jms_config_data", jndi(jmsPort, "files"), "jms_producer_mode", "true", "jms_send_file_message", "true");
		// The store path has {yyyy}, so files land under the current year, as the year computed
		// below expects.
		Properties take = task("JMS", "take", "jms_config_data", jndi(jmsPort, "files"), "jms_consumer_mode", "true", "jms_consumer_timeout", "500", "jms_consumer_max_message", "3", "jms_message_store_url", dir + "/got/{yyyy}", "jms_filename_pattern", "{name}");
		Properties custom = task("JMS", "custom", "jms_config_data", jndi(jmsPort, "notes"), "jms_producer_mode", "true", "jms_custom_message", "true", "jms_custom_message_text", "true", "jms_message", "hi {name}");
		Properties note = task("JMS", "note", "jms_config_data", jndi(jmsPort, "notes"), "jms_consumer_mode", "true", "jms_consumer_timeout", "500", "jms_consumer_max_message", "1", "jms_message_store_url", "file://" + dir + "/notes/", "jms_filename_pattern", "{JMSMessageID}.txt");
		Properties tracker = run(job("jms", send, take, custom, note), items);
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		assertEquals(2, out(tracker, "send").size());
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
		assertEquals("one", read("got/" + year + "/a.txt"));
		assertEquals(BIG, read("got/" + year + "/b.txt"));
		Vector got = out(tracker, "take");
		assertEquals(2, got.size());
		// The handed-on items point at the stored files, not at the source files.
		assertTrue(((Properties) got.elementAt(1)).getProperty("url").endsWith("/got/" + year + "/b.txt"));
		File[] notes = new File(dir, "notes").listFiles();
		assertEquals(1, notes.length);
		assertEquals("hi a.txt", Files.readString(notes[0].toPath()));
	}

	@Test
	void brokersDownAndLateMessages() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one");
		// a broker that is down fails the step with its reason in the log, and no null item is passed on
		int closed = port();
		Properties tracker = run(job("down", task("Kafka", "kafka", "kafka_config_data", kafkaConfig(closed), "kafka_topic_name", "x")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Kafka broker 127.0.0.1:" + closed + " not reachable"), log(tracker));
		assertFalse(out(tracker, "kafka").contains(null));
		tracker = run(job("down", task("JMS", "jms", "jms_config_data", jndi(closed, "x"), "jms_producer_mode", "true", "jms_send_file_message", "true")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		// The failure is matched by the error code that the Artemis client reports.
		assertTrue(log(tracker).contains("AMQ219007"), log(tracker));
		assertFalse(out(tracker, "jms").contains(null));
		// each poll waits up to the timeout, and a message that comes after an empty poll is still stored
		try (JMSContext c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + jmsPort).createContext()) {
			// A delivery delay of 3000 ms means the first 1500 ms consumer wait below ends empty,
			// so late.txt is only written if the consumer keeps waiting after that.
			c.createProducer().setDeliveryDelay(3000).send(c.createQueue("late"), "late news");
		}
		tracker = run(job("late", task("JMS", "take", "jms_config_data", jndi(jmsPort, "late"), "jms_consumer_mode", "true", "jms_consumer_timeout", "1500", "jms_consumer_max_message", "3", "jms_message_store_url", dir + "/late/", "jms_filename_pattern", "late.txt")), items);
		assertEquals("completed", tracker.getProperty("status"), "" + tracker.get("errors"));
		assertEquals("late news", read("late/late.txt"));
	}
}
