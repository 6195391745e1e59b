package de.dorrodor.command;

/**
 * Decides whether a mapped value may be used, and tells the sender why not.
 */
@FunctionalInterface
public interface AbstractTypeValidator<K, T> {

    /**
     * False refuses the value, and the validator sends its own reason through messageSender; true
     * lets it pass.
     */
    boolean validate(K sender, T value, MessageSender messageSender);

    interface MessageSender {
        /** Sends the message, formatted with java.text.MessageFormat and the arguments. */
        void send(String message, Object... args);
    }
}
