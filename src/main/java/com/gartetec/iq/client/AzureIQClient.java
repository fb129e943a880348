/*
 * Signs a user in through an MSAL public client application with the Windows broker, then presents
 * the access token to the server's login endpoint. The client is built from a bearer challenge
 * whose realm is azureiq and whose extra parameters supply the client id, tenant, authority and
 * scopes. acquireToken stores the account and tokens from each result in mutable fields; sendToken
 * reads them, so a token must be acquired before one is sent. clearCache and a forced prompt reset
 * that state, and buildAzureLogoutURI derives the browser logout address from the authority.
 */
package com.gartetec.iq.client;

import com.gartetec.common.TimeZone;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.Prompt;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.aad.msal4jbrokers.Broker;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

public class AzureIQClient {

    /**
     * The time is taken when the result is stored, not when the token was issued.
     */
    public static record AzureTokens(String id, String access, Instant lastTokenAcquisition) {};
    public static final String APPLICATION_NAME = "APIS IQ Desktop";
    public static final URI REDIRECT_URI = URI.create("http://localhost");
    public static final String LOGIN_URI = "/login";
    public static final String LOGOUT_URI = "/oauth2/v2.0/logout";

    private final PublicClientApplication pca;
    private final String CLIENT_ID;
    private final String AUTHORITY;
    private final String TENANT_ID;
    private final Set<String> SCOPE;
    private IAccount account;
    private AzureTokens tokens;


    /**
     * Names of the challenge parameters, matching the lower-cased keys that extractAuthInfoNew
     * stores in extraData.
     */
    private static enum AuthHeaderNames {
        CLIENT_ID("clientid"),
        TENANT_ID("tenantid"),
        AUTHORITY("authority"),
        SCOPE("scope");

