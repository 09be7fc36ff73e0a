/*
 * Keeps one process-wide cache of Kafka consumers, keyed by a name built from subject, tag and
 * cluster name, and creates each consumer lazily under a lock on that map. startPushConsumer uses
 * its key as the group id, creates the consumer once and passes it to the callback. getConsumer
 * adds the destination index to the key, so consumers for different indexes share one group id,
 * and it returns the cached instance. clearConnResources closes every cached consumer and empties
 * the map, so later calls build new consumers.
 */
package com.ai.aif.msgframe.consumer.mq.kafka.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka消费者资源管理类
 *
 */
public class KafkaResources {
	private static final Logger LOG = LoggerFactory.getLogger(KafkaResources.class);
	/**
	 * Holds consumers from both creation paths: keys from startPushConsumer end in "_GROUP", keys
	 * from getConsumer end in "_GROUP_" plus the index.
	 */
	private volatile ConcurrentMap<String, KafkaConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<String, KafkaConsumer>();

	/**
	 * The holder class is initialised on the first call only, and class initialisation gives every
	 * caller the same instance without explicit locking.
	 */
	public static final KafkaResources getInstance() {
		return LazyHolder.INSTANCE;
	}

	private static class LazyHolder {
		private static final KafkaResources INSTANCE = new KafkaResources();
	}
	
	public void startPushConsumer(KafkaConsumerModel model,String tags, ISubscribeCallBack<KafkaConsumer> callBack) {
		// Example: subject "order", tags "*", cluster "c1" gives "CONSUMER_ORDER_ALL_C1_GROUP",
		// which also becomes the group id; null tags would throw a NullPointerException here.
		String key = "CONSUMER" + "_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase()
				+ "_" + model.getClusterName().toUpperCase() + "_" + "GROUP";
		// The first check skips the lock when the consumer exists, and the second check inside the
		// lock stops two threads from both creating a consumer for the same key.
		if (!PUSH_CONSUMER_MAP.containsKey(key)) {
			synchronized (PUSH_CONSUMER_MAP) {
				if (!PUSH_CONSUMER_MAP.containsKey(key)) {
					Properties props = new Properties();
					props.put("bootstrap.servers", model.getUrl());
					props.put("group.id", key);
					// Offsets are committed automatically every 3 seconds, and the broker drops
					// the member after 30 seconds without heartbeats.
					props.put("enable.auto.commit", "true");
					props.put("auto.commit.interval.ms", "3000");
					props.put("session.timeout.ms", "30000");
					// String keys and raw byte values, matching the KafkaConsumer<String, byte[]>
					// type created below.
					props.put("key.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
		            props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
					//支持ACL
					if ((!StringUtil.isBlank(model.getUser())
							&& !StringUtil.isBlank(model.getPassword())) && (!"admin".equalsIgnoreCase(model.getUser())
									&& !"admin".equalsIgnoreCase(model.getPassword()))) {
						// SASL PLAIN is set only when user and password are both non-blank and
						// neither equals "admin" ignoring case; otherwise the consumer connects
						// with no security settings.
						props.setProperty("sasl.mechanism", "PLAIN");
						props.setProperty("security.protocol", "SASL_PLAINTEXT");
						StringBuffer plainAcl = new StringBuffer();
						// Produces a single JAAS entry such as PlainLoginModule required
						// username="u" password="p"; with each value quoted by jaasQuote.
						plainAcl.append("org.apache.kafka.common.security.plain.PlainLoginModule required ")
								.append("username").append("=").append(jaasQuote(model.getUser())).append(" ")
								.append("password").append("=").append(jaasQuote(model.getPassword())).append(";");
						props.setProperty("sasl.jaas.config", plainAcl.toString());
					}
					KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(props);
					LOG.info("创建consumer :"  + props.getProperty("group.id"));
					PUSH_CONSUMER_MAP.put(key, consumer);
					// The callback runs while the map lock is held and only for a newly created
					// consumer, so a repeat call with the same key does not subscribe again.
					callBack.startSubscribe(consumer);
				}
			}
		}
	}
	
	public KafkaConsumer getConsumer(KafkaConsumerModel model) {
		int index = model.getDestinationInfo().getIndex();
		String groupName = "CONSUMER" + "_" + model.getSubject().toUpperCase() + "_" + model.getTag().replace("*", "ALL").toUpperCase()
				+ "_" + model.getClusterName().toUpperCase() + "_" + "GROUP";
		// Example: index 2 gives key "CONSUMER_ORDER_ALL_C1_GROUP_2", while group.id below stays
		// "CONSUMER_ORDER_ALL_C1_GROUP".
		String key = groupName + "_" + index;
		if (!PUSH_CONSUMER_MAP.containsKey(key)) {
			synchronized (PUSH_CONSUMER_MAP) {
				if (!PUSH_CONSUMER_MAP.containsKey(key)) {
					Properties props = new Properties();
					props.put("bootstrap.servers", model.getUrl());
					props.put("group.id", groupName);
					props.put("enable.auto.commit", "true");
					props.put("auto.commit.interval.ms", "3000");
					props.put("session.timeout.ms", "30000");
					props.put("key.deserializer","org.apache.kafka.common.serialization.StringDeserializer");
		            props.put("value.deserializer","org.apache.kafka.common.serialization.ByteArrayDeserializer");
					//支持ACL
					if ((!StringUtil.isBlank(model.getUser())
							&& !StringUtil.isBlank(model.getPassword())) && (!"admin".equalsIgnoreCase(model.getUser())
									&& !"admin".equalsIgnoreCase(model.getPassword()))) {
						props.setProperty("sasl.mechanism", "PLAIN");
						props.setProperty("security.protocol", "SASL_PLAINTEXT");
						StringBuffer plainAcl = new StringBuffer();
						plainAcl.append("org.apache.kafka.common.security.plain.PlainLoginModule required ")
								.append("username").append("=").append(jaasQuote(model.getUser())).append(" ")
								.append("password").append("=").append(jaasQuote(model.getPassword())).append(";");
						props.setProperty("sasl.jaas.config", plainAcl.toString());
					}
					KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(props);
					LOG.info("创建consumer :"  + props.getProperty("group.id"));
					PUSH_CONSUMER_MAP.put(key, consumer);
				}
			}
		}
		// Returns either the consumer just created or the one cached earlier for this key and
		// index.
		return PUSH_CONSUMER_MAP.get(key);
	}
	
	/**
	 * Quotes a login module option value, so that punctuation in it is read as part of the value.
	 */
	private static String jaasQuote(String value) {
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled; for example a"b becomes "a\"b". A null value throws a NullPointerException.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public boolean clearConnResources() throws MsgFrameClientException {
		// A failed close is logged and the loop moves on, so the remaining consumers are still
		// closed; the map is cleared and true is returned in every case.
		for (KafkaConsumer p : PUSH_CONSUMER_MAP.values()) {
			try {
				p.close();
			} catch (Exception e) {
				LOG.error("kafka消费者停止失败", e);
			}
			
		}
		PUSH_CONSUMER_MAP.clear();

		return true;
	}

}
