/*
 * Keeps static registries that map class names to short class indices and describe the
 * optimization of each field. They are filled from the REST "classes" endpoint for a freeze code.
 * initializeClassInfo first seeds the indices from FastJson.PPC. It then streams the response in
 * 64 KiB chunks, lets FastJson.extractJsonObjects split each chunk into whole JSON records while
 * carrying partial bytes over, and passes each record to initInfos. initInfos registers "@self"
 * records as class indices and stores field records as FieldInfo under both field name and key,
 * where getInfo and getInfoWithKey find them. The remaining methods post class infos back to the
 * server.
 */
package com.gartetec.iq.client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class Optimizer {

  private Optimizer() {/* prevent instantiation */ }

  /**
   * Level records whether a field is written as plain JSON or straight from its expected class
   * index.
   */
  public enum Level {
    // The field is written as standard JSON
    NO_OPTIMIZATION("No optimization"),
    // The field value is supposed to have a class index which can be written without prior lookup
    WRITE_VALUE_DIRECT("Write value direct");

    private final String name;

    Level(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public interface JsonOptimizer {
    void write(ByteBuffer inBuffer, ByteBuffer outBuffer) throws IOException;
  }

  public interface JsonDeOptimizer {
    void write(JsonParser jsonParser, ByteBuffer buffer) throws IOException;
  }

  public static final class FieldInfo {

    public final String key;
    public final String field;
    public final String className;
    public final JsonOptimizer jsonOptimizer;
    public final JsonDeOptimizer jsonDeOptimizer;
    public final Level optimizeLevel;
    // Only used if WRITE_VALUE_DIRECT
    public final short expectedClassIndex;

    /**
     * Describes a plain field: NO_OPTIMIZATION, expected index -1, and no optimizer or
     * deoptimizer.
     */
    FieldInfo(String key, String field, String className) {
      this.key = key;
      this.field = field;
      this.className = className;
      optimizeLevel = Level.NO_OPTIMIZATION;
      expectedClassIndex = -1;
      jsonOptimizer = null;
      jsonDeOptimizer = null;
    }

    /**
     * Resolves info.class through classIndices, so that class's index has to be registered first.
     * A missing attribute or an unknown name throws OptimizerException.
     */
    FieldInfo(String key, String field, String className, JsonNode info) {
      this.key = key;
      this.field = field;
      this.className = className;
      final JsonNode expectedClassNode = info.get("class");
      if (expectedClassNode == null) {
        throw new OptimizerException("Optimizer info does not contain 'class' attribute!");
      }
      final String expectedClassName = expectedClassNode.asText();
      final Short classIndex = classIndices.get(expectedClassName);
      if (classIndex == null) {
        throw new OptimizerException("Expected class '" + expectedClassName + "' is not registered in classIndices!");
      }
      expectedClassIndex = classIndex;
      optimizeLevel = Level.WRITE_VALUE_DIRECT;
      jsonOptimizer = null;
      jsonDeOptimizer = null;
    }

    public Object getExpectedClassIndex() {
      return null;
    }

  }

  /**
   * A capacity of 2048 at load factor 0.2 sets the resize threshold at 409 entries (2048 × 0.2).
   * The same sizing is used for classInfosWithKey, classIndices and each per-class map.
   */
  public final static HashMap<String, HashMap<String, FieldInfo>> classInfos = new HashMap<>(2048, .2f);

  public final static HashMap<String, HashMap<String, FieldInfo>> classInfosWithKey = new HashMap<>(2048, .2f);

  /**
   * Indexed by class index, so every index stored here has to lie in 0..4095.
   */
  public final static String[] classNames = new String[4096];

  public final static HashMap<String, Short> classIndices = new HashMap<>(2048, .2f);

  public static FieldInfo getInfo(final String className, final String field) {
    final HashMap<String, FieldInfo> cInfo = classInfos.get(className);
    if (cInfo == null) return null;
    return cInfo.get(field);
  }

  public static FieldInfo getInfoWithKey(String className, String key) {
    final HashMap<String, FieldInfo> cInfo = classInfosWithKey.get(className);
    if (cInfo == null) return null;
    return cInfo.get(key);

  }

  /**
   * Shared placeholder for jsons before the first chunk is read. Each chunk replaces it with a new
   * list.
   */
  final static LinkedList<byte[]> EMPTY_LINKED_LIST = new LinkedList<>();

  public static int initializeClassInfo(RestClient restClient, final int freezeCode) throws IOException {
    for (FastJson.PPC v : FastJson.PPC.values()) {
      classIndices.put(v.className, v.classIndex);
      classNames[v.classIndex] = v.className;
    }

    final String restUrl = restClient.restApiUrl + "/classes?freezeCode=" + freezeCode;
    int counter = 0;
    final HttpGet request = new HttpGet(restUrl);
    try (CloseableHttpResponse response = restClient.httpClient.execute(request)) {
      final InputStream inStream = response.getEntity().getContent();
      final byte[] buffer = new byte[64 * 1024];
      int length = 0;

      final ObjectMapper om = new ObjectMapper();
      LinkedList<byte[]> jsons = EMPTY_LINKED_LIST;
      // A one-element holder lets extractJsonObjects hand back the incomplete tail of one chunk
      // for the next call. It starts empty.
      final byte[][] rest = new byte[1][];
      rest[0] = new byte[0];

      // The loop ends when read returns -1. counter adds up the records of every chunk and is the
      // return value.
      while ((length = inStream.read(buffer)) > 0) {
        jsons = FastJson.extractJsonObjects(buffer, length, rest);
        final String restJSON = new String(buffer, 0, length, FastJson.CHARSET);
        initInfos(jsons, om);
        counter += jsons.size();
      }
    }
    return counter;
  }

  private static void initInfos(final LinkedList<byte[]> jsons, final ObjectMapper om) throws IOException {
    for (byte[] json : jsons) {
      final JsonNode record = om.readTree(json);
      final String field = record.get("field").asText();
      final String className = record.get("name").asText();
      final JsonNode info = record.get("info");
      final String key = record.get("key").asText();

      // The @self record registers the class index of the class
      if ("@self".equals(field)) {
        // The key text is parsed as a short, so text that is not a number throws
        // NumberFormatException.
        final short keyIndex = Short.valueOf(key);
        classIndices.put(className, keyIndex);
        classNames[keyIndex] = className;
        continue;
      }

      final JsonNode infoClassNode = info.get("class");
      // Only fields with an info.class get a FieldInfo. For all other fields getInfo and
      // getInfoWithKey return null.
      if (infoClassNode == null) continue;

      HashMap<String, FieldInfo> classInfo = classInfos.get(className);
      HashMap<String, FieldInfo> classInfoWithKey = classInfosWithKey.get(className);
      // Both per-class maps are always created together, so checking one of them is enough.
      if (classInfo == null) {
        classInfo = new HashMap<>(2048, .2f);
        classInfoWithKey = new HashMap<>(2048, .2f);
        classInfos.put(className, classInfo);
        classInfosWithKey.put(className, classInfoWithKey);
      }
      final FieldInfo newFieldInfo = new FieldInfo(key, field, className, info);
      // A repeated field name or key replaces the earlier FieldInfo.
      classInfo.put(field, newFieldInfo);
      classInfoWithKey.put(key, newFieldInfo);
    }
  }

  /**
   * Posts the given string as the JSON body to the same URL that initializeClassInfo reads. Any
   * status other than 201 throws RuntimeException with the reason phrase.
   */
  public static void uploadClassInfo(RestClient restClient, final int freezeCode, String classInfos) throws IOException {
    final String uri = restClient.restApiUrl + "/classes?freezeCode=" + freezeCode;
    HttpPost httpPost = new HttpPost(uri);
    StringEntity e = new StringEntity(classInfos, ContentType.APPLICATION_JSON);
    httpPost.setEntity(e);

    try (CloseableHttpResponse response = restClient.httpClient.execute(httpPost)) {
      StatusLine statusLine = response.getStatusLine();
      int code = statusLine.getStatusCode();
      if (code != HttpStatus.SC_CREATED) {
        throw new RuntimeException("ClassInfos f\u00fcr freezeCode " + freezeCode + " could not be created in database!" + statusLine.getReasonPhrase());
      }
    }
  }

  // Helper that posts the class names of a file as @self class infos.
  public static void updateClassInfos(String restUrl) throws IOException {
    final String file = "X:\\Tester\\classeslist_simple.json";
    final FileInputStream fis = new FileInputStream(file);
    final ObjectMapper om = new ObjectMapper();
    final JsonNodeFactory jnf = new JsonNodeFactory(false);
    ArrayNode names = (ArrayNode) om.readTree(fis);
    // Keys are handed out in array order starting at 64. For example, ["A","B"] posts A with key
    // "64" and B with key "65", each with an empty info. The first response that is not 201 stops
    // the run.
    short index = 64;
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      for (JsonNode n : names) {
        final String name = n.asText();
        final String field = "@self";
        final short key = index++;
        final ObjectNode info = new ObjectNode(jnf);
        final ObjectNode body = new ObjectNode(jnf);
        body.put("name", name);
        body.put("field", field);
        // The key is sent as a string, which matches initInfos reading it with asText and then
        // Short.valueOf.
        body.put("key", "" + key);
        body.set("info", info);

        final HttpPost httpPost = new HttpPost(restUrl);

        final String jsonBody = body.toString();
        final StringEntity e = new StringEntity(jsonBody, ContentType.APPLICATION_JSON);
        httpPost.setEntity(e);
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
          final int code = response.getStatusLine().getStatusCode();
          if (code != HttpStatus.SC_CREATED) {
            throw new RuntimeException("Code is " + code + ", but should be 201");
          }
        }
      }
    }
  }

}
