/*
 * Wraps any failure in one unchecked exception carrying an error number, a JSON string of
 * parameters and, when a cause is given, the cause's printed stack trace. The message is built
 * from the number, the text Errors.ERR_MESSAGES holds for it, and the parameters. The
 * createExceptionFrom overloads turn HTTP responses and library exceptions into such numbers and
 * parameters. The Throwable overload follows getCause chains, so the result describes the
 * innermost cause it reaches.
 */
package com.gartetec.iq.client;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;

import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;

public final class AgentException extends RuntimeException {
    
    final int errno;
    final String parameters;
    /**
     * Empty for the constructors without a cause.
     */
    final String stacktraceAsString;


    /**
     * cause must be non-null, since its stack trace is printed here.
     */
    public AgentException(int errno, Throwable cause, String parameters) {
        super (createMessage(errno, parameters), cause);
        this.errno = errno;
        this.parameters = parameters;
        stacktraceAsString = createStacktraceString(cause);
    }
    
    /**
     * constructor
     * @param errno error number
     * @param parameters parameter string
     */
    public AgentException(int errno, String parameters) {
    	super(createMessage(errno, parameters));
    	this.errno = errno;
    	this.parameters = parameters;
    	stacktraceAsString = "";
    }
    
    public AgentException(int errno) {
    	super(createMessage(errno, null));
    	this.errno = errno;
    	this.parameters = null;
    	stacktraceAsString = "";
    }
    
    /**
     * Records the status code and the text Http.readErrorMsg returns as parameters, for example
     * {"code":500,"msg":"..."}.
     */
    public static AgentException createExceptionFrom(CloseableHttpResponse response) {
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        final String errorMsg = Http.readErrorMsg(response);
        
        return new AgentException(Errors.UNEXPECTED_SERVER_ERROR_RESPONSE,
                AgentException.newJ().put("code", statusCode).put("msg", errorMsg).toString()); 
    }
    
    public String getStacktraceAsString() {
        return stacktraceAsString;
    }
    
    /**
     * Yields for example "errno: 5, detailMessage: <text>, parameters: {...}", and leaves out the
     * parameters part when they are null.
     */
    private static String createMessage(final int errno, final String parameters) {
        final String errMsg;
        if (parameters == null) {
            errMsg = "errno: " + errno + ", detailMessage: " + Errors.ERR_MESSAGES.get(errno);
        } else {
            errMsg = "errno: " + errno + ", detailMessage: " + Errors.ERR_MESSAGES.get(errno)
                    + ", parameters: " + parameters;
        }
        return errMsg;
    }

    public int getErrorNumber() {
        return errno;
    }
    
    public String getParameters() {
    	return parameters;
    }

    /**
     * Keeps the failing input, the error position and the reason from the URISyntaxException.
     */
    public static AgentException createExceptionFrom(URISyntaxException e) {
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("url", e.getInput());
        parameters.put("index", e.getIndex());
        parameters.put("reason", e.getReason());
        return new AgentException(Errors.URI_SYNTAX_ERROR, e, parameters.toString());
    }
    
    /**
     * A message with the fixed host-name prefix gets its own error number and keeps only the URI
     * text after the prefix. Any other message is kept whole under CLIENT_PROTOCOL_ERROR.
     */
    public static AgentException createExceptionFrom(ClientProtocolException e) {
    	final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        final String m = e.getMessage();
        final String prefix = "URI does not specify a valid host name: ";
        if (m != null && m.startsWith(prefix)) {
        	final String uri = m.substring(prefix.length());
        	parameters.put("uri", uri);
        	return new AgentException(Errors.URI_DOES_NOT_SPECIFY_A_VALID_HOST_NAME, e, parameters.toString());
        }
        parameters.put("message", e.getMessage());     
    	return new AgentException(Errors.CLIENT_PROTOCOL_ERROR, e, parameters.toString());
    }
    
    /**
     * Passes no cause, so the stack trace string stays empty. The request payload is cut to its
     * first 256 characters and stays null when absent.
     */
    public static AgentException createExceptionFrom(JsonParseException e) {
        final JsonLocation location = e.getLocation();
        final String payload = e.getRequestPayloadAsString();
        final String parseString = 
                    (payload == null) ? payload : payload.substring(0, Math.min(payload.length(), 256));
        final String msg = e.getOriginalMessage();
        return new AgentException(Errors.JSON_PARSE_ERROR, 
                newJ()
                .put("location", location.toString())
                .put("parseString", parseString)
                .put("msg", msg)
                .toString());
    }

