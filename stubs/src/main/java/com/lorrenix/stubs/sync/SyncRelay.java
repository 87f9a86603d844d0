/*
 * Stand-in only, not part of the product: the relay of the stand-in sync server (SyncServer),
 * which replaces the LorreNix sync server during development and tests. It speaks the protocol of
 * the client's SyncConnector, JmsMessageSender and JmsMessageReceiver.
 */
package com.lorrenix.stubs.sync;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.message.SyncUtil;
import com.lorrenix.stubs.login.UserStore;

/**
 * Consumes what the clients send to the queue {@value #QUEUE} and answers on the user's topic
 * ({@value #TOPIC_PREFIX}.&lt;username&gt;, SyncUtil.getCustomDestinationName). All properties are
 * strings, as the client sets them.
 * <ul>
 * <li>SYNC from a user who has not paid: dropped, and the STATUS below tells the client.</li>
 * <li>SYNC from a paid user: taken when {@value #PROP_REVISION_MIN} is the user's head + 1; the
 * head becomes its {@value #PROP_REVISION}, the container is kept and published unchanged (same
 * body and properties) to the topic, where the echo confirms it to its sender and is the other
 * devices' input. A snapshot of the state at the head (revisions 1 to the head, with
 * {@value #PROP_PREVIOUS_CLIENT}, which a client sends after a SNAPSHOT_REQUEST; a device's first
 * container has no previous client) is echoed to its sender alone, which confirms it, and is
 * neither kept nor passed on. Any other container is dropped.</li>
 * <li>STATUSREQUEST: answered on the topic with {@value #PROP_COMMAND}=STATUS,
 * {@value #PROP_SYNC_ACTIVE} (the user's paid flag in the sign-in server's UserStore),
 * {@value #PROP_SERVER_VERSION} {@value #SERVER_VERSION}, {@value #PROP_REVISION} (the head) and
 * {@value #PROP_TARGET} (the asking client's {@value #PROP_CLIENT}).</li>
 * <li>A client that is behind (its {@value #PROP_CONFIRMED} below the head) when it asks for the
 * status or sends a container that is dropped gets the kept containers above its confirmed
 * revision again, targeted at it with {@value #PROP_TARGET}.</li>
 * </ul>
 * Messages arrive one at a time on the session's thread.
 */
public class SyncRelay implements MessageListener {
	private static final Logger log = Logger.getLogger(SyncRelay.class.getName());

	/** The queue the client's SyncEngine gives its JmsMessageSender. */
	public static final String QUEUE = "LorreNix.Sync.Queue";
	/** The topic prefix the client's SyncEngine gives its JmsMessageReceiver. */
	public static final String TOPIC_PREFIX = "LorreNix.Sync.Topic";
	/** The protocol version this server answers; the client stops syncing above 17. */
	public static final int SERVER_VERSION = 17;

	public static final String PROP_CNAME = "tgtcname";
	public static final String PROP_COMMAND = "tgtcommand";
	public static final String PROP_CLIENT = "tgtclient";
	public static final String PROP_REVISION = "tgtrevision";
	public static final String PROP_REVISION_MIN = "tgtrevisionmin";
	public static final String PROP_CONFIRMED = "tgtconfirmedrevision";
	public static final String PROP_PREVIOUS_CLIENT = "tgtpreviousclient";
	public static final String PROP_SYNC_ACTIVE = "tgtsyncactive";
	public static final String PROP_SERVER_VERSION = "tgtserverversion";
	public static final String PROP_TARGET = "tgttarget";

	private final UserStore users;
	private final SyncStore store;
	private Session session;
	private MessageProducer producer;

	public SyncRelay(UserStore users, SyncStore store) {
		this.users = users;
		this.store = store;
	}

	/**
	 * Starts consuming the queue on the given (not yet started) connection.
	 */
	public void start(Connection connection) throws JMSException {
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(null);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		session.createConsumer(session.createQueue(QUEUE)).setMessageListener(this);
		connection.start();
	}

