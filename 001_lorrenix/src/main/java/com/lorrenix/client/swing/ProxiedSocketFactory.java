/*
 * Creates SSL client sockets that are tunnelled through an HTTP proxy when the configured network
 * settings name one. The InetAddress overload of createSocket reads the settings from
 * Configuration on every call. Without an HTTP proxy host and a positive port, it hands the
 * request to the JVM default SSL factory. Otherwise it opens a plain socket to the proxy and sends
 * CONNECT through doTunnelHandshake. On a 407 reply it asks for credentials through
 * promptProxyCredentials and retries once on a fresh socket. The tunnel is then wrapped by
 * ActiveMQ's current SSL context, and its TLS handshake runs before the socket is returned.
 */
package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.SwingUtilities;

import org.apache.activemq.broker.SslContext;
import org.apache.commons.codec.binary.Base64;

/**
 * SSL socket factory that tunnels through an HTTP proxy (CONNECT) when configured.
 */
public class ProxiedSocketFactory extends SSLSocketFactory {

    /**
     * Socket factory of the JVM default SSLContext, used for direct connections and cipher suite
     * queries; it stays null if the default context cannot be obtained.
     */
    private SSLSocketFactory defaultFactory;

    /**
     * The constructor does not do much since host/port are read from Configuration.
     */
    public ProxiedSocketFactory(String proxyhost, String proxyport) {
        System.out.println("Created proxied socket factory");
        try {
            defaultFactory = SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * @todo Not supported yet.
     */
    public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws UnknownHostException, IOException {
        // This overload, and the two that take a local address, throw an unchecked
        // RuntimeException instead of an IOException.
        throw new RuntimeException("Not supported!");
    }

    /**
     * Returns false only when the proxy's status line contains "407", and true when it contains
     * "200 connection established"; any other reply throws. Header lines end in "\n", and only the
     * final terminator is "\r\n\r\n".
     */
    private boolean doTunnelHandshake(Socket tunnel, String host, int port,
            NetworkSettings netSettings) throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "User-Agent: LorreNix\n";

        String cred = null;
        if (netSettings.getUsername() != null
                && netSettings.getUsername().length() > 0) {
            String user = netSettings.getUsername();
            String pass = netSettings.getPassword() == null ? "" : netSettings
                    .getPassword();
            // Basic credentials are Base64 of "user:pass", for example user "a" with no password
            // gives "a:" and so "YTo=". A null password counts as empty, and the header is sent
            // only for a non-empty user name.
            cred = new String(Base64.encodeBase64((user + ":" + pass)
                    .getBytes("ASCII7")));
        }
        if (cred != null) {
            msg += "Proxy-Authorization: Basic " + cred + "\n";
        }

        msg += "Content-Length: 0\n";
        msg += "Pragma: no-cache";

        msg += "\r\n\r\n";

        byte b[];
        try {
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();

        // Only the first 200 bytes of the status line are kept, so longer status lines are cut off
        // before matching.
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;

        boolean error = false;
        InputStream in = tunnel.getInputStream();

        // read the reply header up to the empty line, keeping only the status line
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            // '\r' is skipped and any other byte resets the count, so only two '\n' with nothing
            // but '\r' between them end the loop. The first '\n' sets headerDone, so no bytes
            // after the status line are stored.
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        /*
         * Proxy requires authentication.
         */
        if (replyStr.toLowerCase().indexOf("407") != -1) {
            // The match is case-insensitive and can fall anywhere in the status line.
            return false;
        }

        /*
         * Tunneling Failed...
         */
        if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
            // Any other status, for example "HTTP/1.0 403 Forbidden", closes the tunnel in the
            // caller's catch and reaches the caller as this exception.
            throw new IOException("Unable to tunnel! Proxy returns \""
                    + replyStr + "\"");
        }

        System.out.println("REPLY STRING: " + replyStr);

        // tunneling Successful
        System.out.println("Tunneling successful!");
        return true;
    }

    public String[] getDefaultCipherSuites() {
        return defaultFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return defaultFactory.getSupportedCipherSuites();
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        System.out.println("create 1");
        // The name is resolved first, which can throw UnknownHostException, and every call goes
        // through the InetAddress overload.
        return createSocket(InetAddress.getByName(host), port);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        System.out.println("create 2");

        NetworkSettings netSettings = Configuration.getInstance()
                .getNetworkSettings();

        // Any proxy type other than HTTP gets a direct SSL socket.
        if (!netSettings.getType().equals(NetworkSettings.TYPE.HTTP)) {
            return defaultFactory.createSocket(host, port);
        }

        // A missing host or a port of zero or less also falls back to a direct socket.
        if (netSettings.getHost() == null || netSettings.getHost().length() == 0
                || netSettings.getPort() <= 0) {
            return defaultFactory.createSocket(host, port);
        }

        int tunnelPort = netSettings.getPort();
        String tunnelHost = netSettings.getHost();

        Socket tunnel = new Socket(tunnelHost, tunnelPort);
        tunnel.setKeepAlive(true);
        // This name is both the CONNECT target and the host given to the SSL layer.
        String hostname = host.getHostName();

        System.out.println("Doing tunnel handshake");

        try {
            // The retry reuses the netSettings object that was handed to the credential prompt. A
            // second refusal ends in an IOException that names the proxy and user.
            if (!doTunnelHandshake(tunnel, hostname, port, netSettings)) {
                tunnel.close();
                promptProxyCredentials(netSettings);
                tunnel = new Socket(tunnelHost, tunnelPort);
                tunnel.setKeepAlive(true);
                if (!doTunnelHandshake(tunnel, hostname, port, netSettings)) {
                    // failed
                    throw new IOException("Proxy denied access! proxy="
                            + netSettings.getHost() + ":" + netSettings.getPort()
                            + "; username=" + netSettings.getUsername());
                }
            }
        } catch (IOException e) {
            // Closes whichever tunnel socket is current, the first or the retry, before
            // rethrowing.
            tunnel.close();
            throw e;
        }

        System.out.println("Handshake completed");

        SSLSocket result;
        try {
            // Layered over the tunnel with autoClose true, so closing the SSL socket also closes
            // the tunnel. The ActiveMQ current SSL context is used here, not defaultFactory.
            result = (SSLSocket) SslContext.getCurrentSslContext()
                    .getSSLContext().getSocketFactory()
                    .createSocket(tunnel, hostname, port, true);
        } catch (KeyManagementException e) {
            throw new IOException(e);
        } catch (NoSuchProviderException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // The handshake runs here, so TLS failures surface from createSocket rather than on first
        // use.
        result.startHandshake();
        return result;

    }

    /**
     * Blocks the calling thread until the dialog finishes on the Swing event thread. The result
     * comes back through a one-element array because the Runnable cannot assign a local. If
     * invokeAndWait throws, res stays false and nothing is saved. On success, the settings' conf
     * string is stored under "tgt.networksettings" and Configuration reloads them.
     */
    private void promptProxyCredentials(final NetworkSettings netSettings)
            throws IOException {
        final boolean res[] = new boolean[] { false };

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    res[0] = AuthDialog.promptProxy(netSettings);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (res[0]) {
            Properties prop = new Properties();
            prop.put("tgt.networksettings", netSettings.getConfString());
            LorreNix.getUIService().updateClientPreferences(prop);
            Configuration.getInstance().reloadNetworkSettings();
        }
    }

    @SuppressWarnings("unused")
    private void printis(InputStream is) throws IOException {
        // Prints each line of the stream until it ends, using the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        System.out.println("Reading");
        String str;
        while ((str = reader.readLine()) != null) {
            System.out.println("Readline:" + str);
        }

    }

    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        throw new RuntimeException("Not supported!");
    }

    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        throw new RuntimeException("Not supported!");
    }

}
