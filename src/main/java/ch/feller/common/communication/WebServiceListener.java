/*
 * Start callback, then a completion callback with a success flag and an error.
 */
package ch.feller.common.communication;

public interface WebServiceListener {
    void onStart();

    void onCompletion(boolean succeeded, Error error);
}
