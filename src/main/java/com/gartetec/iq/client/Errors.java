/*
 * Holds the client's numeric error codes as int constants and a shared table that maps each code
 * to an English message template. The table is filled once, by the static block, when the class is
 * initialized, and a template is then found by passing a code to ERR_MESSAGES.get. Templates keep
 * their ${...} placeholders exactly as written, because no substitution happens in this class.
 * Codes are plain ints rather than an enum, so nothing here checks that a value is unique or that
 * it has a template; both depend on keeping the constants and the puts in step by hand.
 */
package com.gartetec.iq.client;

import java.util.HashMap;

public class Errors {

  /**
   * Keyed by the int constants below, autoboxed to Integer. HashMap.get returns null for a code
   * that was never put, so a caller should be ready for a missing template. The map is public and
   * mutable, so any code can add or replace entries after initialization. Reading this field
   * triggers class initialization and with it the static block, so the entries are there from the
   * first read on.
   */
  public static final HashMap<Integer, String> ERR_MESSAGES = new HashMap<>();

  /**
   * Each of these fields is a compile-time constant, so the compiler copies its value into every
   * class that uses it. Changing a value here reaches those classes only after they are
   * recompiled. Reading one of these constants does not by itself initialize Errors or fill
   * ERR_MESSAGES.
   */
  public static final int EMPTY_CANDIDATE_LIST = 28688;
  /**
   * The codes from here to EXCEPTION run in steps of one, from 32769 to 32777. ERR_MESSAGES is
   * keyed by value, not by name, so a new code must differ from every other value in the class.
   * Otherwise it would share a map entry, and a template, with the older code.
   */
  public static final int UNKNOWN_HOST = 32769;
  public static final int URI_SYNTAX_ERROR = 32770;
  public static final int HTTP_ERROR = 32771;
  public static final int CLIENT_PROTOCOL_ERROR = 32772;
  public static final int URI_DOES_NOT_SPECIFY_A_VALID_HOST_NAME = 32773;
  public static final int IO_EXCEPTION = 32774;
  public static final int THROWABLE = 32775;
  public static final int ERROR = 32776;
  public static final int EXCEPTION = 32777;

