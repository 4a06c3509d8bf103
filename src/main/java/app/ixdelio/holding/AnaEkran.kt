/*
 * Hosts the portal in a full-screen WebView and decides what the page may do on the device.
 * onCreate builds the view tree and sets the WebView options. It then installs the Istemci and
 * Krom clients, the Kopru JavaScript bridge and the download receiver, and finally loads a
 * deep-link target, the saved state or the start address. The bizim check decides the http(s)
 * navigation, camera and geolocation cases, and sayfaBizim holds its result for the page now
 * loading so that bridge methods can read it. Each permission launcher finds its pending request
 * in a field that its callback clears before it answers.
 */
package app.ixdelio.holding

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONArray

/**
 * Portalı sarmalayan ana ekran.
 *
 * Güvenlik kapıları:
 *  - dosyaya ve içerik sağlayıcılarına erişim kapalı
 *  - renderer hata ayıklama kapalı
 *  - başlangıç adresinin etki alanı dışındaki bağlantılar dışarıda açılır; yeni pencere yok
 *  - sayfaya yalnız Kopru'daki izinli yerel yetenekler açılır
 */
class AnaEkran : ComponentActivity() {

    /**
     * lateinit, assigned in onCreate. Only belirteciSayfayaVer checks whether it has been set.
     */
    private lateinit var web: WebView
    private lateinit var cubuk: ProgressBar

    /**
     * Pending callback of the page's file input. Before each answer it is cleared, and an older
     * callback is answered with null when a new chooser starts, so no callback is answered twice.
     */
    private var dosyaGeriCagri: ValueCallback<Array<Uri>>? = null
    /**
     * Chooser parameters held while the camera permission dialog is open. The kameraIzni callback
     * takes them and clears the field.
     */
    private var dosyaParametre: WebChromeClient.FileChooserParams? = null
    /**
     * Content URI of the temp file the camera intent writes to. It becomes the result only when
     * the chooser returns neither clipData nor data.
     */
    private var kameraCikti: Uri? = null
    /**
     * Origin and callback of a geolocation prompt that waits for the system location dialog.
     */
    private var konumBekleyen: Pair<String, GeolocationPermissions.Callback>? = null
    private val baslangic: Uri by lazy { Uri.parse("https://sistem.sirket.example/portal") }

    // ---- sistem çağrıları (web içeriginden izinli köprü) ----
    private var bekleyenRehber: String? = null
    // Köprü yalnız ana çerçevede kendi sayfamız açıkken çalışır.
    @Volatile private var sayfaBizim = true

    /**
     * Both contacts permissions must be granted. Otherwise the pending JSON is dropped and the
     * page gets eklenen -2, vardi 0, which differs from the -1 used when the write throws.
     */
    private val rehberIzni = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { sonuc ->
        if (sonuc.values.all { it }) rehberiYaz()
        else { bekleyenRehber = null; rehberSonucu(-2, 0) }
    }

    // Bildirim izni; sonucu kullanılmıyor.
    private val bildirimIzni = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        // Edge-to-edge: içerik sistem çubuklarının altına uzanır; padding aşağıda verilir.
        enableEdgeToEdge()

        // The WebView is added first and the progress bar second, so the bar draws on top of the
        // page.
        val kok = FrameLayout(this)
        // Yükleme sırasında kök açık renkli bir arka planda durur.
        kok.setBackgroundColor(android.graphics.Color.parseColor("#F8FAFC"))

        web = WebView(this)
        // Horizontal style with max 100, so WebChromeClient progress percentages apply to it
        // directly. It stays hidden until Krom shows it.
        cubuk = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        kok.addView(web, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Height is 4 dp in pixels, truncated. At density 2.75 this gives 11 px.
        kok.addView(
            cubuk,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (4 * resources.displayMetrics.density).toInt(),
            ),
        )
        setContentView(kok)

