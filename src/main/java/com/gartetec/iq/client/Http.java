/*
 * Wraps Apache HTTP responses and requests for the REST client. It reads response bodies as
 * strings, turns RFC 9457 problem+json error bodies into their detail text, maps a creation
 * Location header to a small JSON body, and builds DELETE and PATCH requests for one resource id.
 * Every failure is rethrown as an AgentException that carries an Errors code and a JSON detail
 * string built with AgentException.newJ(). The class is static and keeps no state apart from its
 * constants.
 */
package com.gartetec.iq.client;

import com.gartetec.common.RestResource;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * The methods in {@code Http} can be used when working with REST services via Apache HTTP
 */
@SuppressWarnings("WeakerAccess")
public class Http {

  /**
   * Merge-patch media type, created without a charset parameter.
   */
  public static final ContentType PATCH_CONTENT_TYPE = ContentType.create("application/merge-patch+json");
  /**
   * readErrorMsg parses the body only when the Content-Type value equals this string exactly. Any
   * other value, including a missing header, gives the status line's reason phrase.
   */
  final static String ERROR_MESSAGE_CONTENT_TYPE = "application/problem+json";

  public static final String CLIENT_TIMEZONE_HEADER = "Client-Timezone";

  private Http() { /* prevent instantiation */ }

  private static final String CHARSET_NAME_UTF8 = StandardCharsets.UTF_8.name();