    /**
     * A chained IOException goes through the Throwable overload to be classified by its cause;
     * only a cause-less one becomes IO_EXCEPTION.
     */
    public static AgentException createExceptionFrom(IOException e) {
    	final Throwable cause = e.getCause();
    	if (cause != null) {
    		return AgentException.createExceptionFrom((Throwable) e);
    	}
    	final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("message", e.getMessage());
        return new AgentException(Errors.IO_EXCEPTION, e, parameters.toString());
    }   
    /**
     * Lets callers holding an AgentException-typed value get it back unchanged.
     */
    public static AgentException createExceptionFrom(AgentException a) {
    	return a;
    }
    
    /**
     * Overloads are chosen by static type, so this one runs whenever the argument is declared
     * Throwable. It returns AgentExceptions as they are and otherwise hands the cause to the
     * overload for its type. Each of those sends a chained cause back here, so the walk continues
     * down the chain. For example, a RuntimeException wrapping a cause-less IOException ends as
     * IO_EXCEPTION holding that IOException.
     */
    public static AgentException createExceptionFrom(Throwable  e) {
    	if (e instanceof AgentException a) {
    		return a;
    	}
        final Throwable cause = e.getCause();
        if (cause != null) {
            if (cause instanceof AgentException agentException) {
            	return agentException;
            } else if (cause instanceof URISyntaxException u) {
                return AgentException.createExceptionFrom(u);
            } else if (cause instanceof ClientProtocolException clientProtocolException) {
                return AgentException.createExceptionFrom(clientProtocolException);
            } else if (cause instanceof JsonParseException jsonParseException) {
                return AgentException.createExceptionFrom(jsonParseException);
            } else if (cause instanceof IOException ioException) {
            	return AgentException.createExceptionFrom(ioException);
            } else if (cause instanceof RuntimeException runtimeException) {
            	return AgentException.createExceptionFrom(runtimeException);
            } else if (cause instanceof Exception exception) {
            	return AgentException.createExceptionFrom(exception);
            } else if (cause instanceof Error error) {
            	return AgentException.createExceptionFrom(error);
            } else {
                return AgentException.createExceptionFrom(cause);
            }
        } else {
            // A cause-less throwable lands here as THROWABLE whatever its type, since the type
            // checks above apply only to the cause.
            final JsonNodeFactory jnf = JsonNodeFactory.instance;
            final ObjectNode parameters = new ObjectNode(jnf);
            parameters.put("message", e.getMessage());
            return new AgentException(Errors.THROWABLE, e, parameters.toString());
        }
    }

    /**
     * Follows the same pattern as the Exception and RuntimeException overloads: a cause sends it
     * to the Throwable overload, otherwise the message is kept under ERROR.
     */
    public static AgentException createExceptionFrom(Error e) {
        final Throwable cause = e.getCause();
        if (cause != null) {
        	return AgentException.createExceptionFrom((Throwable) e);
        }
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("message", e.getMessage());
        return new AgentException(Errors.ERROR, e, parameters.toString());
    }
    
    public static AgentException createExceptionFrom(Exception e) {
    	final Throwable cause = e.getCause();
        if (cause != null) {
        	return AgentException.createExceptionFrom((Throwable) e);
        }
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("message", e.getMessage());
        return new AgentException(Errors.EXCEPTION, e, parameters.toString());
    }

    public static AgentException createExceptionFrom(RuntimeException e) {
        final Throwable cause = e.getCause();
        if (cause != null) {
            return AgentException.createExceptionFrom((Throwable) e);
        }
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("message", e.getMessage());
        return new AgentException(Errors.RUNTIME_EXCEPTION, e, parameters.toString());
    }
    
    /**
     * Builds parameters like {"code":404,"reason":"Not Found"} with no cause, so no stack trace is
     * kept.
     */
    public static AgentException createExceptionFromHttpStatus(final int statusCode, final String reasonPhrase) {
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        final ObjectNode parameters = new ObjectNode(jnf);
        parameters.put("code", statusCode);
        parameters.put("reason", reasonPhrase);
        return new AgentException(Errors.HTTP_ERROR, parameters.toString());
    }
    
    /**
     * Prints the cause's full trace, including its chained causes, into memory and returns it
     * decoded with the platform default charset.
     */
    private static String createStacktraceString(final Throwable cause) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (PrintStream printStream = new PrintStream(outputStream)) {
            cause.printStackTrace(printStream);
            printStream.flush();
            return outputStream.toString();
        }
    }
    
    /**
     * Returns a new empty ObjectNode whose put methods return the node, so calls chain as in the
     * factories above.
     */
    public static ObjectNode newJ() {
        final JsonNodeFactory jnf = new JsonNodeFactory(false);
        return new ObjectNode(jnf);
    }
}
