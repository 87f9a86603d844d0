/*
 * Stand-in only, not part of the product: a plain sign-in server in place of the LorreNix sign-in
 * service, for development and tests. It answers the client's LoginServiceHttp
 * (loginserver.url), and serves the register and activate pages (loginserver.register,
 * loginserver.activate) of tgt.properties.
 */
package com.lorrenix.stubs.login;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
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
import com.lorrenix.stubs.Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in sign-in server's three pages:
 * <ul>
 * <li>{@value #LOGIN_PATH}: POST form fields {@value #PARAM_CMD} (the command's
 * ClientServerCmdCodes string code) and {@value #PARAM_DATA} (the request of core.comm as JSON,
 * GsonSerializer.createGson()); the answer is the response object as JSON with status 200. An
 * unknown command or unreadable data is status 400.</li>
 * <li>{@value #REGISTER_PATH}: GET shows a form, POST (fields {@value #FORM_USERNAME},
 * {@value #FORM_PASSWORD}) creates an unpaid account.</li>
 * <li>{@value #ACTIVATE_PATH}: says that activation is not available.</li>
 * </ul>
 * Every command that carries a password proof checks it against the stored hash with
 * Encryption.compare.
 */
public class SignInServer {
	private static final Logger log = Logger.getLogger(SignInServer.class.getName());

	public static final String LOGIN_PATH = "/login";
	public static final String REGISTER_PATH = "/register";
	public static final String ACTIVATE_PATH = "/activate";

	/** Form field of the command code; the client's LoginServiceHttp.PARAM_CMD. */
	public static final String PARAM_CMD = "cmd";
	/** Form field of the JSON request; the client's LoginServiceHttp.PARAM_DATA. */
	public static final String PARAM_DATA = "data";
	/** Extra member of the GET_PKCS7 request; the client's LoginServiceHttp.DATA_RENEW. */
	public static final String DATA_RENEW = "renew";

	public static final String FORM_USERNAME = "username";
	public static final String FORM_PASSWORD = "password";

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	private final UserStore users;
	private final StubCa ca;
	private final Gson gson = GsonSerializer.createGson();

	public SignInServer(UserStore users, StubCa ca) {
		this.users = users;
		this.ca = ca;
	}

	/**
	 * Adds the three pages to the server.
	 */
	public void register(HttpServer server) {
		server.createContext(LOGIN_PATH, new Page(LOGIN_PATH) {
			void handle(HttpExchange exchange, String method) throws IOException {
				handleLogin(exchange, method);
			}
		});
		server.createContext(REGISTER_PATH, new Page(REGISTER_PATH) {
			void handle(HttpExchange exchange, String method) throws IOException {
				handleRegister(exchange, method);
			}
		});
		server.createContext(ACTIVATE_PATH, new Page(ACTIVATE_PATH) {
			void handle(HttpExchange exchange, String method) throws IOException {
				Http.sendPage(exchange, HttpURLConnection.HTTP_OK, "Activation not available",
						"<p>This is a stand-in sign-in server: sync cannot be activated or bought here.</p>");
			}
		});
	}

	/**
	 * Answers only its exact path (contexts match by prefix); failures become status 500.
	 */
	private abstract static class Page implements HttpHandler {
		private final String path;

		Page(String path) {
			this.path = path;
		}

		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!path.equals(exchange.getRequestURI().getPath())) {
					Http.send(exchange, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not found\n");
					return;
				}
				handle(exchange, exchange.getRequestMethod());
			} catch (Exception e) {
				log.log(Level.SEVERE, "Failure on " + path, e);
				Http.send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, TEXT, "Server error: " + e + "\n");
			} finally {
				exchange.close();
			}
		}

		abstract void handle(HttpExchange exchange, String method) throws IOException;
	}

	private void handleLogin(HttpExchange exchange, String method) throws IOException {
		if (!"POST".equals(method)) {
			Http.send(exchange, HttpURLConnection.HTTP_BAD_METHOD, TEXT, "POST only\n");
			return;
		}
		Map<String, String> form = Http.readForm(exchange);
		String cmd = form.get(PARAM_CMD);
		String data = form.get(PARAM_DATA);
		Object response;
		try {
			response = data == null ? null : answer(cmd, data);
		} catch (JsonParseException e) {
			log.log(Level.WARNING, "Unreadable data for command " + cmd, e);
			response = null;
		}
		if (response == null) {
			Http.send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, TEXT, "Unknown command or bad data: " + cmd + "\n");
			return;
		}
		Http.send(exchange, HttpURLConnection.HTTP_OK, JSON, gson.toJson(response));
	}

	/**
	 * The response to one command, or null for a command this server does not know.
	 */
	private Object answer(String cmd, String data) throws IOException {
		if (ClientServerCmdCodes.GET_SALT.getStringCode().equals(cmd)) {
			return getSalt(gson.fromJson(data, GetSaltRequest.class));
		} else if (ClientServerCmdCodes.VERIFY_PASSWORD.getStringCode().equals(cmd)) {
			return verifyPassword(gson.fromJson(data, VerifyPasswordRequest.class));
		} else if (ClientServerCmdCodes.GET_PKCS12.getStringCode().equals(cmd)) {
			return getPkcs12(gson.fromJson(data, GetPkcs12Request.class));
		} else if (ClientServerCmdCodes.GET_PKCS7.getStringCode().equals(cmd)) {
			JsonObject json = new JsonParser().parse(data).getAsJsonObject();
			JsonElement renew = json.get(DATA_RENEW);
			return getPkcs7(gson.fromJson(json, GetPkcs7Request.class), renew != null && renew.getAsBoolean());
		} else if (ClientServerCmdCodes.SAVE_PKCS12.getStringCode().equals(cmd)) {
			return savePkcs12(gson.fromJson(data, SavePkcs12Request.class));
		} else if (ClientServerCmdCodes.CHANGE_PASSWORD.getStringCode().equals(cmd)) {
			return changePassword(gson.fromJson(data, ChangePasswordRequest.class));
		}
		return null;
	}

	/**
	 * The salt of the stored hash; null salt for an unknown user.
	 */
	private GetSaltResponse getSalt(GetSaltRequest request) {
		GetSaltResponse response = new GetSaltResponse();
		byte[] hash = users.getHash(request.username);
		response.salt = hash == null ? null : Encryption.getSalt(hash);
		return response;
	}

	/**
	 * syncEnabled is the user's paid flag, and only for a verified password.
	 */
	private VerifyPasswordResponse verifyPassword(VerifyPasswordRequest request) {
		VerifyPasswordResponse response = new VerifyPasswordResponse();
		response.username = request.username;
		response.verified = users.verify(request.username, request.hash);
		response.syncEnabled = response.verified && users.isPaid(request.username);
		log.info("VERIFY_PASSWORD " + request.username + " (" + request.details + "): verified="
				+ response.verified + ", syncEnabled=" + response.syncEnabled);
		return response;
	}

	/**
	 * registered: the user exists and the password proof matches; only then the stored key store
	 * (or null when none was uploaded) is returned.
	 */
	private GetPkcs12Response getPkcs12(GetPkcs12Request request) {
		GetPkcs12Response response = new GetPkcs12Response();
		response.hash = request.hash;
		response.registered = users.verify(request.username, request.hash);
		response.pkcs12 = response.registered ? users.getPkcs12(request.username) : null;
		return response;
	}

	/**
	 * Signs the request's public key for the signed-in user; success false for a wrong password or
	 * a request that cannot be signed.
	 */
	private GetPkcs7Response getPkcs7(GetPkcs7Request request, boolean renew) {
		GetPkcs7Response response = new GetPkcs7Response();
		response.hash = request.hash;
		if (users.verify(request.username, request.hash) && request.pkcs != null) {
			try {
				X509Certificate cert = ca.sign(request.pkcs, request.username);
				response.pkcs = cert.getEncoded();
				response.success = true;
				log.info("GET_PKCS7 " + request.username + (renew ? " (renewal)" : "") + ": issued "
						+ cert.getSubjectX500Principal().getName() + ", serial " + cert.getSerialNumber());
			} catch (GeneralSecurityException e) {
				log.log(Level.WARNING, "GET_PKCS7 " + request.username + ": cannot sign", e);
			} catch (RuntimeException e) {
				// BouncyCastle reports an undecodable PKCS#10 as IllegalArgumentException.
				log.log(Level.WARNING, "GET_PKCS7 " + request.username + ": cannot sign", e);
			}
		}
		return response;
	}

	/**
	 * Keeps the uploaded key store for a signed-in user.
	 */
	private SavePkcs12Response savePkcs12(SavePkcs12Request request) throws IOException {
		SavePkcs12Response response = new SavePkcs12Response();
		response.hash = request.hash;
		if (users.verify(request.username, request.hash) && request.pkcs12 != null) {
			users.setPkcs12(request.username, request.pkcs12);
			response.success = true;
		}
		return response;
	}

	/**
	 * With a matching old password proof, stores the new hash and the new key store.
	 */
	private ChangePasswordResponse changePassword(ChangePasswordRequest request) throws IOException {
		ChangePasswordResponse response = new ChangePasswordResponse();
		response.username = request.username;
		if (users.verify(request.username, request.oldPsw) && request.newPsw != null) {
			users.setHash(request.username, request.newPsw);
			if (request.newPkcs12 != null) {
				users.setPkcs12(request.username, request.newPkcs12);
			}
			response.passwordChanged = true;
		}
		log.info("CHANGE_PASSWORD " + request.username + ": " + response.passwordChanged);
		return response;
	}

	private void handleRegister(HttpExchange exchange, String method) throws IOException {
		if ("POST".equals(method)) {
			Map<String, String> form = Http.readForm(exchange);
			String username = form.get(FORM_USERNAME);
			String password = form.get(FORM_PASSWORD);
			if (username == null || username.length() == 0 || password == null || password.length() == 0) {
				Http.sendPage(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Registration failed",
						"<p>User name and password are both needed.</p>" + registerLink());
			} else if (!users.create(username, Encryption.encryptToBytes(password))) {
				Http.sendPage(exchange, HttpURLConnection.HTTP_CONFLICT, "Registration failed",
						"<p>The user <b>" + Http.escape(username) + "</b> exists already.</p>" + registerLink());
			} else {
				log.info("Registered " + username);
				Http.sendPage(exchange, HttpURLConnection.HTTP_OK, "Registration done",
						"<p>The user <b>" + Http.escape(username) + "</b> is registered. Sign in with LorreNix now.</p>");
			}
		} else {
			Http.sendPage(exchange, HttpURLConnection.HTTP_OK, "Register",
					"<form method=\"post\" action=\"" + REGISTER_PATH + "\" accept-charset=\"UTF-8\">\n"
							+ "<p><label>User name <input type=\"text\" name=\"" + FORM_USERNAME + "\"></label></p>\n"
							+ "<p><label>Password <input type=\"password\" name=\"" + FORM_PASSWORD + "\"></label></p>\n"
							+ "<p><input type=\"submit\" value=\"Register\"></p>\n</form>");
		}
	}

	private static String registerLink() {
		return "<p><a href=\"" + REGISTER_PATH + "\">Back</a></p>";
	}
}
