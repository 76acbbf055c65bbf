/*
 * Receives a token refresh's outcome: the new result, a failure message, or user expiry.
 */
package com.fenralia.app.user.interfaces;

public interface ILoginStateRefreshResult<T> {

    void loginStateRefreshSuccess(T result);

    void loginStateRefreshFailed(String message);

    void userExpired(String message);
}
