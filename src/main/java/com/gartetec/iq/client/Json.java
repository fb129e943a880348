/*
 * Parses JSON text and checks node types with one shared Jackson ObjectMapper, turning each
 * failure into an AgentException. Parse errors go through AgentException.createExceptionFrom, and
 * other I/O errors get a code that names their source. The node checks exist in two forms: one
 * reports client parameter errors with the parameter name, the other reports fields missing or of
 * the wrong type in a server success response. Http.readErrorMsg takes its mapper from here too.
 */
package com.gartetec.iq.client;

import com.gartetec.common.RestResource;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The methods in {@code Json} can be used when handling JSON strings
 */
public class Json {

  private Json() { /* prevent instantiation */ }

  /**
   * One mapper instance is shared by every caller here and in Http. Changing its configuration
   * affects them all.
   */
  private static final ObjectMapper OBJECT_MAPPER_INSTANCE = new ObjectMapper();

  public static ObjectMapper getObjectMapperInstance() {
    return OBJECT_MAPPER_INSTANCE;
  }

  /**
   * The root must be an array and every element an object, as the casts assume. From each element
   * it collects the named attribute in order. For example, attribute "id" with
   * [{"id":1},{"id":2,"x":0}] gives [1,2].
   */
  public static ArrayNode extractFromObjects(String attribute, String jsonString, RestResource resource) {
    final ObjectMapper om = getObjectMapperInstance();
    final ArrayNode results = om.createArrayNode();
    try {
      final ArrayNode serverResults = (ArrayNode) om.readTree(jsonString);
      // decode the json documents
      serverResults.forEach(jsonNode -> {
        final ObjectNode object = (ObjectNode) jsonNode;
        // Throwing inside the forEach lambda stops at the first element that lacks the attribute,
        // and the partial results are dropped.
        if (!object.has(attribute)) {
          throw new AgentException(Errors.JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_SPECIFICATION,
              AgentException.newJ().put("attribute", attribute).put("resource", resource.name()).toString());
        }
        results.add(object.get(attribute));
      });
    } catch (JsonParseException e) {
      throw AgentException.createExceptionFrom(e);
    } catch (IOException e) {
      throw new AgentException(Errors.JSON_IO_ERROR_IN_SUCCESS_CONTENT,
          AgentException.newJ().put("msg", e.getMessage()).toString());
    }
    return results;
  }

  /**
   * Parses the string and requires the root node to be of the given type. For example, the type
   * OBJECT with input "[1]" fails as ARRAY, and the detail echoes the argument.
   */
  public static JsonNode readNodeFromString(@Nonnull String parameter, @Nonnull String jsonString, JsonNodeType type) {
    final ObjectMapper om = getObjectMapperInstance();
    final JsonNode node;
    try {
      node = om.readTree(jsonString);
    } catch (JsonParseException e) {
      throw AgentException.createExceptionFrom(e);
    } catch (IOException e) {
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_JSON_STRING,
          AgentException.newJ().put("parameter", parameter).put("msg", e.getMessage()).toString());
    }

    final JsonNodeType nodeType = node.getNodeType();
    if (type != nodeType) {
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_JSON_STRING_WRONG_TYPE,
          AgentException.newJ().put("parameter", parameter)
              .put("expectedType", type.toString())
              .put("actualType", nodeType.toString())
              .put("argument", jsonString)
              .toString());
    }
    return node;
  }

  /**
   * A field that is present but holds JSON null has node type NULL, so it fails the type check
   * like any other mismatch.
   */
  public static JsonNode readNodeFromObjectNode(@Nonnull String parameter, @Nonnull ObjectNode dataNode, @Nonnull String field, @Nonnull JsonNodeType jsonNodeType) {
    if (!dataNode.has(field)) {
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_FIELD_MISSING_IN_JSON,
          AgentException.newJ().put("parameter", parameter).put("field", field).toString());
    }
    final JsonNode value = dataNode.get(field);
    if (value.getNodeType() != jsonNodeType) {
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_FIELD_VALUE_IN_JSON_WRONG_TYPE,
          AgentException.newJ().put("parameter", parameter).put("field", field)
              .put("type", jsonNodeType.toString()).put("value", value.toString()).toString());
    }
    return value;
  }

  /**
   * With mandatory false a missing field yields null. A field that is present but of the wrong
   * type throws whether it is mandatory or not.
   */
  public static JsonNode readNodeFromObjectNode(boolean mandatory, @Nonnull String field, @Nonnull ObjectNode objectNode, @Nonnull JsonNodeType type) {
    if (!objectNode.has(field)) {
      if (mandatory) {
        throw new AgentException(Errors.CDM_SUCCESS_RESPONSE_CONTENT_WITH_FIELD_MISSING_IN_JSON, AgentException.newJ().put("field", field).toString());
      } else {
        return null;
      }
    }
    final JsonNode node = objectNode.get(field);
    if (type != node.getNodeType()) {
      throw new AgentException(Errors.CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_FIELD_VALUE_TYPE_IN_JSON,
          AgentException.newJ().put("field", field).put("expectedType", type.toString())
              .put("actualType", node.getNodeType().toString()).toString());
    }
    return node;
  }

}
