/*
 * Holds proxy settings (none, HTTP or SOCKS, with host, port and optional credentials), converts
 * them to and from one preference string, and applies them to the running JVM. setConfString
 * parses what getConfString writes: the type name, then Base64-encoded fields joined by '_'.
 * setEnv pushes the current fields into JVM-wide system properties, the default Authenticator and
 * the ActiveMQ transport registry, so changes take effect only once it is called.
 */
package com.lorrenix.client.swing.view.preferences.model;

import com.lorrenix.client.swing.ProxyAuthenticator;
import com.lorrenix.client.swing.ProxyEnabledTransportFactory;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;

import org.apache.activemq.transport.TransportFactory;
import org.apache.commons.codec.binary.Base64;

public class NetworkSettings {

	public static enum TYPE {DEFAULT, HTTP, SOCKS};
	private TYPE confType = TYPE.DEFAULT;
	private String host = "";
	private Integer port = null;
	private String username = null;
	private String password = null;
	
	private TransportFactory TRANSPORT_FACTORY = new ProxyEnabledTransportFactory();
	
	public void setConfString(String value) {
	    if(value == null) return;
		// Field order is type name, host, port, username, password; an unknown type name makes
		// TYPE.valueOf throw IllegalArgumentException.
		String[] conf = value.split("_");
		this.confType = TYPE.valueOf(conf[0]);
		// For DEFAULT the previous host, port and credentials are left as they were.
		if(confType != TYPE.DEFAULT){
			if(conf.length >= 2)
				this.host = deescape(conf[1]);
			if(conf.length >= 3){
				// getConfString writes a null port as the text "null", so that text maps back to
				// null; any other non-numeric port throws NumberFormatException.
				if("null".equals(deescape(conf[2])))
					this.port = null;
				else
					this.port = Integer.valueOf(deescape(conf[2]));
			}
			// Fewer than five fields means no credentials were saved, so any earlier ones are
			// cleared.
			if(conf.length >= 5){
				this.username = deescape(conf[3]);
				this.password = deescape(conf[4]);
			} else {
				this.username = null;
				this.password = null;
			}
		}
	}
	
	public TYPE getType(){
		return confType;
	}

	public String getConfString(){
		String pref = this.confType.name();
		if(confType != TYPE.DEFAULT){
			pref += "_"+escape(this.getHost())+"_"+escape(this.getPort()+"");
			// Same test as hasAuth, so credentials are written exactly when they would be used;
			// e.g. HTTP on port 8080 with no user gives three fields.
			if(this.getUsername()!= null && this.getUsername().length()>0 && this.getPassword() != null)
				pref += "_"+escape(this.getUsername())+"_"+escape(this.getPassword());
		}
		return pref;
	}
	
	/*
	 * Base64 of the US-ASCII bytes, so the value never contains the '_' separator
	 */
	private String escape(String str){
		try {
			return new String(Base64.encodeBase64(str.getBytes("US-ASCII")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private String deescape(String str){
		byte[] in;
		try {
			in = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Rejects input with bytes outside the Base64 alphabet before decoding, instead of
		// decoding it silently.
		if(!Base64.isArrayByteBase64(in)){
			throw new RuntimeException("Input string for network settings is not base64! String:"+str);
		}
		return new String(Base64.decodeBase64(in));
	}
	
	public void setHost(String host){
		this.host = host;
	}
	public void setPort(Integer port){
		this.port = port;
	}
	
	public String getHost(){
		return host;
	}
	public Integer getPort(){
		return port;
	}
	
	public String getUsername(){
		return username;
	}

	public String getPassword(){
		return password;
	}
	
	public void setType(TYPE newType){
		this.confType = newType;
	}
	
	/**
	 * HTTP sets the same host and port for both http and https and clears the SOCKS pair, SOCKS
	 * does the reverse, and DEFAULT clears all six and removes the default Authenticator.
	 */
	public synchronized void setEnv(){
		if(this.confType == TYPE.HTTP){
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", this.port+"");
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", this.port+"");
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
			setAuth();
			TransportFactory.registerTransportFactory("ssl", TRANSPORT_FACTORY);
		} else if(this.confType == TYPE.SOCKS){
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", this.port+"");
			setAuth();
			TransportFactory.registerTransportFactory("ssl", TRANSPORT_FACTORY);
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
			Authenticator.setDefault(null);
		}
	}
	
	private void setAuth(){
		if(hasAuth()){
			Authenticator.setDefault(new ProxyAuthenticator(getUsername(), getPassword()));
		}
	}
	
	/**
	 * True only for a non-empty username and a non-null password; an empty password still counts.
	 */
	public boolean hasAuth(){
		return this.getUsername() != null && this.getUsername().length() > 0 && this.getPassword() != null;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
}
