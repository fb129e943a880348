/*
 * Connects a native Windows host to a server's REST API over one Apache HttpClient whose cookie
 * store holds the session: login and logout, creating, reading, moving and renaming business units
 * and projects, project locks, blobs, undo/redo and bulk object transfer. Synchronous methods
 * return a value or throw AgentException. Methods marked thread based first wait in
 * waitUntilJsonThreadsStopped for any earlier worker in JSON_THREAD_GROUP, then start a daemon
 * thread. That thread exchanges objects with the process-wide XBuffer and signals its end by
 * writing a finish header there; on failure it queues an AgentException for pollAsyncException and
 * posts a message to the window handle given at construction. Outgoing objects flow XBuffer → jOR
 * → JsonObjectInputStream as one JSON object per line, and incoming bodies flow FastJson →
 * XBuffer; the static buffers are shared by all instances, so only one worker may use them at a
 * time.
 */
package com.gartetec.iq.client;

import com.gartetec.common.RestResource;
import com.gartetec.iq.client.FastJson.Decomposition;
import com.gartetec.iq.client.JsonObjectInputStream.JsonObjectReader;
import com.gartetec.iq.client.controllers.CandidateController;
import com.gartetec.iq.client.mp.Mp;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.WPARAM;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class RestClient {

	/**
	 * 7 * 0x100000 = 7,340,032 bytes (7 MiB). It is the capacity of the static Mp and JSON buffers
	 * used by jOR and the size of each chunk read from a response body in readChangeSet,
	 * readObjects, readPersons and readJsonObjects.
	 */
	public static final int SINGLE_OBJECT_BUFFER_SIZE = 7 * 0x100000;
	/**
	 * LF ends every JSON line that jOR produces and ends a line in readLine; CR is dropped by
	 * readLine, so both LF and CR LF line endings are accepted.
	 */
	static final byte LF = '\n';
	static final byte CR = '\r';

	static final HWND HWND_NULL = new HWND(Pointer.NULL);
	/**
	 * Message id used by postWindowsMessage; the WPARAM carries the AgentException error number of
	 * a failed worker, or the test value from testPostMessage.
	 */
	static final int WM_JAVA_RS_CLIENT_NOTIFY = 0x8001;
 
	/**
	 * fjBuffer and jsonBuffer share storage: Mp writes JSON through jsonBuffer, and jOR.read()
	 * then returns the same bytes straight from fjBuffer by index.
	 */
	static final byte[] fjBuffer = new byte[SINGLE_OBJECT_BUFFER_SIZE];
	static final ByteBuffer jsonBuffer = ByteBuffer.wrap(fjBuffer);
	/**
	 * Receives one object as read from xBuffer before it is converted to JSON; mpkBuffer wraps the
	 * same array.
	 */
	static final byte[] mpkByteArray = new byte[SINGLE_OBJECT_BUFFER_SIZE];
	static final ByteBuffer mpkBuffer = ByteBuffer.wrap(mpkByteArray);

	/**
	 * Static pull reader used as the request body source by postObjects, postProjectSettings and
	 * uploadProject. Each read() returns the next byte of the current JSON line; once the line is
	 * used up it fetches the next object from xBuffer, converts it and continues, and it returns
	 * -1 when xBuffer reports the finish state. Its pos and length are shared by every RestClient
	 * instance, which is one reason only one worker may run at a time.
	 */
	static final JsonObjectReader jOR = new JsonObjectReader() {
		
		// Converter from the buffer's Mp form to JSON text, kept with the reader so it is created
		// once.
		final Mp mp = new Mp();
		final boolean finalReached = false;
		
		// pos == -1 means no object has been loaded yet; pos == length means the loaded line,
		// including its LF, has been returned in full.
		int pos = -1;
		int length = 0;
		
		@Override
		public int read() {
			// Fast path: returns the next byte of the JSON line already held in fjBuffer.
			if (-1 < pos && pos < length) {
				return fjBuffer[pos++]; 
			}			
			
			// (pos == -1 || pos == length)
			
			mpkBuffer.clear();
			
			// readObject copies one object into mpkBuffer and returns a state byte; only the ready
			// state and the finish state are handled below.
			final byte state = xBuffer.readObject(mpkBuffer);
						
			switch (state) {
				case Header.SWRITE_READY_HEADER: {
					// Moves back to the first byte so Mp reads the object just copied in, not
					// whatever follows it.
					mpkBuffer.position(0);
	
					// The JSON buffer is emptied before each object, so fjBuffer holds exactly one
					// line at a time.
					jsonBuffer.clear();
					mp.writeJsonTopLevelObject(mpkBuffer, jsonBuffer);				
	
					pos = 0;
					
					// The trailing LF turns every object into one line of the application/x-ndjson
					// body declared by writeObjects and uploadProject.
					jsonBuffer.put(LF);
					// length counts the JSON bytes plus the LF; for an object written as {"a":1}
					// it is 7 + 1 = 8, and read() then returns indices 0 to 7.
					length = jsonBuffer.position();
					
					// The recursion always takes the fast path, because length is at least 1 from
					// the LF and pos was set to 0.
					return read();					
				}
				
				case Header.FINISH_SWRITE_HEADER: {
					// -1 ends the stream, which ends the HTTP request body.
					return -1;
				}
				
				default: {
					// Any other state means the buffer holds something that cannot be sent, so the
					// request body fails with this exception.
					throw new RuntimeException("Illegal state " + Integer.toHexString(state) + " in JsonObjectReader!");
				}
			}
		}
	};
	
	/**
	 * Process-wide buffer shared with the native side. jOR refers to it only inside read(), which
	 * runs after class initialisation, so its declaration after jOR is harmless.
	 */
	static final XBuffer xBuffer = XBuffer.getInstance();
	/**
	 * Starting leftover for readChangeSet, before any partial object has been carried over from a
	 * previous chunk.
	 */
	static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	/**
	 * Every worker thread started by this class joins this group; its activeCount() is what
	 * waitUntilJsonThreadsStopped and activeServerThreads look at.
	 */
	public static final ThreadGroup JSON_THREAD_GROUP = new ThreadGroup("APIS Java-Agent ThreadGroup");
	/**
	 * Failures raised on worker threads, read by pollAsyncException. At most 100 are kept; a
	 * failure past the limit is dropped, but its window message is still posted.
	 * waitUntilJsonThreadsStopped empties the queue before each new worker starts.
	 */
	private static final ConcurrentLinkedDeque<AgentException> ASYNC_EXCEPTION_QUEUE = new ConcurrentLinkedDeque<>();
	private static final int ASYNC_EXCEPTION_LIMIT = 100;

	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes. writeMp appends Mp-encoded lines here starting at the
	 * current position and returns this same buffer.
	 */
	public static ByteBuffer bb = ByteBuffer.allocate(32*1024*1024);
	/**
	 * Per-thread flag with default false; readObjects sets it on the thread that runs the query,
	 * and the value stays with that thread afterwards.
	 */
	public static ThreadLocal<Boolean> INCLUDE_PATH = new ThreadLocal<>() {
			
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};
		
	/**
	 * Attributes that uploadBlobFromFile requires in its metadata JSON; a missing one raises
	 * IllegalArgumentException before any request is sent.
	 */
	public final String[] BLOB_UPLOAD_MANDATORY_METADATA = {
		"key",
		"size",
		"project"
	};

	/**
	 * prepath and pureUrl hold the constructor's url unchanged; resource paths from RestResource
	 * are appended to prepath.
	 */
	public final String prepath;
	/**
	 * With url = U, restApiUrl is U + "/api" and restMetaApiUrl is U + "/metaapi"; the object,
	 * blob and collection requests use the first, while session, serverInfo, undo/redo and
	 * locking-user requests use the second.
	 */
	public final String restApiUrl;
	public final String restMetaApiUrl;
	/**
	 * One client for all requests; it shares cookieStore, so a session cookie set by any login is
	 * sent with every later request.
	 */
	public final CloseableHttpClient httpClient;
	public final CookieStore cookieStore;
	
	/**
	 * Protocol name handed to SSLContext.getInstance in the constructor.
	 */
	public final String TLS_VERSION_NAME = "TLSv1.3";

	public final CandidateController candidateController;
	
	/**
	 * Node factory used by readCandidatesAsJson for its error parameters; other methods build
	 * their own factories locally.
	 */
	final JsonNodeFactory jnf = new JsonNodeFactory(false);
	final ObjectMapper om = new ObjectMapper();
	 
	final HWND hWnd;
	
	boolean initialized = false;
	/**
	 * Sent as the freezeCode query parameter by writeObjects; it stays 0 until an init call
	 * succeeds.
	 */
	int freezeCode;

	String pureUrl;
	
	/**
	 * Builds the base URLs, a TLS context and the HTTP client, then wraps the native window handle
	 * for notifications and creates the candidate controller.
	 */
	public RestClient(String url, int windowsHandle) {
		prepath = url;
		restApiUrl = url + "/api";
		restMetaApiUrl = url + "/metaapi";
		pureUrl = url;
		cookieStore = new BasicCookieStore();
		
		try {
			final SSLContext sslContext = SSLContext.getInstance(TLS_VERSION_NAME);
			// With null arguments JSSE uses its default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);
			
			httpClient = HttpClientBuilder.create().setSSLContext(sslContext).setDefaultCookieStore(cookieStore).build();

		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// A missing TLS provider or a failed init leaves no usable client, so construction
			// fails with an AgentException.
			throw AgentException.createExceptionFrom(new RuntimeException(e));
		}
		
		freezeCode = 0;
		// The int handle is widened to a native address; every postWindowsMessage call targets
		// this window.
		hWnd = new HWND(new Pointer(windowsHandle));
		// The controller receives this instance after httpClient, cookieStore and hWnd are
		// assigned.
		candidateController = new CandidateController(this);
	}

	/**
	 * Reads one line from fis into objectBuffer and returns its length without the line ending. CR
	 * bytes are skipped and LF ends the line; for input "ab\r\ncd" the first call returns 2 with
	 * "ab" and the second returns 2 with "cd". An empty line and end of file both return 0, and
	 * objectBuffer must be large enough for the longest line.
	 */
	private static int readLine(FileInputStream fis, byte[] objectBuffer) {

		int pos = 0;

		try {
			int value = -1;

			while ((value = fis.read()) != -1) {

				switch (value) {

					case LF : {
						return pos;
					}

					case CR: {
						// Inside the switch, continue applies to the while loop, so a CR is read
						// and dropped without being stored.
						continue;
					}

					default : {
						objectBuffer[pos++] = (byte)value;
						break;
					}
				}
			}

			return pos;

		} catch (IOException e) {
			RuntimeException t = new RuntimeException();
			t.fillInStackTrace();
			throw t;
		}
	}
	
	public ObjectMapper getObjectMapper() {
		return om;
	}

	public JsonNodeFactory getJnf() {
		return jnf;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
		
	// Testmethod
	public void testPostMessage(final int errorNumber) {
		// Waits like a real operation and then posts the given number from a worker thread, so the
		// window receives it along the same path that failure notifications take.
		waitUntilJsonThreadsStopped();
		Thread t = new Thread(
		JSON_THREAD_GROUP,
			() -> {
				try {
					postWindowsMessage(errorNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
			},
			"testPostMessage thread"
		);
		t.setDaemon(true);
		t.start();
	}
	
	private void postWindowsMessage(final int errorNumber) {
		// PostMessage queues the message and returns without waiting for the window to handle it;
		// lParam is not used.
		User32.INSTANCE.PostMessage(hWnd, WM_JAVA_RS_CLIENT_NOTIFY, new WPARAM(errorNumber), null);
	}
	
	// 1st version of init (without string)
	public int init(final int freezeCode) {
		
		// Optimizer.initializeClassInfo returns the number of class entries it found; fewer than 3
		// leaves the client uninitialised and returns 0, otherwise the freeze code is stored and
		// returned. With a count of 2 and freezeCode 5 the result is 0, and with freezeCode 0
		// success and failure both return 0.
		try {
			final int classesCount = Optimizer.initializeClassInfo(this, freezeCode);
			
			if (classesCount < 3) {
				initialized = false;
				return 0;
			}
			
			initialized = true;
			this.freezeCode = freezeCode;
			return freezeCode;
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}	
	
	// 2nd version of init (with string)
	public int init(final int freezeCode, final String classInfos) {
			
		// Uploads the given class information first and then applies the same check as init(int):
		// fewer than 3 classes returns 0, otherwise the freeze code is stored and returned.
		try {
			Optimizer.uploadClassInfo(this, freezeCode, classInfos);
	
			final int classesCount = Optimizer.initializeClassInfo(this, freezeCode);
			
			if (classesCount < 3) {
				initialized = false;
				return 0;
			}
			
			initialized = true;
			this.freezeCode = freezeCode;
			return freezeCode;
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}	
	
	public int activeServerThreads() {
		
		try {		
			// ThreadGroup.activeCount() is an estimate; a result above 0 means a worker started by
			// this class may still be running.
			return JSON_THREAD_GROUP.activeCount();
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}	
	}
	
	/**
	 * Reads fileName one line at a time, parses each line as JSON and appends its Mp encoding to
	 * bb. The loop stops at the first empty line or at end of file, and the shared bb is returned
	 * positioned after the last object.
	 */
	private ByteBuffer writeMp(String fileName, byte[] objectBuffer) throws IOException {

		FileInputStream fis = new FileInputStream(fileName);

		int length = 0;

		while ((length = readLine(fis, objectBuffer)) > 0) {

			JsonParser jp = getObjectMapper().createParser(objectBuffer, 0, length);
			Mp.writeMp(bb, jp);			
		}

		return bb;
	}

	/**
	 * Queries the server through checkLoginAvenue, which also stores the provider details in
	 * Auth.headerInfo, and returns true for the local or ldaps realm. If a session already exists
	 * the call throws instead of returning.
	 */
	public boolean isPasswordLoginAvailable() {

		var provider = checkLoginAvenue().provider();

		return provider.equals(Auth.Realm.local.name()) || provider.equals(Auth.Realm.ldaps.name());

	}

	private Auth.HeaderInfo checkLoginAvenue() {

		try {
			// serverInfo answers 401 while no session exists, and that challenge response carries
			// the login provider details.
			HttpGet httpGet = new HttpGet(new URIBuilder(restMetaApiUrl + "/serverInfo").build());

			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				var sl = response.getStatusLine();
				switch (sl.getStatusCode()) {
					case HttpStatus.SC_UNAUTHORIZED : {
						// The parsed header info is stored statically so bearerLogin can use it
						// later; for the azureiq realm the client is created here as well.
						var headerInfo = Auth.extractAuthInfoNew(response);
						Auth.headerInfo = headerInfo;
						if (headerInfo.provider().equals(Auth.Realm.azureiq.name())) {
							Auth.initAzureIQClient(headerInfo, false);
						}
						return headerInfo;
					}
					case HttpStatus.SC_OK : {
						// A 200 means the cookie store already holds a working session, which is
						// reported as an error rather than as a provider.
						throw new AgentException(Errors.SESSION_ALREADY_EXISTS);
					}
					default: {
						throw new AgentException(Errors.SERVER_ERROR_ILLEGAL_HTTP_STATUS_CODE);
					}
				}
			}
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * -1 is passed on as the prompt value to the Azure client's login.
	 */
	public void bearerLogin() { bearerLogin(-1); }

	/**
	 * Reads the provider from Auth.headerInfo, so checkLoginAvenue, for example through
	 * isPasswordLoginAvailable, must have run first. Only the azureiq provider leads to a login;
	 * for any other provider the method returns without a request. The Azure login receives the
	 * window handle, HTTP client and cookie store, so the session it obtains is used by later
	 * requests.
	 */
	public void bearerLogin(int prompt) {

		try {
			
			if (Auth.headerInfo.provider().equals(Auth.Realm.azureiq.name())) {
				// With no Azure client yet, serverInfo is queried again; when that reports neither
				// local nor ldaps, the login is refused with an error.
				if (Auth.azureIQClient == null && !isPasswordLoginAvailable()) {
					throw AgentException.createExceptionFrom(new RuntimeException("Azure login is not available"));
				}
				Auth.azureIQClient.login(hWnd, httpClient, cookieStore, restMetaApiUrl, prompt);
			}
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * The cookie counts until the current time reaches expiry − Auth.COOKIE_VALIDITY +
	 * Auth.BUFFER; for an expiry E, isAfter(now) is true while now is earlier than that shifted
	 * instant.
	 */
	public boolean hasValidCookie() {
		Instant now = Instant.now();
		// Only the cookie named com.gartetec.iq.cdm.session is considered. Without that cookie
		// the result is false; a session cookie without an expiry date counts as valid.
		return cookieStore.getCookies().stream()
			.filter(cookie -> { return cookie.getName().equals("com.gartetec.iq.cdm.session"); })
			.anyMatch(cookie -> { return cookie.getExpiryDate() == null || cookie.getExpiryDate().toInstant().minus(Auth.COOKIE_VALIDITY).plus(Auth.BUFFER).isAfter(now); });
		
	}

	/**
	 * Probes serverInfo and, on the expected 401, hands the parsed challenge plus name and
	 * password to Auth.sendCredentials and returns its result. A 200 means a session exists
	 * already and any other status is an error; every failure is rethrown as AgentException.
	 */
	public boolean login(final String name, final String password) {
		
		try {
			var builder = new URIBuilder(restMetaApiUrl + "/serverInfo");
			HttpGet httpGet = new HttpGet(builder.build());
			
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();

				switch (statusCode) {
					
					case HttpStatus.SC_UNAUTHORIZED : {
						
						final Auth.HeaderInfo authInfo = Auth.extractAuthInfo(response);
						return Auth.sendCredentials(httpClient, authInfo, name, password, httpGet);

					}
					
					case HttpStatus.SC_OK : {
						throw new AgentException(Errors.SESSION_ALREADY_EXISTS);
					}
					
					default: {

						throw new AgentException(Errors.SERVER_ERROR_ILLEGAL_HTTP_STATUS_CODE);
					}
				} 
			}
			
		} catch (Throwable t) {

			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public boolean logout() {
		// Ends the session and clears the Azure client's cache, without an external logout.
		return logout(true, false);
	}

	/**
	 * Deletes the server session. A 401 means no session existed and counts as success without
	 * touching the Azure client; after a 200 the Azure cache is cleared and an external logout is
	 * run only when requested and only if a client exists. Any other status throws.
	 */
	public boolean logout(boolean clearCache, boolean externalLogout) {

		try {
			final HttpDelete httpDelete = new HttpDelete(restMetaApiUrl + "/session");
				
			try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {

				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();

				switch (statusCode) {					
					case HttpStatus.SC_UNAUTHORIZED : {
						return true;
					}
					
					case HttpStatus.SC_OK : {
						if(clearCache && Auth.azureIQClient != null) {
							Auth.azureIQClient.clearCache();
						}
						if(externalLogout && Auth.azureIQClient != null) {
							Auth.azureIQClient.externalLogout();
						}
						return true;
					}
					
					default: {

						throw new AgentException(Errors.SERVER_ERROR_ILLEGAL_HTTP_STATUS_CODE);
					}
				} 
			}
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
				
	public void undoAction(String projectLabel) { // thread based!

		try {
			// The buffer is emptied before the worker starts, so the change set it writes is not
			// mixed with earlier content.
			XBuffer.getInstance().clear();
			readChangeSetFromServer(
				"undo",
				projectLabel);
		
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public void redoAction(String projectLabel) { // thread based!

		try {
			// Same flow as undoAction with the operation name redo.
			XBuffer.getInstance().clear();
			readChangeSetFromServer(
				"redo",
				projectLabel);
		
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public String urSetting() { // synchronous
		// With both arguments null no query parameters are sent, so the server only reports the
		// current settings.
		return changeUrSetting(null, null);
	}
	
	public String changeUrSetting(
		final Boolean activated,
		final Integer undoLimit) { // synchronous

		// Only non-null arguments become parameters; changeUrSetting(true, null) requests
		// actions/settings?activated=true and leaves the undo limit unchanged.
		final List<NameValuePair> queryParams = new ArrayList<>();
		if(activated != null) {
			queryParams.add(new BasicNameValuePair("activated", activated.toString()));
		}
		if(undoLimit != null) {
			queryParams.add(new BasicNameValuePair("undoLimit", undoLimit.toString()));
		}
		
		final HttpGet httpGetSetting;
		
		try {
			URI uri = new URIBuilder(restMetaApiUrl + "/actions/settings", StandardCharsets.UTF_8)
				.addParameters(queryParams)
				.build();
			httpGetSetting = new HttpGet(uri);
		} catch (URISyntaxException e) {
			throw AgentException.createExceptionFrom(e);
		}
		
		try {
			
			try (CloseableHttpResponse response = httpClient.execute(httpGetSetting)) {
				
				final StatusLine statusLine = response.getStatusLine();
				
				final int code = statusLine.getStatusCode();
				
				// Any status other than 200 becomes HTTP_ERROR with a JSON parameter holding the
				// code and reason phrase.
				if (code != HttpStatus.SC_OK) {
					final JsonNodeFactory jnf = new JsonNodeFactory(false);
					ObjectNode parameters = new ObjectNode(jnf);
					parameters.put("code", code);
					parameters.put("reason", statusLine.getReasonPhrase());

					throw new AgentException(Errors.HTTP_ERROR, parameters.toString());
				}

				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
				// The body is returned as text; its content is whatever the server reports for the
				// undo/redo settings.
				return baos.toString();
			}	
		} catch (Throwable e) {			
			throw AgentException.createExceptionFrom(e);
		}
	}

	public void executeQuery(final String query) {
		// Runs the query without path information.
		executeQuery(query, false);
	}

	public void executeQuery(final String query, boolean includePath) {

		try {
			
			// The buffer is cleared before the worker starts writing results. query is appended
			// directly to restApiUrl, so it carries its own leading separator, and with
			// includePath it must already contain a "?" because readObjects appends
			// "&includePath=true".
			XBuffer.getInstance().clear();
			readObjectsFromServer(query, includePath);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public List<byte[]> testExecuteQuery(final String query) throws IOException { // synchronous

		// Runs on the caller's thread and returns the parsed objects as byte arrays instead of
		// writing them to the XBuffer.
		return readJsonObjectsFromServer(query);
	}
	
	public void executeQueryLoadTime(final String query) {
		// Starts the timing worker, which only counts bytes and never writes to the XBuffer, and
		// then clears the XBuffer at once.
		readObjectsFromServerLoadTime(query);
		XBuffer.getInstance().clear();
		System.out.println("Ready!");
	}
	
	public void queryPerson(final String projectLabel) {
		queryPerson(projectLabel, null); // = null means: ALL !! 
	}

	public void queryPerson(final String projectLabel, final String personLabel) {
		
		if (projectLabel == null) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);
		
		// A null personLabel is not validated and is left out of the request.
		if (personLabel != null) {
			Validation.checkLabel("personLabel", personLabel);
		}
		
		try {
			// Validation above runs first, so an invalid label fails synchronously and leaves the
			// XBuffer untouched.
			XBuffer.getInstance().clear();
			readPersonsFromServer(projectLabel, personLabel);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	
	/**
	 * Unlike the other workers, a failure here is only printed; nothing is queued and no window
	 * message is posted.
	 */
	public void readObjectsFromServerLoadTime(final String query) { // thread based!
		waitUntilJsonThreadsStopped();
		Thread t = new Thread(
			JSON_THREAD_GROUP,
			() -> {
				try {
					readObjectsLoadTime(query);
				} catch (Exception e) {
					e.printStackTrace();
				}
			},
			"read object thread"
		);
		t.setDaemon(true);
		t.start();
	}
	
	public void postObjects() {

		try {
			// Posts to the objects collection without conversion.
			postObjects(false);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public void postObjects(boolean convert) {

		try {
			System.out.println("Start posting objects to the server");
			// The buffer is cleared before the worker starts; the worker then posts whatever
			// objects are written into it afterwards, until jOR sees the finish state.
			XBuffer.getInstance().clear();
			postObjectsToServer(
				"objects",
				jOR,
				convert);			
			
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}

	public void postProjectSettings() {

		try {
			postProjectSettings(false);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public void postProjectSettings(boolean convert) {

		try {
			System.out.println("Start posting settings to the server");
			XBuffer.getInstance().clear();
			// Same flow as postObjects but sent to the project-settings collection.
			postObjectsToServer(
				"project-settings",
				jOR,
				convert);			
			
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}
	
	// Testmethod
	public Thread testUploadProject(
		final String name, final String projectLabel, final int freezeCode, final String buId, final boolean convert,
		final String jsonArray) {
		
		// Uses a reader over the given JSON array instead of jOR and returns the started thread so
		// a caller can wait for it.
		return uploadProjectToServer(
			name, projectLabel, freezeCode, buId, convert,
			createTestObjectReader(jsonArray));
	}
	
	// Testmethod
	public Thread testPostObjects(final String collection, final boolean convert, final String jsonArray) {
		// Posts the elements of jsonArray through the same worker path as postObjects and returns
		// the started thread.
		return postObjectsToServer(collection, createTestObjectReader(jsonArray), convert);
	}
	
	public void deleteBusinessUnitProject(final String projectLabel) { // synchronous

		try {
			// Waits for any running worker before the synchronous delete.
			waitUntilJsonThreadsStopped();
			deleteCollectionResource(RestResource.projects, projectLabel);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public void deleteBusinessUnit(final String id) { // synchronous

		try {
			waitUntilJsonThreadsStopped();
			deleteCollectionResource(RestResource.bus, id);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	/**
	 * Sends DELETE to prepath + resource.path with the identifier added by Http.createHttpDelete.
	 * 200 and 204 count as success, 400 and 401 carry the server's error message, 409 means the
	 * resource is not locked in this session, and other statuses are converted from the response.
	 */
	private void deleteCollectionResource(RestResource resource, final String identifier) throws IOException {
			
		final HttpDelete httpDelete = Http.createHttpDelete(
			this.prepath + resource.path,
			identifier);
		
		try ( CloseableHttpResponse response = httpClient.execute(httpDelete)) {
		
			var sl = response.getStatusLine();
			int statusCode = sl.getStatusCode();

			switch (statusCode) {

				case HttpStatus.SC_NO_CONTENT : {
					break;
				}

				case HttpStatus.SC_OK : {
					break;
				}

				case HttpStatus.SC_BAD_REQUEST : {

					throw new AgentException(
						Errors.CDM_BADREQUEST_EXCEPTION,
						AgentException.newJ()
						.put("msg", Http.readErrorMsg(response))
						.toString());
				}

				case HttpStatus.SC_UNAUTHORIZED : {

					throw new AgentException(
						Errors.NOT_AUTHENTICATED,
						AgentException.newJ()
						.put("msg", Http.readErrorMsg(response))
						.toString());
				}
				
				case HttpStatus.SC_CONFLICT : {
					
					throw new AgentException(
						Errors.CDM_RESPONSE_ERROR_RESOURCE_NOT_LOCKED_IN_SESSION,
						AgentException.newJ()
						.put("resource", resource.path)
						.put("method", "DELETE")
						.put("code", statusCode)
						.toString());
				}
				
				default : {

					throw AgentException.createExceptionFrom(response);
				}

			}			 			
		}
	}
	
	public String createBusinessUnit(final String data) { // synchronous

		try {
			waitUntilJsonThreadsStopped();
			// Delegates with no parent; the two-argument overload waits again before its request.
			return createBusinessUnit(data, null);			
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	/**
	 * Checks parentId as a UUID when given, requires data to be a JSON object whose name is a
	 * valid multi-language object, and only then waits and posts it. Validation errors are thrown
	 * before any network traffic.
	 */
	public String createBusinessUnit(
		final String data,
		final String parentId) { // synchronous
		
		if (parentId != null) {
			Validation.validateUuid("parentId", parentId);
		}

		// the first argument names the value in exceptions
		final ObjectNode dataNode = (ObjectNode)Json.readNodeFromString(
			"data",
			data,
			JsonNodeType.OBJECT);

		final ObjectNode multilanguageNode = (ObjectNode) Json.readNodeFromObjectNode(
			"data",
			dataNode,
			"name",
			JsonNodeType.OBJECT);
		
		Validation.checkMultiLanguageText("data[name]", multilanguageNode);

		try {
			waitUntilJsonThreadsStopped();
			return createCollectionResource(
				RestResource.bus,
				dataNode,
				parentId);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public void uploadProject(
		final String name,
		final String projectLabel,
		final int freezeCode,
		final String businessUnitId) { // thread based!

		// Uploads without conversion.
		uploadProject(name, projectLabel, freezeCode, businessUnitId, false);
		
	}
	
	public void uploadProject(
		final String name,
		final String projectLabel,
		final int freezeCode,
		final String parentId,
		final boolean convert) {

		try {
			// Clears the XBuffer before validation and thread start; validation errors from
			// uploadProjectToServer still reach the caller synchronously.
			XBuffer.getInstance().clear();
			uploadProjectToServer(
				name,
				projectLabel,
				freezeCode,
				parentId,
				convert,
				jOR);
			
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}
	
	/**
	 * Validates every argument on the caller's thread: name must be a non-blank JSON object that
	 * is valid multi-language text, projectLabel a valid label, parentId a UUID, and freezeCode
	 * valid. Only then does it wait for earlier workers and start the upload thread, which reports
	 * failures through the queue and a window message.
	 */
	private Thread uploadProjectToServer(final String name,
		final String projectLabel,
		final int freezeCode,
		final String parentId,
		final boolean convert,
		final JsonObjectReader jOR) { // thread based for caller!
		
		if (name == null || name.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ().put("par", "name").toString());
		}
		
		// The name is parsed here so that malformed JSON is reported to the caller rather than on
		// the worker thread.
		final ObjectNode multiLanguageNode = (ObjectNode) Json.readNodeFromString(
			"name",
			name,
			JsonNodeType.OBJECT);   
		
		Validation.checkMultiLanguageText("name", multiLanguageNode);

		if (projectLabel == null || projectLabel.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ().put("par", "projectLabel").toString());
		}
		
		Validation.checkLabel("projectLabel", projectLabel);

		if (parentId == null || parentId.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ().put("par", "parentId").toString());
		}
		
		Validation.validateUuid("parentId", parentId);
		
		Validation.checkFreezeCode("freezeCode", freezeCode);
		
		try {
			waitUntilJsonThreadsStopped();
			Thread t = new Thread(
				JSON_THREAD_GROUP,
				() -> {
					try {
						uploadProject(
							multiLanguageNode,
							projectLabel,
							freezeCode,
							parentId,
							convert,
							jOR);
						// Runs only after uploadProject returned normally.
						XBuffer.x.clear();
					} catch (Throwable e1) {
						AgentException agentException = AgentException.createExceptionFrom(e1);
						// The limit check and the add are separate steps; once 100 failures are
						// queued, further ones are dropped but still posted.
						if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
							ASYNC_EXCEPTION_QUEUE.add(agentException);
						}
						// The window learns only the error number; the full exception is fetched
						// with pollAsyncException.
						postWindowsMessage(agentException.getErrorNumber());
					}
				},
				"upload project thread"
			);
			t.setDaemon(true);
			t.start();
			return t;
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}
	
	/**
	 * Posts the project as an NDJSON stream from the given reader. The metadata travels as query
	 * parameters: parentId, upload=true, optionally convert=true, and payload, a JSON object such
	 * as {"label":"p1","freezeCode":4,"name":{...}} for label p1 and freeze code 4. Only 201
	 * counts as success; the XBuffer then gets FINISH_JREAD_HEADER, while any other status gets
	 * FINISH_JERROR_HEADER and HTTP_ERROR.
	 */
	private void uploadProject(final ObjectNode name,
		final String projectLabel,
		final int freezeCode,
		final String parentId,
		final boolean convert,
		final JsonObjectReader jOR) { // synchronous for thread!
			
		final RestResource resource = RestResource.projects;
		
		try {									
			// Stays null if the URIBuilder constructor itself fails, so the error message falls
			// back to the bare resource URL.
			URIBuilder uriBuilder = null;
		
			URI uri;
			try {
				ObjectNode payload = new ObjectNode(JsonNodeFactory.instance);
				payload.put("label", projectLabel);
				payload.put("freezeCode", freezeCode);
				payload.put("name", name);

				uriBuilder = new URIBuilder(this.prepath + resource.path);
				uriBuilder.setParameter("parentId", parentId);
				uriBuilder.setParameter("upload", "true");
				uriBuilder.setParameter("payload", payload.toString());
				if(convert) {
					uriBuilder.setParameter("convert", "" + Boolean.TRUE);
				}
				uri = uriBuilder.build();
			} catch (final URISyntaxException e) {
				throw new AgentException(
					Errors.CLIENT_ILLEGAL_URI,
					AgentException.newJ()
					.put("uri", uriBuilder == null ? this.prepath + resource.path : uriBuilder.toString())
					.toString());
			}
								
			final HttpPost httpPost = new HttpPost(uri);
			// The entity has no known length, so the body is streamed while jOR produces it
			// instead of being built in memory first.
			final InputStreamEntity entity = new InputStreamEntity(new JsonObjectInputStream(jOR));
			httpPost.setEntity(entity);
			// setHeader replaces while addHeader appends, so the request ends up with three Accept
			// headers.
			httpPost.setHeader("Content-Type", "application/x-ndjson; charset=utf-8");
			httpPost.setHeader("Accept", "application/json");
			httpPost.addHeader("Accept", "application/x-ndjson");
			httpPost.addHeader("Accept", "text/plain");
			
			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

				StatusLine statusLine = response.getStatusLine();
				int code = statusLine.getStatusCode();

				int pos = XBuffer.x.position();
				XBuffer.x.position(pos);

				if (code != HttpStatus.SC_CREATED) {

					Header.writeFinish(XBuffer.x, Header.FINISH_JERROR_HEADER);

					final JsonNodeFactory jnf = new JsonNodeFactory(false);
					ObjectNode parameters = new ObjectNode(jnf);
					parameters.put("code", code);
					parameters.put("reason", statusLine.getReasonPhrase());

					throw new AgentException(Errors.HTTP_ERROR, parameters.toString());
				}

				Header.writeFinish(XBuffer.x, Header.FINISH_JREAD_HEADER);
			}

		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public String createBusinessUnitProject(final String data) { // synchronous

		try {
			waitUntilJsonThreadsStopped();
			// Delegates with no parent; the two-argument overload validates and waits before
			// posting.
			return createBusinessUnitProject(data, null);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	/**
	 * Validates data completely before waiting and posting: a JSON object without an update field,
	 * a valid string label, a valid multi-language name, and an int freezeCode that passes
	 * checkFreezeCode. The project is then created as a collection resource under the optional
	 * parent.
	 */
	public String createBusinessUnitProject(
		final String data,
		final String parentId) { // synchronous
		
		try {
			if (parentId != null) {
				Validation.validateUuid("parentId", parentId);
			}
	
			// the first argument names the value in exceptions
			final ObjectNode dataNode = (ObjectNode)Json.readNodeFromString(
				"data",
				data,
				JsonNodeType.OBJECT);
			
			if (dataNode.has("update")) {
				throw new AgentException(
					Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_IN_JSON,
					AgentException.newJ()
					.put("parameter", "data")
					.put("field", "update")
					.toString());
			}
			
			final TextNode labelNode = (TextNode) Json.readNodeFromObjectNode(
				"data",                            
				dataNode,                    		
				"label",                    
				JsonNodeType.STRING);
	
			final String label = labelNode.asText();
			Validation.checkLabel("data", "label", label);
	
			final ObjectNode multilanguageNode = (ObjectNode) Json.readNodeFromObjectNode(
				"data",                            
				dataNode,                          		
				"name",                            		
				JsonNodeType.OBJECT);
			
			Validation.checkMultiLanguageText("data[name]", multilanguageNode);
			
			if (!dataNode.has("freezeCode")) {
				throw new AgentException(
					Errors.CLIENT_PARAMETER_ERROR_FIELD_MISSING_IN_JSON,
					AgentException.newJ()
					.put("parameter", "data")
					.put("field", "freezeCode")
					.toString());
			}
			
			final JsonNode freezeCodeNode = dataNode.get("freezeCode");		
			// isInt accepts only integral JSON numbers that fit in an int, so "3" as a string, 3.0
			// or 3000000000 are all rejected here.
			if (!freezeCodeNode.isInt()) {
				throw new AgentException(
					Errors.CLIENT_PARAMETER_ERROR_FIELD_VALUE_IN_JSON_WRONG_TYPE,
					AgentException.newJ()
					.put("parameter", "data")
					.put("field", "freezeCode")
					.put("type", "int")
					.put("value", freezeCodeNode.toString())
					.toString());		
			}
			
			final int freezeCode = freezeCodeNode.asInt();
			Validation.checkFreezeCode("data", "freezeCode", freezeCode);
			
			waitUntilJsonThreadsStopped();		
			return createCollectionResource(
				RestResource.projects,
				dataNode,
				parentId);
		
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public String getBusinessUnit(final String id) { // synchronous
		// Errors from the lookup are already AgentExceptions and propagate unchanged.
		return getCollectionResource(RestResource.bus, id);
	}
	
	public String getRootBusinessUnit() {
		// root is sent as the identifier in place of a UUID.
		return getBusinessUnit("root");
	}
	
	public String getBusinessUnitProject(final String label) { // synchronous

		try {
			return getCollectionResource(RestResource.projects, label);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	/**
	 * Issues GET prepath + resource.path + "/" + identifier and returns the body for 200. 401, 403
	 * and 415 get their own errors and any other status is converted from the response. Protocol
	 * and I/O failures become HTTP_PROTOCOL_ERROR and HTTP_IO_ERROR.
	 */
	public String getCollectionResource(
		RestResource resource,
		final String identifier) { // synchronous	

		try {

			HttpGet httpGet;
			try {
				// identifier is appended without encoding. A character HttpGet rejects, such as a
				// space, raises IllegalArgumentException, which becomes CLIENT_ILLEGAL_URI.
				httpGet = new HttpGet(this.prepath + resource.path + "/" + identifier);
				
			} catch (IllegalArgumentException e) {
				
				throw new AgentException(
					Errors.CLIENT_ILLEGAL_URI,
					AgentException.newJ()
					.put("uri", this.prepath + "/" + resource + "/" + identifier)
					.toString());			
			}
		
			String result = null;
			
			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				switch (statusCode) {

					case HttpStatus.SC_OK: {

						final HttpEntity responseEntity = response.getEntity();
						// EntityUtils.toString decodes with the entity's declared charset, or
						// HttpClient's default when none is given.
						result = EntityUtils.toString(responseEntity);
						break;
					}
	
					case HttpStatus.SC_UNAUTHORIZED: {

						throw new AgentException(Errors.NOT_AUTHENTICATED);
					}
					
					case HttpStatus.SC_FORBIDDEN: {

						throw new AgentException(
							Errors.NOT_AUTHORIZED_TO_READ_RESOURCE,
							AgentException.newJ()
							.put("resource", resource.name())
							.toString());
					}
					
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE: {
						
						throw new AgentException(
							Errors.SERVER_RESPONSE_CONTENT_UNSUPPORTED_MEDIATYPE,
							AgentException.newJ()
							.put("mediatype", response.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue())
							.toString());						
					}
						
					default: {
						throw AgentException.createExceptionFrom(response);
					}
				}
			}
		
			// Only the 200 branch leaves the switch without throwing, so result is the body here.
			return result;

		} catch (ClientProtocolException e) {
			
			throw new AgentException(
				Errors.HTTP_PROTOCOL_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());

		} catch (IOException e) {

			throw new AgentException(
				Errors.HTTP_IO_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());
		}		
	}
	
	/**
	 * POSTs data as a JSON body to prepath + resource.path, with parentId as a query parameter
	 * when present. A 201 returns the new resource's reference; 204 means the label is already in
	 * use, and 400, 401, 403 and 415 each get their own error.
	 */
	private String createCollectionResource(
		final RestResource resource,
		final ObjectNode data,
		final String parentId) { // synchronous
		
		URIBuilder builder;
		try {
			builder = new URIBuilder(this.prepath + resource.path);
		} catch (URISyntaxException e) {
			
			throw new AgentException(
				Errors.CLIENT_ILLEGAL_URI,
				AgentException.newJ()
				.put("uri", this.prepath + resource.path)
				.toString());			
		}
		
		if (parentId != null) {
			builder.addParameter("parentId", parentId);
		}
		
		final ObjectNode payload = data;

		HttpPost httpPost;
		try {
			httpPost = new HttpPost(builder.build());
		} catch (URISyntaxException e) {
			
			throw new AgentException(
				Errors.CLIENT_ILLEGAL_URI,
				AgentException.newJ()
				.put("uri", builder.toString())
				.toString());
		}

		// Serialised as UTF-8 to match the charset of ContentType.APPLICATION_JSON.
		byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
		HttpEntity entity = new ByteArrayEntity(payloadBytes, ContentType.APPLICATION_JSON);

		httpPost.setEntity(entity);
		
		String result = null;

		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			switch (statusCode) {

				case HttpStatus.SC_CREATED: {
						
					final org.apache.http.Header location = response.getFirstHeader("Location");
					
					if (location == null) {
						
						// without a Location header the result is read from the response body
						result = Http.readSuccessResponseContent(response);
						
					} else {				

						// With a Location header the result is its URL rewritten by
						// Http.transformLocationUrlToOldSyntax for this resource.
						result = Http.transformLocationUrlToOldSyntax(resource, location.getValue());
					}
					
					break;
				}

				case HttpStatus.SC_NO_CONTENT: {

					// The error names the label taken from the request payload.
					final String label = payload.get("label").asText();
				
					throw new AgentException(
						Errors.CDM_ILLEGAL_STATE_ERROR_LABEL_IN_USE,
						AgentException.newJ()
						.put("resource", resource.path)
						.put("label", label)
						.toString());
				}
				
				case HttpStatus.SC_BAD_REQUEST : {
					
					throw new AgentException(
						Errors.CDM_BADREQUEST_EXCEPTION,
						AgentException.newJ()
						.put("msg", Http.readErrorMsg(response))
						.toString());
				}					

				case HttpStatus.SC_UNAUTHORIZED : {

					throw new AgentException(Errors.NOT_AUTHENTICATED);
				}					

				case HttpStatus.SC_FORBIDDEN : {
					throw new AgentException(
						Errors.NOT_AUTHORIZED_TO_CREATE_RESOURCE,
						AgentException.newJ()
						.put("resource", resource.path)
						.toString());
				}					

				case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE: {
					
					var mediaType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();
					
					throw new AgentException(
						Errors.SERVER_RESPONSE_CONTENT_UNSUPPORTED_MEDIATYPE,
						AgentException.newJ()
						.put("mediatype", mediaType)
						.toString());						
				}

				default : {

					throw AgentException.createExceptionFrom(response);
				}
			}
			
		} catch (ClientProtocolException e) {

			throw new AgentException(
				Errors.HTTP_PROTOCOL_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());

		} catch (IOException e) {

			throw new AgentException(
				Errors.HTTP_IO_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());
		}
		
		return result;
	}
	
	public String getCurrentUser() { // synchronous

		// Waits for workers, then reads users/me synchronously.
		waitUntilJsonThreadsStopped();
			
		final String serverResults = getCollectionResource(
			RestResource.users,
			"me");
		
		if (serverResults == null) {
			
			throw new AgentException(
				Errors.NULL_IS_NOT_LEGAL_IN_SERVER_RESPONSE_ACCORDING_TO_SPEC,
				AgentException.newJ()
				.put("resource", RestResource.users.path)
				.toString());	
		}
		
		// Collects the label values of the returned objects; exactly one is required, and it is
		// returned as JSON array text.
		final ArrayNode results = Json.extractFromObjects(
			"label",
			serverResults,
			RestResource.users);
		
		if(results.size() != 1) {
			
			throw new AgentException(
				Errors.OBJECT_COUNT_IN_SUCCESS_RESPONSE_DIFFERS_FROM_SPEC,
				AgentException.newJ()
				.put("resource", RestResource.users.path)
				.put("target", 1)
				.toString());	
		}
		
		return results.toString();
	}
	
	public String getBusinessUnits() { // synchronous
		try {
			waitUntilJsonThreadsStopped();
			// Lists the whole business-unit collection without conditions.
			return listCollectionResources(RestResource.bus);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public String getBusinessUnitProjects() { // synchronous
		try {
			waitUntilJsonThreadsStopped();
			return listCollectionResources(RestResource.projects);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public String getBusinessUnitProjects(final String businessUnitId) { // synchronous
		try {
			waitUntilJsonThreadsStopped();
			// Produces the query ?parentId=<businessUnitId> through listCollectionResources.
			return listCollectionResources(RestResource.projects, "parentId", businessUnitId);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public int lockBusinessUnitProject(final String projectLabel) { // synchronous

		/*******************************
		 * 
		 * 0 = SUCCESS: The project was locked
		 * 1 = project is already locked
	
		 * 
		 *******************************/ 	
		
		if (projectLabel == null) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);
		
		try {

			waitUntilJsonThreadsStopped();
			// projectLocking maps 201 to 0 and 204 to 1, and throws for other statuses, including
			// 409 when another session holds the lock.
			return projectLocking(projectLabel);
			
		} catch (Throwable t) {
			
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * Returns true for 200 or 204. Any other status and any exception, network errors included,
	 * return false, so a false result does not tell the caller why.
	 */
	public boolean unlockBusinessUnitProject(final String projectLabel) { // synchronous

		if (projectLabel == null) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);
		
		try {

			waitUntilJsonThreadsStopped();
			return projectUnLocking(projectLabel);

		} catch (Throwable t) {
			return false;
		}
	}	
	
	/**
	 * POSTs {"label": projectLabel} to the project locks resource; the switch turns the status
	 * into a return code or an exception.
	 */
	private int projectLocking(final String projectLabel) throws IOException {
		
		final RestResource resource = RestResource.project_locks;
		
		final HttpPost httpPost = new HttpPost(this.prepath + resource.path);
		
		ObjectNode payloadNode = new ObjectNode(JsonNodeFactory.instance);
		payloadNode.put("label", projectLabel);

		byte[] payloadBytes = payloadNode.toString().getBytes(StandardCharsets.UTF_8);
		HttpEntity payload = new ByteArrayEntity(payloadBytes, ContentType.APPLICATION_JSON);

		httpPost.setEntity(payload);
		
		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			switch (statusCode) {
					
				case HttpStatus.SC_CREATED : {
					return 0;
				}	
					
				case HttpStatus.SC_NO_CONTENT : {
					return 1;
				}	

				case HttpStatus.SC_BAD_REQUEST : {
					
					throw new AgentException(
						Errors.CDM_BADREQUEST_EXCEPTION,
						AgentException.newJ()
						.put("msg", Http.readErrorMsg(response))
						.toString());
				}					

				case HttpStatus.SC_UNAUTHORIZED : {

					throw new AgentException(Errors.NOT_AUTHENTICATED);
				}					

				case HttpStatus.SC_FORBIDDEN : {

					throw new AgentException(
						Errors.NOT_AUTHORIZED_TO_CREATE_RESOURCE,
						AgentException.newJ()
						.put("resource", resource.path)
						.toString());

				}
				
				case HttpStatus.SC_CONFLICT : {
							
					throw new AgentException(
						Errors.CDM_ILLEGAL_STATE_ERROR_PROJECT_LOCKED_IN_OTHER_SESSION,
						AgentException.newJ()
						.put("label", projectLabel)
						.toString());}					
					
				default : {
					
					throw AgentException.createExceptionFrom(response);
				}					
			
			}
		}
	}
	
	private boolean projectUnLocking(final String projectLabel) throws IOException {
		
		final RestResource resource = RestResource.project_locks;

		// The label was checked by Validation.checkLabel in the caller and is appended to the path
		// without encoding.
		final HttpDelete httpDelete = new HttpDelete(
			this.prepath
			+ resource.path
			+ "/"
			+ projectLabel);
		
		try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
		
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			switch (statusCode) {

				case HttpStatus.SC_OK : {
					return true;				
				}
					
				case HttpStatus.SC_NO_CONTENT : {
					return true;
				}

				default : {
					return false;				
				}			
			}
		}
	}
	
	public String getLockingUser(final String projectLabel)  {

		// projectLabel is appended to the path without encoding or validation.
		final HttpGet httpGet = new HttpGet(this.restMetaApiUrl + "/projects/" + projectLabel + "/getLockingUser");
		
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
			
			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();
			
			if (statusCode != HttpStatus.SC_OK) {
				
				final String reason = statusLine.getReasonPhrase();
		        // The status code and reason phrase are turned into an AgentException by
		        // createExceptionFromHttpStatus.
		        throw AgentException.createExceptionFromHttpStatus(statusCode, reason);
			}
			
			final HttpEntity entity = response.getEntity();
			try (final InputStream content = entity.getContent()) {
				
				// The body is read into a buffer of exactly Content-Length bytes. A missing or
				// unknown length (-1) or 0 raises EMPTY_SERVER_RESPONSE.
				final int contentLength = (int)entity.getContentLength();
				
				if(contentLength <= 0) {
				
		        	throw new AgentException(Errors.EMPTY_SERVER_RESPONSE);
				}
				
				final byte[] buffer = new byte[contentLength];
				int count;
				int offset = 0;
				// read may return fewer bytes than requested, so the loop continues until the
				// buffer is full or read reports end of stream with -1.
				while (offset < contentLength && (count = content.read(buffer, offset, contentLength - offset)) >= 0) {

					offset += count;
				}

				final ObjectMapper om = new ObjectMapper();
				final JsonNode r = om.readTree(buffer);
				// An empty JSON array or object means no user holds the lock and yields null;
				// otherwise the first element is returned as text, so ["u1"] gives "u1".
				if (r.isEmpty()) {
					return null;
				}
				return r.get(0).asText();
			}

		} catch (final IOException e) {

	        throw AgentException.createExceptionFrom(e);
		}
	}
	
	/**
	 * Issues a GET on prepath + resource.path. conditions are name/value pairs turned into an
	 * encoded query, so ("parentId", "a b") becomes ?parentId=a+b, and an odd count fails with
	 * ILLEGAL_ARGUMENT_EXCEPTION. The 200 body is decoded with FastJson.CHARSET.
	 */
	public String listCollectionResources(final RestResource resource, final String... conditions) { // synchronous

		try {

			int conditionCount = conditions.length;
			if (conditionCount % 2 == 1) {
				
				throw new AgentException(Errors.ILLEGAL_ARGUMENT_EXCEPTION);
			}			

			HttpGet httpGet;

			if (conditionCount == 0) {		
				httpGet = new HttpGet(this.prepath + resource.path);

			} else {
				
				String uriQuery = "?";				
				for (int i = 0; i < conditionCount; i += 2) {
					if (i > 0) {
						uriQuery += "&";
					}			
					// URLEncoder encodes spaces as + and reserved characters as %XX, so names and
					// values cannot break the query.
					uriQuery += URLEncoder.encode(conditions[i], StandardCharsets.UTF_8);
					uriQuery += "=";
					uriQuery += URLEncoder.encode(conditions[i+1], StandardCharsets.UTF_8);
				}			
				try {
					httpGet = new HttpGet(this.prepath + resource.path + uriQuery);
				} catch (IllegalArgumentException e) {
					
					throw new AgentException(
						Errors.CLIENT_ILLEGAL_URI,
						AgentException.newJ()
						.put("msg", e.getMessage())
						.toString());					
				}
			}

			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				switch (statusCode) {

					case HttpStatus.SC_OK: {

						final HttpEntity content = response.getEntity();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						content.writeTo(baos);
						byte[] contentBytes = baos.toByteArray();
						return new String(contentBytes, FastJson.CHARSET);
					}
					
					case HttpStatus.SC_UNAUTHORIZED : {

						throw new AgentException(Errors.NOT_AUTHENTICATED);					
					}
					
					default: {
						
						throw AgentException.createExceptionFrom(response);
					}
				}
			
			} catch (ClientProtocolException e) {

				throw new AgentException(
					Errors.HTTP_PROTOCOL_ERROR,
					AgentException.newJ()
					.put("msg", e.getMessage())
					.toString());

			} catch (IOException e) {

				throw new AgentException(
					Errors.IO_EXCEPTION,
					AgentException.newJ()
					.put("message", e.getMessage())
					.toString());
			}
		
		} catch (AgentException e) {
			throw e;
		}
	}
	
	private Thread postObjectsToServer(final String collection, final JsonObjectReader jsonOR, boolean convert) { // thread based for caller!

		try {
			// Waits first, then starts writeObjects on a daemon thread whose failures go to the
			// queue and to the window; the thread is returned to the caller.
			waitUntilJsonThreadsStopped();
			Thread t = new Thread(
				JSON_THREAD_GROUP,
				() -> {
					try {
						writeObjects(collection, jsonOR, convert);
					} catch (Throwable e1) {
						AgentException agentException = AgentException.createExceptionFrom(e1);
						if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
							ASYNC_EXCEPTION_QUEUE.add(agentException);
						}
						postWindowsMessage(agentException.getErrorNumber());
					}
				},
				"write object thread"
			);
			t.setDaemon(true);
			t.start();
			return t;
			
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}
	
	public AgentException pollAsyncException() { // synchronous

		try {
			// Returns the oldest queued failure, or null when the queue is empty. The queue is
			// cleared whenever a new worker is started, so failures must be polled before the next
			// operation.
			return ASYNC_EXCEPTION_QUEUE.poll();

		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public List<byte[]> readJsonObjectsFromServer(final String query) throws IOException { // synchronous
		return readJsonObjects(query);
	}
		
	public Thread readChangeSetFromServer( // thread based!
		final String operation,
		final String projectLabel) {
		
		// Waits for earlier workers before starting; the caller has already cleared the XBuffer.
		waitUntilJsonThreadsStopped();
		Thread t = new Thread(
			JSON_THREAD_GROUP,
			() -> {
				try {
					readChangeSet(operation, projectLabel);
				} catch (Throwable e) {
					AgentException agentException = AgentException.createExceptionFrom(e);
					if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
						ASYNC_EXCEPTION_QUEUE.add(agentException);
					}
					postWindowsMessage(agentException.getErrorNumber());					
				}
			},
			"read change set thread"
		);
		t.setDaemon(true);
		t.start();
		return t;
	}
	
	public Thread readObjectsFromServer(final String query, final boolean includePath) { // thread based!
		// Same worker pattern as readChangeSetFromServer, running readObjects.
		waitUntilJsonThreadsStopped();
		Thread t = new Thread(
			JSON_THREAD_GROUP,
			() -> {
				try {
					readObjects(query, includePath);
				} catch (Throwable e) {
					AgentException agentException = AgentException.createExceptionFrom(e);
					if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
						ASYNC_EXCEPTION_QUEUE.add(agentException);
					}
					postWindowsMessage(agentException.getErrorNumber());					
				}
			},
			"read objects thread"
		);
		t.setDaemon(true);
		t.start();
		return t;
	}

	public Thread readPersonsFromServer(final String projectLabel, final String personLabel) { // thread based!
		// Same worker pattern, running readPersons.
		waitUntilJsonThreadsStopped();
		Thread t = new Thread(
			JSON_THREAD_GROUP,
			() -> {
				try {
					readPersons(projectLabel, personLabel);
				} catch (Throwable e) {
					AgentException agentException = AgentException.createExceptionFrom(e);
					if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
						ASYNC_EXCEPTION_QUEUE.add(agentException);
					}
					postWindowsMessage(agentException.getErrorNumber());					
				}
			},
			"read persons thread"
		);
		t.setDaemon(true);
		t.start();
		return t;
	}
	
	/**
	 * Sleeps in 10 ms steps until no thread of JSON_THREAD_GROUP is active, ignoring interrupts,
	 * and then drops every queued async failure. It must not be called on a thread of that group,
	 * because that thread counts itself and the loop would never end.
	 */
	private void waitUntilJsonThreadsStopped() {		
		while (JSON_THREAD_GROUP.activeCount() > 0) {	
			try {
				Thread.sleep(10);
			} catch (InterruptedException unused) {}
		}
		ASYNC_EXCEPTION_QUEUE.clear();
	}
	
	// Testmethod
	JsonObjectReader createTestObjectReader(final String jsonArrayString) {
	
		// Builds a reader that returns each array element as compact UTF-8 JSON followed by '\n',
		// then -1. For [{"a":1},{"b":2}] it yields {"a":1}\n{"b":2}\n. Non-JSON input becomes
		// IllegalArgumentException, a JSON value that is not an array fails at the cast, and an
		// empty array is rejected.
		final ArrayNode array;
		
		try {
			array = (ArrayNode) new ObjectMapper().readTree(jsonArrayString);
		} catch (final JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		
		if (array == null || array.isEmpty()) {
			throw new IllegalArgumentException("Illegal format of jsonArrayString! It does not contain a JSON array");
		}
		
		final int objectCount = array.size();
		
		return new JsonObjectReader() {

			int pos = -1;
			int objectIndex = 0;
			byte[] bytes;
			int length = 0;

			@Override
			public int read() {
				
				// pos == -1 loads the next element and starts at its first byte.
				if (pos == -1) {
					final JsonNode n = array.get(objectIndex++);
					bytes = n.toString().getBytes(StandardCharsets.UTF_8);
					length = bytes.length;
					pos = 0;
					return read();
				} else if (pos >= length) {					
					// pos == length emits the line's LF and moves past it; pos > length either
					// ends the stream once every element was sent or loads the next one.
					if (pos == length) {
						++pos;
						return '\n';
					} else {
						if (objectCount <= objectIndex) {
							return -1;
						}
						pos = -1;
						return read();
					}
				} else {

					return bytes[pos++];
				}
			}
		};
	}
	
	/**
	 * POSTs the NDJSON stream from jOR to restApiUrl + "/" + collection with the stored
	 * freezeCode; collection objects with freezeCode 7 and convert true gives
	 * .../api/objects?freezeCode=7&convert=true. Unlike uploadProject, only 200 counts as success;
	 * the XBuffer then gets FINISH_JREAD_HEADER, and any other status gets FINISH_JERROR_HEADER
	 * before HTTP_ERROR.
	 */
	private void writeObjects(final String collection, final JsonObjectReader jOR, boolean convert) {
		
		URI uri;
		try {
			URIBuilder uriBuilder = new URIBuilder(this.restApiUrl + "/" + collection);
			uriBuilder.setParameter("freezeCode", "" + freezeCode);
			if(convert) {
				uriBuilder.setParameter("convert", "" + Boolean.TRUE);
			}
			uri = uriBuilder.build();
		} catch (URISyntaxException e) {
			throw AgentException.createExceptionFrom(e);
		}

		final HttpPost httpPost = new HttpPost(uri);

		final InputStreamEntity entity = new InputStreamEntity(new JsonObjectInputStream(jOR));
		httpPost.setEntity(entity);

		httpPost.setHeader("Content-Type", "application/x-ndjson; charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		httpPost.addHeader("Accept", "application/x-ndjson");
		httpPost.addHeader("Accept", "text/plain");

		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
			
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();

			int pos = XBuffer.x.position();
			XBuffer.x.position(pos);

			if (code != HttpStatus.SC_OK) {

				Header.writeFinish(XBuffer.x, Header.FINISH_JERROR_HEADER);

				final JsonNodeFactory jnf = new JsonNodeFactory(false);
				ObjectNode parameters = new ObjectNode(jnf);
				parameters.put("code", code);
				parameters.put("reason", statusLine.getReasonPhrase());

				throw new AgentException(Errors.HTTP_ERROR, parameters.toString());
			}

			Header.writeFinish(XBuffer.x, Header.FINISH_JREAD_HEADER);
			return;
			
		} catch (ClientProtocolException e) {
			
			throw AgentException.createExceptionFrom(e);

		} catch (IOException e) {

			throw AgentException.createExceptionFrom(e);
		}
	}
		
	/**
	 * Sends the query, prints the time from sending to the first response in nanoseconds, and
	 * drains the body while counting its bytes. Nothing is parsed, stored or returned, and
	 * failures are printed and rethrown as RuntimeException.
	 */
	public void readObjectsLoadTime(final String query) {

		long totalBytes = 0;
		
		try {
			
			HttpGet httpget = new HttpGet(this.restApiUrl + query);
			
			System.out.println("Java: Executing request " + httpget.getMethod() + " " + httpget.getURI());
			
			long t1 = System.nanoTime();
			
			try (CloseableHttpResponse response = httpClient.execute(httpget)) {
							
				long t2 = System.nanoTime();
				
				System.out.println("Java: First response after (in nano seconds) " + (t2-t1));
				
				InputStream inStream = response.getEntity().getContent();
				
				int bytesRead = 0;
				byte[] buffer = new byte[8*1024*1024];
				
				LinkedList<byte[]> binaryObjects = null;
				
				while ((bytesRead = inStream.read(buffer)) > 0) {	

					totalBytes += bytesRead;
				}
				
				System.nanoTime();
			}
		} catch (final Exception e) {
			
			e.printStackTrace();
	        throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * GETs metaapi/actions/<operation>?projectLabel=<label> and streams the change set into
	 * xBuffer in 7 MiB chunks, ending with FINISH_JWRITE_HEADER. A status other than 200 writes
	 * FINISH_JERROR_HEADER and throws HTTP_ERROR.
	 */
	public void readChangeSet( // synchronous
		final String operation,
		final String projectLabel) throws IOException {

		List<NameValuePair> queryParams = new ArrayList<>();
		queryParams.add(new BasicNameValuePair("projectLabel", projectLabel));
		
		final HttpGet httpGet;
		
		try {
			URI uri = new URIBuilder(restMetaApiUrl + "/actions/" + operation, StandardCharsets.UTF_8)
				.addParameters(queryParams)
				.build();
			httpGet = new HttpGet(uri);
		} catch(final URISyntaxException e) {
			throw AgentException.createExceptionFrom(e);
		}
		
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				
				xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

				final JsonNodeFactory jnf = new JsonNodeFactory(false);
				ObjectNode parameters = new ObjectNode(jnf);
				parameters.put("code", statusCode);
				parameters.put("reason", statusLine.getReasonPhrase());

				throw new AgentException(Errors.HTTP_ERROR, parameters.toString());
			}

			InputStream inStream = response.getEntity().getContent();			
			byte[] buffer = new byte[SINGLE_OBJECT_BUFFER_SIZE];
			int bytesRead = 0;
			
			LinkedList<byte[]> binaryChangeObjects = null;			
			byte[] rest = EMPTY_BYTE_ARRAY;
			// The buffer is cleared only once the status is known to be 200, just before the first
			// chunk is written.
			xBuffer.clear();
			
			while ((bytesRead = inStream.read(buffer)) > 0) {	
				
				// FastJson returns the objects it could extract plus the leftover bytes as rest;
				// rest is passed into the next call, so data split between two reads is processed
				// together.
				final Decomposition decomposition = FastJson.extractChangeObjects(buffer, bytesRead, rest);

				binaryChangeObjects = decomposition.changeObjects();
				rest = decomposition.rest();
				
				xBuffer.writeObjects(binaryChangeObjects);
			}

			xBuffer.writeFinish(Header.FINISH_JWRITE_HEADER);
		}
	}

	/**
	 * Runs the query against restApiUrl and streams the body into xBuffer the same way as
	 * readChangeSet, ending with FINISH_JWRITE_HEADER; a non-200 status writes
	 * FINISH_JERROR_HEADER and throws.
	 */
	public void readObjects(final String query, final boolean includePath) throws IOException {

		// Set on the thread that runs the query, before any parsing, and kept for that thread
		// afterwards.
		INCLUDE_PATH.set(includePath);

		// Appended with &, so with query "/objects?type=A" the request becomes
		// .../api/objects?type=A&includePath=true.
		final String includePathParameter = includePath ? "&includePath=true":"";
		final HttpGet httpGet = new HttpGet(this.restApiUrl + query + includePathParameter);
		
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				
				xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

				final JsonNodeFactory jnf = new JsonNodeFactory(false);
				ObjectNode parameters = new ObjectNode(jnf);
				parameters.put("code", statusCode);
				parameters.put("reason", statusLine.getReasonPhrase());

				throw new AgentException(Errors.HTTP_ERROR, parameters.toString());
			}

			InputStream inStream = response.getEntity().getContent();			
			byte[] buffer = new byte[SINGLE_OBJECT_BUFFER_SIZE];
			int bytesRead = 0;
			long totalBytes = 0;
			
			LinkedList<byte[]> binaryObjects = null;			
			// A one-element array lets extractBinaryObjects replace rest[0] with the leftover
			// bytes between calls.
			byte[][] rest = new byte[1][0];
			
			while ((bytesRead = inStream.read(buffer)) > 0) {	
				
				totalBytes += bytesRead;

				binaryObjects = FastJson.extractBinaryObjects(buffer, bytesRead, rest);				
				xBuffer.writeObjects(binaryObjects);
			}
			xBuffer.writeFinish(Header.FINISH_JWRITE_HEADER);

			return;
		}
	}

	/**
	 * GETs the persons resource with project and, when given, person as parameters, and streams a
	 * 200 body into xBuffer ending with FINISH_JWRITE_HEADER. Each other status, and each protocol
	 * or I/O failure, writes FINISH_JERROR_HEADER before the exception is thrown.
	 */
	public void readPersons(final String projectLabel, final String personLabel) throws IOException {
		
		final RestResource resource = RestResource.persons;
		
		final String uriString = this.prepath + resource.path;
		
		final HttpGet httpGet;
		
		try {
			URIBuilder uriBuilder = new URIBuilder(uriString)
					.addParameter("project", projectLabel);
			if (personLabel != null) {
				uriBuilder.addParameter("person", personLabel);
			}
			URI uri = uriBuilder.build();
			httpGet = new HttpGet(uri);
		} catch(final URISyntaxException e) {
			throw AgentException.createExceptionFrom(e);
		}
		
		try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			switch (statusCode) {

				case HttpStatus.SC_OK: {

					InputStream inStream = response.getEntity().getContent();			
					byte[] buffer = new byte[SINGLE_OBJECT_BUFFER_SIZE];
					int bytesRead = 0;
					long totalBytes = 0;

					LinkedList<byte[]> binaryObjects = null;			
					byte[][] rest = new byte[1][0];

					while ((bytesRead = inStream.read(buffer)) > 0) {	

						totalBytes += bytesRead;

						binaryObjects = FastJson.extractBinaryObjects(buffer, bytesRead, rest);				
						xBuffer.writeObjects(binaryObjects);
					}

					xBuffer.writeFinish(Header.FINISH_JWRITE_HEADER);
					return;
				}

				case HttpStatus.SC_BAD_REQUEST : {
					
					xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

					throw new AgentException(
						Errors.CDM_BADREQUEST_EXCEPTION,
						AgentException.newJ()
						.put("msg", Http.readErrorMsg(response))
						.toString());
				}					

				case HttpStatus.SC_UNAUTHORIZED : {

					xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);
					throw new AgentException(Errors.NOT_AUTHENTICATED);
				}					

				case HttpStatus.SC_FORBIDDEN : {

					xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

					throw new AgentException(
						Errors.NOT_AUTHORIZED_TO_CREATE_RESOURCE,
						AgentException.newJ()
						.put("resource", resource.path)
						.toString());
				}					

				default : {

					xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

					throw AgentException.createExceptionFrom(response);
				}
			}
		} catch (ClientProtocolException e) {

			xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

			throw new AgentException(
				Errors.HTTP_PROTOCOL_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());

		} catch (IOException e) {

			xBuffer.writeFinish(Header.FINISH_JERROR_HEADER);

			throw new AgentException(
				Errors.HTTP_IO_ERROR,
				AgentException.newJ()
				.put("msg", e.getMessage())
				.toString());
		}
	}

	/**
	 * Runs the query on the caller's thread and gathers every extracted object into one list held
	 * in memory, using the same leftover handling as readObjects; nothing is written to the
	 * XBuffer.
	 */
	public List<byte[]> readJsonObjects(final String query) throws IOException { // synchronous
		
		final HttpGet httpget = new HttpGet(this.restApiUrl + query);
		
		final LinkedList<byte[]> binaryObjects = new LinkedList<>();
		
		try (CloseableHttpResponse response = httpClient.execute(httpget)) {
			InputStream inStream = response.getEntity().getContent();
			byte[] buffer = new byte[SINGLE_OBJECT_BUFFER_SIZE];
			int bytesRead = 0;
			long totalBytes = 0;
			byte[][] rest = new byte[1][0];
			
			while ((bytesRead = inStream.read(buffer)) > 0) {					
				totalBytes += bytesRead;
				binaryObjects.addAll(FastJson.extractBinaryObjects(buffer, bytesRead, rest));
			}
		}

		return binaryObjects;
	}

	
	/**
	 * Validates the metadata, fills in missing mimeType and timeStamp, and POSTs the file as the
	 * body to /api/blobs with the metadata JSON as the metaData query parameter; only 200 counts
	 * as success. mimeType defaults to application/unknown and timeStamp to the current time in
	 * ISO offset format, and both defaults are written into the metadata sent.
	 */
	public void uploadBlobFromFile(final String jsonMetaData, final String sourceFileName) {

		try {
		
			final ObjectMapper om = new ObjectMapper();
			final JsonNode metaDataCandidate = om.readTree(jsonMetaData); 
			
			if (!metaDataCandidate.isObject()) {
				throw new IllegalArgumentException("jsonMetaData is not a JSON object!");
			}
			final ObjectNode metaData = (ObjectNode) metaDataCandidate;

			for (final String metadataName : BLOB_UPLOAD_MANDATORY_METADATA) {
				// get returns null only for a missing attribute; an attribute present with a JSON
				// null value passes this check.
				if (metaData.get(metadataName) == null) {
					
					throw new IllegalArgumentException("Attribute '" + metadataName + "' is missing in argument metadata!");
				}
			}
			
			Blobs.checkKey(metaData.get("key").asText());
			Blobs.checkProjectLabel(metaData.get("project").asText());
			Blobs.checkSize(metaData.get("size").asLong());
			
			final JsonNode mimeTypeNode = metaData.get("mimeType"); 

			final String mimeType;
			if (mimeTypeNode == null) {
				mimeType = "application/unknown";
				metaData.put("mimeType", mimeType);
			} else {
				// A given mimeType is used in the form returned by Blobs.checkMimeType, which also
				// sets the file entity's content type.
				mimeType = Blobs.checkMimeType(mimeTypeNode.asText());
			}
			
			final JsonNode timeStampNode = metaData.get("timeStamp"); 
			if (timeStampNode == null) {
			
				final String timeStamp = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				metaData.put("timeStamp", timeStamp);
			} else {
				
				Blobs.checkTimeStamp(metaData.get("timeStamp").asText());				
			}
			
			final File sourceFile =  new File(sourceFileName);

			if (!sourceFile.exists() || !sourceFile.canRead()) {
				throw new IllegalArgumentException(
						"Attribute 'sourceFileName' describes file that does not exist or is not readable! " + sourceFileName);
			}

			/*********************************************
			 * 
			 * Server answers with 200 if everything was fine
			 * 
			 *********************************************/
		
			final FileEntity fileEntity = new FileEntity(sourceFile, ContentType.create(mimeType));
			final URIBuilder builder = new URIBuilder(this.restApiUrl + "/blobs");
			builder.setParameter("metaData", metaData.toString());
			
			final URI uri = builder.build();
			final HttpPost post = new HttpPost(uri);
			post.setEntity(fileEntity);

			try (CloseableHttpResponse response = httpClient.execute(post)) {

				final StatusLine statusLine = response.getStatusLine();			
				final int statusCode = statusLine.getStatusCode();			
				final String reasonPhrase = statusLine.getReasonPhrase();
				
				if (statusCode != HttpStatus.SC_OK) {
					throw new RuntimeException("uploadBlob failed!" + statusLine + " :" + reasonPhrase);
				}
			}
					
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * GETs /api/blobs?projectLabel=&key= and copies the body into a new temp file named cdm*.blob.
	 * 404 returns null, and any other non-200 status or a missing CDM_BLOB_METADATA header throws;
	 * in both cases the temp file is deleted. On success the metadata JSON is returned with a
	 * tmpFile attribute holding the file's absolute path, and the caller owns that file.
	 */
	public String loadBlobToFile(final String project, final String key) { // synchronous

		try {
			final URIBuilder builder = new URIBuilder(this.restApiUrl + "/blobs");
			builder.setParameter("projectLabel", project);
			builder.setParameter("key", key);
		
			final URI uri = builder.build();
			final HttpGet httpGet = new HttpGet(uri);
			final File tmpFile = File.createTempFile("cdm", ".blob");
			final String metaData;
			boolean loaded = false;
			
			try (FileOutputStream out = new FileOutputStream(tmpFile); CloseableHttpResponse response = httpClient
					.execute(httpGet)) {
	
				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();

				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					// Returning here still runs the finally block, and since loaded is false the
					// empty temp file is deleted.
					return null;
				}

				if (statusCode != HttpStatus.SC_OK) {

					throw new RuntimeException(
							"Server error: Code: " + statusCode + " Reason: " + statusLine.getReasonPhrase());
				}
				
				final InputStream in = response.getEntity().getContent();

				int value;
				while ((value = in.read()) > -1) {
					out.write(value);
				}
				
				final org.apache.http.Header metaDataHeader = response.getFirstHeader("CDM_BLOB_METADATA");
				
				if (metaDataHeader == null) {
					throw new RuntimeException("No header 'CDM_BLOB_METADATA' in server response!");
				}
				
				metaData = metaDataHeader.getValue();
				// Set last, so any failure above leaves it false and the temp file is removed.
				loaded = true;
			} finally {
				// Without a loaded blob the temp file is removed, after the stream is closed.
				if (!loaded) {
					tmpFile.delete();
				}
			}
			
			// In the case of success we extend metaData JSON text with attr 'tmpFile'
			final ObjectMapper om = new ObjectMapper();
			
			final ObjectNode metaDataNode = (ObjectNode) om.readTree(metaData);
			metaDataNode.put("tmpFile", tmpFile.getAbsolutePath());
			return metaDataNode.toString();
		
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * Every key is checked before the request is built, so one bad key sends nothing. Keys become
	 * repeated parameters: label P with keys a and b gives ?projectLabel=P&key=a&key=b. Only 200
	 * counts as success.
	 */
	public void removeKeys(final String projectLabel, final String[] keys) { // synchronous

		try {
			if (!Blobs.projectLabelOk(projectLabel)) {
				throw new IllegalArgumentException("ProjectLabel '" + projectLabel + "' is not a ltree label!");
			}
						
			final URI uri;
			try {
				URIBuilder uriBuilder = new URIBuilder(this.restApiUrl + "/blobs");
				uriBuilder.setParameter("projectLabel", projectLabel);
				
				for (final String key : keys) {
					if (!Blobs.keyOk(key)) {
						throw new IllegalArgumentException("Key '" + key + "' violates key syntax rules!");
					}
					uriBuilder.addParameter("key", key);
				}
				
				uri = uriBuilder.build();
				
			} catch(final URISyntaxException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			final HttpDelete httpDelete = new HttpDelete(uri);
			
			try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {

				final StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();

				if (statusCode != HttpStatus.SC_OK) {
			    	throw new RuntimeException(
			    		"StatusCode:"
			    		+ statusCode
			    		+ " ReasonPhrase: "
			    		+ statusLine.getReasonPhrase());
				}
			}
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	/**
	 * Throws with messagePrefix + projectLabel + messageSuffix as the message when valid is false.
	 */
	public void projectLabelOk(final String projectLabel, final boolean valid, final String messagePrefix, final String messageSuffix) {
		
		if (!valid) {
			throw new IllegalArgumentException(messagePrefix + projectLabel + messageSuffix);
		}
	}
		
	/**
	 * GETs /api/blobs?format=metaData&projectLabel=<label> after checking the label, and returns
	 * the whole body as read by Http.readAllBytes; a status other than 200 throws.
	 */
	public String getBlobMetaData(final String projectLabel) {
		
		try {
			if (!Blobs.projectLabelOk(projectLabel)) {
				throw new IllegalArgumentException("ProjectLabel '" + projectLabel + "' is not a ltree label!");
			}
			
			try {
				URIBuilder uriBuilder = new URIBuilder(this.restApiUrl + "/blobs");
				uriBuilder.setParameter("format", "metaData");
				uriBuilder.setParameter("projectLabel", projectLabel);
				final URI uri = uriBuilder.build();
				final HttpGet httpGet = new HttpGet(uri);
						
				try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
						
					final StatusLine statusLine = response.getStatusLine();
					final int statusCode = statusLine.getStatusCode();

					if (statusCode != HttpStatus.SC_OK) {
				    	throw new RuntimeException(
				    		"StatusCode:"
				    		+ statusCode
				    		+ " ReasonPhrase: "
				    		+ statusLine.getReasonPhrase());
					}
					return Http.readAllBytes(response);
				}
			
			} catch(final URISyntaxException e) {
				throw new IllegalArgumentException(e.getMessage());
			}	
						
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	/**
	 * Computes the SHA-1 of the file's bytes and returns it as {"sha1": "<value>"} in URL-safe
	 * Base64. The 20-byte digest encodes to 28 characters ending with one '='; a null, missing or
	 * unreadable file throws before hashing.
	 */
	public String fileDigest(final String sourceFileName) {
		
		try {
			if (sourceFileName == null) {
				throw new IllegalArgumentException("sourceFileName '" + sourceFileName + "' must not be null!");
			}
						
			final File inFile = new File(sourceFileName);
						
			if (!inFile.exists()) {
				throw new IllegalArgumentException("sourceFileName '" + sourceFileName + "' does not exist!");
			}
						
			if (!inFile.canRead()) {
				throw new IllegalArgumentException("sourceFileName '" + sourceFileName + "'is not readable!");
			}
						
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			
			try (InputStream in = new BufferedInputStream(new FileInputStream(inFile))) {
				int value;
				while ((value = in.read()) > -1) {
					digest.update((byte) value);
				}
			}
			
			// getUrlEncoder uses - and _ instead of + and /, and keeps the = padding.
			final Base64.Encoder encoder = Base64.getUrlEncoder();
			byte[] digestBytes = digest.digest();
			String sha1 = encoder.encodeToString(digestBytes);
			
			return "{\"sha1\": \""+ sha1 + "\"}";

		} catch(Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}
	
	public String getServerInfo() { // synchronous
		
		try {
			waitUntilJsonThreadsStopped();
			// serverInfo is read as a collection without conditions, after waiting for workers.
			return listCollectionResources(RestResource.serverInfo);
			
		} catch (Throwable t) {
			throw AgentException.createExceptionFrom(t);
		}
	}

	public void postCandidates(String projectLabel) {
		// pureUrl is the constructor's url, so the request goes to
		// <url>/candidates?projectLabel=<label>.
		String uriString = pureUrl + "/candidates";
		try {
			URIBuilder uriBuilder = new URIBuilder(uriString).addParameter("projectLabel", projectLabel);
			URI uri = uriBuilder.build();
			// The buffer is cleared before the worker starts; the worker then reads the candidates
			// written into it until the finish state.
			XBuffer.getInstance().clear();

			postCandidatesToServer(uri);
		} catch (URISyntaxException e) {
			
			ObjectNode parameter = new ObjectNode(new JsonNodeFactory(false));
			parameter.put("uri", uriString);
			throw new AgentException(Errors.CLIENT_ILLEGAL_URI, parameter.toString());
		
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}

	private Thread postCandidatesToServer(URI uri) { // thread based!

		try {
			// Same worker pattern as postObjectsToServer, running writeCandidates with the shared
			// xBuffer.
			waitUntilJsonThreadsStopped();
			Thread t = new Thread(
				JSON_THREAD_GROUP,
				() -> {
					try {
						writeCandidates(uri, xBuffer);
					} catch (Throwable e1) {
						AgentException agentException = AgentException.createExceptionFrom(e1);
						if (ASYNC_EXCEPTION_QUEUE.size() < ASYNC_EXCEPTION_LIMIT) {
							ASYNC_EXCEPTION_QUEUE.add(agentException);
						}
						postWindowsMessage(agentException.getErrorNumber());
					}
				},
				"write object thread"
			);
			t.setDaemon(true);
			t.start();
			return t;
			
		} catch (Throwable e) {
			throw AgentException.createExceptionFrom(e);
		}
	}

	/*
	 * Consolidates all the candidates into a single
	 * json array and sends it to the server.
	 */
	public void writeCandidates(URI uri, XBuffer xBuffer) {

		// Reads every candidate from the buffer into one JSON array and POSTs it; 201 and 204
		// count as success and write FINISH_JREAD_HEADER, while any other status writes
		// FINISH_JERROR_HEADER and throws. With no candidates the error header is written and
		// EMPTY_CANDIDATE_LIST is thrown without a request.
		ByteBuffer jsonBytes = readCandidatesAsJson(xBuffer);

		if (jsonBytes == null) {
			Header.writeFinish(XBuffer.x, Header.FINISH_JERROR_HEADER);
			throw new AgentException(Errors.EMPTY_CANDIDATE_LIST, null);
		}
		
		final HttpPost httpPost = new HttpPost(uri);
		
		httpPost.setHeader("Accept", "application/json");
		httpPost.addHeader("Accept", "text/plain");

		// position is the number of bytes written, brackets included; rewind moves back to 0 so
		// get copies exactly those bytes.
		int length = jsonBytes.position();
		
		final byte[] bytes = new byte[length];
		jsonBytes.rewind();
		jsonBytes.get(bytes);
		
		final ByteArrayEntity bytesEntity = new ByteArrayEntity(bytes, ContentType.APPLICATION_JSON);
		
		httpPost.setEntity(bytesEntity);
		
		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
			
			StatusLine statusLine = response.getStatusLine();
			final int code = statusLine.getStatusCode();
			
			switch (code) {
				case HttpStatus.SC_CREATED :
				case HttpStatus.SC_NO_CONTENT : {
					Header.writeFinish(XBuffer.x, Header.FINISH_JREAD_HEADER);	
					break;
				}
				default: {
					Header.writeFinish(XBuffer.x, Header.FINISH_JERROR_HEADER);
					throw AgentException.createExceptionFrom(response);
				}
			}
		} catch (ClientProtocolException e) {
			throw AgentException.createExceptionFrom(e);
		} catch (IOException e) {
			throw AgentException.createExceptionFrom(e);
		}
	}

	/**
	 * Reads objects from xBuffer while the state is SWRITE_READY_HEADER and writes them as one
	 * JSON array; three candidates give [c1,c2,c3]. The finish state ends the array, and any other
	 * state throws XBUFFER_ERROR_ILLEGAL_HEADER_AT_POSITION. Both buffers hold 1,048,576 bytes, so
	 * a single candidate and the whole array must fit in them.
	 */
	public ByteBuffer readCandidatesAsJson(XBuffer xBuffer) {
		ByteBuffer objectBuffer = ByteBuffer.allocate(1024 * 1024);
		
		ByteBuffer jsonBuffer = ByteBuffer.allocate(1024 * 1024);
		
		jsonBuffer.put((byte)'[');
		
		Mp mp = new Mp();
		int candidateCounter = 0;		
		byte state;

		while ((state = xBuffer.readObject(objectBuffer)) == Header.SWRITE_READY_HEADER) { // read a single candidate
			
			objectBuffer.position(0);
			// The post-increment makes the first candidate skip the comma and every later one get
			// a comma before it.
			if (candidateCounter++ > 0) { // write JSON array separator before any following Candidate
				jsonBuffer.put((byte)',');				
			}
			mp.writeJsonTopLevelCandidate(objectBuffer, jsonBuffer);
			objectBuffer.rewind();
		}
		
		if (state == Header.FINISH_SWRITE_HEADER) {
			// State 11 with nothing but '[' written returns null. writeCandidates turns that into
			// an error.
			if (jsonBuffer.position() == 1) {		
				return null;
			}
						
			jsonBuffer.put((byte)']');
			return jsonBuffer;
		}
		
		ObjectNode parameters = new ObjectNode(jnf);
		parameters.put("position", XBuffer.x.position() - 8);
		
		throw new AgentException(Errors.XBUFFER_ERROR_ILLEGAL_HEADER_AT_POSITION, parameters.toString());
	}

	/**
	 * Validates both UUIDs, then PATCHes {"parentId": parentId} to the business unit. 204 returns
	 * true and any other status false, while protocol and I/O errors throw.
	 */
	public boolean setBusinessUnitParent(
		final String businessUnitId,
		final String parentId) {

		final RestResource resource = RestResource.bus;
		
		if (businessUnitId == null || businessUnitId.isBlank()) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "businessUnitId")
				.toString());
		}

		Validation.validateUuid("businessUnitId", businessUnitId);

		if (parentId == null || parentId.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "parentId")
				.toString());
		}
		
		Validation.validateUuid("parentId", parentId);
		
		try {
			final HttpPatch httpPatch = Http.createHttpPatch(
				this.prepath + resource.path,
				businessUnitId);
			
			ObjectNode payloadNode = new ObjectNode(JsonNodeFactory.instance);
			payloadNode.put("parentId", parentId);

			byte[] payloadBytes = payloadNode.toString().getBytes(StandardCharsets.UTF_8);
			HttpEntity payload = new ByteArrayEntity(
				payloadBytes,
				Http.PATCH_CONTENT_TYPE);

			httpPatch.setEntity(payload);
			
			// The explicit header is the bare MIME type of PATCH_CONTENT_TYPE; because it is
			// already present, HttpClient does not add the entity's own content type a second
			// time.
			httpPatch.setHeader(HttpHeaders.CONTENT_TYPE, Http.PATCH_CONTENT_TYPE.getMimeType());

			try (CloseableHttpResponse response = httpClient.execute(httpPatch)) {

				final StatusLine statusLine = response.getStatusLine();
				final int code = statusLine.getStatusCode();

				switch (code) {					
					case HttpStatus.SC_NO_CONTENT : {
						return true;
					}
	
					default : {
						return false;
					}
				}
			} catch (ClientProtocolException e) {
				throw AgentException.createExceptionFrom(e);
			} catch (IOException e) {
				throw AgentException.createExceptionFrom(e);
			}
		
		} catch (Throwable e) { // for the try block above
			throw AgentException.createExceptionFrom(e);
		}
	}
	
	/**
	 * Same as setBusinessUnitParent but for a project addressed by its validated label.
	 */
	public boolean moveBusinessUnitProject(
		final String projectLabel,
		final String parentId) {

		final RestResource resource = RestResource.projects;
		
		if (projectLabel == null || projectLabel.isBlank()) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);

		if (parentId == null || parentId.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "parentId")
				.toString());
		}
		
		Validation.validateUuid("parentId", parentId);
		
		try {
			
			final HttpPatch httpPatch = Http.createHttpPatch(
				this.prepath + resource.path,
				projectLabel);
			
			final ObjectNode payloadNode = new ObjectNode(JsonNodeFactory.instance);
			payloadNode.put("parentId", parentId);

			final byte[] payloadBytes = payloadNode.toString().getBytes(StandardCharsets.UTF_8);
			final HttpEntity payload = new ByteArrayEntity(
				payloadBytes,
				Http.PATCH_CONTENT_TYPE);

			httpPatch.setEntity(payload);
			
			httpPatch.setHeader(HttpHeaders.CONTENT_TYPE, Http.PATCH_CONTENT_TYPE.getMimeType());

			
			try (CloseableHttpResponse response = httpClient.execute(httpPatch)) {

				final StatusLine statusLine = response.getStatusLine();
				final int code = statusLine.getStatusCode();

				switch (code) {					
					case HttpStatus.SC_NO_CONTENT : {
						return true;
					}
	
					default : {
						return false;
					}
				}
			} catch (ClientProtocolException e) {
				throw AgentException.createExceptionFrom(e);
			} catch (IOException e) {
				throw AgentException.createExceptionFrom(e);
			}
		
		} catch (Throwable e) { // for the try block above
			throw AgentException.createExceptionFrom(e);
		}
	}

	/***************************************
	 * 
	 * Set the business unit to a new name.
	 * 
	 * 
	 * @param businessUnitId
	 * @param name
	 * @return true: Success: false = failed
	 ***************************************/
	public boolean setBusinessUnitName(final String businessUnitId, final String name) {

		// Validates the UUID and the multi-language name object, then PATCHes {"name": {...}}. 204
		// returns true and any other status false, while protocol and I/O errors throw.
		final RestResource resource = RestResource.bus;

		if (businessUnitId == null || businessUnitId.isBlank()) {			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "businessUnitId")
				.toString());
		}

		Validation.validateUuid("businessUnitId", businessUnitId);

		if (name == null || name.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "name")
				.toString());
		}

		// the first argument names the value in exceptions
		final ObjectNode nameNode = (ObjectNode) Json.readNodeFromString(
			"name",
			name,
			JsonNodeType.OBJECT);

		Validation.checkMultiLanguageText("name", nameNode);

		try {
			final HttpPatch httpPatch = Http.createHttpPatch(
				this.prepath + resource.path,
				businessUnitId);

			final ObjectNode payloadNode = new ObjectNode(JsonNodeFactory.instance);
			payloadNode.set("name", nameNode);

			final byte[] payloadBytes = payloadNode.toString().getBytes(StandardCharsets.UTF_8);
			final HttpEntity payload = new ByteArrayEntity(
				payloadBytes,
				Http.PATCH_CONTENT_TYPE);

			httpPatch.setEntity(payload);

			httpPatch.setHeader(HttpHeaders.CONTENT_TYPE, Http.PATCH_CONTENT_TYPE.getMimeType());


			try (CloseableHttpResponse response = httpClient.execute(httpPatch)) {

				final StatusLine statusLine = response.getStatusLine();
				final int code = statusLine.getStatusCode();

				switch (code) {
					case HttpStatus.SC_NO_CONTENT : {
						return true;
					}

					default : {
						return false;
					}
				}
			} catch (ClientProtocolException e) {
				throw AgentException.createExceptionFrom(e);
			} catch (IOException e) {
				throw AgentException.createExceptionFrom(e);
			}

		} catch (Throwable e) { // for the try block above
			throw AgentException.createExceptionFrom(e);
		}
	}

	/***************************************
	 *
	 * Set the project to a new name.
	 *
	 *
	 * @param projectLabel
	 * @param name
	 * @return true: Success: false = failed
	 ***************************************/
	public boolean setBusinessUnitProjectName(final String projectLabel, final String name) {

		// Same as setBusinessUnitName but for a project addressed by its validated label.
		final RestResource resource = RestResource.projects;

		if (projectLabel == null || projectLabel.isBlank()) {

			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);

		if (name == null || name.isBlank()) {
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "name")
				.toString());
		}

		final ObjectNode nameNode = (ObjectNode) Json.readNodeFromString(
			"name",
			name,
			JsonNodeType.OBJECT);

		Validation.checkMultiLanguageText("name", nameNode);

		try {

			final HttpPatch httpPatch = Http.createHttpPatch(
				this.prepath + resource.path,
				projectLabel);

			final ObjectNode payloadNode = new ObjectNode(JsonNodeFactory.instance);
			payloadNode.put("name", nameNode);

			final byte[] nameBytes = payloadNode.toString().getBytes(StandardCharsets.UTF_8);
			final HttpEntity payload = new ByteArrayEntity(
				nameBytes,
					Http.PATCH_CONTENT_TYPE);

			httpPatch.setEntity(payload);

			httpPatch.setHeader(HttpHeaders.CONTENT_TYPE, Http.PATCH_CONTENT_TYPE.getMimeType());

			try (CloseableHttpResponse response = httpClient.execute(httpPatch)) {

				final StatusLine statusLine = response.getStatusLine();
				final int code = statusLine.getStatusCode();

				switch (code) {
					case HttpStatus.SC_NO_CONTENT : {
						return true;
					}

					default : {
						return false;
					}
				}
			} catch (ClientProtocolException e) {
				throw AgentException.createExceptionFrom(e);
			} catch (IOException e) {
				throw AgentException.createExceptionFrom(e);
			}

		} catch (Throwable e) { // for the try block above
			throw AgentException.createExceptionFrom(e);
		}
	}

	/**
	 * Reads the project through getBusinessUnitProject, expects a JSON array, and returns the
	 * created and updated strings of its first element in that order. An empty array returns null,
	 * and a first element that is not an object throws.
	 */
	String[] getProjectTimestamps(
			final String projectLabel) {

		final RestResource resource = RestResource.projects;
		
		if (projectLabel == null || projectLabel.isBlank()) {
			
			throw new AgentException(
				Errors.CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY,
				AgentException.newJ()
				.put("par", "projectLabel")
				.toString());
		}

		Validation.checkLabel("projectLabel", projectLabel);

		try {

			final String projectJsonString = getBusinessUnitProject(projectLabel);
			
			final ArrayNode arrayNode = (ArrayNode) Json.readNodeFromString(
				"getBusinessUnitProject()",
				projectJsonString,
				JsonNodeType.ARRAY);
			
			if (arrayNode.size() == 0) {
				return null;
			}

			final JsonNode projectJsonNode = arrayNode.get(0);
			
			if (projectJsonNode.getNodeType() != JsonNodeType.OBJECT) {
				
				throw new AgentException(
					Errors.CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_JSON_TYPE,
					AgentException.newJ()
					.put("resource", resource.path)
					.put("identifier", projectLabel)
					.put("expectedType", JsonNodeType.OBJECT.toString())
					.put("actualType", projectJsonNode.getNodeType().toString())
					.toString());
			}
			final ObjectNode projectJson = (ObjectNode) projectJsonNode;
			
			final String created = Json.readNodeFromObjectNode(
				true,
				"created",
				projectJson,
				JsonNodeType.STRING).asText();
			
			final String updated = Json.readNodeFromObjectNode(
				true,
				"updated",
				projectJson,
				JsonNodeType.STRING).asText();
			
			final String[] result = new String[2];
			result[0] = created;
			result[1] = updated;
			
			return result; 
			
		} catch (Exception e) { // for the try block above
			throw AgentException.createExceptionFrom(e);
		}
	}

	/**
	 * POSTs to the project-label resource and expects 204 with a LOCATION header; the text after
	 * the last '/' is the new label, so a value ending in /projectLabels/P17 yields P17. A missing
	 * header, a value without '/' or a value ending in '/' raises
	 * REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR.
	 */
	public String getNewProjectLabel() {

		final RestResource resource = RestResource.projectLabels;
		
		final HttpPost httpPost = new HttpPost(this.prepath + resource.path);

		try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();
			
			switch (statusCode) {
				
				case HttpStatus.SC_NO_CONTENT : {
				
					// Header lookup in HttpClient ignores case, so a Location header is found too.
					final org.apache.http.Header locationHeader = response.getFirstHeader("LOCATION");
									
					if (locationHeader == null) {
						
						throw new AgentException(
							Errors.REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR,
							AgentException.newJ()
							.put("msg", "Header 'LOCATION' is missing!")
							.toString());						
					}
					
					final String location = locationHeader.getValue();
					
					if (location == null) {
						
						throw new AgentException(
							Errors.REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR,
							AgentException.newJ()
							.put("msg", "Header 'LOCATION' is empty!")
							.toString());						

					}

					final int lastSeparatorIndex = location.lastIndexOf("/");
						
					if (lastSeparatorIndex < 0 || location.length() == lastSeparatorIndex + 1) {
							
						throw new AgentException(
							Errors.REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR,
							AgentException.newJ()
							.put("msg", "Header 'LOCATION' is empty!")
							.toString());						
					}
					
					return location.substring(lastSeparatorIndex + 1);
				}
				
				default : {
					
					throw AgentException.createExceptionFrom(response);
				}
			} 
		} catch (Exception e) {
			throw AgentException.createExceptionFrom(e);
		}
	}	
}
