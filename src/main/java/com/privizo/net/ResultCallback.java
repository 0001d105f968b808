/*
 * Generic success-or-failure callback; failures carry a status code, message and cause.
 */
package com.privizo.net;

public interface ResultCallback<T> {

    void onSuccess(T data);

    void onFailure(int code, String message, Throwable throwable);
}