        // Sistem çubukları ve klavye insetlerini kökün padding'ine ver.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(kok) { v, insetler ->
            val c = insetler.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                    androidx.core.view.WindowInsetsCompat.Type.ime()
            )
            // Because IME insets are included, the page area shrinks above the keyboard. Returning
            // CONSUMED keeps child views from applying the same insets again.
            v.setPadding(c.left, c.top, c.right, c.bottom)
            androidx.core.view.WindowInsetsCompat.CONSUMED
        }
        // Açık arka plan üzerinde durum çubuğu simgeleri koyu renkte.
        androidx.core.view.WindowCompat.getInsetsController(window, kok).isAppearanceLightStatusBars = true

        WebView.setWebContentsDebuggingEnabled(false)

        with(web.settings) {
            javaScriptEnabled = true // sayfanın kendi JS'i çalışsın
            domStorageEnabled = true // local/session storage için
            allowFileAccess = false
            allowContentAccess = false
            // With NEVER_ALLOW, an https page cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false // medya kullanıcı hareketi beklemeden başlasın
            setSupportMultipleWindows(false)
            // Appends the app marker and version to the default user agent. The download listener
            // passes its user agent on to indir.
            userAgentString = "$userAgentString HoldingApp/1.3.2"
        }

        val cerezYonetici = CookieManager.getInstance()
        // First-party cookies are accepted, so the portal session survives between loads and
        // reaches downloads.
        cerezYonetici.setAcceptCookie(true)
        // Üçüncü taraf çerezler kapalı.
        cerezYonetici.setAcceptThirdPartyCookies(web, false)

        // Istemci decides navigation and updates sayfaBizim. Krom handles progress, file inputs
        // and permission prompts.
        web.webViewClient = Istemci()
        web.webChromeClient = Krom()

        // İndirmeler WebView ÜZERİNDEN değil DownloadManager'dan gidsin.
        web.setDownloadListener { url, ua, icerik, tur, _ -> indir(url, ua, icerik, tur) }

        // The callback is always enabled, so back presses are caught. When there is no WebView
        // history, it turns itself off so the dispatcher runs the next handler, then turns itself
        // back on so later presses are caught again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack()
                else {
                    // Geri gidecek sayfa yoksa dispatcher'ın varsayılan geri davranışını çalıştır.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // Platform JS köprüsü: sayfaya sınırlı, izinli bir arayüz aç.
        web.addJavascriptInterface(Kopru(), "HoldingTelefon")

        // İndirme bitince o dosyayı aç.
        ContextCompat.registerReceiver(
            this, indirmeBitti, android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )

        // Zamanlanmış mesajların kontrolünü kur.
        Telefon.mesajKontroluKur(this)

        // Bildirim izni (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            bildirimIzni.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Bildirim belirteci gelince sayfaya ilet.
        Bildirimler.belirtecIste(this) { t -> runOnUiThread { belirteciSayfayaVer(t) } }

        // Derin bağlantı: istenen yola git; yoksa kaydedilmiş/başlangıç.
        val hedef = intent?.let { yoluAdreseCevir(it) }
        // A deep link takes priority over saved state. If restoreState returns null, nothing was
        // restored, so the start address is loaded instead.
        if (hedef != null) {
            web.loadUrl(hedef)
        } else if (kayit != null) {
            if (web.restoreState(kayit) == null) web.loadUrl(baslangic.toString())
        } else {
            web.loadUrl(baslangic.toString())
        }
    }

    /**
     * Sends the token as a holdingBildirimBelirteci DOM event. JSONObject.quote makes it a JSON
     * string literal, so quotes in the token cannot break the script. Nothing is sent while the
     * current page is outside the domain.
     */
    private fun belirteciSayfayaVer(t: String) {
        if (!::web.isInitialized || !sayfaBizim) return
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('holdingBildirimBelirteci'," +
                "{detail:${org.json.JSONObject.quote(t)}}))", null,
        )
    }


    /** Açık ekrana gelen yeni yolu yükle. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val hedef = yoluAdreseCevir(intent)
        // An intent without a usable path leaves the current page as it is.
        if (hedef != null) web.loadUrl(hedef)
    }

    /** Niyetteki yolu kendi kökenimize bağlı tam adrese çevirir; etki alanı dışına çıkarsa null. */
    private fun yoluAdreseCevir(niyet: Intent): String? {
        val yol = (niyet.getStringExtra("yol") ?: niyet.getStringExtra("url"))
            ?.takeIf { it.startsWith("/") } ?: return null
        val adres = Telefon.koken() + yol
        return adres.takeIf { bizim(Uri.parse(it)) }
    }

    /**
     * Takes the pending JSON and clears it first, so a second call finds nothing and returns.
     */
    private fun rehberiYaz() {
        val json = bekleyenRehber ?: return
        bekleyenRehber = null
        // The write runs on a worker thread. Its two values reach rehberSonucu on the UI thread,
        // and any exception, including bad JSON, is reported as -1, 0.
        kotlin.concurrent.thread {
            val sonuc = try { Telefon.rehbereYaz(this, JSONArray(json)) } catch (_: Exception) { intArrayOf(-1, 0) }
            runOnUiThread { rehberSonucu(sonuc[0], sonuc[1]) }
        }
    }

    /**
     * Must run on the UI thread because of evaluateJavascript. eklenen is -2 when the permission
     * was refused, -1 when the write failed, and otherwise the first value from
     * Telefon.rehbereYaz.
     */
    private fun rehberSonucu(eklenen: Int, vardi: Int) {
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('holding-rehber',{detail:{eklenen:$eklenen,vardi:$vardi}}))",
            null,
        )
    }

    override fun onSaveInstanceState(cikis: Bundle) {
        super.onSaveInstanceState(cikis)
        // Saves the back/forward list so restoreState in onCreate can rebuild it after the
        // activity is recreated.
        web.saveState(cikis)
    }

    override fun onResume() { super.onResume(); web.onResume() }

    override fun onPause() {
        // The WebView is paused before the cookie flush, and both happen before super.onPause.
        web.onPause()
        CookieManager.getInstance().flush() // oturum çerezini diske yazdır
        super.onPause()
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so that failure is ignored
        // and teardown goes on to destroy the WebView.
        try { unregisterReceiver(indirmeBitti) } catch (_: Exception) {}
        web.destroy()
        super.onDestroy()
    }

    /** İzin verilen gezinti düzlemi: yalnız https + başlangıç adresinin etki alanı. */
    private fun bizim(u: Uri): Boolean {
        if (u.scheme != "https") return false
        val host = u.host ?: return false
        val taban = baslangic.host?.removePrefix("www.")
        return host.removePrefix("www.") == taban
    }

    /**
     * When no app can handle the intent, or the launch is refused with a SecurityException, the
     * user sees a short toast and the activity keeps running.
     */
    private fun disaridaAc(niyet: Intent) {
        try {
            startActivity(niyet)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Bu bağlantıyı açacak uygulama yok.", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Toast.makeText(this, "Bu uygulamaya telefon yöneticisi izin vermiyor.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun kameraVar() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** <input type=file> seçiciyi aç; kamera seçeneği ekle. */
    private fun dosyaSeciciAc(p: WebChromeClient.FileChooserParams) {
        val istek = p.createIntent()
        if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            istek.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // Kamera, yalnız görsel veya HERHANGİ BİR dosya kabul eden alanlarda seçeneğe
        // eklenir (fotoğraf yüklenebilecek alanlar). Yalnız video/ses/CSV alanlarında
        // fotoğraf seçeneği olmaz.
        val gorselDisi = p.acceptTypes.any { it.isNotBlank() } &&
            p.acceptTypes.none { it.startsWith("image") }
        val kameraEkle = kameraVar() && !gorselDisi

        val ekstra = arrayListOf<Intent>()
        if (kameraEkle) {
            // Each opening creates a new JPEG under cache/cekimler and shares it through the
            // FileProvider authority packageName.dosyalar. The grant flags let the camera app
            // write to it.
            val dizin = File(cacheDir, "cekimler").apply { mkdirs() }
            val dosya = File.createTempFile("cekim_", ".jpg", dizin)
            val uri = FileProvider.getUriForFile(this, "$packageName.dosyalar", dosya)
            kameraCikti = uri
            ekstra += Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            // Cleared so that the URI from an earlier chooser cannot be returned.
            kameraCikti = null
        }

        // The document picker is the main choice, and the camera intent appears beside it as an
        // extra initial option.
        val secici = Intent.createChooser(istek, "Dosya seçin")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, ekstra.toTypedArray())
        try {
            dosyaSecici.launch(secici)
        } catch (e: ActivityNotFoundException) {
            // If no chooser can start, dosyaSecici will never call back, so the page callback is
            // answered with null here.
            dosyaGeriCagri?.onReceiveValue(null)
            dosyaGeriCagri = null
            Toast.makeText(this, "Dosya seçici açılamadı.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Declared as a property, so it is registered while the activity is built, before it starts,
     * as the ActivityResult API requires.
     */
    private val dosyaSecici = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { sonuc ->
        val geri = dosyaGeriCagri ?: return@registerForActivityResult
        // Cleared before answering, so a second result finds null and returns early.
        dosyaGeriCagri = null
        val cikti: Array<Uri>? = if (sonuc.resultCode == RESULT_OK) {
            val veri = sonuc.data
            when {
                // Order of choice: several picked items (clipData), then a single data URI, then
                // the camera file. A camera intent given EXTRA_OUTPUT may return no data, which is
                // the case the third branch covers.
                veri?.clipData != null -> {
                    val cd = veri.clipData!!
                    Array(cd.itemCount) { cd.getItemAt(it).uri }
                }
                veri?.data != null -> arrayOf(veri.data!!)
                kameraCikti != null -> arrayOf(kameraCikti!!) // yakalanan kamera dosyası
                else -> null
            }
        } else null
        // Cleared in every outcome. On cancel the page receives null.
        kameraCikti = null
        geri.onReceiveValue(cikti)
    }

    private fun indir(url: String, ua: String, icerik: String?, tur: String?) {
        // guessFileName builds the name from Content-Disposition, the URL and the MIME type. The
        // same name is used for the notification title and the saved file.
        val dosyaAdi = URLUtil.guessFileName(url, icerik, tur)
        try {
            val istek = DownloadManager.Request(Uri.parse(url)).apply {
                // Kimliği düşürmeyelim: oturum çerezini ve web User-Agent'ını ilet.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                // Along with the cookie header above, the download carries the same session and
                // user agent as the page.
                addRequestHeader("User-Agent", ua)
                tur?.let { setMimeType(it) }
                setTitle(dosyaAdi)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // From Android Q the public Downloads folder is used. Older versions write to the
                // app-specific external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dosyaAdi)
                } else {
                    setDestinationInExternalFilesDir(
                        this@AnaEkran, Environment.DIRECTORY_DOWNLOADS, dosyaAdi,
                    )
                }
            }
            val id = getSystemService(DownloadManager::class.java).enqueue(istek)
            // Recorded so that indirmeBitti opens only downloads queued here.
            indirilenler.add(id)
            Toast.makeText(this, "İndiriliyor: $dosyaAdi", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "İndirilemedi: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lives only in this activity instance, so downloads queued before a recreation are not opened
     * when they finish.
     */
    private val indirilenler = mutableSetOf<Long>()
    private val indirmeBitti = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: Context, niyet: Intent) {
            val id = niyet.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // remove both checks the id and forgets it, so each download is opened at most once.
            // Broadcasts for other downloads stop here.
            if (!indirilenler.remove(id)) return
            val yonetici = getSystemService(DownloadManager::class.java)
            // Null when there is no downloaded file for the id, and then nothing is opened.
            val uri = yonetici.getUriForDownloadedFile(id) ?: return
            // If the manager reports no MIME type, application/pdf is used.
            val ac = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, yonetici.getMimeTypeForDownloadedFile(id) ?: "application/pdf")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { startActivity(ac) } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@AnaEkran, "Dosya İndirilenler klasöründe; açacak uygulama yok.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---------------- Köprü: sayfa → izinli yerel yetenekler ----------------
    /**
     * Sayfaya açılan platform köprüsü. İzin gerektiren işler Kotlin'de istenir;
     * verilip verilmeyeceğine sayfa değil kullanıcı/sistem karar verir.
     */
    private inner class Kopru {
        /**
         * Same version string that onCreate appends to the user agent. Unlike the other bridge
         * methods, it does not check sayfaBizim.
         */
        @JavascriptInterface fun surum(): String = "1.3.2"

        /** Bildirim belirteci. */
        @JavascriptInterface fun bildirimBelirteci(): String = if (!sayfaBizim) "" else Bildirimler.belirtec(this@AnaEkran)

        /** Konum takibi servisini başlat / durdur. */
        @JavascriptInterface fun konumTakibiBaslat() { runOnUiThread { if (sayfaBizim) KonumServisi.baslat(this@AnaEkran) } }
        /**
         * Bridge methods run on a WebView background thread. The service calls are therefore
         * posted to the UI thread, and sayfaBizim is checked there.
         */
        @JavascriptInterface fun konumTakibiDurdur() { runOnUiThread { if (sayfaBizim) KonumServisi.durdur(this@AnaEkran) } }

        /** Kişileri rehbere kaydet → {eklenen, vardi} için 'holding-rehber' olayı. */
        @JavascriptInterface fun rehbereKaydet(json: String) = runOnUiThread {
            // Stores the JSON for rehberiYaz, then writes at once if both contacts permissions are
            // held, or asks for them. A newer call made before the dialog answers replaces the
            // stored JSON.
            if (!sayfaBizim) return@runOnUiThread
            bekleyenRehber = json
            val izinler = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            if (izinler.all { ContextCompat.checkSelfPermission(this@AnaEkran, it) == PackageManager.PERMISSION_GRANTED }) {
                rehberiYaz()
            } else {
                rehberIzni.launch(izinler)
            }
        }
    }

    private val konumIzni = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { sonuc ->
        val bekleyen = konumBekleyen ?: return@registerForActivityResult
        // Cleared before invoking, so a repeated result finds nothing pending.
        konumBekleyen = null
        val isteyen = bekleyen.first
        // Fine or coarse location alone is enough. retain=false means the WebView will ask again
        // next time.
        val izinVerildi = sonuc.values.any { it }
        bekleyen.second.invoke(isteyen, izinVerildi, false)
    }

    private val kameraIzni = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { verildi ->
        // Bekleyen kamera istemi: iznin sonucunu web'e bildir/verdir.
        kameraBekleyen?.let { istek ->
            kameraBekleyen = null
            // Only video capture is granted, even if the page asked for more resources.
            if (verildi) istek.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else istek.deny()
        }
        // Bekleyen dosya seçici (<input type=file>): iznin sonucuna göre aç.
        dosyaParametre?.let { p ->
            dosyaParametre = null
            // The chooser opens whether or not the camera was granted. Inside it, kameraVar
            // decides whether the camera option appears.
            dosyaSeciciAc(p)
        }
    }

    /**
     * Permission request held until kameraIzni answers, then granted or denied there.
     */
    private var kameraBekleyen: PermissionRequest? = null

    private inner class Istemci : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, ikon: android.graphics.Bitmap?) {
            // Runs at the start of each main-frame load, so sayfaBizim follows the page the bridge
            // is serving.
            sayfaBizim = bizim(Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(view: WebView, istek: WebResourceRequest): Boolean {
            val u = istek.url
            when (u.scheme) {
                "http", "https" -> {
                    // Returning false lets the WebView load the URL itself. Returning true means
                    // the app has handled it.
                    if (bizim(u)) return false // ana akış: WebView içinde
                    disaridaAc(Intent(Intent.ACTION_VIEW, u)) // dış bağlantı: tarayıcı
                    return true
                }
                "tel" ->
                    { disaridaAc(Intent(Intent.ACTION_DIAL, u)); return true }
                "file" -> return false
                // Diğer tüm şemalar dışarıda açılır.
                else -> { disaridaAc(Intent(Intent.ACTION_VIEW, u)); return true }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Yalnız kendi etki alanımız yüklendiğinde oturum çerezini kaydet.
            if (bizim(Uri.parse(url))) {
                // After a load inside the domain finishes, the cookie string for Telefon.koken()
                // is passed to Telefon.cerezKaydet.
                Telefon.cerezKaydet(this@AnaEkran, CookieManager.getInstance().getCookie(Telefon.koken()))
            }
        }

        override fun onReceivedError(view: WebView, istek: WebResourceRequest, hata: WebResourceError) {
            // Only main-frame failures replace the page, and subresource errors are ignored. The
            // start address is URL-encoded into the u parameter of the bundled asset page.
            if (istek.isForMainFrame) view.loadUrl("file:///android_asset/hata.html?u=" + Uri.encode(baslangic.toString()))
        }
    }

    private inner class Krom : WebChromeClient() {
        override fun onProgressChanged(view: WebView, yuzde: Int) {
            cubuk.progress = yuzde
            // The bar shows only strictly between 0 and 100, so it hides at 0 and at completion.
            cubuk.visibility = if (yuzde in 1..99) View.VISIBLE else View.GONE
        }

        override fun onShowFileChooser(
            view: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams,
        ): Boolean {
            dosyaGeriCagri?.onReceiveValue(null) // varsa eskisini düşür
            dosyaGeriCagri = cb
            if (kameraVar()) {
                dosyaSeciciAc(p)
            } else {
                // Kamera izni yoksa önce izin iste; sonuç gelince seçiciyi aç.
                dosyaParametre = p
                kameraIzni.launch(Manifest.permission.CAMERA)
            }
            // Returning true tells the WebView that cb will be answered later, by dosyaSecici or
            // by the failure path in dosyaSeciciAc.
            return true
        }

        override fun onPermissionRequest(istek: PermissionRequest) {
            // Kamera: yalnız kendi etki alanımız için, varsa sistem izniyle ver.
            val videoIstendi = istek.resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
            // A request for resources other than video, or from another origin, is denied at once.
            if (bizim(istek.origin) && videoIstendi) {
                if (kameraVar()) {
                    istek.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    // Held until kameraIzni reports the system's answer, which then grants or
                    // denies it.
                    kameraBekleyen = istek
                    kameraIzni.launch(Manifest.permission.CAMERA)
                }
            } else {
                istek.deny()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(koken: String, cb: GeolocationPermissions.Callback) {
            // Konum yalnız kendi etki alanımızdaki sayfaya verilir.
            if (!bizim(Uri.parse(koken))) { cb.invoke(koken, false, false); return }
            // The system is asked only when neither fine nor coarse location is held. Either one
            // is enough to grant the page.
            if (ContextCompat.checkSelfPermission(this@AnaEkran, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@AnaEkran, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                konumBekleyen = koken to cb
                konumIzni.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            } else {
                cb.invoke(koken, true, false)
            }
        }
    }
}
