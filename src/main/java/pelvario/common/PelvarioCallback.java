package pelvario.common;

/**
 * Receives the result of a remote call together with the arguments it was made with.
 */
public interface PelvarioCallback {
    void handler(Object result, Object[] args);
}
