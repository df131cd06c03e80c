/*
 * Two callbacks through which a request reports its end, canceled or succeeded.
 */
package com.bridato.syncdrive.android.model.requestqueue;

public interface OnRequestDoneListener<T, V> {
    void onRequestCanceled(RequestsQueue.ModelRequest<T, V> request);

    void onRequestSuccess(RequestsQueue.ModelRequest<T, V> request);
}
