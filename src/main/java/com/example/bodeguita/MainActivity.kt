/*
 * Wraps the store website in a full-screen WebView, reshapes its pages with injected JavaScript
 * and turns signals from those pages into Android notifications. onCreate sets things up in a
 * fixed order: it requests permissions, adds the AndroidApp JavaScript bridge, and sets cookies
 * and settings. It then installs the page client, which hands outside links to other apps and
 * injects the script, and the chrome client, which answers location prompts and dialogs. Last, it
 * loads the bundled splash page and installs the Back handler. When a location prompt needs an
 * Android permission, its callback waits in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. The page client records each visited URL in urlActual,
 * and the bridge checks that URL before posting any notification.
 */
package com.example.bodeguita

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after setContentView; every client and the Back handler read it
     * afterwards.
     */
    private lateinit var webView: WebView
    /**
     * Home page of the store. Back returns here when there is no history left, and its host
     * decides which pages may post notifications.
     */
    private val URL_TIENDA = "https://tienda.example"

    /**
     * Written by doUpdateVisitedHistory on the main thread and read by notificarPedido, which
     * WebView calls on its own background thread, so the field is volatile to make the latest URL
     * visible there.
     */
    @Volatile
    private var urlActual: String? = null

    /**
     * Holds a page's location prompt while the Android permission dialog is open; set only when
     * neither location permission was granted, and cleared once answered.
     */
    private var geoCallback: GeolocationPermissions.Callback? = null
    /**
     * Origin that asked for location, passed back together with geoCallback.
     */
    private var geoOrigin: String? = null

    /**
     * Order matters here: the layout must be set before the WebView is looked up, and the bridge,
     * clients and settings are all in place before the first loadUrl, so even the splash page runs
     * with them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ===================== BARRA DE ESTADO =====================
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Status bar color for the splash phase; onPageFinished replaces it once a store page has
        // loaded.
        window.statusBarColor = Color.parseColor("#FFE600")
        // Asks for dark status bar icons so they stay readable on the light bar color.
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.activity_main)

        // Solicitar permisos de GPS y Notificaciones de inmediato al abrir la app
        verificarPermisosGPS()

        // The bridge added next exposes WebAppInterface to page scripts as window.AndroidApp; the
        // injected script calls it only when that object exists.
        webView = findViewById(R.id.webview)

        // ===================== INTERFAZ JAVASCRIPT NATIVA =====================
        // Esto crea el puente para que el JS de la página pueda invocar notificaciones nativas
        webView.addJavascriptInterface(WebAppInterface(), "AndroidApp")

        // ===================== COOKIES =====================
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are set per WebView instance, so this needs webView to be found
            // first.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            // Needed both by the store itself and by the script injected in onPageFinished.
            javaScriptEnabled = true
            domStorageEnabled = true // Necesario para localStorage y sessionStorage
            databaseEnabled = true
            // With geolocation on, a page asking for position reaches
            // onGeolocationPermissionsShowPrompt below.
            setGeolocationEnabled(true)
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT // usa caché si está disponible
        }

        webView.webViewClient = object : WebViewClient() {

            // Per-client flag so history is cleared only once, on the first store URL after the
            // splash page.
            private var splashCleared = false

            // Chat, map and tel: links leave the WebView for whatever app handles them; every
            // other URL loads in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With a null request this becomes the text "null", which matches none of the
                // tests below, so the WebView loads normally.
                val url = request?.url.toString()
                // Abre WhatsApp, Google Maps y Tel en apps nativas
                if (url.startsWith("https://wa.me/") || url.startsWith("whatsapp://") ||
                    url.contains("google.com/maps") || url.startsWith("tel:")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // No installed app handles this link, so the page stays as it is.
                        e.printStackTrace()
                    }
                    // true tells WebView it must not load the URL itself.
                    return true
                }
                return false
            }

            // Runs for every URL added to history, so urlActual follows the page the user is on.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                urlActual = url
                // The first store URL wipes the history holding the splash page, so Back from the
                // store cannot land on the splash again.
                if (!splashCleared && url != null && url.contains("tienda.example")) {
                    view?.clearHistory()
                    splashCleared = true
                }
                super.doUpdateVisitedHistory(view, url, isReload)
            }

            // Runs after each finished load, so every store page, including each reload, gets the
            // script again; this is why the script guards its one-time parts itself.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Matches any URL containing tienda.example anywhere in its text, a looser test
                // than the host check in esPaginaTienda.
                if (url != null && url.contains("tienda.example")) {
                    // Replaces the splash status bar color set in onCreate once a store page is
                    // showing.
                    window.statusBarColor = Color.parseColor("#FFFFFF")

                    // The script hides elements whose trimmed text is exactly one of the listed
                    // categories, stretches address fields and adds one GPS hint; the
                    // leyenda-gps-app id stops duplicates on reruns. It also stacks shipping
                    // option cards in a column, swaps header logos for an inline SVG and makes the
                    // header sticky. Its last part runs once per page load, guarded by
                    // window.notificacionesInyectadas. That part wraps HTMLAudioElement.play so
                    // any sound also calls AndroidApp.notificarPedido, and it starts a 5000 ms
                    // poll.
                    val jsCode = """javascript:(function() {
    // 1. Ocultar Categorías
    var categoriasOcultas = ['Supermercado', 'Bebidas', 'Limpieza'];
    var elementos = document.querySelectorAll('a, h1, h2, h3, h4, h5, h6, span, div, li, p');
    for (var i = 0; i < elementos.length; i++) {
        var texto = elementos[i].textContent || elementos[i].innerText;
        if (texto) {
            texto = texto.trim();
            if (categoriasOcultas.indexOf(texto) !== -1) {
                var contenedor = elementos[i].closest('.category-item, .card, li, .col-6, .col-4, .col-12, a') || elementos[i];
                contenedor.style.display = 'none';
            }
        }
    }

    // 2. Mejorar la visualización del formulario de envío y añadir la leyenda del GPS
    // Buscamos inputs o áreas relacionadas con la dirección, ubicación o mapa
    var camposDireccion = document.querySelectorAll('input[name*="address"], input[name*="direccion"], input[name*="ubicacion"], textarea[name*="address"]');
    var botonesGPS = document.querySelectorAll('button i.fa-map-marker, button i.fa-location-arrow, button i.bi-geo-alt, .btn-gps, .location-btn');
    
    // A) Asegurar que los inputs se vean correctamente (sin cortarse) en móviles
    for (var j = 0; j < camposDireccion.length; j++) {
        camposDireccion[j].style.width = '100%';
        camposDireccion[j].style.boxSizing = 'border-box';
        camposDireccion[j].style.marginBottom = '10px';
    }

    // B) Anexar la leyenda debajo o encima del botón de GPS o del campo de dirección
    if (botonesGPS.length > 0) {
        // Si encuentra un botón de GPS, le ponemos la leyenda arribita o abajito
        var boton = botonesGPS[0].closest('button, a');
        if (boton && !document.getElementById('leyenda-gps-app')) {
            var leyenda = document.createElement('div');
            leyenda.id = 'leyenda-gps-app';
            leyenda.innerHTML = '<strong>📍 PRESIONA GPS PARA QUE EL REPARTIDOR TE ENTREGUE AQUÍ DONDE ESTÁS.</strong>';
            leyenda.style.color = '#d97706'; // Color naranja oscuro para llamar la atención
            leyenda.style.fontSize = '12px';
            leyenda.style.marginTop = '5px';
            leyenda.style.marginBottom = '15px';
            leyenda.style.textAlign = 'center';
            leyenda.style.backgroundColor = '#fef3c7'; // Fondo amarillito claro
            leyenda.style.padding = '8px';
            leyenda.style.borderRadius = '5px';
            leyenda.style.border = '1px solid #f59e0b';
            
            // Insertar la leyenda justo después del contenedor del botón
            boton.parentNode.insertBefore(leyenda, boton.nextSibling);
        }
    } else if (camposDireccion.length > 0 && !document.getElementById('leyenda-gps-app')) {
        // Si no encuentra botón pero sí el campo de texto de dirección
        var campo = camposDireccion[0];
        var leyenda = document.createElement('div');
        leyenda.id = 'leyenda-gps-app';
        leyenda.innerHTML = '<strong>📍 PRESIONA GPS PARA QUE EL REPARTIDOR TE ENTREGUE AQUÍ DONDE ESTÁS.</strong>';
        leyenda.style.color = '#d97706';
        leyenda.style.fontSize = '12px';
        leyenda.style.marginBottom = '8px';
        leyenda.style.backgroundColor = '#fef3c7';
        leyenda.style.padding = '8px';
        leyenda.style.borderRadius = '5px';
        leyenda.style.border = '1px solid #f59e0b';
        
        campo.parentNode.insertBefore(leyenda, campo);
    }
    // C) Arreglar el amontonamiento de las tarjetas "¿Cómo quieres recibir tu compra?" (Delivery / Retiro)
    var tarjetasEnvio = document.querySelectorAll('.shipping-method-card, .delivery-option, input[type="radio"][name*="shipping"]');
    if (tarjetasEnvio.length > 0) {
        for (var k = 0; k < tarjetasEnvio.length; k++) {
            // Buscar el contenedor principal de la tarjeta de envío
            var tarjeta = tarjetasEnvio[k].closest('.card, label, .row > div');
            if (tarjeta) {
                tarjeta.style.display = 'block';
                tarjeta.style.width = '100%';
                tarjeta.style.marginBottom = '12px';
                tarjeta.style.padding = '15px';
                tarjeta.style.border = '1px solid #e2e8f0';
                tarjeta.style.borderRadius = '8px';
                tarjeta.style.boxSizing = 'border-box';
                tarjeta.style.backgroundColor = '#ffffff';
                tarjeta.style.boxShadow = '0 2px 4px rgba(0,0,0,0.05)';
                // Evitar que floten una al lado de la otra y se amontonen
                tarjeta.style.clear = 'both';
                tarjeta.style.float = 'none';
            }
        }
        
        // Si estas tarjetas están dentro de un contenedor flex o row que las amontona, forzamos columna
        var contenedorPadre = tarjetasEnvio[0].closest('.row, .d-flex');
        if (contenedorPadre) {
            contenedorPadre.style.display = 'flex';
            contenedorPadre.style.flexDirection = 'column';
            contenedorPadre.style.margin = '0';
            contenedorPadre.style.padding = '0';
        }
    }

    // 3. Mejorar el Logo Interno de la web y protegerlo del Notch
    var svgString = '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 820 180"><defs><linearGradient id="bgM" x1="0%" y1="0%" x2="100%" y2="100%"><stop offset="0%" stop-color="#1e1e24" /><stop offset="100%" stop-color="#09090b" /></linearGradient><linearGradient id="sA" x1="0%" y1="0%" x2="100%" y2="100%"><stop offset="0%" stop-color="#ffffff" /><stop offset="100%" stop-color="#cbd5e1" /></linearGradient><linearGradient id="bT" x1="0%" y1="0%" x2="100%" y2="0%"><stop offset="0%" stop-color="#3b82f6" /><stop offset="100%" stop-color="#60a5fa" /></linearGradient></defs><g><circle cx="90" cy="90" r="82" fill="url(#bgM)" /><circle cx="90" cy="90" r="74" fill="none" stroke="#3b82f6" stroke-width="2" stroke-opacity="0.35" /><path d="M 52 24 A 74 74 0 0 1 128 24" fill="none" stroke="#facc15" stroke-width="3.5" stroke-linecap="round" /><g transform="translate(90, 92) scale(0.32) translate(-318, -270)"><polygon points="115,175 265,175 253,208 115,208" fill="#ffffff" /><polygon points="115,254 240,254 228,287 115,287" fill="url(#bT)" /><polygon points="115,332 265,332 277,365 115,365" fill="#ffffff" /><rect x="115" y="175" width="35" height="190" fill="#ffffff" /><path d="M 255 175 L 290 175 L 332 312 L 375 195 L 403 195 L 446 312 L 488 175 L 522 175 L 462 365 L 430 365 L 389 248 L 348 365 L 316 365 Z" fill="url(#sA)" /></g></g><g transform="translate(195, 0)"><text x="0" y="102" font-family="Arial, sans-serif" font-size="64" font-weight="900" letter-spacing="-1.5"><tspan fill="#0f172a">SUPER</tspan><tspan fill="#1d4ed8">TIENDA</tspan></text><rect x="3" y="122" width="45" height="4" rx="2" fill="#1d4ed8" /><text x="58" y="128" font-family="Arial, sans-serif" font-size="16" font-weight="700" fill="#334155" letter-spacing="5.5">TIENDA OFICIAL</text></g></svg>';
    var encodedLogo = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(svgString);
    var logosWeb = document.querySelectorAll('.navbar-brand img, header img, .logo img, img[alt*="logo" i]');
    
    for (var m = 0; m < logosWeb.length; m++) {
        // Reemplazar la imagen vieja por el nuevo SVG Vectorial
        logosWeb[m].src = encodedLogo;
        // Ajustar el tamaño para que se vea grande y estético
        logosWeb[m].style.maxHeight = '55px';
        logosWeb[m].style.height = 'auto';
        logosWeb[m].style.width = 'auto';
        logosWeb[m].style.objectFit = 'contain';
        // Despegarlo del notch (Margen superior)
        logosWeb[m].style.marginTop = '18px';
        logosWeb[m].style.marginBottom = '8px';
    }
    // Agregar un poco de padding al navbar superior para proteger botones del Notch y ESTILO GLASS
    var headerWeb = document.querySelector('header, .navbar, .top-bar, .app-header');
    if (headerWeb) {
        headerWeb.style.paddingTop = '25px';
        // Efecto Glassmorphism (Vidrio Esmerilado) elegante
        headerWeb.style.backgroundColor = 'rgba(255, 255, 255, 0.75)'; // Blanco semi-transparente
        headerWeb.style.backdropFilter = 'blur(12px)'; // Efecto borroso del fondo
        headerWeb.style.webkitBackdropFilter = 'blur(12px)'; // Soporte para navegadores WebKit
        headerWeb.style.borderBottom = '1px solid rgba(255, 255, 255, 0.4)';
        headerWeb.style.boxShadow = '0 4px 6px -1px rgba(0, 0, 0, 0.05), 0 2px 4px -1px rgba(0, 0, 0, 0.03)';
        // Asegurar que el menú se quede fijo arriba si haces scroll y el glass se note
        headerWeb.style.position = 'sticky';
        headerWeb.style.top = '0';
        headerWeb.style.zIndex = '9999';
    }

    // 4. Sistema de Notificaciones y Búsqueda en 2do Plano (Repartidor / Admin)
    if (!window.notificacionesInyectadas) {
        window.notificacionesInyectadas = true;
        
        // A) Interceptar Sonidos: Si la plataforma web ya emite un "ding"
        var originalPlay = HTMLAudioElement.prototype.play;
        HTMLAudioElement.prototype.play = function() {
            if (window.AndroidApp) {
                window.AndroidApp.notificarPedido("¡Nuevo Pedido!", "Se ha asignado un pedido, abre la aplicación.");
            }
            return originalPlay.apply(this, arguments);
        };

        // B) Búsqueda Silenciosa en Segundo Plano (Fetch Polling de Alta Velocidad)
        // Esto buscará nuevos pedidos en el servidor casi en tiempo real (cada 5 seg)
        setInterval(function() {
            var textoPagina = document.body.innerText.toLowerCase();
            var url = window.location.href.toLowerCase();
            
            // Verificamos si estamos en un panel de administración o pedidos
            if (textoPagina.includes('pedido') || textoPagina.includes('repartidor') || textoPagina.includes('entregas') || url.includes('admin') || url.includes('panel')) {
                
                // fetch con cache: 'no-store' fuerza al celular a pedir la versión más reciente SIEMPRE
                fetch(window.location.href, { cache: 'no-store' })
                    .then(function(response) { return response.text(); })
                    .then(function(htmlText) {
                        var parser = new DOMParser();
                        var docServidor = parser.parseFromString(htmlText, 'text/html');
                        
                        var selectores = '.card, tr, .pedido-item, .order, .item';
                        var elementosServidor = docServidor.querySelectorAll(selectores).length;
                        var elementosPantalla = document.querySelectorAll(selectores).length;
                        
                        var tamanoServidor = docServidor.body.innerHTML.length;
                        var tamanoPantalla = document.body.innerHTML.length;

                        // Prevenir notificaciones dobles mientras se está recargando
                        if (!window.recargandoPantalla) {
                            if (elementosServidor > elementosPantalla || tamanoServidor > (tamanoPantalla + 200)) {
                                window.recargandoPantalla = true; // Bloquea alertas extra
                                
                                // Lanzamos la notificación vibratoria del celular
                                if (window.AndroidApp) {
                                    window.AndroidApp.notificarPedido("¡Nuevo Pedido en Bodeguita!", "Tienes una nueva entrega en tu panel.");
                                }
                                
                                // Refrescamos la pantalla para mostrar el nuevo pedido al instante
                                window.location.reload();
                            }
                        }
                    })
                    .catch(function(err) { console.log('Error buscando pedidos: ', err); });
            }
        }, 5000); // 5000 ms = Buscar silenciosamente cada 5 SEGUNDOS
    }
})()"""
                    // The poll runs on pages whose text mentions orders or whose URL has admin or
                    // panel, and it refetches the same URL without cache. If the screen shows 10
                    // matching elements and the server 11, it notifies and reloads. With equal
                    // counts, a 50000-character screen body and a 50150-character server body do
                    // nothing, since more than 50200 is needed. recargandoPantalla blocks further
                    // alerts until the reload starts a fresh page. The leading javascript: is read
                    // as a statement label, so the function still runs.
                    view?.evaluateJavascript(jsCode, null)
                }
            }
        }

        // ===================== WEB CHROME CLIENT (geoloc + alerts) =====================
        webView.webChromeClient = object : WebChromeClient() {

            // Only store pages may get the position. For them either location permission is
            // enough; otherwise the answer waits until the Android permission dialog returns.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                if (!WebAppInterface().esPaginaTienda(origin)) {
                    callback?.invoke(origin, false, false)
                    return
                }
                val hasFine = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                val hasCoarse = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                if (hasFine || hasCoarse) {
                    // The last argument false means WebView does not remember the grant, so the
                    // next prompt comes through here again.
                    callback?.invoke(origin, true, false)
                } else {
                    // Guardar callback y pedir permiso nativo de Android
                    geoCallback = callback
                    geoOrigin = origin
                    // Uses request code 100 like verificarPermisosGPS, so
                    // onRequestPermissionsResult handles both and answers the page only when a
                    // callback is waiting.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        100
                    )
                }
            }

            // Shows page alerts as native dialogs. Returning true says the app owns the dialog,
            // and since it cannot be cancelled, its button is the only way to confirm the result
            // and let the page script go on.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton("Aceptar") { _, _ -> result?.confirm() }
                    .setCancelable(false)
                    .show()
                return true
            }

            // Same for confirm(): Sí gives the page true, Cancelar gives false, and the dialog
            // cannot be dismissed without one of them.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Confirmar acción")
                    .setMessage(message)
                    .setPositiveButton("Sí") { _, _ -> result?.confirm() }
                    .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
                    .setCancelable(false)
                    .show()
                return true
            }
        }

        // Cargar splash local primero
        webView.loadUrl("file:///android_asset/splash.html")

        // Back walks the WebView history first. With none left, it sends the task to the
        // background on the store home page and returns to the home page from anywhere else.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // A null URL becomes empty and so leads to loading the home page; both the
                    // bare home URL and the same URL with a trailing slash count as home.
                    val url = webView.url ?: ""
                    // Si estamos en la página principal → mandar la app al fondo
                    if (url == URL_TIENDA || url == "$URL_TIENDA/") {
                        // Keeps the activity alive in the background instead of finishing it.
                        moveTaskToBack(true)
                    } else {
                        webView.loadUrl(URL_TIENDA)
                    }
                }
            }
        })
    }

    // ===================== RESULTADO DE PERMISOS =====================
    // Entrega al WebView la respuesta del permiso de GPS pendiente.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 100 covers both the startup request and a page's location request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Any granted location permission counts; for example, fine denied and coarse granted
            // gives true. Other permissions in the same result, such as notifications, are ignored
            // here.
            var concedidoGPS = false
            for (i in permissions.indices) {
                if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION || permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        concedidoGPS = true
                        break
                    }
                }
            }
            
            // Informar al motor de la web el estado del permiso
            geoCallback?.let { callback ->
                callback.invoke(geoOrigin, concedidoGPS, false)
                // Clearing the pending prompt means a later result with nothing waiting, such as
                // the startup request, skips this block.
                geoCallback = null
                geoOrigin = null
            }
        }
    }

    /**
     * Asks at startup for every listed permission not yet granted: location always, and
     * notifications on Android 13 and later, where posting a notification needs that grant.
     */
    private fun verificarPermisosGPS() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        
        // Permiso de notificaciones (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only missing permissions go to the dialog; when all are already granted, no request is
        // made and onRequestPermissionsResult is not called.
        val faltantes = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (faltantes.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, faltantes.toTypedArray(), 100)
        }
    }

    // ===================== INYECTOR DE NOTIFICACIONES NATIVAS =====================
    inner class WebAppInterface {
        /**
         * Called from page JavaScript on a WebView thread rather than the main thread; posts a
         * high-priority notification with the page's title and text.
         */
        @JavascriptInterface
        fun notificarPedido(titulo: String, mensaje: String) {
            // Drops the call unless the last recorded URL is an https page on the store host or
            // one of its subdomains.
            if (!esPaginaTienda(urlActual)) return
            try {
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "pedidos_channel"

                // Crear o actualizar el canal de pedidos
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an existing id updates its name and description but
                    // keeps the importance and sound it was first created with, so calling this on
                    // every notification keeps a single channel.
                    val channelName = "Nuevos Pedidos"
                    val channelDescription = "Notificaciones para los repartidores"
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel(channelId, channelName, importance).apply {
                        description = channelDescription
                        enableVibration(true)
                    }
                    notificationManager.createNotificationChannel(channel)
                }

                // On Android 8 and later, sound and vibration come from the channel; the builder's
                // sound, vibration pattern and priority take effect on older versions.
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                val builder = NotificationCompat.Builder(this@MainActivity, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(titulo)
                    .setContentText(mensaje)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(soundUri)
                    .setVibrate(longArrayOf(0, 500, 200, 500)) // Patrón agresivo y llamativo
                    .setAutoCancel(true)

                // The time in milliseconds narrowed to Int keeps its low 32 bits, which still
                // differ between calls a millisecond apart, so each notification gets its own id
                // and does not replace the previous one.
                val notificationId = System.currentTimeMillis().toInt()
                // On Android 13 and later nothing appears unless POST_NOTIFICATIONS was granted at
                // startup.
                notificationManager.notify(notificationId, builder.build())

            } catch (e: Exception) {
                // Any failure is logged and swallowed, so the JavaScript call returns normally to
                // the page.
                e.printStackTrace()
            }
        }

        fun esPaginaTienda(url: String?): Boolean {
            if (url == null) return false
            val uri = Uri.parse(url)
            // Returns false when the home URL yields no host, so no page can notify.
            val hostTienda = Uri.parse(URL_TIENDA).host ?: return false
            val host = uri.host ?: return false
            return uri.scheme == "https" && (host == hostTienda || host.endsWith(".$hostTienda"))
        }
    }
}
