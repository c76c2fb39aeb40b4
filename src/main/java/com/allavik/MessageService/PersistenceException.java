package com.allavik.MessageService;

/**
 * An exception carrying a detail message.
 */
public class PersistenceException extends Exception {

	/**
	 * Fixed serialization id. Changing it stops reading instances serialized with this value.
	 */
	private static final long serialVersionUID = 5326458803268855071L;

    /**
     * Constructs an instance of PersistenceException with the specified detail message.
     *
     * @param detailMessage
     *            Detail message.
     */
    public PersistenceException(String detailMessage) {
        super(detailMessage);
    }
}
