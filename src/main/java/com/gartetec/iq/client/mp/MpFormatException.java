/*
 * Unchecked exception that the writers in this package throw when a JSON value cannot be encoded,
 * such as an unparsable or out-of-range timestamp.
 */
package com.gartetec.iq.client.mp;

public final class MpFormatException extends RuntimeException {

    private static final long serialVersionUID = -7499148347125966867L;

    public MpFormatException() {
    }

    public MpFormatException(String message) {
        super(message);
    }

    public MpFormatException(Throwable cause) {
        super(cause);
    }

    public MpFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}
