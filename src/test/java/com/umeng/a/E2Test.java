package com.umeng.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The class e_2 keeps two strings in memory and in the store, and reloads them when either is lost. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class E2Test {

    @Test
    public void keysAreKeptAndReloadedFromTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        e_2.a(context, "key-1", "secret-1");
        String[] cached = e_2.a(context);
        assertArrayEquals(new String[]{"key-1", "secret-1"}, cached);

        e_2.a(null, "", "");
        assertNull(e_2.a(null));
        assertArrayEquals(new String[]{"key-1", "secret-1"}, e_2.a(context));

        // one lost value reloads both
        e_2.a(null, "other", "");
        assertArrayEquals(new String[]{"key-1", "secret-1"}, e_2.a(context));
        // the array handed out is the shared cache
        assertSame(cached, e_2.a(context));
    }
}
