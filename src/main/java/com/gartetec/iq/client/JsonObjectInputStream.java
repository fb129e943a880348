/*
 * Adapts a one-method byte source to an InputStream. Each read() is forwarded to the reader, and
 * InputStream's bulk reads are built on it.
 */
package com.gartetec.iq.client;

import java.io.IOException;
import java.io.InputStream;

public class JsonObjectInputStream extends InputStream {

  final JsonObjectReader jOR;

  public JsonObjectInputStream(JsonObjectReader jsonObjectReader) {
    this.jOR = jsonObjectReader;
  }


  @Override
  public int read() throws IOException {
    return jOR.read();
  }


  public interface JsonObjectReader {
    int read() throws IOException;
  }

}
