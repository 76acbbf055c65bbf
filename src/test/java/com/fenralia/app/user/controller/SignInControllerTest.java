/*
 * Tests SignInController end to end against a local SignInServer that each test starts fresh, with
 * alice:secret as the valid account and bob as the expired one. Answers are delivered on the main
 * looper, so every test idles it through await, idleUntil or settle until a listener fires. Result
 * records each callback by name, so only() can assert that exactly one arrived. invokeFlag is read
 * statically, so the login guard is shared by all controllers, and the guard and dispose tests
 * check that it is released again.
 */
package com.fenralia.app.user.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenralia.app.user.interfaces.IImLoginLogResultHandler;
import com.fenralia.app.user.interfaces.ILoginStateRefreshResult;
import com.fenralia.app.user.interfaces.ISignInStateResult;
import com.fenralia.app.user.model.UserInfo;
import com.fenralia.app.user.net.AppfacUserSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInControllerTest {

    /**
     * A new server per test, so issued and spent refresh tokens never carry over between tests.
     */
    private SignInServer server;
    private SignInController controller;

    @Before
    public void startSdk() throws Exception {
        // Port 0 lets the OS choose a free port, which url() then reports. The ":expired" suffix
        // makes bob's correct password draw code 401.
        server = new SignInServer(0, "alice:secret", "bob:pw:expired");
        AppfacUserSDK.init(RuntimeEnvironment.getApplication(), server.url());
        controller = new SignInController();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void passwordSignInGivesTheUserIssuedForTheAccount() throws Exception {
        UserInfo user = signIn();
        // For a password sign-in the server issues the account name as the uid.
        assertEquals("alice", user.uid);
        assertNotNull(user.token);
        assertNotNull(user.refreshToken);
        // assertSame checks that the object handed to the listener is the very one made current.
        assertSame(user, AppfacUserSDK.userInfo);
    }

    @Test
    public void classFormLoginFillsTheCallersClassAndRefusesANullClass() throws Exception {
        Result<Account> result = new Result<>();
        // The class form takes the target class before the listener, and the answer's data is
        // parsed into Account.
        controller.login("alice", "secret", null, null, null, Account.class, result, null);
        assertEquals("alice", ((Account) await(result).only("loginSuccess")).uid);
        // assertThrows needs the exception thrown from the call itself, not reported to the
        // listener.
        assertThrows(IllegalArgumentException.class, () -> controller.<Account>login("alice", "secret", null, null, null, null, result, null));
    }

    @Test
    public void expiredAccountIsUserExpiredOnlyInTheUserInfoForm() throws Exception {
        Result<UserInfo> userInfoForm = new Result<>();
        controller.login("bob", "pw", null, null, null, userInfoForm, null);
        // bob's correct password draws 401 "user expired", which the UserInfo form reports through
        // userExpired.
        assertEquals("user expired", await(userInfoForm).only("userExpired"));
        Result<Account> classForm = new Result<>();
        controller.login("bob", "pw", null, null, null, Account.class, classForm, null);
        // The class form is expected to report the same 401 through loginFailed instead.
        assertEquals("user expired", await(classForm).only("loginFailed"));
    }

    @Test
    public void socialLoginCarriesSubTypeAsPlatformAndNeedsAnAccessToken() throws Exception {
        Result<UserInfo> userInfoForm = new Result<>();
        controller.socialLogin("o1", "wechat", "at", null, userInfoForm, null);
        // The server's answer has no platform field, so this value can only come from the subType
        // set on the client.
        assertEquals("wechat", ((UserInfo) await(userInfoForm).only("loginSuccess")).platform);
        Result<Account> classForm = new Result<>();
        controller.socialLogin("o1", "wechat", "at", null, Account.class, classForm, null);
        // The server builds a social uid as the subType, an underscore and the openId.
        assertEquals("wechat_o1", ((Account) await(classForm).only("loginSuccess")).uid);
        Result<UserInfo> noToken = new Result<>();
        // An empty accessToken draws code 400, which reaches loginFailed.
        controller.socialLogin("o1", "wechat", "", null, noToken, null);
        assertEquals("accessToken is empty", await(noToken).only("loginFailed"));
    }

    @Test
    public void refreshIssuesNewTokensAndSpendsTheOld() throws Exception {
        UserInfo user = signIn();
        Result<UserInfo> notCurrent = new Result<>();
        // The boolean decides whether the refreshed user becomes AppfacUserSDK.userInfo. With
        // false, the current user must stay untouched.
        controller.refreshLoginInfo(user.token, user.expire, user.refreshToken, false, notCurrent);
        UserInfo refreshed = (UserInfo) await(notCurrent).only("loginStateRefreshSuccess");
        // Each answer carries new random UUIDs, so both tokens differ from the old ones.
        assertNotEquals(user.token, refreshed.token);
        assertNotEquals(user.refreshToken, refreshed.refreshToken);
        assertNull("the answer carries no platform", refreshed.platform);
        assertSame(user, AppfacUserSDK.userInfo);
        Result<UserInfo> current = new Result<>();
        // refreshed.refreshToken is still unspent, so this refresh succeeds, and with true it
        // becomes the current user.
        controller.refreshLoginInfo(refreshed.token, refreshed.expire, refreshed.refreshToken, true, current);
        assertSame(await(current).only("loginStateRefreshSuccess"), AppfacUserSDK.userInfo);
        Result<Account> classForm = new Result<>();
        // The server looks up the uid by refreshToken alone, so token and expire can be null here.
        controller.refreshLoginInfo(null, null, AppfacUserSDK.userInfo.refreshToken, Account.class, classForm);
        assertEquals("alice", ((Account) await(classForm).only("loginStateRefreshSuccess")).uid);

        Result<UserInfo> spent = new Result<>();
        // user.refreshToken was removed from the server's map by the first refresh, so it now
        // draws 401 "refreshToken expired".
        controller.refreshLoginInfo(user.token, user.expire, user.refreshToken, true, spent);
        assertEquals("refreshToken expired", await(spent).only("userExpired"));
        Result<Account> spentClassForm = new Result<>();
        controller.refreshLoginInfo(user.token, user.expire, user.refreshToken, Account.class, spentClassForm);
        // As with sign-in, the class form reports expiry as a plain failure.
        assertEquals("refreshToken expired", await(spentClassForm).only("loginStateRefreshFailed"));
    }

    @Test
    public void imReportsAnswerWithTheDeviceFieldsOrFail() throws Exception {
        Result<?> login = new Result<>();
        // The server echoes the received form as data, which lets the test see exactly which
        // fields the controller sent.
        controller.addImLoginLog("alice", "c1", "android", login);
        JSONObject data = ((JSONObject) await(login).only("uploadLogResult")).getJSONObject("data");
        assertEquals("alice c1 android", data.getString("uid") + " " + data.getString("clientId") + " " + data.getString("platform"));
        assertEquals(Build.MODEL, data.getString("device_model"));
        assertEquals(Build.VERSION.RELEASE, data.getString("system_version"));
        // device_type is an int on DeviceInfo but travels as text, so the expected value is its
        // decimal string.
        assertEquals("" + AppfacUserSDK.deviceInfo.device_type, data.getString("device_type"));
        Result<?> exit = new Result<>();
        controller.addImExitLog("alice", "c1", "android", exit);
        assertEquals("c1", ((JSONObject) await(exit).only("uploadLogResult")).getJSONObject("data").getString("clientId"));

        // Once the server is stopped the request cannot connect, so it fails before any envelope
        // exists and must reach uploadLogFault.
        server.stop();
        Result<?> fault = new Result<>();
        controller.addImExitLog("alice", "c1", "android", fault);
        assertNotNull(await(fault).only("uploadLogFault"));
    }

    @Test
    public void autoSaveKeepsTheUserBeforeLoginSuccessAndAfterRefresh() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        UserInfo user = signIn();
        // autoSaveUserInfo is still off for this sign-in, so nothing has been stored yet.
        assertFalse(preferences.contains("user"));
        controller.autoSaveUserInfo = true;
        List<String> storedAtSuccess = new ArrayList<>();
        // Reads the preferences at the moment loginSuccess runs, which shows the user is stored
        // before the listener is called.
        Result<UserInfo> social = new Result<>() {
            @Override
            public void loginSuccess(UserInfo result) {
                storedAtSuccess.add(preferences.getString("user", null));
                super.loginSuccess(result);
            }
        };
        controller.socialLogin("o1", "wechat", "at", null, social, null);
        UserInfo socialUser = (UserInfo) await(social).only("loginSuccess");
        JSONObject stored = new JSONObject(storedAtSuccess.get(0));
        // The stored platform shows that the subType is set on the user before it is saved.
        assertEquals(socialUser.token + " wechat", stored.getString("token") + " " + stored.getString("platform"));
        Result<UserInfo> refresh = new Result<>();
        controller.refreshLoginInfo(user.token, user.expire, user.refreshToken, false, refresh);
        UserInfo refreshed = (UserInfo) await(refresh).only("loginStateRefreshSuccess");
        // Even a refresh passed false stores its user while autoSave is on.
        assertEquals(refreshed.token, new JSONObject(preferences.getString("user", null)).getString("token"));
    }

    @Test
    public void userInfoLoginGuardDropsOnlyALoginWhileOneIsPending() throws Exception {
        Result<UserInfo> first = new Result<>();
        Result<UserInfo> second = new Result<>();
        controller.login("alice", "secret", null, null, null, first, null);
        // A second controller, so a dropped login here shows the guard is shared rather than held
        // per controller.
        new SignInController().login("alice", "secret", null, null, null, second, null);
        await(first).only("loginSuccess");
        // settle gives the dropped login time to answer had it been sent; none may arrive.
        settle();
        assertTrue(second.events.isEmpty());
        Result<UserInfo> failed = new Result<>();
        controller.login("alice", "wrong", null, null, null, failed, null);
        assertEquals("wrong password", await(failed).only("loginFailed"));
        // Cleared, so the check below can pass only if this listenerless login set the user.
        AppfacUserSDK.userInfo = null;
        controller.login("alice", "secret", null, null, null, null, null);
        // A null listener gives no callback to await, so the test waits until the static
        // invokeFlag reads false. A guard left set by the failed login above would make this login
        // be dropped and the check fail.
        idleUntil(() -> !SignInController.invokeFlag);
        assertEquals("alice", AppfacUserSDK.userInfo.uid);
        // A final sign-in proves the guard is free again after a listenerless login.
        signIn();
    }

    @Test
    public void disposeCancelsAPendingLoginAndReleasesTheGuard() throws Exception {
        Result<UserInfo> cancelled = new Result<>();
        controller.login("alice", "secret", null, null, null, cancelled, null);
        // dispose runs before the main looper is idled, so the answer cannot have been delivered
        // yet.
        controller.dispose();
        settle();
        assertTrue(cancelled.events.isEmpty());
        // signIn on a fresh controller proves that dispose released the shared guard.
        controller = new SignInController();
        signIn();
    }

    /**
     * Signs alice in through the UserInfo form, failing the test unless loginSuccess alone
     * arrived.
     */
    private UserInfo signIn() throws InterruptedException {
        Result<UserInfo> result = new Result<>();
        controller.login("alice", "secret", null, null, null, result, null);
        return (UserInfo) await(result).only("loginSuccess");
    }

    /**
     * Gson fills uid and skips the answer's other fields, which this class lacks.
     */
    static class Account {
        String uid;
    }

    /** Records what a listener got: the callbacks' names in order, and the last value. */
    static class Result<T> implements ISignInStateResult<T>, ILoginStateRefreshResult<T>, IImLoginLogResultHandler {
        /**
         * Callback names in arrival order; only() compares the whole list, so none, or more than
         * one, fails.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Overwritten by every callback, so it holds the last value.
         */
        Object value;

        private void got(String event, Object value) {
            events.add(event);
            this.value = value;
        }

        /**
         * Returns the value only when the single recorded callback is the expected one.
         */
        Object only(String event) {
            assertEquals(List.of(event), events);
            return value;
        }

        @Override public void loginSuccess(T result) { got("loginSuccess", result); }
        @Override public void loginFailed(String message) { got("loginFailed", message); }
        @Override public void userExpired(String message) { got("userExpired", message); }
        @Override public void loginStateRefreshSuccess(T result) { got("loginStateRefreshSuccess", result); }
        @Override public void loginStateRefreshFailed(String message) { got("loginStateRefreshFailed", message); }
        @Override public void uploadLogResult(JSONObject result) { got("uploadLogResult", result); }
        @Override public void uploadLogFault(String message) { got("uploadLogFault", message); }
    }

    /** Idles the main thread, where answers arrive, until done (5 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms come to about 5 s; on timeout it returns quietly and leaves the
        // caller's assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs the tasks posted to the main thread so far, which is where answers are
            // delivered.
            ShadowLooper.idleMainLooper();
        }
    }

    static <R extends Result<?>> R await(R result) throws InterruptedException {
        // Waits only for the first callback; only() still sees any others that arrived meanwhile.
        idleUntil(() -> !result.events.isEmpty());
        return result;
    }

    /** Gives an answer that is not to come half a second to arrive. */
    static void settle() throws InterruptedException {
        // The condition is time alone, so this always idles for about half a second.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
