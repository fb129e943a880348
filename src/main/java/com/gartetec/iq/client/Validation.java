package com.gartetec.iq.client;

import com.gartetec.common.Iso6391Code;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

public final class Validation
{
  private Validation()
  {
  }

  // ============================================================================================

  /*
   * validate that uuidString is a UUID (RFC:4122)
   */
  static public String validateUuid(final @Nonnull String parameter, final String uuidString)
  {
    UUID uuid;
    try {
      uuid = UUID.fromString(uuidString);
    } catch (IllegalArgumentException e) {
      throw new AgentException(Errors.CLIENT_PARAMETER_NOT_UUID,
          AgentException.newJ().put("parameter", parameter).put("argument", uuidString).toString());
    }
    // always return lowercase representation
    return uuid.toString();
  }

  public static void checkMultiLanguageText(final String parameter, final JsonNode value)
  {
    if (value.isObject() == false)
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_JSON_STRING_WRONG_TYPE,
          AgentException.newJ().put("parameter", parameter).put("expectedType", JsonNodeType.OBJECT.toString())
              .put("actualType", value.getNodeType().toString()).toString());
    final ObjectNode vObject = (ObjectNode) value;
    final Iterator<Map.Entry<String, JsonNode>> fields = vObject.fields();

    // Duplicate language keys cannot occur, since the keys of an ObjectNode are unique.
    final Set<String> languageSet = new HashSet<>();
    // the technical arrays of languages
    ArrayNode dirtyLanguages = null, automaticallyTranslatedLanguages = null;

    while (fields.hasNext()) {
      final Map.Entry<String, JsonNode> entry = fields.next();
      final String key = entry.getKey();
      final JsonNode valueNode = entry.getValue();
      final JsonNodeType valueNodeType = valueNode.getNodeType();

      switch (key) {

      // technical reference to the list of languages with dirty reference
      case "@L":
        switch (valueNodeType) {
        case ARRAY:
          dirtyLanguages = (ArrayNode) valueNode;
          break;
        default:
          throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_FIELD_VALUE_TYPE,
              AgentException.newJ().put("parameter", parameter).put("code", key).put("type", valueNodeType.toString())
                  .toString());
        }
        break;

      // technical reference to the list of languages that have automatically translated
      // content
      case "@T":
        switch (valueNodeType) {
        case ARRAY:
          automaticallyTranslatedLanguages = (ArrayNode) valueNode;
          break;
        default:
          throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_FIELD_VALUE_TYPE,
              AgentException.newJ().put("parameter", parameter).put("code", key).put("type", valueNodeType.toString())
                  .toString());
        }
        break;

      // all others keys are the public properties and should be language codes
      default:
        switch (valueNodeType) {
        case STRING:
          if (!Iso6391Code.isSupportedLanguageCode(key)) {
            throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_CODE,
                AgentException.newJ().put("parameter", parameter).put("code", key).toString());
          }
          languageSet.add(key);
          break;
        default:
          throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_FIELD_VALUE_TYPE,
              AgentException.newJ().put("parameter", parameter).put("code", key).put("type", valueNodeType.toString())
                  .toString());
        }
        break;
      }
    }
    // Only language keys are counted, so an empty object or one holding only "@L"/"@T" fails here.
    if (languageSet.size() < 1)
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_MULTILANGUAGE_NO_LANGUAGE_CODE,
          AgentException.newJ().put("parameter", parameter).toString());
    // here we have well formed object for complex field but we should make some extra work
    // for internal references
    if (dirtyLanguages != null)
      checkTechnicalLanguageSet(parameter, languageSet, dirtyLanguages, "@L");
    if (automaticallyTranslatedLanguages != null)
      checkTechnicalLanguageSet(parameter, languageSet, automaticallyTranslatedLanguages,
          "@T");
  }

  /**
   * check the technical set of languages for validity to all names contained in the text
   */
  private static void checkTechnicalLanguageSet(final @NotNull String attributeName,
      final Set<String> nameLanguageCodeSet, final ArrayNode languages, final String field)
  {
    // Each entry must be a string naming a language present in the text. An empty array passes. On
    // failure the whole array is reported, not the bad entry.
    for (JsonNode languageNode : languages) {
      if (languageNode.isTextual()) {
        String languageCode = languageNode.asText();
        if (!nameLanguageCodeSet.contains(languageCode))
          throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON,
              AgentException.newJ().put("parameter", attributeName).put("field", field).put("value", languages.toString())
                  .toString());
      } else
        throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON,
            AgentException.newJ().put("parameter", attributeName).put("field", field).put("value", languages.toString())
                .toString());
    }
  }

  /**
   * check that given integer is not less than 223, otherwise throw corresponding
   * AgentException
   * 
   * @param parameter
   * @param freezeCode
   */
  public static void checkFreezeCode(final String parameter, final int freezeCode)
  {
    // This overload reports 40999; the one taking a field reports 41000 with the field name.
    if (!isFreezeCodeOk(freezeCode))
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_VALUE,
          AgentException.newJ().put("parameter", parameter).put("value", freezeCode).toString());
  }

  /**
   * check that given integer is not less than 223, otherwise throw corresponding
   * AgentException
   * 
   * @param parameter
   * @param field
   * @param freezeCode
   */
  public static void checkFreezeCode(final String parameter, final String field, final int freezeCode)
  {
    if (!isFreezeCodeOk(freezeCode))
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON,
          AgentException.newJ().put("parameter", parameter).put("field", field).put("value", freezeCode).toString());
  }

  /**
   * check that given freeze code not less than 223
   * 
   * @param freezeCode
   * @return true if freeze code not less that 223, false otherwise
   */
  public static boolean isFreezeCodeOk(final int freezeCode)
  {
    // The bound is inclusive: 223 passes and 222 fails.
    return freezeCode >= 223;
  }

  // =======================================================================================

  /**
   * validate that string is a valid LTREE label
   */
  public static void checkLabel(final @Nonnull String parameter, final @Nonnull String label)
  {
    // Same split as checkFreezeCode: 40999 here, 41000 in the overload taking a field.
    if (Encode.LtreeLabelEncoder.isLabel(label) == false)
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_VALUE,
          AgentException.newJ().put("parameter", parameter).put("value", label).toString());
  }

  /**
   * validate that string is a valid LTREE label
   */
  public static void checkLabel(final @Nonnull String parameter, final @Nonnull String field,
      final @Nonnull String label)
  {
    if (Encode.LtreeLabelEncoder.isLabel(label) == false)
      throw new AgentException(Errors.CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON,
          AgentException.newJ().put("parameter", parameter).put("field", field).put("value", label).toString());
  }

}
