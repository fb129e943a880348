/*
 * Parses the WWW-Authenticate challenge of an HTTP response into a HeaderInfo (scheme, realm,
 * credentials charset and any extra parameters) and answers basic challenges by replaying the
 * request with credentials. extractAuthInfo accepts only the strict form "scheme realm=...,
 * charset=..." in that order. extractAuthInfoNew reads any order of parameters and keeps the
 * unknown ones, which AzureIQClient needs for its clientid, tenantid, authority and scope. The
 * static azureIQClient and headerInfo fields hold process-wide state that initAzureIQClient fills
 * and AzureIQClient.login reads.
 */
package com.gartetec.iq.client;

import com.gartetec.common.TimeZone;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeaderValueParser;

public final class Auth {
    /**
     * The only charset value extractAuthInfo accepts in a challenge; it is compared after
     * lower-casing.
     */
    public static final Set<String> CHARSET_AUTH_PARAM = Set.of("utf-8");
    public static final String CDM_SERVER_SESSION_COOKIE_NAME = "com.gartetec.iq.cdm.session";
    public static final Duration COOKIE_VALIDITY = Duration.ofDays(1L);
    public static final Duration BUFFER = Duration.ofMinutes(45L);
    public static final Set<String> AUTHENTICATION_SCHEMES = Set.of("basic", "bearer");
    public static final Set<String> BASIC_REALMS = Set.of("local","ldaps");
    public static final Set<String> BEARER_REALMS = Set.of("azure", "jazz", "azureiq");

    /**
     * Realms each scheme may announce; both extract methods look the parsed realm up here, and
     * since every Scheme constant has an entry the lookup never returns null.
     */
    public static final Map<Scheme, Set<String>> REALMS = new HashMap<>();
    static {
        REALMS.put(Scheme.basic, BASIC_REALMS);
        REALMS.put(Scheme.bearer, BEARER_REALMS);
    }

    public static final BasicHeaderValueParser BASIC_HEADER_VALUE_PARSER = new BasicHeaderValueParser();

    public static AzureIQClient azureIQClient;
    public static HeaderInfo headerInfo;

    private Auth() {}

    /**
     * Builds a new client only when none exists or force is true; otherwise the cached client is
     * kept with its account and tokens, and its cache state is printed.
     */
    public static void initAzureIQClient(HeaderInfo headerInfo, boolean force) {
        if (azureIQClient == null || force) {
            System.out.println("AzureIQ client not found. Initializing...");
            azureIQClient = new AzureIQClient(headerInfo);
        } else {
            System.out.println("AzureIQ client is already initialized (Found in Memory)");
            azureIQClient.cacheStatus();
        }
    }

