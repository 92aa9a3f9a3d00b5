/*
 * Sends commands to a web service as form parameters and turns the XML reply into either a parsed
 * Document or an error text. Subclasses start a request blocking on the calling thread or on a new
 * thread; both paths first make sure a shared handshake token exists, then merge credentials,
 * token, locale and command into the parameters. Each call goes through a Retrofit service cached
 * per timeout, is retried up to three times, and is parsed. In background mode onRequestFinished
 * is posted back through a Handler. Credentials, locale, token and cached services are static and
 * shared by every instance.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.Md5Hash;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 *
 * Class which handles http requests to the server, either blocking or in a background thread,
 * backed by OkHttp/Retrofit.
 *
 */

public abstract class ServerRequest {
	private static String username;
	private static String password;
	/**
	 * Keyed by timeout in milliseconds, so the default 30000 and the 5000 used for handshakes give
	 * two separate clients.
	 */
	private static final SparseArray<MyMoviesService> serviceCache = new SparseArray<MyMoviesService>();
	
	/**
	 * Shared by all instances; null means no handshake has been made yet or clearServices dropped
	 * it.
	 */
	private static String handshake = null;
	private static Date handshakeTime = null;
	
	protected Document response;
	protected String errorText;
	
	public static String connectionFailedMessage = "error_connection_failed_prompt"; // as default before we can get resources
	
	private String command;
	private HashMap<String, String> params;
	private boolean useCredentials;
	/**
	 * Milliseconds, applied to connect, write and read timeouts alike.
	 */
	private int timeout = 30 * 1000;
	private static String locale = "1033"; // default before we can get resources
	/**
	 * Set only by the background starters, so in blocking mode no callback is posted; the caller
	 * reads response or errorText after the call returns.
	 */
	private Handler handler;

	protected static String side = "side";
	
	protected abstract void onRequestFinished();
	
	/**
	 * Builds a 32-character random hex checkcode and hashes the application id plus checkcode; if
	 * the server accepts, this same hash is kept as the token for later requests.
	 */
	private HashMap<String, String> buildHandshakeParams() {
		StringBuilder checkcodeBuilder = new StringBuilder(32);
		SecureRandom rand = new SecureRandom();
		
		String hex = "0123456789ABCDEF";
		for (int i = 0 ; i < 32 ; i++) {
			checkcodeBuilder.append(hex.charAt(rand.nextInt(16)));
		}
		
		String applicationId = "YOUR_APPLICATION_ID";
		String handshakeHash = Md5Hash.md5Dashed(applicationId + checkcodeBuilder);
		
		HashMap<String, String> paramMap = new HashMap<String, String>(3);
		paramMap.put("applicationid", applicationId);
		paramMap.put("checkcode", checkcodeBuilder.toString());
		paramMap.put("handshake", handshakeHash);
		paramMap.put("command", "CreateHandShake");
		
		return paramMap;
	}
	
	/**
	 * Adds to the caller's own map rather than a copy, and command, handshake and locale overwrite
	 * any caller entries of the same name. Clearing params afterwards means the map is used once;
	 * a second call would start from an empty map.
	 */
	private Map<String, String> buildParams() {
		if (params == null) {
			params = new HashMap<String, String>(4);
		}
		
		if (useCredentials) {
			params.put("username", username);
			params.put("password", password);
		}
		params.put("handshake", handshake);
		params.put("locale", locale);
		
		params.put("command", command);
		
		HashMap<String, String> result = params;
		params = null;
		
		return result;
	}

	/**
	 * Performs the requests (blocking).
	 */
	private void performRequest() {
		// Must come before buildParams, which reads the static handshake that ensureHandshake may
		// create or renew.
		if (!ensureHandshake()) return;
		Call<ResponseBody> call = getService(timeout).request(buildParams());
		handleResponse(call);
	}

	protected void startRequest(String command, HashMap<String, String> params, boolean needsCredentials){
		this.command = command;
		setParams(params);
		this.useCredentials = needsCredentials;
		performRequest();		
	}
	
	/** 
	 * Sets the credentials to use when doing requests to the server.
	 */
	public static void setCredentials(String username, String password) {
		ServerRequest.username = username;
		ServerRequest.password = password;
	}

	/**
	 * Missing saved credentials come back as empty strings, not null.
	 */
	public static void loadSettings(Context context) {
		connectionFailedMessage = context.getString(R.string.error_connection_failed_prompt);
		locale = context.getString(R.string.locale);
		
		ServerRequest.side = context.getString(R.string.side);
		
		SharedPreferences settings = context.getSharedPreferences(MyMoviesApp.appName, 0);
		ServerRequest.username = settings.getString("username", "");
		ServerRequest.password = settings.getString("password", "");
	}

	protected void startPostRequest(String cmd, HashMap<String, String> params, String postContent, boolean userCredentials) {
			
		this.useCredentials = userCredentials;
		this.command = cmd;
		
		setParams(params);
		
		sendPost(postContent); 
	}
	
