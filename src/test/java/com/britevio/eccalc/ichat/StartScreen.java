package com.britevio.eccalc.ichat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): starts a program under Robolectric from the
 * manifest, its Application first, then an activity, prints the texts the screen shows and saves a PNG.
 * -Dstart.activity (default: ichat's launcher), -Dstart.application (default: the manifest's),
 * -Dstart.png (default: target/screen.png).
 */
@RunWith(StartScreen.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    /** Takes the Application from -Dstart.application when it is given. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, Runner::globalConfig).build());
        }

        private static Config globalConfig() {
            String application = System.getProperty("start.application", "");
            if (application.isEmpty()) {
                return new Config.Builder().build();
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Application> cls = (Class<? extends Application>) Class.forName(application);
                return new Config.Builder().setApplication(cls).build();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "com.britevio.eccalc.ichat.ui.WelcomeActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getClass().getName() + " on " + activity.getApplication().getClass().getName());
        for (String text : Screens.texts(activity)) {
            System.out.println(text);
        }
        String png = System.getProperty("start.png", "target/screen.png");
        Screens.savePng(activity, png);
        System.out.println("== screen saved to " + png);
    }
}
