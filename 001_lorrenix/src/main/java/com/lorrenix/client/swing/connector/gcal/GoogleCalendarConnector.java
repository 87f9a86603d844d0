/*
 * Synchronizes with a Google Calendar feed through the gdata CalendarService, logging in before
 * each send or receive. receive builds an incoming SYNC transaction from all entities a
 * GoogleConnectorReader returns. send hands each transaction's entities to a GoogleConnectorWriter
 * until one fails. Both are throttled by next-send and next-receive times kept in the base class
 * and serialized by synchronizing on the connector. mappedIds maps entity ids to urls that
 * getUrlForEntity falls back on when the database has no eID property for a task.
 */
package com.lorrenix.client.swing.connector.gcal;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.Link;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.connector.AbstractExternalConnector;
import com.lorrenix.client.swing.connector.ConnectorException;
import com.lorrenix.core.domain.TaskConnectionProperty;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.sync.message.SyncException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connector for google calendar. Uses {@link GoogleConnectorReader} and {@link GoogleConnectorWriter}.
 * 
 */
public class GoogleCalendarConnector extends AbstractExternalConnector {

	public static final boolean ENABLED = false;
	
	/**
	 * Five minutes in milliseconds, applied after each receive and after a login that cannot reach
	 * the login URI.
	 */
	private static final int NEXT_RECEIVE_TIME = 5 * 60 * 1000;

	private static final Log log = LogFactory.getLog(GoogleCalendarConnector.class);

	/**
	 * Prefix of the unique id. The id is GCAL2- followed by the http feed string from
	 * getFeedString, in which an "@" in the user name is encoded as %40.
	 */
	public static final String GCAL = "GCAL2-";
	
	/**
	 * Orders entries by the href of their self link, with null entries placed first. As a result,
	 * getAllEntries' order depends only on the entries, not on how the feed paged them.
	 */
	private class CalendarEventEntryComparator implements Comparator<CalendarEventEntry>{ 
		
		public int compare(CalendarEventEntry o1, CalendarEventEntry o2) {
			if(o1==null) return -1;
			if(o2==null) return 1;
			return o1.getSelfLink().getHref().compareTo(o2.getSelfLink().getHref());
		}
		
    }

	/**
	 * Key of password property for passing into constructor.
	 */
	public static final String PASSWORD = "password";

	/**
	 * Key of username property for passing into constructor.
	 */
	public static final String USERNAME = "username";

	public static final String DAYS_BEFORE = "daysBefore";

	public static final String DAYS_AFTER = "daysAfter";

	public static final String POLL_INTERVAL = "pollInterval";

	/**
	 * Shared by login and every feed fetch; setUserCredentials on it authenticates the later
	 * getFeed calls.
	 */
	CalendarService service = new CalendarService("LorreNix-GoogleCalendar-Connector");

	private final HashMap<String, String> mappedIds = new HashMap<String, String>();

	/**
	 * Starts false and is exposed through getInteracting; this class itself never changes it.
	 */
	private final AtomicBoolean readWriteSemaphore = new AtomicBoolean(false);

	public static String generateUniqueId(String username) {
		return GoogleCalendarConnector.GCAL + getFeedString(username);
	}

	public String generateUniqueId(){
		return generateUniqueId(getUsername());
	}

	public boolean isNewMessageComesToConfirm() {
		return false;
	}

	public boolean isSendOnlyWhenQuiet() {
		return true;
	}

