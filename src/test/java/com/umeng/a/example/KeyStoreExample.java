/*
 * Runs as a Robolectric JUnit test, or from main, which hands the class to JUnitCore and exits
 * with 0 on success and 1 otherwise; the one test stores a pair, clears the cached copy and prints
 * what e_2 returns before and after.
 */
package com.umeng.a.example;

import android.app.Application;
import android.content.Context;

import com.umeng.a.e_2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Keeps an app key and secret through com.umeng.a.e_2 and reads them back after the cache is emptied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyStoreExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(KeyStoreExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        e_2.a(context, "example-key", "example-secret");
        System.out.println("cached: " + Arrays.toString(e_2.a(context)));
        // Null with empty strings drops the cached pair, so the next print shows null and the call
        // after it has to reload from the store.
        e_2.a(null, "", "");
        System.out.println("cache emptied, no context: " + Arrays.toString(e_2.a(null)));
        System.out.println("reloaded from the store: " + Arrays.toString(e_2.a(context)));
    }
}
