/*
 * Robolectric tests for the activity that the launcher starts, driven through the WebView that
 * Uruchom finds in its content view. Setup starts the activity and keeps the notification
 * permission request that launch makes. It then clears the started activities, so each test sees
 * only the intents it triggers. The tests cover page loading and settings, where links open, the
 * file chooser callback, microphone and camera requests, Back, and recreation. Small fakes stand
 * in for the page's requests and the platform's permission result.
 */
package pl.syrovik.mnema;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GlownaAktywnoscTest {

    /**
     * These are the extra keys under which the platform's permission request intent carries the
     * asked names and the result codes; odpowiedz builds its fake results with both.
     */
    private static final String NAZWY = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String WYNIKI = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Application aplikacja = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> sterownik;
    private GlownaAktywnosc aktywnosc;
    private WebView widok;
    private Intent prosbaOPowiadomienia;

    @Before
    public void uruchom() throws Exception {
        sterownik = Uruchom.uruchomJakLauncher();
        aktywnosc = (GlownaAktywnosc) sterownik.get();
        widok = Uruchom.widokZ(aktywnosc);
        // Launch has already asked for notifications, so that intent is saved here for tests that
        // answer it later, then cleared from the queue.
        prosbaOPowiadomienia = shadowOf(aktywnosc).getNextStartedActivityForResult().intent;
        shadowOf(aktywnosc).clearNextStartedActivities();
    }

    @Test
    public void startWczytujePanelWUstawionymWidoku() {
        assertEquals("https://panel.example/", shadowOf(widok).getLastLoadedUrl());
        WebSettings u = widok.getSettings();
        assertTrue(u.getJavaScriptEnabled() && u.getDomStorageEnabled() && u.getDatabaseEnabled());
        assertFalse(u.getMediaPlaybackRequiresUserGesture() || u.getAllowFileAccess() || u.getAllowContentAccess());
        assertTrue(u.supportZoom() && u.getBuiltInZoomControls() && !u.getDisplayZoomControls());
        assertTrue(CookieManager.getInstance().acceptCookie()); // cudzych Robolectric nie zapamiętuje
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, prosbaOPowiadomienia.getStringArrayExtra(NAZWY));
    }

    @Test
    public void linkiPaneluZostajaAInneIdaNaZewnatrz() {
        WebViewClient klient = shadowOf(widok).getWebViewClient();
        // A link on the panel host returns false, so the WebView loads it itself, and no outside
        // activity is started.
        assertFalse(klient.shouldOverrideUrlLoading(widok, zadanie("https://panel.example/notatki")));
        assertNull(shadowOf(aktywnosc).getNextStartedActivity());
        // A subdomain and a mailto link both count as outside: the call returns true and an
        // ACTION_VIEW intent carrying the same Uri is started.
        for (String adres : new String[]{"https://a.panel.example/", "mailto:ja@panel.example"}) {
            assertTrue(klient.shouldOverrideUrlLoading(widok, zadanie(adres)));
            Intent wyjscie = shadowOf(aktywnosc).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, wyjscie.getAction());
            assertEquals(Uri.parse(adres), wyjscie.getData());
        }
        shadowOf(aplikacja).checkActivities(true); // żadna aplikacja nie weźmie adresu
        // Even when no app resolves the address, the call still returns true, so the WebView does
        // not load it.
        assertTrue(klient.shouldOverrideUrlLoading(widok, zadanie("https://inny.example/")));
    }

    @Test
    public void wyborPlikuOddajeStronieJedenAdresAlboNull() {
        WebChromeClient chrome = shadowOf(widok).getWebChromeClient();
        List<Uri[]> odpowiedzi = new ArrayList<>();
        Intent wybieracz = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        Uri plik = Uri.parse("content://pliki/1");

        // Returning true means the chooser was opened: the intent from createIntent is started for
        // result.
        assertTrue(chrome.onShowFileChooser(widok, odpowiedzi::add, parametry(wybieracz)));
        Intent wyslana = shadowOf(aktywnosc).getNextStartedActivityForResult().intent;
        assertTrue(wybieracz.filterEquals(wyslana));
        // A result carrying a single data Uri reaches the page as an array of one.
        shadowOf(aktywnosc).receiveResult(wyslana, Activity.RESULT_OK, new Intent().setData(plik));
        assertArrayEquals(new Uri[]{plik}, odpowiedzi.get(0));
        chrome.onShowFileChooser(widok, odpowiedzi::add, parametry(wybieracz)); // kilka plików
        Intent kilka = new Intent();
        kilka.setClipData(ClipData.newRawUri(null, plik));
        kilka.getClipData().addItem(new ClipData.Item(plik));
        // With two ClipData items the page gets both Uris in order. The result is matched by the
        // same intent object that parametry returned.
        shadowOf(aktywnosc).receiveResult(wybieracz, Activity.RESULT_OK, kilka);
        // Removing the answer leaves the list at one entry, so the indexes below start from 1.
        assertArrayEquals(new Uri[]{plik, plik}, odpowiedzi.remove(1));

        chrome.onShowFileChooser(widok, odpowiedzi::add, parametry(wybieracz));
        chrome.onShowFileChooser(widok, odpowiedzi::add, parametry(wybieracz)); // pierwsza dostaje null
        // Cancelling gives null to the second, still-waiting callback. That leaves three answers:
        // the file, the null for the replaced chooser, and this one.
        shadowOf(aktywnosc).receiveResult(wybieracz, Activity.RESULT_CANCELED, null);
        assertEquals(3, odpowiedzi.size());
        assertNull(odpowiedzi.get(1));
        assertNull(odpowiedzi.get(2));

        shadowOf(aplikacja).checkActivities(true); // brak aplikacji do wyboru plików
        // When no app can pick files, the call returns false and the callback is answered with
        // null at once, at index 3.
        assertFalse(chrome.onShowFileChooser(widok, odpowiedzi::add, parametry(wybieracz)));
        assertNull(odpowiedzi.get(3));
        // A late result finds no waiting callback, so the list stays at four entries.
        aktywnosc.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(plik));
        assertEquals(4, odpowiedzi.size());
    }

    @Test
    public void mikrofonIKameraZaZgodaNaTeOKtoreProsi() {
        WebChromeClient chrome = shadowOf(widok).getWebChromeClient();
        // Prośba o powiadomienia jeszcze czeka: system oddaje pusty wynik, czyli odmowę.
        Prosba wczesna = new Prosba(RESOURCE_AUDIO_CAPTURE);
        // The request is denied at once and reaches the page exactly once.
        chrome.onPermissionRequest(wczesna);
        assertEquals(List.of("deny"), wczesna.odpowiedzi);
        odpowiedz(prosbaOPowiadomienia, PERMISSION_GRANTED); // bez prośby strony niczego nie zmienia
        assertEquals(List.of("deny"), wczesna.odpowiedzi);

        // System pytamy tylko o to, o co prosi strona.
        String[][] pytania = {{CAMERA}, {RECORD_AUDIO}};
        int[] decyzje = {PERMISSION_GRANTED, PERMISSION_DENIED};
        String[] oczekiwane = {"grant", "deny"};
        for (int i = 0; i < decyzje.length; i++) {
            // With i = 0 the page asks for video, so the system is asked for CAMERA and granted,
            // giving "grant". With i = 1 it asks for audio, RECORD_AUDIO is denied, and the answer
            // is "deny".
            Prosba prosba = new Prosba(i == 0 ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : RESOURCE_AUDIO_CAPTURE);
            chrome.onPermissionRequest(prosba);
            Intent pytanie = shadowOf(aktywnosc).getNextStartedActivityForResult().intent;
            assertArrayEquals(pytania[i], pytanie.getStringArrayExtra(NAZWY));
            odpowiedz(pytanie, decyzje[i]);
            assertEquals(List.of(oczekiwane[i]), prosba.odpowiedzi);
        }

        // With RECORD_AUDIO already held, an audio request is granted without starting a system
        // request.
        shadowOf(aplikacja).grantPermissions(RECORD_AUDIO); // kamera niepotrzebna
        Prosba prosba = new Prosba(RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(prosba);
        assertNull(shadowOf(aktywnosc).getNextStartedActivityForResult());
        // A stray permission result afterwards must not answer the page a second time.
        aktywnosc.onRequestPermissionsResult(1, new String[0], new int[0]); // już rozstrzygnięta
        assertEquals(List.of("grant"), prosba.odpowiedzi);
    }

    @Test
    public void wsteczCofaHistorieAPotemOddajeSystemowi() {
        shadowOf(widok).setCanGoBack(true);
        // While the WebView has history, Back only steps back in it and the activity keeps
        // running.
        aktywnosc.onBackPressed();
        assertEquals(1, shadowOf(widok).getGoBackInvocations());
        assertFalse(aktywnosc.isFinishing());
        shadowOf(widok).setCanGoBack(false);
        // Without history Back falls to the system and finishes the activity, and goBack is not
        // called again.
        aktywnosc.onBackPressed();
        assertEquals(1, shadowOf(widok).getGoBackInvocations());
        assertTrue(aktywnosc.isFinishing());
        shadowOf(widok).setCanGoBack(true); // powrót do aplikacji
        aktywnosc.onBackPressed();
        assertEquals(2, shadowOf(widok).getGoBackInvocations());
    }

    @Test
    public void odtworzenieZachowujeStrone() {
        // The pushed entry becomes the current URL, which the new activity must load again after
        // recreate.
        shadowOf(widok).pushEntryToHistory("https://panel.example/notatka");
        sterownik.recreate();
        WebView nowy = Uruchom.widokZ(sterownik.get());
        assertEquals("https://panel.example/notatka", nowy.getUrl());
        assertEquals("https://panel.example/notatka", shadowOf(nowy).getLastLoadedUrl());
        // The WebView of the old activity has to be destroyed along with it.
        assertTrue(shadowOf(widok).wasDestroyCalled());
    }

    /**
     * The result mimics the platform's: the names are copied from the request and decyzje gives
     * one code per name, in the same order.
     */
    private void odpowiedz(Intent pytanie, int... decyzje) {
        Intent wynik = new Intent().putExtra(NAZWY, pytanie.getStringArrayExtra(NAZWY)).putExtra(WYNIKI, decyzje);
        shadowOf(aktywnosc).receiveResult(pytanie, Activity.RESULT_OK, wynik);
    }

    private static WebResourceRequest zadanie(String adres) {
        // The proxy answers every call with the parsed address, so it serves only calls that read
        // the Uri, as getUrl does.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, metoda, argumenty) -> Uri.parse(adres));
    }

    /**
     * createIntent hands back the caller's own intent, so the test can match and answer it by that
     * same object.
     */
    private static WebChromeClient.FileChooserParams parametry(Intent wybieracz) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return wybieracz; }
        };
    }

    /** Prośba strony o mikrofon lub kamerę; zapisuje, jak ją rozstrzygnięto. */
    private static class Prosba extends PermissionRequest {
        /**
         * Each grant or deny is appended in order, so comparing with a one-element list proves the
         * page got exactly one answer.
         */
        final List<String> odpowiedzi = new ArrayList<>();
        private final String[] zasoby;
        Prosba(String... zasoby) {
            this.zasoby = zasoby;
        }
        @Override public Uri getOrigin() { return Uri.parse("https://panel.example/"); }
        @Override public String[] getResources() { return zasoby; }
        /**
         * A grant must cover exactly the resources the page asked for, no more and no fewer.
         */
        @Override public void grant(String[] zasoby) {
            assertArrayEquals(getResources(), zasoby);
            odpowiedzi.add("grant");
        }
        @Override public void deny() { odpowiedzi.add("deny"); }
    }
}
