/*
 * Stand-in only, not part of the product: a plain sync server in place of the LorreNix sync
 * server, for development and tests. An embedded ActiveMQ broker at the client's sync.url plus the
 * relay (SyncRelay) that keeps each user's revisions.
 */
package com.lorrenix.stubs.sync;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import com.lorrenix.stubs.login.UserStore;

/**
 * The broker listens on plain TCP at the URL given (tgt.properties sync.url is
 * {@value #DEFAULT_URL}, and the client connects with the scheme that names), keeps no messages
 * on disk and has no JMX. The relay reaches it in the same JVM over the vm transport. The paid
 * flag is read from the sign-in server's UserStore, so both stand-ins answer alike. The relay's
 * revisions and containers live in {@value #STORE_FILE} in the data folder.
 */
public class SyncServer {
	private static final Logger log = Logger.getLogger(SyncServer.class.getName());

	public static final String DEFAULT_URL = "tcp://127.0.0.1:61616";
	/** System property that sets the broker's URL, e.g. tcp://127.0.0.1:0 for any free port. */
	public static final String URL_PROPERTY = "lorrenix.stubs.sync.url";
	public static final String STORE_FILE = "sync-store.json";
	private static final String BROKER_NAME = "lorrenix-stub-sync";

	private final String url;
	private final SyncRelay relay;
	private final File brokerFolder;
	private BrokerService broker;
	private Connection connection;

	/**
	 * Reads the relay's store; call start() to serve.
	 */
	public SyncServer(String url, UserStore users, File dataFolder) throws IOException {
		this.url = url;
		this.brokerFolder = new File(dataFolder, "activemq-data");
		relay = new SyncRelay(users, new SyncStore(new File(dataFolder, STORE_FILE)));
	}

	/**
	 * Starts the broker at the URL and the relay.
	 */
	public void start() throws IOException {
		try {
			broker = new BrokerService();
			broker.setBrokerName(BROKER_NAME);
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.setUseShutdownHook(false);
			broker.setDataDirectoryFile(brokerFolder);
			broker.addConnector(url);
			broker.start();
			broker.waitUntilStarted();
			connection = new ActiveMQConnectionFactory("vm://" + BROKER_NAME + "?create=false").createConnection();
			relay.start(connection);
		} catch (Exception e) {
			throw new IOException("Cannot start the stand-in sync server at " + url, e);
		}
		log.info("Stand-in sync server at " + getUrl() + ": queue " + SyncRelay.QUEUE + ", topics "
				+ SyncRelay.TOPIC_PREFIX + ".<username>");
	}

	/**
	 * Stops the relay and the broker.
	 */
	public void stop() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			log.warning("Closing the relay: " + e);
		}
		try {
			if (broker != null) {
				broker.stop();
				broker.waitUntilStopped();
			}
		} catch (Exception e) {
			log.warning("Stopping the broker: " + e);
		}
	}

	/**
	 * The URL clients use as sync.url; after start it carries the port bound, also when 0 was
	 * asked for.
	 */
	public String getUrl() {
		try {
			if (broker != null && !broker.getTransportConnectors().isEmpty()) {
				URI given = new URI(url);
				return new URI(given.getScheme(), null, given.getHost(),
						broker.getTransportConnectors().get(0).getConnectUri().getPort(), null, null, null).toString();
			}
		} catch (Exception e) {
			log.warning("Reading the broker's URL: " + e);
		}
		return url;
	}
}
