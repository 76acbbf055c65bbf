/*
 * Sends password sign-in, social sign-in, token refresh and IM login/exit log requests through
 * AppfacUserSDK.getUserApi(). Each request is an Rx Observable chain: the API call, then RxUtils
 * transformers, then a BaseObserver that hands the result to the caller's callback. The UserInfo
 * overloads run the user-response or refresh transform plus currentUserTransform and may persist
 * the result when autoSaveUserInfo is set. The generic overloads instead check the class with
 * checkClassRef and parse with gsonTransform(clz), and never save. A null payload is turned into
 * an onError call with a fixed message, so callers only ever see the success or failure callbacks.
 */
package com.fenralia.app.user.controller;

import com.fenralia.app.user.ExpiredUserException;
import com.fenralia.app.user.interfaces.IImLoginLogResultHandler;
import com.fenralia.app.user.interfaces.ILoginStateRefreshResult;
import com.fenralia.app.user.interfaces.ISignInController;
import com.fenralia.app.user.interfaces.ISignInStateResult;
import com.fenralia.app.user.model.UserInfo;
import com.fenralia.app.user.net.AppfacUserSDK;
import com.fenralia.app.user.utils.RxUtils;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * Instances are used through ISignInController; the two IM log methods are public here but not on
 * that interface, so callers need this concrete type to reach them.
 */
public class SignInController extends BaseController implements ISignInController {

    /**
     * Per-instance switch, false by default, read only when a UserInfo overload's onNext runs, so
     * it must be set before that response arrives. In login and socialLogin the save sits inside
     * the loginStateResult null check, so a null callback means nothing is saved; in
     * refreshLoginInfo the save happens before that check and runs even without a callback.
     */
    public boolean autoSaveUserInfo = false;
    /**
     * Static, so one in-flight UserInfo login blocks that overload on every instance. It is set
     * before the request and cleared in onNext, in onError and when dispose() cancels the login.
     */
    public static boolean invokeFlag;