  /**
   * The numbering resumes here after a gap: 32778 to 32783 are not used by any constant in the
   * class. This group continues in steps of one up to HTTP_ERROR_CODE_WITHOUT_PAYLOAD at 32790.
   */
  public static final int RUNTIME_EXCEPTION = 32784;
  public static final int EMPTY_SERVER_RESPONSE = 32785;
  public static final int TIMEZONE_IS_NOT_GEOGRAPHIC = 32786;
  public static final int TIMEZONEHASH_IS_NOT_SUPPORTED = 32787;
  public static final int SESSION_ALREADY_EXISTS = 32788;
  public static final int CLIENT_ILLEGAL_URI = 32789;
  /**
   * This is the last code with no doc comment. Each code after it carries its hexadecimal form in
   * a doc comment, so if a decimal value is changed, its comment must be changed with it or the
   * two will disagree.
   */
  public static final int HTTP_ERROR_CODE_WITHOUT_PAYLOAD = 32790;
  /** 0x8101 */
  public static final int SERVER_ERROR_ILLEGAL_HTTP_STATUS_CODE = 33025;
  /** 0x8201 */
  public static final int CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY = 33281;
  /** 0x9001 */
  public static final int XBUFFER_ERROR_ILLEGAL_HEADER_AT_POSITION = 36865;
  /** 0xA001 */
  public static final int MANDATORY_JSON_ATTRIBUTE_IS_MISSING = 40961;
  /** 0xA002 */
  public static final int MANDATORY_QUERY_PARAMETER_IS_MISSING = 40962;
  /** 0xA003 */
  public static final int SYNTAX_ERROR_JSON_ERROR_MSG = 40963;
  /** 0xA004 */
  public static final int CDM_BADREQUEST_EXCEPTION = 40964;
  /** 0xA005 */
  public static final int NOT_AUTHENTICATED = 40965;
  /** 0xA006 */
  public static final int ILLEGAL_IDENTIFIER_IN_URL = 40966;
  /** 0xA007 */
  public static final int JSON_PARSE_ERROR_IN_ERROR_CONTENT = 40967;
  /** 0xA008 */
  public static final int HTTP_ERROR_CODE_WITH_CONTENT = 40968;
  /** 0xA009 */
  public static final int HTTP_PROTOCOL_ERROR = 40969;
  /** 0xA00A */
  public static final int ILLEGAL_ARGUMENT_EXCEPTION = 40970;
  /** 0xA00B */
  public static final int HTTP_IO_ERROR = 40971;
  /** 0xA00C */
  public static final int NOT_AUTHORIZED_TO_CREATE_RESOURCE = 40972;
  /** 0xA00D */
  public static final int SERVER_RESPONSE_CONTENT_CANNOT_BE_PARSED_CORRECTLY = 40973;
  /** 0xA00E */
  public static final int SERVER_RESPONSE_CONTENT_UNSUPPORTED_CHARSET = 40974;
  /** 0xA00F */
  public static final int CDM_SUCCESS_RESPONSE_WITHOUT_MANDATORY_CONTENT = 40975;
  /** 0xA010 */
  public static final int IO_ERROR_IN_SUCCESS_RESPONSE_CONTENT = 40976;
  /** 0xA011 */
  public static final int REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR = 40977;
  /** 0xA012 */
  public static final int NO_CONTENT_IN_RESPONSE_WITH_ERROR_MSG_CONTENT_TYPE = 40978;
  /** 0xA013 */
  public static final int JSON_IO_ERROR_IN_ERROR_CONTENT = 40979;
  /** 0xA014 */
  public static final int JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_RFC9457 = 40980;
  /** 0xA015 */
  public static final int JSON_ATTRIBUTE_IS_NOT_TEXTUAL = 40981;
  /** 0xA016 */
  public static final int SERVER_RESPONSE_CONTENT_UNSUPPORTED_MEDIATYPE = 40982;
  /** 0xA017 */
  public static final int NOT_AUTHORIZED_TO_READ_RESOURCE = 40983;
  /** 0xA018 */
  public static final int JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_SPECIFICATION = 40984;
  /** 0xA019 */
  public static final int JSON_PARSE_ERROR = 40985;
  /** 0xA01A */
  public static final int JSON_IO_ERROR_IN_SUCCESS_CONTENT = 40986;
  /** 0xA01B */
  public static final int NULL_IS_NOT_LEGAL_IN_SERVER_RESPONSE_ACCORDING_TO_SPEC = 40987;
  /** 0xA01C */
  public static final int OBJECT_COUNT_IN_SUCCESS_RESPONSE_DIFFERS_FROM_SPEC = 40988;
  /** 0xA01D */
  public static final int UNEXPECTED_SERVER_ERROR_RESPONSE = 40989;
  /** 0xA01E */
  public static final int CLIENT_PARAMETER_ERROR_JSON_STRING = 40990;
  /** 0xA01F */
  public static final int CLIENT_PARAMETER_ERROR_JSON_STRING_WRONG_TYPE = 40991;
  /** 0xA020 */
  public static final int CLIENT_PARAMETER_NOT_UUID = 40992;
  /** 0xA021 */
  public static final int CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_CODE = 40993;
  /** 0xA022 */
  public static final int CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_TEXT = 40994;
  /** 0xA023 */
  public static final int CLIENT_PARAMETER_ERROR_MULTILANGUAGE_NO_LANGUAGE_CODE = 40995;
  /** 0xA024 */
  public static final int CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_IN_JSON = 40996;
  /** 0xA025 */
  public static final int CLIENT_PARAMETER_ERROR_FIELD_MISSING_IN_JSON = 40997;
  /** 0xA026 */
  public static final int CLIENT_PARAMETER_ERROR_FIELD_VALUE_IN_JSON_WRONG_TYPE = 40998;
  /** 0xA027 */
  public static final int CLIENT_PARAMETER_ERROR_ILLEGAL_VALUE = 40999;
  /** 0xA028 */
  public static final int CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON = 41000;
  /**
   * 0xA029 The resource location of a CDM server response cannot be transformed by the client into
   * the matching IQ type.
   */
  public static final int CDM_RESOURCE_CREATION_LOCATION_NO_TRANSFORM = 41001;
  /** 0xA02A */
  public static final int CDM_SUCCESS_RESPONSE_WITH_WRONG_STATUS_CODE = 41002;
  /** 0xA02B */
  public static final int CDM_RESPONSE_ERROR_RESOURCE_NOT_LOCKED_IN_SESSION = 41003;
  /** 0xA02C */
  public static final int CDM_ILLEGAL_STATE_ERROR_LABEL_IN_USE = 41004;
  /** 0xA02D */
  public static final int CDM_ILLEGAL_STATE_ERROR_PROJECT_LOCKED_IN_OTHER_SESSION = 41005;
  /** 0xA02E */
  public static final int CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_JSON_TYPE = 41006;
  /** 0xA02F */
  public static final int CDM_SUCCESS_RESPONSE_CONTENT_WITH_FIELD_MISSING_IN_JSON = 41007;
  /** 0xA030 */
  public static final int CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_FIELD_VALUE_TYPE_IN_JSON =
      41008;
  /** 0xA031 */
  public static final int CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_FIELD_VALUE_TYPE = 41009;

