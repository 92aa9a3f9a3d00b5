/*
 * Builds an Apache HttpClient whose connections are pooled by a thread-safe connection manager.
 * Plain sockets serve http on port 80, and a certificate-checking TLS socket factory serves https
 * on port 443. The inner factory lazily creates one TLS context per instance. Its trust manager
 * defers to the platform's default trust manager and also requires the server's own certificate to
 * be within its validity period. Every socket the factory hands out, whether freshly connected or
 * layered over an existing one, then passes a browser-compatible hostname check, and a socket that
 * fails that check is closed before the error propagates.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

	public HttpClient createHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Each created client gets its own factory instance and therefore its own lazily built TLS
        // context.
        registry.register(new Scheme("https", new CertificateCheckingSocketFactory(), 443));

        HttpParams defaultParams = new BasicHttpParams();
        
        // The same empty parameter set is shared by manager and client; connectSocket reads both
        // timeouts from the params it receives, and unset values read as 0.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(defaultParams, registry);
        HttpClient httpClient = new DefaultHttpClient(cm, defaultParams);
        
        return httpClient;
	}
	
	/**
	 * Produces SSL sockets from a lazily built TLS context, both for direct connections and for
	 * layering TLS over an already open socket.
	 */
	public class CertificateCheckingSocketFactory implements SocketFactory, LayeredSocketFactory {

		private SSLContext sslContext = null;
		
		/**
		 * Any failure while obtaining or initialising the TLS context is rethrown as an
		 * IOException carrying only the original message, so callers of createSocket see an I/O
		 * error rather than a security exception.
		 */
		private SSLContext createSslContext() throws IOException {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// the system trust store decides whether the server chain is trusted
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				// Only the first trust manager from the default factory is used, and the cast
				// requires it to be an X509TrustManager.
				final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		        // No key managers and no explicit random source are supplied, so no client
		        // certificate is presented and the provider's default randomness is used.
		        context.init(null, new TrustManager[]{ new X509TrustManager() {
		            public X509Certificate[] getAcceptedIssuers() {
		                return null;
		            }
		            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		            }
		            // A chain passes only if the platform trust manager accepts it and certs[0],
		            // the server's own certificate, is inside its notBefore/notAfter window. Any
		            // exception, including one caused by a null or empty chain, collapses into one
		            // generic CertificateException.
		            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		                try {
		                	systemTrustManager.checkServerTrusted(certs, authType);
		                	certs[0].checkValidity();
		                }
		                catch (Exception ex) {
		                	throw new CertificateException("Certificate not valid or trusted.");
		                }
		            }
		        }}, null);
		        
		        return context;
			}
			catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}

		private SSLContext getSslContext() throws IOException {
			// Built on first demand and kept for every later socket from this factory instance.
			if (sslContext == null) {
				sslContext = createSslContext();
			}
			return sslContext;
		}

		@Override
		public boolean equals(Object obj) {
	        // Every instance of this factory equals every other, and hashCode agrees, independent
	        // of any state.
	        return ((obj != null) && obj.getClass().equals(CertificateCheckingSocketFactory.class));
		}

		@Override
		public int hashCode() {
			return CertificateCheckingSocketFactory.class.hashCode();
		}

		@Override
		public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
	        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
	        int soTimeout = HttpConnectionParams.getSoTimeout(params);

	        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
	        // Without a supplied socket a new unconnected SSL socket is created; a supplied socket
	        // must be an SSLSocket for the cast to succeed.
	        SSLSocket sslsock = (SSLSocket)((socket != null) ? socket : createSocket());

	        // Binds only when a local address or a positive local port is requested. For example,
	        // localAddress null with localPort -1 skips binding, while a set address with
	        // localPort -1 binds to port 0 so the system picks one.
	        if ((localAddress != null) || (localPort > 0)) {
	            // we need to bind explicitly
	            if (localPort < 0)
	            	localPort = 0; // indicates "any"

	            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
	            sslsock.bind(isa);
	        }

	        // A connTimeout or soTimeout of 0, the value when params leave them unset, means no
	        // limit for these calls.
	        sslsock.connect(remoteAddress, connTimeout);
	        sslsock.setSoTimeout(soTimeout);
	        // The verifier obtains the socket's session, which requires a completed handshake, so
	        // the trust checks above have already run before the name is compared.
	        return verifyHost(host, sslsock);
		}

		/**
		 * Returns the socket if its certificate was issued for host; otherwise closes it and throws.
		 */
		private SSLSocket verifyHost(String host, SSLSocket sslsock) throws IOException {
	        try {
	            new BrowserCompatHostnameVerifier().verify(host, sslsock);
	        }
	        catch (IOException iox) {
	            try {
	                sslsock.close();
	            }
	            catch (Exception x) {
	            }
	            throw iox;
	        }
	        return sslsock;
		}

		@Override
		public Socket createSocket() throws IOException {
			return getSslContext().getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Wraps the already connected socket s in TLS for host and port; autoClose decides
			// whether closing the TLS socket also closes s. The result passes the same hostname
			// check as connectSocket.
			return verifyHost(host, (SSLSocket) getSslContext().getSocketFactory().createSocket(s, host, port, autoClose));
		}

		@Override
		public boolean isSecure(Socket socket) throws IllegalArgumentException {
			// Reports every socket as secure without inspecting the argument.
			return true;
		}
	}
}
