/*
 * Receives a sign-in's outcome: the signed-in result, a failure message, or user expiry.
 */
package com.fenralia.app.user.interfaces;

public interface ISignInStateResult<T> {

    void loginSuccess(T result);

    void loginFailed(String message);

    void userExpired(String message);
}