  static {
    // A repeated key keeps only the last put. Entries are grouped by subject, not sorted by code.
    ERR_MESSAGES.put(CDM_BADREQUEST_EXCEPTION, "Code 400 (Client error) signaled by server! ${msg}");
    // The templates for CLIENT_PROTOCOL_ERROR, ERROR, EXCEPTION, IO_EXCEPTION, RUNTIME_EXCEPTION
    // and THROWABLE name their placeholder ${message}, while most later templates use ${msg}.
    // Whatever fills in a template must use the exact name found in it.
    ERR_MESSAGES.put(CLIENT_PROTOCOL_ERROR, "Client protocol error: ${message}!");
    ERR_MESSAGES.put(EMPTY_CANDIDATE_LIST, "Cannot upload empty candidate list!");
    ERR_MESSAGES.put(EMPTY_SERVER_RESPONSE, "Response contains no content!");
    // This template only supplies the text that the JVM must be closed; nothing in this class acts
    // on that. The call spans two lines, key first and template second.
    ERR_MESSAGES.put(ERROR,
        "Serious technical error occurred: ${message}! JavaVM must be closed!");
    ERR_MESSAGES.put(EXCEPTION, "Exception occurred: ${message}!");
    ERR_MESSAGES.put(REST_RESOURCE_CREATION_LOCATION_HEADER_ERROR, "Location header error: ${msg}!");

    // HTTP_ERROR and HTTP_ERROR_CODE_WITH_CONTENT both take ${code} and ${reason}, and only the
    // second puts quotes around the values. HTTP_IO_ERROR and HTTP_PROTOCOL_ERROR each take a
    // single ${msg}. With code 404 and reason Not Found, this template reads 'HTTP error with code
    // 404 and reason phrase Not Found!'.
    ERR_MESSAGES.put(HTTP_ERROR, "HTTP error with code ${code} and reason phrase ${reason}!");
    ERR_MESSAGES.put(HTTP_ERROR_CODE_WITHOUT_PAYLOAD, "Server returned http error code without payload!");
    ERR_MESSAGES.put(HTTP_ERROR_CODE_WITH_CONTENT, "Server returned http error code '${code}' and error message '${reason}'!");
    ERR_MESSAGES.put(HTTP_IO_ERROR, "HTTP IO error occurred: ${msg}!");
    ERR_MESSAGES.put(HTTP_PROTOCOL_ERROR, "HTTP protocol error occurred: ${msg}!");
    // Like EMPTY_CANDIDATE_LIST, EMPTY_SERVER_RESPONSE, NOT_AUTHENTICATED and
    // SESSION_ALREADY_EXISTS, this template has no placeholder and can be shown exactly as stored.
    ERR_MESSAGES.put(ILLEGAL_ARGUMENT_EXCEPTION, "Illegal argument exception occurred!");
    ERR_MESSAGES.put(ILLEGAL_IDENTIFIER_IN_URL, "Given identifier '${identifier}' can not be used in URL!");
    ERR_MESSAGES.put(CLIENT_ILLEGAL_URI, "URI ${uri} is illegal!");
    ERR_MESSAGES.put(IO_ERROR_IN_SUCCESS_RESPONSE_CONTENT, "IO error in success response content: ${msg}!");
    ERR_MESSAGES.put(IO_EXCEPTION, "IO error occurred: ${message}!");

    // Takes ${attribute} and ${nodetype}. For example, an attribute title with node type NUMBER
    // yields a message that names both values, each in single quotes.
    ERR_MESSAGES.put(JSON_ATTRIBUTE_IS_NOT_TEXTUAL,
        "JSON attribute '${attribute}' that needs to be a string according to RFC-9457 is not textual but has JSON node type '${nodetype}'!");
    ERR_MESSAGES.put(JSON_IO_ERROR_IN_SUCCESS_CONTENT, "IO error in success content! Error msg = ${msg}!");
    ERR_MESSAGES.put(JSON_IO_ERROR_IN_ERROR_CONTENT,
        "IO error in error content! Status code = ${code}; error msg = ${msg}!");
    ERR_MESSAGES.put(JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_RFC9457,
        "JSON misses mandatory attribute '${attribute}' according to RFC 9457!");
    ERR_MESSAGES.put(JSON_MISSES_MANDATORY_ATTRIBUTE_ACCORDING_TO_SPECIFICATION,
        "JSON misses mandatory attribute '${attribute}' according to specification of ${resource}!");
    // Takes three placeholders. With msg 'unexpected token', location 7 and parseString '{a:1}',
    // the text reads 'JSON parse error 'unexpected token' occurred at position 7 while parsing
    // '{a:1}'!'.
    ERR_MESSAGES.put(JSON_PARSE_ERROR,
        "JSON parse error '${msg}' occurred at position ${location} while parsing '${parseString}'!");
    ERR_MESSAGES.put(JSON_PARSE_ERROR_IN_ERROR_CONTENT, "Error content could not be parsed as JSON! ${msg}");
    ERR_MESSAGES.put(MANDATORY_JSON_ATTRIBUTE_IS_MISSING, "Mandatory JSON attribute is missing! ${msg} ");
    ERR_MESSAGES.put(MANDATORY_QUERY_PARAMETER_IS_MISSING, "Mandatory HTTP query  parameter is missing! ${msg}");
    ERR_MESSAGES.put(NOT_AUTHENTICATED, "Code 401 (Not authenticated) error signaled by server!");
    ERR_MESSAGES.put(NO_CONTENT_IN_RESPONSE_WITH_ERROR_MSG_CONTENT_TYPE,
        "Response contains no content but content-type header signals error message content!");
    ERR_MESSAGES.put(NOT_AUTHORIZED_TO_CREATE_RESOURCE, "Not authorized to create resource of type ${resource}!");
    ERR_MESSAGES.put(NOT_AUTHORIZED_TO_READ_RESOURCE, "Not authorized to read resource '${resource}'!");
    ERR_MESSAGES.put(NULL_IS_NOT_LEGAL_IN_SERVER_RESPONSE_ACCORDING_TO_SPEC,
        "Null is not legal in server response according to specification for '${resource}'!");
    // Takes ${actual}, ${resource} and ${target}. With actual 2, resource projects and target 1 it
    // reads 'Server returned 2 object(s). According to spec for REST resource projects exactly 1
    // object(s) are needed!'.
    ERR_MESSAGES.put(OBJECT_COUNT_IN_SUCCESS_RESPONSE_DIFFERS_FROM_SPEC,
        "Server returned ${actual} object(s). According to spec for REST resource ${resource} exactly ${target} object(s) are needed!");

    ERR_MESSAGES.put(RUNTIME_EXCEPTION, "Runtime exception occurred: ${message}!");
    ERR_MESSAGES.put(SERVER_ERROR_ILLEGAL_HTTP_STATUS_CODE, "Server returned illegal status code! Contact administrator for help!");
    ERR_MESSAGES.put(SERVER_RESPONSE_CONTENT_CANNOT_BE_PARSED_CORRECTLY, "Server response content cannot be parsed correctly! ${msg}");
    ERR_MESSAGES.put(SERVER_RESPONSE_CONTENT_UNSUPPORTED_CHARSET, "Unsupported charset ${charset}!");
    ERR_MESSAGES.put(SERVER_RESPONSE_CONTENT_UNSUPPORTED_MEDIATYPE, "Unsupported media type ${mediatype}!");
    ERR_MESSAGES.put(CDM_SUCCESS_RESPONSE_WITHOUT_MANDATORY_CONTENT, "Server success response without expected content!");
    ERR_MESSAGES.put(SESSION_ALREADY_EXISTS, "Session already exists!");
    ERR_MESSAGES.put(SYNTAX_ERROR_JSON_ERROR_MSG, "JSON in error msg is syntactically wrong! ${msg}");
    ERR_MESSAGES.put(THROWABLE, "Throwable occurred: ${message}!");
    // The two time zone templates use different placeholder names: ${timeZoneHash} in this one and
    // ${timeZoneId} in the next.
    ERR_MESSAGES.put(TIMEZONEHASH_IS_NOT_SUPPORTED, "Illegal time zone hash ${timeZoneHash}!");
    ERR_MESSAGES.put(TIMEZONE_IS_NOT_GEOGRAPHIC,
        "System time zone contains no geographic information or is not supported: ${timeZoneId}!");
    ERR_MESSAGES.put(UNEXPECTED_SERVER_ERROR_RESPONSE,
        "Unexpected server error response with status code ${code} and error msg '${msg}'!");
    ERR_MESSAGES.put(UNKNOWN_HOST, "Host ${host} cannot be resolved by DNS!");
    ERR_MESSAGES.put(URI_DOES_NOT_SPECIFY_A_VALID_HOST_NAME, "URI does not specify a valid host name: ${uri}!");
    // URI_SYNTAX_ERROR names its target ${url} and also takes ${position} and ${reason}.
    // CLIENT_ILLEGAL_URI and URI_DOES_NOT_SPECIFY_A_VALID_HOST_NAME call theirs ${uri}, so the
    // same kind of value is filled under different names.
    ERR_MESSAGES.put(URI_SYNTAX_ERROR,
        "Error in ${url} at position ${position} for the following reason: ${reason}!");
    ERR_MESSAGES.put(XBUFFER_ERROR_ILLEGAL_HEADER_AT_POSITION, "Header at ${position} is illegal!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_JSON_STRING,
        "String argument of parameter '${parameter}' is not a valid JSON string: '${msg}'!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_JSON_STRING_WRONG_TYPE,
        "String argument of parameter '${parameter}' is not a valid JSON string of typ '${expectedType}' but of type '${actualType}': '${argument}'!");
    // This template uses ${par}, while the other client parameter templates below use
    // ${parameter}. A filler written for one of them will leave the placeholder of the other
    // unreplaced.
    ERR_MESSAGES.put(CLIENT_PARAMETER_MUST_NOT_BE_NULL_OR_EMPTY, "Parameter ${par} must not be null or empty!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_NOT_UUID, "Argument of parameter '${parameter}' is not a UUID: '${argument}'");
    // The multilanguage templates share ${parameter}, and all but the no-language-code one also
    // take ${code}. In this one ${code} stands for the rejected field name, while in the next it
    // names the field whose value is not a text.
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_CODE,
        "The argument to parameter '${parameter}' needs to be a JSON object with ISO6391-2-char codes as field names! The field ${code} is not allowed!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_LANGUAGE_TEXT,
        "The argument to parameter '${parameter}' needs to be a JSON object with ISO6391-2-char codes as field names! The value associated with '${code}' is not a text!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_MULTILANGUAGE_NO_LANGUAGE_CODE,
        "The argument of the parameter '${parameter}' needs to be a JSON object with at least one language field!");
    // This entry belongs to the code 41009, the highest value in the class. Its template takes
    // ${parameter}, ${code} and ${type}.
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_MULTILANGUAGE_WRONG_FIELD_VALUE_TYPE,
        "The argument of the parameter '${parameter}' needs to be a JSON object with ISO6391-2-char codes or @L or @T as field names! The field '${code}' must not have JSON type '${type}' as it's value!");
    // The four client JSON object templates from here on take ${parameter} and ${field}. The
    // wrong-type template also takes ${type} and ${value}, and the illegal-value one also takes
    // ${value}.
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_IN_JSON,
        "The argument of the parameter '${parameter}' needs to be a JSON object. It contains the illegal field '${field}'!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_FIELD_MISSING_IN_JSON,
        "The argument of the parameter '${parameter}' needs to be a JSON object. It misses the mandatory field '${field}'!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_FIELD_VALUE_IN_JSON_WRONG_TYPE,
        "The argument of the parameter '${parameter}' needs to be a JSON object. The value of field '${field}' needs type '${type}' but value is '${value}'!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_ILLEGAL_VALUE,
        "The argument of the parameter '${parameter}' has the correct data type but the wrong value '${value}!");
    ERR_MESSAGES.put(CLIENT_PARAMETER_ERROR_ILLEGAL_FIELD_VALUE_IN_JSON,
        "The argument of the parameter '${parameter}' needs to be a JSON object. The value of field '${field}' has illegal value '${value}'!");
    // The CDM response templates mostly take ${resource}, combined with values such as
    // ${location}, ${code}, ${method} or ${label}. The success content templates below instead
    // take ${field}, ${actualType} and ${expectedType}.
    ERR_MESSAGES.put(CDM_RESOURCE_CREATION_LOCATION_NO_TRANSFORM,
        "CDM server response contains a LOCATION header value '${location}' for resource '${resource}' that the client cannot transform!");
    ERR_MESSAGES.put(CDM_SUCCESS_RESPONSE_WITH_WRONG_STATUS_CODE,
        "CDM server response on call to resource '${resource}' contains HTTP code '${code}' that is not specified in REST API spec.!");
    ERR_MESSAGES.put(CDM_RESPONSE_ERROR_RESOURCE_NOT_LOCKED_IN_SESSION,
        "CDM server error response with code '${code}' on call to resource '${resource}' with method '${method}'. Call created conflict because resource was not locked in session!");
    ERR_MESSAGES.put(CDM_ILLEGAL_STATE_ERROR_LABEL_IN_USE,
        "CMD error in error response! Label '${label}' for new resource '${resource}' already in use");
    // Takes ${resource}, ${identifier}, ${actualType} and ${expectedType}, which makes it the
    // template with the most placeholders of the CDM group.
    ERR_MESSAGES.put(CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_JSON_TYPE,
        "CDM error in success response content! Result for resource '${resource}' and identifier '${identifier}' has JSON type '${actualType}' where type '${expectedType}' was expected!");
    ERR_MESSAGES.put(CDM_SUCCESS_RESPONSE_CONTENT_WITH_FIELD_MISSING_IN_JSON,
        "CDM error in success response congtent! Result JSON misses mandatory field '${field}'.");
    ERR_MESSAGES.put(CDM_SUCCESS_RESPONSE_CONTENT_WITH_ILLEGAL_FIELD_VALUE_TYPE_IN_JSON,
        "CDM error in success response content! Value of field '${field}' has JSON type '${actualType}' where '${expectedType}' was expected.");
  }

  /**
   * Every member of Errors is static, so the class is never meant to be instantiated. Making the
   * constructor private also stops other classes from extending Errors, because each subclass
   * constructor must call a constructor of this class.
   */
  private Errors() {
    // Hide constructor public
  }
}
