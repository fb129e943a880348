package com.gartetec.iq.client;

/**
 * Exception caused by a unexpected format encountered in a parse session
 * 
 */
final public class FastJsonFormatException extends RuntimeException {

	/**
	 * The fixed value keeps the serialized form the same when this class is rebuilt.
	 */
	private static final long serialVersionUID = -7499148347125966867L;

	/**
     * Create an exception without a message
     */
    public FastJsonFormatException() {
    	
    	// This exception is unchecked, so it can pass through parser callbacks and methods that
    	// declare nothing.
    	super();
    	
    }

    /**
     * Create an exception with a message.
     *
     * @param message the message describing the exception
     */
    public FastJsonFormatException(final String message) {
    	
    	super(message);
    	
    }

    /**
     * Create an exception with a specified cause.
     *
     * @param cause the cause of the exception
     */
    public FastJsonFormatException(final Throwable cause) {
    	
    	super(cause);

    }

    /**
     * Create an exception with an associated message and a specified cause.
     *
     * @param message the message describing the exception
     * @param cause the cause of the exception
     */
    public FastJsonFormatException(final String message, final Throwable cause) {
    	
        super(message, cause);
        
    }

}
