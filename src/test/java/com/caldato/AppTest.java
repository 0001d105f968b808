package com.caldato;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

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
}
