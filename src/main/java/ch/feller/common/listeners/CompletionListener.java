/*
 * Callback that receives a success flag and an Error when an operation completes.
 */
package ch.feller.common.listeners;

public interface CompletionListener {
    public void onCompletion(boolean successed, Error anError);
}
