// Stand-in for the host's Kafka producer: sends messages with kafka-clients, settings from kafka_config_data.
package com.crushftp.job.utils;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class CrushFTPKafkaProducer {
	Properties config;
	KafkaProducer producer;

	/** Parses the producer settings (properties text in kafka_config_data) into kafka_connection_config. */
	public static void loadConfig(Properties p) throws Exception {
		Properties config = new Properties();
		config.load(new ByteArrayInputStream(p.getProperty("kafka_config_data", "").getBytes("UTF8")));
		p.put("kafka_connection_config", config);
	}

	public CrushFTPKafkaProducer(Properties prefs, Object task_tools) throws Exception {
		config = new Properties();
		config.putAll((Properties) prefs.get("kafka_connection_config"));
		config.remove("kafka_topic_name");
		config.put("key.serializer", StringSerializer.class.getName());
		config.put("value.serializer", ByteArraySerializer.class.getName());
	}

	/** Asks the broker for its cluster, so a broker that is down fails here with the reason. */
	public void testConnection() throws Exception {
		try (Admin admin = Admin.create(config)) {
			admin.describeCluster(new DescribeClusterOptions().timeoutMs(Integer.parseInt(config.getProperty("request.timeout.ms", "30000")))).nodes().get();
		} catch (ExecutionException e) {
			throw new Exception("Kafka broker " + config.getProperty("bootstrap.servers") + " not reachable: " + e.getCause(), e.getCause());
		}
	}

	public void sendData(String topic, String key, byte[] data) throws Exception {
		if (producer == null)
			producer = new KafkaProducer(config);
		producer.send(new ProducerRecord(topic, key, data)).get();
	}

	public void close() throws Exception {
		if (producer != null)
			producer.close();
	}
}