        private final String value;
        AuthHeaderNames(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * Realm.valueOf matches because extractAuthInfoNew lower-cases the realm and the Realm
     * constants are lower case. A challenge without a scope parameter fails with
     * NullPointerException inside parseScopes.
     */
    public AzureIQClient(Auth.HeaderInfo headerInfo) {
        this(headerInfo.scheme(),
                Auth.Realm.valueOf(headerInfo.provider()),
                headerInfo.extraData().get(AuthHeaderNames.CLIENT_ID.value()),
                headerInfo.extraData().get(AuthHeaderNames.TENANT_ID.value()),
                headerInfo.extraData().get(AuthHeaderNames.AUTHORITY.value()),
                parseScopes(headerInfo.extraData().get(AuthHeaderNames.SCOPE.value())));
    }

    public AzureIQClient(Auth.Scheme scheme, Auth.Realm provider, String clientId, String tenantId, String authority, Set<String> scope) {
        if (scheme != Auth.Scheme.bearer || !provider.equals(Auth.Realm.azureiq)) {
            throw new UnsupportedOperationException("AzureIQClient only supports Bearer realm=\"AzureIQ\"");
        }

        // Guards against an empty scope set; a scope parameter of "" still passes, because
        // splitting it gives one empty scope.
        if (scope.isEmpty()) {
            throw new IllegalArgumentException("Azure Scope cannot be empty");
        }
        this.TENANT_ID = tenantId;
        this.CLIENT_ID = clientId;
        this.AUTHORITY = authority;
        this.SCOPE = scope;
        System.out.println(buildAzureLogoutURI().toString());

        Broker wamBroker = new Broker.Builder().supportWindows(true).build();
        wamBroker.enableBrokerLogging(true);
        wamBroker.enableBrokerPIILogging(true);
        try {
            this.pca = PublicClientApplication.builder(clientId)
                    .authority(authority)
                    .applicationName(APPLICATION_NAME)
                    .logPii(true)
                    .broker(wamBroker)
                    .build();
        } catch (MalformedURLException e) {
            throw AgentException.createExceptionFrom(new RuntimeException("Invalid authority URL"));
        }
    }

    /**
     * Splits on commas and trims, so "a, b" gives {a, b}; Set.of throws IllegalArgumentException
     * on duplicates such as "a,a".
     */
    private static Set<String> parseScopes(String scopeStr) {
        return Set.of(Arrays.stream(scopeStr.split(",")).map(String::trim).toArray(String[]::new));
    }

    /**
     * Works through the shared Auth.azureIQClient rather than this instance, so initAzureIQClient
     * must have run first. The token goes to restMetaApiUrl followed by /login, and any failure,
     * including an unknown prompt code, is rethrown as an AgentException.
     */
    public void login(WinDef.HWND hWnd, CloseableHttpClient httpClient, CookieStore cookieStore, String restMetaApiUrl, int promptFromIQ) {
        // Getting the token first
        try {
            var prompt = transformPrompt(promptFromIQ);
            Auth.azureIQClient.acquireToken(hWnd, prompt);

            // Send the token to the IQ Server
            HttpGet httpGet = new HttpGet(new URIBuilder(restMetaApiUrl + Auth.azureIQClient.LOGIN_URI).build());
            Auth.azureIQClient.sendToken(httpClient, cookieStore, httpGet);
        } catch (Throwable t) {
            throw AgentException.createExceptionFrom(t);
        }
    }

    /**
     * Adds the headers to the caller's request object itself. Throws unless the server answers
     * 200.
     */
    public void sendToken(CloseableHttpClient httpClient, CookieStore cookieStore, HttpGet request) {
        if (tokens == null) {
            throw AgentException.createExceptionFrom(new RuntimeException("Trying to send token while token store is empty"));
        }

        request.addHeader("Authorization", "Bearer "+ tokens.access());
        String timezoneId = TimeZone.timeZoneId();
        if (timezoneId == null)
            throw new AgentException(Errors.TIMEZONE_IS_NOT_GEOGRAPHIC);
        request.addHeader("Client-Timezone", TimeZone.timeZoneId());
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("Login failed!");
            }

            // Only cookie names are printed; values hold session secrets
            cookieStore.getCookies().forEach(cookie -> System.out.println(cookie.getName()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forgets the stored account and tokens and removes each account from the MSAL cache, waiting
     * for every removal, so the next acquireToken has to go interactive.
     */
    public void clearCache() {
        this.account = null;
        this.tokens = null;
        this.pca.getAccounts().join().forEach(acc -> this.pca.removeAccount(acc).join());
    }

    public void cacheStatus() {
        System.out.println("Self References:");
        System.out.println("Account: " + (account == null ? "NULL" : account.username()));
        System.out.println("Tokens: " + (tokens == null ? "NULL" : tokens.lastTokenAcquisition()));
        System.out.println("Accounts in MSAL4J cache:");
        pca.getAccounts().join().forEach(account -> System.out.println("- Username: " + account.username()));
    }

    /**
     * Called on every successful acquisition, silent or interactive, so the fields always hold the
     * latest result.
     */
    private void updateAccount(IAuthenticationResult result) {
        account = result.account();
        tokens = new AzureTokens(result.idToken(), result.accessToken(), Instant.now());
    }

    /**
     * Blocks until a token arrives. With a stored account and prompt NONE it first tries silently
     * and, if that fails, falls back to an interactive request without a prompt. Any other prompt,
     * including null, clears the account and goes straight to an interactive request with that
     * prompt. A failure in the last attempt surfaces from join.
     */
    public void acquireToken(WinDef.HWND hWnd, Prompt prompt) throws MalformedURLException {
        long windowHandle = Pointer.nativeValue(hWnd.getPointer()); // Native handle of the parent window
        // If a prompt is forced, do not send user details anymore
        if (prompt != Prompt.NONE) {
            this.account = null;
            this.tokens = null;
        }

        if (account != null) {
            // Try to see if access can be done without input interruption
            pca.acquireTokenSilently(getSilentRequest()).thenAccept(this::updateAccount)
               .exceptionally(ex -> {
                   // Fall back to an interactive request without a prompt
                   pca.acquireToken(getInteractiveRequest(windowHandle, Prompt.NONE)).thenAccept(this::updateAccount).join();
                   return null;
               })
               .join();
        } else {
            pca.acquireToken(getInteractiveRequest(windowHandle, prompt)).thenAccept(this::updateAccount).join();
        }
    }

    public void externalLogout() {
        try {
            Desktop.getDesktop().browse(buildAzureLogoutURI());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private InteractiveRequestParameters getInteractiveRequest(long windowHandle, Prompt prompt) {
        // The window handle makes the broker parent its dialog to the caller's window; the
        // redirect is the fixed localhost URI.
        return InteractiveRequestParameters.builder(REDIRECT_URI)
                .windowHandle(windowHandle)
                .scopes(SCOPE)
                .instanceAware(true)
                .tenant(TENANT_ID)
                .prompt(prompt)
                .build();
    }

    /**
     * Valid only while account is non-null, which acquireToken checks before calling it.
     */
    private SilentParameters getSilentRequest() {
        return SilentParameters.builder(SCOPE, account).build();
    }

    /**
     * Maps the server's codes 0 to 4 to MSAL prompts; any other code gives null, which
     * acquireToken treats as a forced prompt.
     */
    private Prompt transformPrompt(int promptFromIQ) {
        Prompt prompt;
        switch (promptFromIQ) {
            case 0:
                prompt = Prompt.NONE;
                break;
            case 1:
                prompt = Prompt.SELECT_ACCOUNT;
                break;
            case 2:
                prompt = Prompt.LOGIN;
                break;
            case 3:
                prompt = Prompt.CONSENT;
                break;
            case 4:
                prompt = Prompt.ADMIN_CONSENT;
                break;
            default:
                prompt = null;
        }
        return prompt;
    }

    /**
     * Appends /oauth2/v2.0/logout to the authority and adds the client id as the clientid query
     * parameter; a malformed authority becomes a RuntimeException.
     */
    private URI buildAzureLogoutURI() {
        try {
            return new URIBuilder(AUTHORITY + LOGOUT_URI)
                    .addParameter(AuthHeaderNames.CLIENT_ID.value(), CLIENT_ID)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException("Error building Azure logout URI", e);
        }
    }
}