  /**
   * Reads the whole entity body and decodes it as UTF-8. The path depends on whether the entity
   * declares its length. The stream is left open.
   */
  public static String readAllBytes(CloseableHttpResponse response) throws IOException {
    final HttpEntity entity = response.getEntity();
    final InputStream in = entity.getContent();
    final long contentLength = entity.getContentLength();
    // A negative length means the size is unknown, so the stream is copied one byte at a time
    // until the end.
    if (contentLength < 0) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // -1 is returned
      int b;
      while ((b = in.read()) > -1) {
        baos.write(b);
      }
      // Decodes the collected bytes using the UTF-8 charset name.
      return baos.toString(CHARSET_NAME_UTF8);
    } else {
      // A known length sizes the array exactly. The loop ends once the array is full or a read
      // yields no bytes.
      final byte[] contentBytes = new byte[(int) contentLength];
      // a single read may return fewer bytes than requested
      int offset = 0;
      int n;
      while (offset < contentBytes.length && (n = in.read(contentBytes, offset, contentBytes.length - offset)) > 0) {
        offset += n;
      }
      return new String(contentBytes, StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns the success body as a string. It needs a non-null entity, and every failure becomes an
   * AgentException with its own Errors code.
   */
  public static String readSuccessResponseContent(CloseableHttpResponse successResponse) {
    final String responseString;

    try {
      HttpEntity responseEntity = successResponse.getEntity();
      if (responseEntity == null) {
        throw new AgentException(Errors.CDM_SUCCESS_RESPONSE_WITHOUT_MANDATORY_CONTENT);
      }
      responseString = EntityUtils.toString(responseEntity);
    } catch (AgentException e) {
      throw e;
    } catch (ParseException e) {
      throw new AgentException(Errors.SERVER_RESPONSE_CONTENT_CANNOT_BE_PARSED_CORRECTLY,
          AgentException.newJ().put("msg", e.getMessage()).toString());
    } catch (UnsupportedCharsetException e) {
      final String charset = e.getCharsetName();
      throw new AgentException(Errors.SERVER_RESPONSE_CONTENT_UNSUPPORTED_CHARSET, AgentException.newJ().put("charset", charset).toString());
    } catch (IOException e) {
      throw new AgentException(Errors.IO_ERROR_IN_SUCCESS_RESPONSE_CONTENT, AgentException.newJ().put("msg", e.getMessage()).toString());
    } catch (Throwable e) {
      throw new AgentException(Errors.ERROR, AgentException.newJ().put("message", e.getMessage()).toString());
    }

    return responseString;
  }

  /**
   * Takes the text after the last slash of the Location value as the id and wraps it in a
   * one-field JSON object. For example, ".../bus/42" with bus gives {"id": "42"}, and with
   * projects gives {"label": "42"}. A value with no slash, or one that ends in a slash and so has
   * an empty id, is rejected.
   */
  public static String transformLocationUrlToOldSyntax(RestResource resource, String locationValue) {
    final int lastSlash = locationValue.lastIndexOf('/');
    if (lastSlash < 0) {
      throw new AgentException(Errors.REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR,
          AgentException.newJ().put("msg", "Location header value does not contain a slash! Location= '" + locationValue + "'.").toString());
    }
    if (lastSlash == (locationValue.length() - 1)) {
      throw new AgentException(Errors.REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR,
          AgentException.newJ().put("msg", "Location header contains no 'id'! Location= '" + locationValue + "'.").toString());
    }

    final String identifier = locationValue.substring(lastSlash + 1);
    // Only bus and projects have a mapping. Any other resource throws with its path and the
    // location.
    return switch (resource) {
      case bus -> "{\"id\": \"" + identifier + "\"}";
      case projects -> "{\"label\": \"" + identifier + "\"}";
      default -> throw new AgentException(Errors.CDM_RESOURCE_CREATION_LOCATION_NO_TRANSFORM,
          AgentException.newJ().put("resource", resource.path).put("location", locationValue).toString());
    };
  }

  /**
   * Builds the target as url + "/" + id. A URISyntaxException is converted by
   * AgentException.createExceptionFrom.
   */
  public static HttpDelete createHttpDelete(String urlString, String id) {
    try {
      final URI uri = new URI(urlString + '/' + id);
      return new HttpDelete(uri);
    } catch (URISyntaxException e) {
      throw AgentException.createExceptionFrom(e);
    }
  }

  /**
   * Reads the message from the http response.
   */
  public static String readErrorMsg(CloseableHttpResponse response) {
    // Returns the reason phrase for non-problem responses. Otherwise it buffers the whole body,
    // parses it with the shared mapper, and returns the textual "detail" member.
    try {
      final StatusLine statusLine = response.getStatusLine();
      final int statusCode = statusLine.getStatusCode();
      final org.apache.http.Header contentType = response.getFirstHeader("Content-Type");
      final String contentTypeValue = (contentType != null) ? contentType.getValue() : null;
      if (!ERROR_MESSAGE_CONTENT_TYPE.equals(contentTypeValue)) {
        return statusLine.getReasonPhrase();
      }

      final ObjectMapper om = Json.getObjectMapperInstance();
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final HttpEntity content = response.getEntity();
      if (content == null) {
        throw new AgentException(Errors.NO_CONTENT_IN_RESPONSE_WITH_ERROR_MSG_CONTENT_TYPE);
      }
      // Copies the whole entity into memory before parsing. An IOException here reaches the outer
      // catch as HTTP_IO_ERROR.
      content.writeTo(baos);
      JsonNode rfc9457json;
      // JsonParseException is a subclass of IOException, so it is caught first to get its own
      // code. Both details carry the HTTP status code.
      try {
        rfc9457json = om.readTree(baos.toByteArray());
      } catch (JsonParseException e) {
        throw new AgentException(Errors.JSON_PARSE_ERROR_IN_ERROR_CONTENT, AgentException.newJ().put("code", statusCode).put("msg", e.getMessage()).toString());
      } catch (IOException e) {
        throw new AgentException(Errors.JSON_IO_ERROR_IN_ERROR_CONTENT, AgentException.newJ().put("code", statusCode).put("msg", e.getMessage()).toString());
      }

      // A null tree is reported with the parse-error code as empty content.
      if (rfc9457json == null) {
        throw new AgentException(Errors.JSON_PARSE_ERROR_IN_ERROR_CONTENT, AgentException.newJ().put("code", statusCode).put("msg", "Response content is empty.").toString());
      }
      if (!rfc9457json.has("detail")) {
        throw new AgentException(Errors.JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_RFC9457, AgentException.newJ().put("attribute", "detail").toString());
      }
      final JsonNode detailNode = rfc9457json.get("detail");
      // A detail that is present but not a string, such as a number or JSON null, is rejected and
      // reports its node type.
      if (!detailNode.isTextual()) {
        throw new AgentException(Errors.JSON_ATTRIBUTE_IS_NOT_TEXTUAL,
            AgentException.newJ().put("attribute", "detail").put("nodetype", detailNode.getNodeType().name()).toString());
      }
      return detailNode.asText();
    } catch (IOException e) {
      throw new AgentException(Errors.HTTP_IO_ERROR, AgentException.newJ().put("msg", e.getMessage()).toString());
    }
  }

  /**
   * Same URL joining and error mapping as createHttpDelete. The request has no entity, so the
   * caller has to set the body.
   */
  public static HttpPatch createHttpPatch(String urlString, String identifier) {
    try {
      final URI uri = new URI(urlString + '/' + identifier);
      return new HttpPatch(uri);
    } catch (URISyntaxException e) {
      throw AgentException.createExceptionFrom(e);
    }
  }

}