	public void onMessage(Message message) {
		try {
			String cname = message.getStringProperty(PROP_CNAME);
			String command = message.getStringProperty(PROP_COMMAND);
			if (cname == null || command == null) {
				log.warning("Dropped a message without " + PROP_CNAME + " or " + PROP_COMMAND + ": " + message);
			} else if (SyncCommand.SYNC.name().equals(command)) {
				sync(cname, message);
			} else if (SyncCommand.STATUSREQUEST.name().equals(command)) {
				status(cname, message);
			} else {
				log.warning("Dropped " + command + " from " + cname + ": not served here");
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to relay " + message, e);
		}
	}

	private void sync(String cname, Message message) throws JMSException, IOException {
		long head = store.getHead(cname);
		long min = Long.parseLong(message.getStringProperty(PROP_REVISION_MIN));
		long revision = Long.parseLong(message.getStringProperty(PROP_REVISION));
		if (!users.isPaid(cname)) {
			log.info("Dropped SYNC " + min + "-" + revision + " of " + cname + ": no paid sync");
			sendStatus(cname, message.getStringProperty(PROP_CLIENT), head);
			return;
		}
		if (min == 1 && revision == head && message.getStringProperty(PROP_PREVIOUS_CLIENT) != null) {
			ObjectMessage echo = copy(message);
			echo.setStringProperty(PROP_TARGET, message.getStringProperty(PROP_CLIENT));
			producer.send(topic(cname), echo);
			log.info("Confirmed snapshot 1-" + revision + " of " + cname + " to " + message.getStringProperty(PROP_CLIENT));
			return;
		}
		if (min != head + 1 || !(message instanceof ObjectMessage)
				|| !(((ObjectMessage) message).getObject() instanceof String)) {
			log.info("Dropped SYNC " + min + "-" + revision + " of " + cname + " from "
					+ message.getStringProperty(PROP_CLIENT) + ": head is " + head);
			replayIfBehind(cname, message, head);
			return;
		}
		store.add(cname, revision, (String) ((ObjectMessage) message).getObject(), getProperties(message));
		producer.send(topic(cname), copy(message));
		log.info("Took SYNC " + min + "-" + revision + " of " + cname + " from " + message.getStringProperty(PROP_CLIENT));
	}

	/**
	 * A new message with the same body and properties.
	 */
	private ObjectMessage copy(Message message) throws JMSException {
		ObjectMessage copy = session.createObjectMessage(((ObjectMessage) message).getObject());
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			copy.setObjectProperty(name, message.getObjectProperty(name));
		}
		return copy;
	}

	private void status(String cname, Message message) throws JMSException {
		long head = store.getHead(cname);
		replayIfBehind(cname, message, head);
		sendStatus(cname, message.getStringProperty(PROP_CLIENT), head);
	}

	private void sendStatus(String cname, String client, long head) throws JMSException {
		Message answer = session.createObjectMessage();
		answer.setStringProperty(PROP_COMMAND, SyncCommand.STATUS.name());
		answer.setStringProperty(PROP_SYNC_ACTIVE, String.valueOf(users.isPaid(cname)));
		answer.setStringProperty(PROP_SERVER_VERSION, String.valueOf(SERVER_VERSION));
		answer.setStringProperty(PROP_REVISION, String.valueOf(head));
		answer.setStringProperty(PROP_TARGET, client);
		producer.send(topic(cname), answer);
		log.info("STATUS to " + cname + " at " + client + ": revision " + head + ", active " + users.isPaid(cname));
	}

	/**
	 * Sends the kept containers above the client's confirmed revision again, targeted at it, when
	 * that revision is below the head.
	 */
	private void replayIfBehind(String cname, Message message, long head) throws JMSException {
		String confirmed = message.getStringProperty(PROP_CONFIRMED);
		String client = message.getStringProperty(PROP_CLIENT);
		if (confirmed == null || client == null || Long.parseLong(confirmed) >= head) {
			return;
		}
		int count = 0;
		for (SyncStore.Container container : store.getAfter(cname, Long.parseLong(confirmed))) {
			ObjectMessage copy = session.createObjectMessage(container.getBody());
			for (Map.Entry<String, String> property : container.getProperties().entrySet()) {
				copy.setStringProperty(property.getKey(), property.getValue());
			}
			copy.setStringProperty(PROP_TARGET, client);
			producer.send(topic(cname), copy);
			count++;
		}
		log.info("Replayed " + count + " containers above " + confirmed + " to " + cname + " at " + client);
	}

	private Topic topic(String cname) throws JMSException {
		return session.createTopic(SyncUtil.getCustomDestinationName(TOPIC_PREFIX, cname));
	}

	private static Map<String, String> getProperties(Message message) throws JMSException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			properties.put(name, message.getStringProperty(name));
		}
		return properties;
	}
}
