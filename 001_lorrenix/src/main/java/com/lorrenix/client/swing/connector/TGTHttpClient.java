/*
 * HTTP client that applies the configured HTTP proxy and its credentials when it is built. On a
 * 407 reply using Basic proxy authentication, it asks the user for new proxy settings on the Swing
 * event thread. If the user accepts, the new settings are saved to client preferences, the
 * configuration is reloaded and the proxy is set again. In either case the request is then
 * executed once more.
 */
package com.lorrenix.client.swing.connector;

import com.lorrenix.client.swing.AuthDialog;
import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;

import java.io.IOException;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.BasicScheme;

/**
 * HttpClient which transparently sets proxy and credentials and prompts to the user if have wrong proxy credentials.
 */
public class TGTHttpClient extends HttpClient{
	
	public TGTHttpClient() {
		super();
		initProxySettings();
	}

	private void initProxySettings() {
		final NetworkSettings netSettings = Configuration.getInstance().getNetworkSettings();
		// The proxy is set only for HTTP settings; a SOCKS proxy is applied to the sockets by
		// NetworkSettings.setEnv. Its credentials apply to any host and realm.
		if (netSettings!=null && netSettings.getType().equals(NetworkSettings.TYPE.HTTP)){
			getHostConfiguration().setProxy(netSettings.getHost(), netSettings.getPort());
			// Credentials are set only when the settings carry authentication; this method does
			// not clear credentials set by an earlier call.
			if (netSettings.hasAuth()){
			    Credentials credentials = new UsernamePasswordCredentials(netSettings.getUsername(), netSettings.getPassword());
			    getState().setProxyCredentials(AuthScope.ANY, credentials);
			}
		}
	}
	
	public int executeMethod(HttpMethod method) throws IOException, HttpException {
		int ret = super.executeMethod(method);
		if (method.getStatusCode()  == org.apache.commons.httpclient.HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED && method.getProxyAuthState()!=null && method.getProxyAuthState().getAuthScheme() instanceof BasicScheme){
			final NetworkSettings netSettings = Configuration.getInstance().getNetworkSettings();
			// The one-element array lets the anonymous Runnable hand the dialog result back.
			// invokeAndWait blocks until the dialog has returned.
			final boolean[] res={false};
			try {
				SwingUtilities.invokeAndWait(  new Runnable() {
					public void run() {
						res[0]=AuthDialog.promptProxy(netSettings);
					}
				});
			} catch (Exception e) {
				// If the dialog cannot be shown, res stays false and the request is retried with
				// unchanged settings.
				e.printStackTrace();
			}			
			if(res[0]){
				Properties prop = new Properties();
				prop.put(UIConf.TGT_NETWORK_SETTINGS, netSettings.getConfString());
				LorreNix.getUIService().updateClientPreferences(prop);
				Configuration.getInstance().reloadNetworkSettings();			
				initProxySettings();
			}
			// The status of this second attempt is returned without being checked again, so each
			// call prompts at most once.
			ret=super.executeMethod(method);
		}
		
		return ret;
	}
	
	
}
