package com.lorrenix.client.swing.view.login;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.connector.TGTHttpClient;
import com.lorrenix.client.swing.view.login.improved.LoginServiceCommunication;
import com.lorrenix.core.comm.ChangePasswordRequest;
import com.lorrenix.core.comm.ChangePasswordResponse;
import com.lorrenix.core.comm.ClientServerCmdCodes;
import com.lorrenix.core.comm.GetPkcs12Request;
import com.lorrenix.core.comm.GetPkcs12Response;
import com.lorrenix.core.comm.GetPkcs7Request;
import com.lorrenix.core.comm.GetPkcs7Response;
import com.lorrenix.core.comm.GetSaltRequest;
import com.lorrenix.core.comm.GetSaltResponse;
import com.lorrenix.core.comm.GsonSerializer;
import com.lorrenix.core.comm.SavePkcs12Request;
import com.lorrenix.core.comm.SavePkcs12Response;
import com.lorrenix.core.comm.VerifyPasswordRequest;
import com.lorrenix.core.comm.VerifyPasswordResponse;
import com.lorrenix.core.util.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Talks to the login server at Configuration.LOGIN_SERVER over HTTP. Each call is one POST with
 * two form fields: PARAM_CMD, the command's string code (ClientServerCmdCodes), and PARAM_DATA,
 * the request object as JSON. The response body is the response object as JSON. Both sides use
 * GsonSerializer.createGson() and UTF-8.
 *
 */
public class LoginServiceHttp implements LoginServiceCommunication {
	private static final Log log = LogFactory.getLog(LoginServiceHttp.class);

	/** Form field carrying the command's string code. */
	public static final String PARAM_CMD = "cmd";
	/** Form field carrying the JSON request. */
	public static final String PARAM_DATA = "data";
	/** Member added to the GET_PKCS7 JSON request for the renew flag, which GetPkcs7Request lacks. */
	public static final String DATA_RENEW = "renew";

	private static final String CHARSET = "UTF-8";

	private final Gson gson = GsonSerializer.createGson();

	private HttpClient client;
	private MethodFactory factory = new DefaultMethodFactory();

	/**
	 * A null salt means the server does not know the user.
	 */
	public byte[] getSalt(String username) throws HttpException, IOException,
			GeneralCommunicationException {
		GetSaltRequest request = new GetSaltRequest();
		request.username = username;
		GetSaltResponse response = post(ClientServerCmdCodes.GET_SALT,
				gson.toJson(request), GetSaltResponse.class);
		return response.salt;
	}

	public VerifyPasswordResponse verifyPassword(String username,
			char[] password, byte[] salt) throws HttpException, IOException,
			GeneralCommunicationException {
		VerifyPasswordRequest request = new VerifyPasswordRequest();
		request.username = username;
		request.hash = hash(password, salt);
		// Tells the server which client is logging in.
		request.details = "LorreNix " + Configuration.VERSION_STRING + " ("
				+ System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + ")";
		return post(ClientServerCmdCodes.VERIFY_PASSWORD, gson.toJson(request),
				VerifyPasswordResponse.class);
	}

	/**
	 * Sends the DER encoded PKCS#10 request and returns the DER encoded certificate the server
	 * signed, or null when the server did not sign it. The renew flag travels as the "renew"
	 * member of the JSON request.
	 */
	public byte[] getPkcs7(PKCS10CertificationRequest p10Request,
			String username, char[] password, byte[] salt, boolean renew)
			throws HttpException, IOException, GeneralCommunicationException {
		GetPkcs7Request request = new GetPkcs7Request();
		request.pkcs = p10Request.getEncoded();
		request.hash = hash(password, salt);
		request.username = username;
		JsonObject data = gson.toJsonTree(request).getAsJsonObject();
		data.addProperty(DATA_RENEW, renew);
		GetPkcs7Response response = post(ClientServerCmdCodes.GET_PKCS7,
				gson.toJson(data), GetPkcs7Response.class);
		if (!response.success) {
			return null;
		}
		return response.pkcs;
	}

