/*
 * Launch the package's launcher activity the way a phone's home screen would, and find the WebView
 * inside it, so GlownaAktywnoscTest reuses both helpers.
 */
package pl.syrovik.mnema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start aplikacji jak z launchera, w Robolectricu zamiast urządzenia; wypisuje nazwę i adres WebView. */
@RunWith(RobolectricTestRunner.class)
public class Uruchom {

    /**
     * The activity class comes from the package's launch intent, loaded by name. The cast is
     * unchecked because Class.forName returns Class<?>. setup() takes the activity through create,
     * start and resume with that intent.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> uruchomJakLauncher() throws ClassNotFoundException {
        Context kontekst = RuntimeEnvironment.getApplication();
        Intent start = kontekst.getPackageManager().getLaunchIntentForPackage(kontekst.getPackageName());
        Class<? extends Activity> klasa =
                (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        return Robolectric.buildActivity(klasa, start).setup();
    }

    /**
     * The WebView is taken as the first child of the content frame, as happens when it is passed
     * to setContentView directly.
     */
    static WebView widokZ(Activity aktywnosc) {
        return (WebView) ((ViewGroup) aktywnosc.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void uruchom() throws Exception {
        Activity aktywnosc = uruchomJakLauncher().get();
        System.out.println(aktywnosc.getApplicationInfo().loadLabel(aktywnosc.getPackageManager()));
        System.out.println(shadowOf(widokZ(aktywnosc)).getLastLoadedUrl());
    }
}