    /**
     * The local ParsedHeader collects results from the lambda below, which cannot assign local
     * variables. The challenge must carry a realm, a charset and a supported realm value; every
     * other parameter goes into extraData under its lower-cased name.
     */
    public static HeaderInfo extractAuthInfoNew(HttpResponse response) {
        class ParsedHeader {
            final Map<String, String> extraData = new HashMap<String, String>();
            Scheme scheme;
            String provider;
            Charset charset;
        }
        final var ref = new ParsedHeader();

        var headerName = "WWW-Authenticate";
        var headers = response.getHeaders(headerName);
        try {
            // Only the first WWW-Authenticate header is read. The scheme token and the first
            // parameter form one element name: for Bearer realm="azureiq", charset="utf-8",
            // clientid="x" the elements are "bearer realm"="azureiq", "charset"="utf-8" and
            // "clientid"="x".
            Arrays.stream(Arrays.stream(headers).findFirst().orElseThrow(() -> new RuntimeException("No WWW-Authenticate header found!")).getElements()).forEach(item -> {
                String headerElementName = item.getName().toLowerCase();
                if (headerElementName.endsWith("realm")) {
                    // The scheme is the first space-separated word of that name; a word that is
                    // not a Scheme constant makes valueOf throw IllegalArgumentException, which
                    // the catch below rewraps.
                    ref.scheme = Scheme.valueOf(Arrays.stream(headerElementName.split(" ")).findFirst().orElseThrow(() -> new RuntimeException("No scheme found in WWW-Authenticate header")));
                    ref.provider = item.getValue().toLowerCase();
                } else if (headerElementName.equals("charset")) {
                    ref.charset = Charset.forName(item.getValue().toLowerCase());
                } else {
                    ref.extraData.put(headerElementName, item.getValue());
                }
            });
            if (ref.scheme == null || ref.provider == null || ref.charset == null) {
                throw new IllegalArgumentException("WWW-Authenticate header is missing required elements!");
            }
            if (!Auth.REALMS.get(ref.scheme).contains(ref.provider)) {
                throw new RuntimeException("Unsupported or illegal realm value for scheme: '" + ref.scheme + "' in WWW-Authenticate header");
            }
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            // Charset-name errors are subclasses of IllegalArgumentException, so this catch has to
            // stay before the more general one.
            throw new RuntimeException("Illegal/Unsupported charset value: '" + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unable to parse WWW-Authenticate header properly: '" + e.getMessage());
        }
        return new HeaderInfo(ref.scheme, ref.provider, ref.charset, ref.extraData);
    }

    /**
     * Requires exactly one header, a scheme separated from its parameters by a space, realm as the
     * first parameter and optionally charset as the second. For Basic realm="local",
     * charset="UTF-8" the result is basic, local and UTF-8.
     */
    public static HeaderInfo extractAuthInfo(HttpResponse response) {
        org.apache.http.Header[] headers = response.getHeaders("WWW-Authenticate");
        if (headers == null || headers.length != 1) {
            throw new RuntimeException("No or too many WWW-Authenticate header!");
        }
        final org.apache.http.Header header = headers[0];
        final HeaderElement[] elements = header.getElements();
        if (elements == null || elements.length == 0) {
            throw new RuntimeException("Illegal WWW-Authenticate value");
        }
        final String valueString = header.getValue();
        final String scheme0 = extractScheme(valueString);
        if (scheme0 == null) {
            throw new RuntimeException("Illegal WWW-Authenticate value");
        }
        final String schemeString = scheme0.toLowerCase();
        if (!Auth.AUTHENTICATION_SCHEMES.contains(schemeString)) {
            throw new RuntimeException("Wrong or not supported authentication scheme: '" + schemeString + "'!");
        }
        final Scheme scheme = Scheme.valueOf(schemeString);
        // Drops the scheme and its space so only the parameter list is parsed into elements; with
        // "Basic realm=..." this leaves "realm=...".
        final String noSchemeValueString = valueString.substring(schemeString.length() + 1);
        final HeaderElement[] valueElements = BasicHeaderValueParser.parseElements(noSchemeValueString, BASIC_HEADER_VALUE_PARSER);
        if (valueElements.length < 1 || valueElements.length > 2) {
            throw new RuntimeException("Illegal value of WWW-Authenticate header!");
        }
        final HeaderElement realmElement = valueElements[0];
        final String realmName = realmElement.getName();
        if (!"realm".equalsIgnoreCase(realmName)) {
            throw new RuntimeException("Wrong parameter name or wrong position for: '" + realmName + "'!");
        }
        final String realmValue = realmElement.getValue().toLowerCase();
        if (!Auth.REALMS.get(scheme).contains(realmValue)) {
            throw new RuntimeException("Unsupported or illegal realm value for scheme '" + scheme +"' in WWW-Authenticate header");
        }
        // When the challenge names no charset, utf-8 is used.
        String charsetValue = "utf-8";
        if (valueElements.length == 2) {
            final HeaderElement charsetElement = valueElements[1];
            final String charsetName = charsetElement.getName();
            if (! "charset".equalsIgnoreCase(charsetName)) {
                throw new RuntimeException("Wrong parameter name or wrong position for: '" + charsetName + "'!");
            }
            charsetValue = charsetElement.getValue().toLowerCase();
            if (!CHARSET_AUTH_PARAM.contains(charsetValue)) {
                throw new RuntimeException("Illegal charset value: '" + charsetValue + "'!");
            }
        }
        final Charset credentialsCharset;
        // charsetValue can only be utf-8 here, and UTF-8 is a standard charset every JVM supports,
        // so this always yields UTF-8.
        if (Charset.isSupported(charsetValue) && Charset.forName(charsetValue) != null) {
            credentialsCharset = Charset.forName(charsetValue);
        } else {
            credentialsCharset = StandardCharsets.UTF_8;
        }
        return new HeaderInfo(Scheme.valueOf(schemeString), realmValue, credentialsCharset);
    }

    /**
     * Returns the text before the first space, or null when there is none; a bare "Basic"
     * therefore gives null.
     */
    public static String extractScheme(String valueString) {
        final int index = valueString.indexOf(' ');
        if (index == -1) {
            return null;
        }
        return valueString.substring(0, index);
    }

    /**
     * Dispatches on the parsed scheme; a bearer challenge throws because tokens are sent through
     * AzureIQClient instead.
     */
    public static boolean sendCredentials(CloseableHttpClient httpClient, HeaderInfo authInfo, String userId, String password, HttpGet request) {
        final Scheme scheme = authInfo.scheme();
        return switch (scheme) {
            case basic -> sendBasicAuthentication(httpClient, authInfo.credentialsCharset(), userId, password, request);
            case bearer -> throw new RuntimeException("Bearer Authentication protocols are currently not supported by IQ!");
        };
    }

    /**
     * Sends a new GET to the same URI, so headers on the passed request are not carried over. It
     * returns true on status 200 and throws on any other status, so it never returns false.
     * Credentials are user:password in the given charset, Base64-encoded after "Basic ".
     */
    private static boolean sendBasicAuthentication(CloseableHttpClient httpClient, final Charset passwordCharset, String userId, String password, HttpGet request) {
        final String credentials = userId + ":" + password;
        final byte[] credentialsBytes = credentials.getBytes(passwordCharset);
        final String encodedCredentials = Base64.getEncoder().encodeToString(credentialsBytes);
        final String authorizationValue = "Basic " + encodedCredentials;
        final HttpGet newRequest = new HttpGet(request.getURI());
        newRequest.addHeader("Authorization", authorizationValue);
        String timezoneId = TimeZone.timeZoneId();
        // The server requires a geographic time zone id; without one, no request is sent.
        if (timezoneId == null)
            throw new AgentException(Errors.TIMEZONE_IS_NOT_GEOGRAPHIC);
        newRequest.addHeader("Client-Timezone", TimeZone.timeZoneId());
        // try-with-resources closes the response whether login succeeds or throws.
        try (CloseableHttpResponse response = httpClient.execute(newRequest)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                return true;
            } else {
                throw new RuntimeException("Login failed!");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public enum Scheme {
      basic,
      bearer
    }

    public enum Realm {
      local,
      ldaps,
      azure,
      jazz,
      azureiq
    }

    /**
     * extraData holds the parameters extractAuthInfoNew did not recognise, keyed by lower-cased
     * name.
     */
    public static record HeaderInfo(Scheme scheme, String provider, Charset credentialsCharset, Map<String, String> extraData) {
        /**
         * Used by extractAuthInfo, which keeps no extra parameters, so extraData is an empty
         * immutable map.
         */
        public HeaderInfo(Scheme scheme, String provider, Charset credentialsCharset) {
            this(scheme,provider, credentialsCharset, Map.of());
        }
    }
}
