// Stand-in for Active Objects' ActiveObjectsException.
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {

    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