    /**
     * 普通登录
     * @param loginAccount 账户名
     * @param pwd 密码
     * @param loginStateResult 登录成功默认返回 UserInfo
     */
    @Override
    public synchronized void login(String loginAccount, String pwd, String type, String registry, String versionFilter, ISignInStateResult<UserInfo> loginStateResult, String bizData) {
        // A second call made while a request is pending returns at once and never invokes its
        // callback, so callers cannot tell a dropped call from a slow one.
        if(invokeFlag){
            return;
        }else {
            invokeFlag = true;
        }
        // The device fields come from a fresh getDeviceInfo4Server() call for each argument, and
        // device_type is turned into a String by concatenation. The password also goes to
        // userResponseTransform, and currentUserTransform runs before schedulersTransformer, which
        // is the last step. doOnDispose clears the flag when the subscription is disposed before a
        // terminal event; without it the guard above would block every later call.
        AppfacUserSDK.getUserApi()
                .login(loginAccount, pwd, type,registry,versionFilter, AppfacUserSDK.deviceInfo.getDeviceInfo4Server().app_version, AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_model,AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_flag, "" + AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_type, "2",AppfacUserSDK.deviceInfo.getDeviceInfo4Server().system_version, bizData)
                .compose(RxUtils.userResponseTransform(pwd))
                .compose(RxUtils.currentUserTransform())
                .compose(RxUtils.schedulersTransformer())
                .doOnDispose(() -> invokeFlag = false)
                .subscribe(new BaseObserver<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        // Cleared before the callback runs, so a loginSuccess handler that
                        // immediately calls login again is not rejected by the guard.
                        invokeFlag = false;
                        if (loginStateResult != null) {
                            if (userInfo != null) {
                                if (autoSaveUserInfo) {
                                    userInfo.saveUserInfo(AppfacUserSDK.application);
                                }
                                loginStateResult.loginSuccess(userInfo);
                            } else {
                                // A null UserInfo goes through onError, which clears the flag
                                // again and reports loginFailed("login error"), since a plain
                                // Throwable is not an ExpiredUserException.
                                onError(new Throwable("login error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        invokeFlag = false;
                        if (loginStateResult != null) {
                            // ExpiredUserException is routed to userExpired so callers can handle
                            // an expired account apart from other failures; e.getMessage() may be
                            // null for throwables built without a message.
                            if(e instanceof ExpiredUserException){
                                loginStateResult.userExpired(e.getMessage());
                            }else {
                                loginStateResult.loginFailed(e.getMessage());
                            }

                        }
                    }
                });
    }


    /**
     * 普通登录
     * @param loginAccount 账户名
     * @param pwd 密码
     * @param clz 登录成功返回数据类型class
     * @param loginStateResult 登录成功返回的实际 数据model
     */
    @Override
    public <T> void login(String loginAccount, String pwd, String type, String registry, String versionFilter, Class<T> clz, ISignInStateResult<T> loginStateResult, String bizData) {
        // This overload has no invokeFlag guard and is not synchronized, so overlapping calls each
        // send their own request.
        checkClassRef(clz);
        AppfacUserSDK.getUserApi()
                .login(loginAccount, pwd, type,registry, versionFilter, AppfacUserSDK.deviceInfo.getDeviceInfo4Server().app_version, AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_model, AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_flag,"" + AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_type, "2",AppfacUserSDK.deviceInfo.getDeviceInfo4Server().system_version, bizData)
                .compose(RxUtils.gsonTransform(clz))
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<T>() {
                    @Override
                    public void onNext(T t) {
                        if (loginStateResult != null) {
                            if (t != null) {
                                loginStateResult.loginSuccess(t);
                            } else {
                                // A null parsed result is reported as loginFailed("login error").
                                onError(new Throwable("login error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loginStateResult != null) {
                            // Every error, an ExpiredUserException included, goes to loginFailed;
                            // this overload never calls userExpired.
                            loginStateResult.loginFailed(e.getMessage());
                        }
                    }
                });

    }


    /**
     * 社交登录
     * @param subType  平台类型
     * @param openId openId
     * @param accessToken token
     * @param loginStateResult 登录成功默认返回 UserInfo
     */
    @Override
    public void socialLogin(String openId, String subType, String accessToken,String versionFilter, ISignInStateResult<UserInfo> loginStateResult, String bizData) {
        // Unlike password login there is no in-flight guard, and subType is passed to
        // userResponseTransform where login passes the password.
        AppfacUserSDK.getUserApi()
                .socialLogin(openId, subType, accessToken,versionFilter, bizData)
                .compose(RxUtils.userResponseTransform(subType))
                .compose(RxUtils.currentUserTransform())
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        if (loginStateResult != null) {
                            if (userInfo != null) {
                                // The platform is set before saving and before the callback, so
                                // both the stored copy and the one handed to the caller carry the
                                // social platform type.
                                userInfo.setPlatform(subType);
                                if(autoSaveUserInfo){
                                    userInfo.saveUserInfo(AppfacUserSDK.application);
                                }
                                loginStateResult.loginSuccess(userInfo);
                            } else {
                                onError(new Throwable("login error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loginStateResult != null) {
                            // Same split as password login: expired accounts go to userExpired,
                            // all other errors to loginFailed.
                            if(e instanceof ExpiredUserException){
                                loginStateResult.userExpired(e.getMessage());
                            }else {
                                loginStateResult.loginFailed(e.getMessage());
                            }

                        }
                    }
                });
    }

    /**
     * 社交登录
     * @param subType  平台类型
     * @param openId openId
     * @param accessToken token
     * @param clz 登录成功返回数据类型class
     * @param loginStateResult 登录成功返回的实际 数据model
     */
    @Override
    public <T> void socialLogin(String openId, String subType, String accessToken,String versionFilter, Class<T> clz, ISignInStateResult<T> loginStateResult, String bizData) {
        // Mirrors the generic password login: class check, Gson parse into clz, no save and no
        // expired-user split.
        checkClassRef(clz);
        AppfacUserSDK.getUserApi()
                .socialLogin(openId, subType, accessToken,versionFilter, bizData)
                .compose(RxUtils.gsonTransform(clz))
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<T>() {
                    @Override
                    public void onNext(T t) {
                        if (loginStateResult != null) {
                            if (t != null) {
                                loginStateResult.loginSuccess(t);
                            } else {
                                // A null parsed result becomes loginFailed("login error").
                                onError(new Throwable("login error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error, an ExpiredUserException included, is reported through
                        // loginFailed.
                        if (loginStateResult != null) {
                            loginStateResult.loginFailed(e.getMessage());
                        }
                    }
                });
    }




    /**
     * 刷新token
     */
    @Override
    public void refreshLoginInfo(String token, String expire, String refreshToken, boolean autoRefLoginInfo, ILoginStateRefreshResult<UserInfo> loginStateRefreshResult) {
        // userRefreshTransform handles the refresh response; the fourth argument is the same
        // literal "2" the login calls send.
        Observable<UserInfo> observable = AppfacUserSDK.getUserApi()
                .refreshLoginInfo(token, expire, refreshToken, "2")
                .compose(RxUtils.userRefreshTransform());

        // currentUserTransform is applied only when autoRefLoginInfo is true. The generic overload
        // never applies it.
        if(autoRefLoginInfo){
            // When autoRefLoginInfo is false the refreshed UserInfo is still delivered and, if
            // autoSaveUserInfo is set, saved, but it does not go through currentUserTransform.
            observable = observable.compose(RxUtils.currentUserTransform());
        }

        observable.compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        // Unlike the login paths there is no null check with an "error" fallback
                        // here; the UserInfo from the chain is used as received.
                        if(autoSaveUserInfo){
                            userInfo.saveUserInfo(AppfacUserSDK.application);
                        }
                        if (loginStateRefreshResult != null) {
                            loginStateRefreshResult.loginStateRefreshSuccess(userInfo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loginStateRefreshResult != null) {
                            // As in login, an ExpiredUserException goes to userExpired and every
                            // other error to loginStateRefreshFailed.
                            if(e instanceof ExpiredUserException){
                                loginStateRefreshResult.userExpired(e.getMessage());
                            }else {
                                loginStateRefreshResult.loginStateRefreshFailed(e.getMessage());
                            }

                        }
                    }
                });
    }

    /**
     * 刷新token
     * @param clz 登录成功返回数据类型class
     * @param loginStateRefreshResult 登录成功返回的实际 数据model
     */
    @Override
    public <T> void refreshLoginInfo(String token, String expire, String refreshToken, Class<T> clz, ILoginStateRefreshResult<T> loginStateRefreshResult) {
        // The generic refresh sends the same request but parses into clz and has no
        // autoRefLoginInfo flag, so it never applies currentUserTransform.
        checkClassRef(clz);
        AppfacUserSDK.getUserApi()
                .refreshLoginInfo(token, expire, refreshToken, "2")
                .compose(RxUtils.gsonTransform(clz))
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<T>() {
                    @Override
                    public void onNext(T t) {
                        if (loginStateRefreshResult != null) {
                            // The parsed value is forwarded without a null check, unlike the
                            // generic login overloads.
                            loginStateRefreshResult.loginStateRefreshSuccess(t);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loginStateRefreshResult != null) {
                            // All errors, including ExpiredUserException, land in
                            // loginStateRefreshFailed.
                            loginStateRefreshResult.loginStateRefreshFailed(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Reports an IM login for uid and clientId along with device fields. The field order differs
     * from login: device_flag comes before device_model, and device_type is last.
     */
    public void addImLoginLog(String uid, String clientId, String platform, IImLoginLogResultHandler callBack) {
        AppfacUserSDK.getUserApi()
                .imLoginLog(uid,clientId,platform,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().app_version,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_flag,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_model,
                        "2",
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().system_version,
                        "" + AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_type)
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        if (callBack != null) {
                            // The raw JSONObject is passed back unparsed; a null body is reported
                            // through uploadLogFault("upload im log error").
                            if (jsonObject != null) {
                                callBack.uploadLogResult(jsonObject);
                            } else {
                                onError(new Throwable("upload im log error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callBack != null) {
                            // The failure callback receives only the message text, which may be
                            // null.
                            callBack.uploadLogFault(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Same request shape and callbacks as addImLoginLog but against imExitLog; both report a null
     * body with the same "upload im log error" message, so a callback shared by both cannot tell
     * which call failed from that text.
     */
    public void addImExitLog(String uid, String clientId, String platform, IImLoginLogResultHandler callBack) {
        AppfacUserSDK.getUserApi()
                .imExitLog(uid,clientId,platform,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().app_version,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_flag,
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_model,
                        "2",
                        AppfacUserSDK.deviceInfo.getDeviceInfo4Server().system_version,
                        "" + AppfacUserSDK.deviceInfo.getDeviceInfo4Server().device_type)
                .compose(RxUtils.schedulersTransformer())
                .subscribe(new BaseObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        if (callBack != null) {
                            if (jsonObject != null) {
                                // A non-null response is handed to uploadLogResult as received.
                                callBack.uploadLogResult(jsonObject);
                            } else {
                                onError(new Throwable("upload im log error"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callBack != null) {
                            // Errors are passed through as their message, with no type check.
                            callBack.uploadLogFault(e.getMessage());
                        }
                    }
                });
    }
}
