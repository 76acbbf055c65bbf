package com.fenralia.app.user;

/**
 * Raised when the server says the signed-in user has expired; carries the server's message.
 */
public class ExpiredUserException extends Exception {

    public ExpiredUserException(String message) {
        super(message);
    }
}
