package pelvario.common;

/**
 * Receives the name of a remote call that failed and the error it failed with.
 */
public interface PelvarioErrorEvent {
    void handler(String name, Throwable error);
}
