package pl.syrovik.mnema;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Powłoka panelu: całe okno to WebView z panelem ładowanym z adresu startowego.
 *
 * Tu nie ma własnej logiki panelu — strona przychodzi z sieci, a aplikacja
 * dokłada tylko wybór plików, uprawnienia do mikrofonu i kamery,
 * powiadomienia i obsługę przycisku wstecz.
 */
public class GlownaAktywnosc extends AppCompatActivity {

    // ======== Stałe ========
    // Adres startowy i host, którego linki zostają w tym samym WebView.
    private static final String ADRES = "https://panel.example/";
    private static final String HOST = "panel.example";

    private static final int KOD_PROSBY = 1;

    // ======== Pola ========
    private WebView widok;

    // Dwa odrębne callbacki-obietnice, które czekają, aż użytkownik
    // odpowie (wybierze plik / da lub odmówi uprawnień). Trzeba je
    // oddać później z wyniku systemowej rozmowy, inaczej strona
    // czekałaby na wartość, która nigdy nie przyjdzie.
    private ValueCallback<Uri[]> oczekujacyWyborPliku;
    private PermissionRequest oczekujacaProsbaStrony;

    @Override
    protected void onCreate(Bundle zapisaneStany) {
        super.onCreate(zapisaneStany);
        widok = new WebView(this);
        setContentView(widok);

        WebSettings ustawienia = widok.getSettings();
        ustawienia.setJavaScriptEnabled(true);
        // Pamięć stron (localStorage, bazy danych) — bez tego stan panelu
        // nie byłby przechowywany.
        ustawienia.setDomStorageEnabled(true);
        ustawienia.setDatabaseEnabled(true);
        // Audio and video may start playing without a tap on the page.
        ustawienia.setMediaPlaybackRequiresUserGesture(false);
        // The pages cannot read local files or content providers. Files reach them only through
        // the chooser.
        ustawienia.setAllowFileAccess(false);
        ustawienia.setAllowContentAccess(false);
        // Pinch-to-zoom zostawiamy, ale bez widocznych przycisków powiększania.
        ustawienia.setSupportZoom(true);
        ustawienia.setBuiltInZoomControls(true);
        ustawienia.setDisplayZoomControls(false);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(widok, false);

        widok.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // The host must match exactly, so subdomains of HOST also open outside the app. A
                // URL without a host goes outside too.
                if (uri.getHost() != null && uri.getHost().equals(HOST)) {
                    // Nasza domena — zostaje w tym samym WebView.
                    return false;
                }
                // Każdy inny adres otwiera się poza aplikacją.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException nieMaPrzegladarki) {
                    // Żadna aplikacja nie obsłuży adresu — trudno,
                    // po prostu nie mamy dokąd go posłać.
                }
                // Returning true stops the WebView from loading the address itself, even when no
                // app could take it.
                return true;
            }
        });

        widok.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                if (oczekujacyWyborPliku != null) {
                    oczekujacyWyborPliku.onReceiveValue(null); // porzuć starą obietnicę, zanim wyślesz nową
                }
                oczekujacyWyborPliku = cb;
                try {
                    startActivityForResult(params.createIntent(), KOD_PROSBY);
                    return true;
                } catch (ActivityNotFoundException nieMaAplikacji) {
                    // The field is cleared before the callback is answered, so a later
                    // onActivityResult cannot answer the same callback a second time.
                    oczekujacyWyborPliku = null;
                    cb.onReceiveValue(null);
                    return false;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // The pending request is stored and answered on the UI thread, where
                // onRequestPermissionsResult later reads the same field.
                runOnUiThread(() -> {
                    if (oczekujacaProsbaStrony != null) oczekujacaProsbaStrony.deny(); // porzuć starą prośbę
                    oczekujacaProsbaStrony = req;
                    List<String> zasoby = Arrays.asList(req.getResources());
                    boolean maMikrofon = !zasoby.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                            || ContextCompat.checkSelfPermission(
                            GlownaAktywnosc.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED;
                    boolean maKamere = !zasoby.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                            || ContextCompat.checkSelfPermission(
                            GlownaAktywnosc.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
                    // The page gets consent once the app holds the microphone and the camera for
                    // whichever of them it asked for. It is then granted every resource it listed.
                    if (maMikrofon && maKamere) {
                        // Uprawnienia już przyznane — strona dostaje zgodę od razu.
                        req.grant(req.getResources());
                        oczekujacaProsbaStrony = null;
                    } else {
                        // Pytamy system o brakujące; odpowiedź trafi do onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(GlownaAktywnosc.this,
                                maMikrofon ? new String[]{Manifest.permission.CAMERA}
                                : maKamere ? new String[]{Manifest.permission.RECORD_AUDIO}
                                : new String[]{Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.CAMERA},
                                KOD_PROSBY);
                    }
                });
            }
        });

        // Obsługa "wstecz": najpierw historia WebView, a gdy nie ma już
        // dokąd wrócić, przycisk wraca do zwykłego działania systemu.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (widok.canGoBack()) {
                    widok.goBack();
                } else {
                    // The callback is switched off before the press is dispatched again, so the
                    // next handler or the default behaviour can take it. Without this, the call
                    // would come straight back here. It is switched on again for when the user returns.
                    setEnabled(false);
                    GlownaAktywnosc.this.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Od Androida 13 powiadomienia wymagają zgody użytkownika.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    KOD_PROSBY);
        }

        if (zapisaneStany == null) {
            widok.loadUrl(ADRES);
        } else {
            widok.restoreState(zapisaneStany); // powrót z tła — zachowuje przeczytaną stronę
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved state is what restoreState in onCreate reads back after the activity is
        // recreated.
        widok.saveState(outState);
    }

    @Override
    protected void onActivityResult(int kod, int wynik, Intent wybrane) {
        super.onActivityResult(kod, wynik, wybrane);
        if (oczekujacyWyborPliku == null) return; // nikt nie czeka na wybór pliku
        Uri[] wybor = null;
        // Several files come as clip data, a single one as getData. A cancelled or empty pick
        // sends null, which the page reads as no file chosen.
        if (wynik == RESULT_OK && wybrane != null && wybrane.getClipData() != null) {
            wybor = new Uri[wybrane.getClipData().getItemCount()];
            for (int i = 0; i < wybor.length; i++) wybor[i] = wybrane.getClipData().getItemAt(i).getUri();
        } else if (wynik == RESULT_OK && wybrane != null && wybrane.getData() != null) {
            wybor = new Uri[]{wybrane.getData()};
        }
        // The field is cleared right after answering, so each callback gets exactly one value.
        oczekujacyWyborPliku.onReceiveValue(wybor);
        oczekujacyWyborPliku = null;
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] uprawnienia,
                                            int[] decyzje) {
        super.onRequestPermissionsResult(kod, uprawnienia, decyzje);
        if (oczekujacaProsbaStrony == null) return; // zwykła prośba przy starcie (powiadomienia), nie z WebView
        // An empty result array counts as a refusal, so the page still gets a deny rather than a
        // grant nobody approved.
        boolean wszystkoZgodzone = decyzje.length > 0;
        for (int d : decyzje) if (d != PackageManager.PERMISSION_GRANTED) wszystkoZgodzone = false;
        if (wszystkoZgodzone) {
            oczekujacaProsbaStrony.grant(oczekujacaProsbaStrony.getResources());
        } else {
            oczekujacaProsbaStrony.deny();
        }
        oczekujacaProsbaStrony = null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity finishes tearing down.
        if (widok != null) widok.destroy();
        super.onDestroy();
    }
}