	/**
	 * (Re-)login.
	 */
	public boolean login() throws ConnectorException {
		// Credentials are read from the connection properties on every call, so a changed username
		// or password is used at the next login. When the message shows the login URI could not be
		// reached, the next send is deferred two minutes and the next receive five, and false is
		// returned instead of throwing. Every other failure becomes a ConnectorException.
		try {
			service.setUserCredentials(getUsername(), getPassword());
			return true;
		} catch (AuthenticationException e) {
			if (e.getMessage().startsWith("Error connecting with login URI")) {
				setNextSendTime(2 * 60 * 1000);
				setNextReceiveTime(NEXT_RECEIVE_TIME);
				return false;
			}
			throw new ConnectorException(e);
		}catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	private static void trustAllHttpsCertificates() {
		TrustManager[] trustManagers = new TrustManager[] { new FakeX509TrustManager() };
		SSLContext context;
		try {
			context = SSLContext.getInstance("SSL");
			context.init(null, trustManagers, new SecureRandom());
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException(gse.getMessage());
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	public static class FakeX509TrustManager implements X509TrustManager {

		/**
		 * Creates a new instance of FakeX509TrustManager
		 */
		public FakeX509TrustManager() {
		}

		private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};

		public boolean isClientTrusted(X509Certificate[] chain) {
			return true;
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return true;
		}

		public X509Certificate[] getAcceptedIssuers() {
			return acceptedIssuers;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

	}

	/**
	 * Returns null while the receive time set in the base class has not come. The finally block
	 * pushes the next receive five minutes out whether the read succeeded, found nothing or
	 * failed.
	 */
	public SyncTransaction receive() throws SyncException {
		if (System.currentTimeMillis() < whenReadyToReceive())
			return null;
		synchronized (this) {
			//only one simultaneous snd or rcv
			try {
				return createTransaction();
			} catch (Exception e) {
				log.error(e, e);
				throw new SyncException(e);
			}finally{
				setNextReceiveTime(NEXT_RECEIVE_TIME);
			}
		}
	}

	/**
	 * Returns false without sending when the send time has not come or login fails. After an
	 * attempt, the next send waits 30 seconds on success and 60 seconds on a failed transaction or
	 * an exception. SyncExceptions are rethrown as they are; other exceptions are wrapped.
	 */
	public boolean send(Collection<SyncTransaction> trs) throws SyncException {
		if (System.currentTimeMillis() < whenReadyToSend())
			return false;
		synchronized (this) {
			if (!login())
				return false;
			try{
				boolean ok = sendTransactions(trs);
				setNextSendTime(ok?30 * 1000:60 * 1000);
				return ok;
			} catch (SyncException e) {
				log.error(e, e);
				setNextSendTime(60 * 1000);
				throw e;
			} catch (Exception e) {
				log.error(e, e);
				setNextSendTime(60 * 1000);
				throw new SyncException(e);
			}
		}
	}

	/**
	 * Sends transactions in iteration order with one writer and stops at the first one the writer
	 * rejects. For three transactions where the second fails, the third is skipped and false is
	 * returned. An empty collection returns true.
	 */
	private boolean sendTransactions(Collection<SyncTransaction> trs)
			throws ConnectorException, IOException, ServiceException {
		
		GoogleConnectorWriter writer = new GoogleConnectorWriter(this);

		boolean ok = true;
		for (SyncTransaction tr : trs) {
			List<SyncEntity> entities = tr.getEntities();
			log.info("Sending to GCal Connector for processing: "+tr);
			ok &= writer.send(entities);
			if(!ok) break;
		}
		return ok;
	
	}

	/**
	 * Returns null when login fails or the reader yields no entities, so receive only produces a
	 * transaction when there is something to sync.
	 */
	private SyncTransaction createTransaction() throws SyncException, ConnectorException
			 {
		if (!login())
			return null;

		GoogleConnectorReader reader = new GoogleConnectorReader(this);
		ArrayList<SyncEntity> entities = reader.getAllEntities();
		log.info("GCAL received entities: "+entities);
		
		if (entities != null && !entities.isEmpty()) {
			SyncTransaction st = createTransactionAndSetProperties();
			st.setEntities(entities);
			return st;
		}
		return null;
	}

	/**
	 * Revision and minimum revision are -1 and the state is INCOMING. The client uuid comes from
	 * the UI service's current client.
	 */
	private SyncTransaction createTransactionAndSetProperties() {
		SyncTransaction st = new SyncTransaction();
		st.setClientVersion(Configuration.CLIENT_VERSION);
		st.setMinRevision(-1);
		st.setRevision(-1);
		st.setCommand(SyncCommand.SYNC);
		st.setState(SyncTransactionState.INCOMING);
		st.setClient(LorreNix.getUIService().getClient().getUuid());
		return st;
	}

	private String getUsername() {
		return getConnectionProperties().getProperty(USERNAME);
	}

	private String getPassword() {
		return getConnectionProperties().getProperty(PASSWORD);
	}

	URL getAllFeedUrl() throws MalformedURLException {
		String uname = getConnectionProperties().getProperty(USERNAME);
		String url = getFeedString(uname);
		// Read over https; the http form stays in the identifier generateUniqueId stores.
		return new URL(url.replaceFirst("^http:", "https:"));
	}

	CalendarEventFeed getGCalFeed(URL url) throws IOException, ServiceException, MalformedURLException {
		return service.getFeed(url, CalendarEventFeed.class);
	}

	public HashMap<String, String> getMappedIds() {
		return mappedIds;
	}

	/**
	 * The user name is URL-encoded as UTF-8, so an "@" becomes %40.
	 */
	public static String getFeedString(String uname) {
		try {
			return "http://www.google.com/calendar/feeds/" + URLEncoder.encode(uname, "UTF-8")+ "/private/full";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int getBatchSize(){
		return 0;
	}

	public AtomicBoolean getInteracting() {
		return readWriteSemaphore;
	}

	/**
	 * Collects the entries of the given feed and then follows next links, fetching one page per
	 * step. It stops after a page without a next link, or after a page with no entries. The
	 * collected list is then sorted by self-link href. For pages of 25, 25 and 3 entries where
	 * only the first two have next links, 53 entries are returned.
	 */
	List<CalendarEventEntry> getAllEntries(CalendarEventFeed resultFeed) throws IOException, ServiceException, MalformedURLException{
		ArrayList<CalendarEventEntry> result = new ArrayList<CalendarEventEntry>();
		CalendarEventFeed gCalFeed = resultFeed;
		List<CalendarEventEntry> gCalEntries = null;
		do{
			gCalEntries = gCalFeed.getEntries();
			for(CalendarEventEntry entry:gCalEntries){
				result.add(entry);
			}
			Link nextLink = gCalFeed.getNextLink();
			if(nextLink==null) break;
			gCalFeed = getGCalFeed(new URL(nextLink.getHref()));
				
		}while(gCalEntries!=null && !gCalEntries.isEmpty());
		Collections.sort(result, new CalendarEventEntryComparator());
		return result;	
	}

	/**
	 * Prefers the eID property value stored in the database for the task; when one is found, the
	 * entity is dropped from mappedIds. Otherwise it falls back to mappedIds, which gives null if
	 * the id is absent there too, including when the query failed. Only the first property is used
	 * when several match.
	 */
	public String getUrlForEntity(String entityId) {
		List<TaskConnectionProperty> props = ConnectorDatabaseQueries.findTaskConnectionPropertyByTask(entityId, getIdentifier());
		ConnectorDatabaseQueries.logMappingErrors(props);
		if(props!=null && !props.isEmpty()){
			TaskConnectionProperty prop = props.get(0);
			if(prop != null){
				getMappedIds().remove(entityId);
				return prop.getValue();
			}
		}
		return getMappedIds().get(entityId);
	}

}
