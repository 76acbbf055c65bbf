/*
 * Example: an app's part, run under Robolectric, which stands in for the Android host. It starts the
 * SDK against the server given as -Dserver, signs in with -Daccount and -Dpassword, then refreshes
 * the token of the user it got. README gives the command.
 */
package example;

import com.fenralia.app.user.controller.SignInController;
import com.fenralia.app.user.interfaces.ILoginStateRefreshResult;
import com.fenralia.app.user.interfaces.ISignInStateResult;
import com.fenralia.app.user.model.UserInfo;
import com.fenralia.app.user.net.AppfacUserSDK;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    private UserInfo user;
    private boolean answered;

    @Test
    public void signInThenRefresh() throws InterruptedException {
        AppfacUserSDK.init(RuntimeEnvironment.getApplication(), System.getProperty("server"));
        SignInController controller = new SignInController();
        controller.login(System.getProperty("account"), System.getProperty("password"), null, null, null, new ISignInStateResult<UserInfo>() {
            @Override
            public void loginSuccess(UserInfo userInfo) {
                user = userInfo;
                print("loginSuccess: " + new Gson().toJson(userInfo));
            }

            @Override
            public void loginFailed(String message) {
                print("loginFailed: " + message);
            }

            @Override
            public void userExpired(String message) {
                print("userExpired: " + message);
            }
        }, null);
        awaitAnswer();
        if (user == null) {
            return;
        }
        controller.refreshLoginInfo(user.token, user.expire, user.refreshToken, true, new ILoginStateRefreshResult<UserInfo>() {
            @Override
            public void loginStateRefreshSuccess(UserInfo userInfo) {
                print("loginStateRefreshSuccess: " + new Gson().toJson(userInfo));
            }

            @Override
            public void loginStateRefreshFailed(String message) {
                print("loginStateRefreshFailed: " + message);
            }

            @Override
            public void userExpired(String message) {
                print("userExpired: " + message);
            }
        });
        awaitAnswer();
    }

    private void print(String line) {
        System.out.println(line);
        answered = true;
    }

    /** Answers arrive on the main thread, which Robolectric runs only when it is idled. */
    private void awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200 && !answered; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        answered = false;
    }
}
