package com.fenralia.app.user.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.fenralia.app.user.interfaces.IImLoginLogResultHandler;
import com.fenralia.app.user.interfaces.ILoginStateRefreshResult;
import com.fenralia.app.user.interfaces.ISignInStateResult;
import com.fenralia.app.user.model.UserInfo;
import com.fenralia.app.user.net.AppfacUserSDK;

import java.util.ArrayList;
import java.util.List;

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

    private SignInServer server;
    private SignInController controller;

    @Before
    public void startSdk() throws Exception {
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
        Result<UserInfo> result = new Result<>();
        controller.login("alice", "secret", null, null, null, result, null);
        UserInfo user = (UserInfo) await(result).only("loginSuccess");
        assertEquals("alice", user.uid);
        assertNotNull(user.token);
        assertNotNull(user.refreshToken);
        assertSame(user, AppfacUserSDK.userInfo);
    }

    /** Records what a listener got: the callbacks' names in order, and the last value. */
    static class Result<T> implements ISignInStateResult<T>, ILoginStateRefreshResult<T>, IImLoginLogResultHandler {
        final List<String> events = new ArrayList<>();
        Object value;

        private void got(String event, Object value) {
            events.add(event);
            this.value = value;
        }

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

    /** Idles the main thread, where answers arrive, until the listener got one (5 s at most). */
    static <R extends Result<?>> R await(R result) throws InterruptedException {
        for (int i = 0; i < 200 && result.events.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }
}