	/**
	 * The base URL is read only when a service is first built, so a changed ServerConfig address
	 * takes effect only after clearServices.
	 */
	private static MyMoviesService getService(int requestTimeout) {
		MyMoviesService service = serviceCache.get(requestTimeout);
		if (service == null) {
			OkHttpClient httpClient = new OkHttpClient.Builder()
					.connectTimeout(requestTimeout, TimeUnit.MILLISECONDS)
					.writeTimeout(requestTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(requestTimeout, TimeUnit.MILLISECONDS)
					.build();
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(ServerConfig.getServiceUrl())
					.client(httpClient)
					.build();
			service = retrofit.create(MyMoviesService.class);
			serviceCache.put(requestTimeout, service);
		}
		return service;
	}

	/**
	 * Drops the clients built so far and the handshake made with them, so the next request shakes
	 * hands with, and goes to, the address ServerConfig holds now.
	 */
	static void clearServices() {
		serviceCache.clear();
		handshake = null;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Asynchronous way for doing request
	 */
	protected void startBackgroundRequest(String cmd, HashMap<String, String> params, boolean needsCredentials) {	
		this.useCredentials = needsCredentials;
		this.command = cmd;
		// The Handler binds to the starting thread's Looper, so that thread must have one;
		// onRequestFinished then runs there, not on the worker thread.
		this.handler = new Handler();
		
		setParams(params);		
		
		new Thread(null, new Runnable() {
			
			@Override
			public void run() {
				performRequest();
			}
		}, "BackgroundRequest").start();
	}

	/**
	 * Asynchronous way for posting data 
	 */
	protected void startBackgroundPost(String cmd, HashMap<String, String> params, final String str, boolean needsCredentials) {

		this.useCredentials = needsCredentials;
		this.command = cmd;
		this.handler = new Handler();
		
		setParams(params);		
		
		new Thread(null, new Runnable() {
			
			@Override
			public void run() {
				sendPost(str);
			}
			
		}, "BackgroundRequest").start();
		
	}
	
	private void sendPost(String str) {
		if (!ensureHandshake()) return;

		// The post body goes as UTF-8 form data while the command parameters are sent alongside it
		// through postRequest.
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), str);
		Call<ResponseBody> call = getService(timeout).postRequest(buildParams(), requestBody);
		handleResponse(call);
	}

	/**
	 * Null values become empty strings so every key is sent; the caller's map is changed in place.
	 */
	private void setParams(HashMap<String, String> params) {
		this.params = params;
		
		if (params != null) {
			for (String key : this.params.keySet()) {
				if (this.params.get(key) == null) {
					this.params.put(key, "");
				}
			}
		}
		
	}
	
	private boolean ensureHandshake() {

		// check if time expired 500 seconds
		boolean timeExpired = (handshakeTime != null) && new Date().getTime() - handshakeTime.getTime() > 500*1000;

		if (ServerRequest.handshake == null || timeExpired) {
			
			HashMap<String, String> paramMap = buildHandshakeParams();
			
			try {
				// 5 second timeout for the handshake
				Call<ResponseBody> call = getService(5000).request(paramMap);
				Document handshakeResponse = parseDocument(executeWithRetries(call, 3));
				// A null Document after all retries is thrown so the catch below reports it as a
				// connection failure.
				if (handshakeResponse == null) throw new SocketTimeoutException();
				String error = extractError(handshakeResponse);
				// A server-side refusal of the handshake becomes errorText and stops the request
				// before it is sent.
				if (error != null) {
					errorText = error;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onRequestFinished();
							}
						});
					}
					return false;
				}
				// The token is stored only after the server accepted it, so a failed handshake is
				// retried on the next request.
				handshake = paramMap.get("handshake");
				handshakeTime = new Date();
			} catch (Exception e) {
				Log.e("request createHandshake", String.valueOf(e.getMessage()));
				errorText = connectionFailedMessage;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onRequestFinished();
						}
					});
				}
				return false;
			}
		}
		return true;
	}

	private void handleResponse(Call<ResponseBody> call) {
		Document doc = null;
		String error = null;
		try {
			doc = parseDocument(executeWithRetries(call, 3));
			if (doc == null) throw new SocketTimeoutException();
			error = extractError(doc);
		} catch (Exception e) {
			error = connectionFailedMessage;
		}
		// Only one of errorText or response is written; values from an earlier request on the same
		// instance are not cleared.
		if (error != null) {
			errorText = error;
		} else {
			response = doc;
		}
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onRequestFinished();
				}
			});
		}
		
		// Cleared so a later blocking request on this instance does not post a callback through
		// the old Handler.
		handler = null;
	}
	
	/**
	 * Returns null for a null body or for text that fails to parse, which callers treat as a
	 * connection failure.
	 */
	private Document parseDocument(String responseBody) {
		if (responseBody != null) {
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(responseBody)));
			} catch (Exception e) {
				Log.e("request getDocument", e.getMessage());
			} 
		}
		return null;
	}
	
    /**
     * Returns the first non-null body; null after maxTries attempts.
     */
    private String executeWithRetries(Call<ResponseBody> call, int maxTries) {
    	String response = null;
		for(int i = 0 ; i < maxTries; i++) {
			response = executeCall(call);	
			if(response != null) {
				return response;
			}
		}
		return null;
    }

    /**
     * Expects a Response element with a status attribute. For example, Response with status failed
     * and text Bad login returns Bad login; any other status returns null; a missing element or
     * attribute throws inside and yields connectionFailedMessage.
     */
    private String extractError(Document doc) {
    	try {
			Node n = doc.getElementsByTagName("Response").item(0);
			String text;
			if ("failed".equals(n.getAttributes().getNamedItem("status").getNodeValue())){
				text = n.getFirstChild().getNodeValue();
			} else {
				text = null;
			}
			return text;
    	} catch(Exception e){
    		return connectionFailedMessage;
    	}
    }
    
    /**
     * An IOException or a null body both give null, which makes executeWithRetries try again.
     */
    private String executeCall(Call<ResponseBody> call) {
    	try {
			ResponseBody body = call.execute().body();
			return body != null ? body.string() : null;
		} catch (IOException e) {
			return null;
		}
    }
    
    public interface ResultCallback {

    	public void onResult(String param);
    }
}
