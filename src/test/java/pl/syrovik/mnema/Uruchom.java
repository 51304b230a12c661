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

/**
 * Start aplikacji w Robolectricu, który zastępuje tu urządzenie z Androidem:
 * robi to, co launcher — bierze intencję startową z manifestu, uruchamia
 * aktywność i wypisuje nazwę aplikacji oraz adres, który wczytał WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class Uruchom {

    @Test
    @SuppressWarnings("unchecked")
    public void uruchom() throws Exception {
        Context kontekst = RuntimeEnvironment.getApplication();
        Intent start = kontekst.getPackageManager().getLaunchIntentForPackage(kontekst.getPackageName());
        Class<? extends Activity> klasa =
                (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        Activity aktywnosc = Robolectric.buildActivity(klasa, start).setup().get();
        WebView widok = (WebView) ((ViewGroup) aktywnosc.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(kontekst.getApplicationInfo().loadLabel(kontekst.getPackageManager()));
        System.out.println(shadowOf(widok).getLastLoadedUrl());
    }
}