	/**
	 * Returns the key store the server keeps for the user, or null when it keeps none. A user the
	 * server does not accept as registered is a ValidationException.
	 */
	public byte[] getP12(String username, char[] password, byte[] salt)
			throws IOException, HttpException, UnsupportedEncodingException,
			GeneralCommunicationException, ValidationException {
		GetPkcs12Request request = new GetPkcs12Request();
		request.hash = hash(password, salt);
		request.username = username;
		GetPkcs12Response response = post(ClientServerCmdCodes.GET_PKCS12,
				gson.toJson(request), GetPkcs12Response.class);
		if (!response.registered) {
			throw new ValidationException();
		}
		return response.pkcs12;
	}

	/**
	 * The old password is proven with the current salt; the new password hash is built with the
	 * same salt. newPkcs12 is the key store protected by the new password, kept by the server.
	 * Returns whether the server changed the password.
	 */
	public boolean changePassword(String username, char[] oldPassword,
			char[] newPassword, byte[] salt, byte[] newPkcs12)
			throws HttpException, IOException, GeneralCommunicationException {
		ChangePasswordRequest request = new ChangePasswordRequest();
		request.username = username;
		request.oldPsw = hash(oldPassword, salt);
		request.newPsw = hash(newPassword, salt);
		request.newPkcs12 = newPkcs12;
		ChangePasswordResponse response = post(
				ClientServerCmdCodes.CHANGE_PASSWORD, gson.toJson(request),
				ChangePasswordResponse.class);
		return response.passwordChanged;
	}

	/**
	 * Uploads the key store, stored with the login password. Returns whether the server saved it.
	 */
	public boolean sendPkcs12(KeyStore keystore, String username,
			char[] password, byte[] salt) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			GeneralCommunicationException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		keystore.store(bout, password);
		SavePkcs12Request request = new SavePkcs12Request();
		request.hash = hash(password, salt);
		request.pkcs12 = bout.toByteArray();
		request.username = username;
		SavePkcs12Response response = post(ClientServerCmdCodes.SAVE_PKCS12,
				gson.toJson(request), SavePkcs12Response.class);
		return response.success;
	}

	/**
	 * Drops the HTTP client, so the next call creates one with the current network settings.
	 */
	public synchronized void discardClientInfo() {
		client = null;
	}

	public synchronized void setClient(HttpClient client) {
		this.client = client;
	}

	public void setFactory(MethodFactory factory) {
		this.factory = factory;
	}

	private synchronized HttpClient getClient() {
		if (client == null) {
			client = new TGTHttpClient();
		}
		return client;
	}

	/**
	 * The password proof the server compares with its stored hash.
	 */
	private static byte[] hash(char[] password, byte[] salt) {
		return Encryption.encryptToBytes(new String(password), salt);
	}

	/**
	 * Posts one command and reads the response. Transport failures come as IOException; a status
	 * other than 200 or a body that is no JSON response of the expected type is a
	 * GeneralCommunicationException.
	 */
	private <T> T post(ClientServerCmdCodes cmd, String data,
			Class<T> responseClass) throws IOException,
			GeneralCommunicationException {
		PostMethod method = factory.createMethod(Configuration.LOGIN_SERVER);
		method.getParams().setContentCharset(CHARSET);
		method.addParameter(PARAM_CMD, cmd.getStringCode());
		method.addParameter(PARAM_DATA, data);
		try {
			int status = getClient().executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				throw new GeneralCommunicationException(new HttpException(
						"Login server answered " + status + " to command " + cmd));
			}
			byte[] body = method.getResponseBody();
			T response = null;
			if (body != null) {
				try {
					response = gson.fromJson(new String(body, CHARSET),
							responseClass);
				} catch (JsonParseException e) {
					log.error("Unreadable answer to command " + cmd, e);
					throw new GeneralCommunicationException(e);
				}
			}
			if (response == null) {
				throw new GeneralCommunicationException(new HttpException(
						"Empty answer to command " + cmd));
			}
			return response;
		} finally {
			method.releaseConnection();
		}
	}
}
