package com.fenralia.app.user.interfaces;

import com.fenralia.app.user.controller.IDispose;
import com.fenralia.app.user.model.UserInfo;

/**
 * Each operation comes in two forms. The UserInfo form returns the built-in model; the Class<T>
 * form returns the response parsed into clz. All calls are asynchronous and report only through
 * their listener. Expiry is reported through userExpired only by the UserInfo forms. The Class<T>
 * forms send every error to the failure callback.
 */
public interface ISignInController extends IDispose {



    /**
     * 普通登录
     * @param loginAccount 账户名
     * @param pwd 密码
     * @param loginStateResult 默认返回 UserInfo
     */
    void login(String loginAccount, String pwd, String type, String registry, String versionFilter, ISignInStateResult<UserInfo> loginStateResult, String bizData);

    /**
     * 普通登录
     * @param loginAccount 账户名
     * @param pwd 密码
     * @param clz 登录成功返回数据类型class
     * @param loginStateResult 登录成功返回的实际 数据model
     */
    <T> void login(String loginAccount, String pwd, String type, String registry, String versionFilter, Class<T> clz, ISignInStateResult<T> loginStateResult, String bizData);

    /**
     * 社交登录
     * @param openId openId
     * @param subType 平台类型
     * @param accessToken token
     * @param loginStateResult 登录成功返回的实际 数据model
     */
    void socialLogin(String openId, String subType, String accessToken, String versionFilter, ISignInStateResult<UserInfo> loginStateResult, String bizData);

    /**
     * 社交登录
     * @param openId openId
     * @param subType  平台类型
     * @param accessToken token
     * @param clz 登录成功返回数据类型class
     * @param loginStateResult 登录成功返回的实际 数据model
     */
    <T> void socialLogin(String openId, String subType, String accessToken, String versionFilter, Class<T> clz, ISignInStateResult<T> loginStateResult, String bizData);


    /**
     * 刷新token
     * @param token token
     * @param expire expire
     * @param refreshToken refreshToken
     */
    void refreshLoginInfo(String token, String expire, String refreshToken, boolean autoRefLoginInfo, ILoginStateRefreshResult<UserInfo> loginStateRefreshResult);

    /**
     * 刷新token
     * @param clz 登录成功返回数据类型class
     * @param loginStateRefreshResult 登录成功返回的实际 数据model
     */
    <T> void refreshLoginInfo(String token, String expire, String refreshToken, Class<T> clz, ILoginStateRefreshResult<T> loginStateRefreshResult);

}
