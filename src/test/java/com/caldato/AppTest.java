package com.caldato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.privizo.BaseApplication;
import com.privizo.model.LoginModel;
import com.privizo.net.ResultCallback;
import com.privizo.service.AccountApi;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Consumer;

import loopback.BackEnd;
import loopback.Loopback;

/**
 * Base of the app's tests: the stand-in servers are up and empty, and the providers are set up as
 * Android does at start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startStandIns() throws Exception {
        Loopback.start();
        Loopback.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.caldato", "com.caldato.ui.activity.AppStartActivity");
    }

    /** The next activity a screen started, past the runtime permission request. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper while the stand-ins answer on other threads, until condition holds. */
    protected static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !condition.holds(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.holds());
    }

    /** Sends a request and waits for its callback. */
    protected static Result<String> call(Consumer<ResultCallback<String>> request) throws Exception {
        Result<String> result = new Result<>();
        request.accept(result);
        await(() -> result.done);
        return result;
    }

    /** Registers a user named Ann with the SMS code the back end sent. */
    protected static void register(String phone, String password) throws Exception {
        AccountApi account = new AccountApi();
        call(cb -> account.requestVerificationCode(phone, cb));
        call(cb -> account.register(phone, BackEnd.INSTANCE.smsCode(phone), "Ann", password, cb));
    }

    /** Registers a user, then logs in as the app does. */
    protected static Result<String> registerAndLogin(String phone, String password) throws Exception {
        register(phone, password);
        return login(phone, password);
    }

    protected static Result<String> login(String account, String password) throws Exception {
        LoginModel model = new LoginModel();
        model.nameOrEmailOrPhone = account;
        model.password = password;
        return call(cb -> BaseApplication.instance().getWebClient().login(model, cb));
    }

    /** A request's outcome: data on success; code, message (also as data) on failure. */
    public static final class Result<T> implements ResultCallback<T> {
        public volatile boolean done;
        public T data;
        public int code;
        public String message;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onFailure(int code, String message, Throwable throwable) {
            this.code = code;
            this.message = message;
            this.data = (T) message;
            done = true;
        }
    }
}
