/*
 * Exercises MainActivity under Robolectric by building a set-up activity for each test and calling
 * the WebViewClient and WebChromeClient it installed on its WebView directly, as the WebView
 * itself would. Results are read back through shadows: loaded and evaluated URLs, history clears,
 * started intents, requested permissions, dialogs, notifications and the status-bar colour. The
 * helpers stand in for framework deliveries: a permission result dispatched under request code
 * 100, a main-frame WebResourceRequest, JsResult objects whose receiver records completion, and
 * button clicks followed by idling the main looper. Tests that read started intents drain the
 * queue first, because intents accumulate on the activity shadow.
 */
package com.example.bodeguita

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The asset URL loaded on launch. Tests use it both as the expected first load and as a page
     * that must not count as a store page.
     */
    private val splash = "file:///android_asset/splash.html"
    /**
     * Both location permissions, in the order the activity is expected to request them.
     * answerPermissions pairs results with this order by index.
     */
    private val locationPermissions =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity. setup()
     * drives the lifecycle through resume, so the launch load, the bridge registration and the
     * permission request have already happened.
     */
    private val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webview)
    /**
     * These are getters rather than stored values, so each read returns whichever client is
     * currently set on the WebView.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    /** Answers the pending permission request with code 100 as Android does. */
    private fun answerPermissions(permissions: Array<String>, results: IntArray) {
        // Dispatching under the internal permission-result key makes the activity's own
        // permission-result handling run. Both arrays must have the same length because results
        // are matched to permissions by index.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", 100, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        )
    }

    /**
     * A minimal request with a main frame, a gesture, GET and no headers, so the URL is the only
     * thing that differs between cases.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun drainStartedActivities() {
        // nextStartedActivity removes the head of the queue on each read, so the empty loop body
        // is enough to drain it.
        while (shadowOf(activity).nextStartedActivity != null) { }
    }

    @Test
    fun launchLoadsSplashWithBridgeAndAsksStartupPermissions() {
        assertEquals(splash, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidApp") is MainActivity.WebAppInterface)
        // Startup asks for both location permissions plus notifications in a single call. They are
        // compared as sets, so request order doesn't matter.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertEquals(
            setOf(*locationPermissions, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toSet()
        )
        // Until a store page finishes loading, the status bar keeps the splash colour.
        assertEquals(Color.parseColor("#FFE600"), activity.window.statusBarColor)
        // The splash page is packed into the resource apk and goes on to the store by itself.
        val page = activity.assets.open("splash.html").bufferedReader().readText()
        assertTrue(page.contains("url=https://tienda.example"))
    }

    @Test
    fun firstStoreUrlAfterSplashClearsHistoryOnce() {
        // Reaching the splash clears nothing. Only the first store URL after it does.
        client.doUpdateVisitedHistory(webView, splash, false)
        assertFalse(shadowOf(webView).wasClearHistoryCalled())

        // Entries are pushed into the shadow so that clearHistory has something to empty and
        // canGoBack reflects the result.
        shadowOf(webView).pushEntryToHistory(splash)
        shadowOf(webView).pushEntryToHistory("https://tienda.example/")
        client.doUpdateVisitedHistory(webView, "https://tienda.example/", false)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertFalse(webView.canGoBack())

        // A later store navigation leaves history alone, so the clear happens only once. With two
        // entries back in history, back is possible again.
        shadowOf(webView).pushEntryToHistory("https://tienda.example/")
        shadowOf(webView).pushEntryToHistory("https://tienda.example/carrito")
        client.doUpdateVisitedHistory(webView, "https://tienda.example/carrito", false)
        assertTrue(webView.canGoBack())
    }

    @Test
    fun chatMapAndPhoneLinksOpenOtherAppsAndStoreLinksStay() {
        // Startup may already have queued intents. Draining them lets each nextStartedActivity
        // below pair with the link just tried.
        drainStartedActivities()
        for (url in listOf(
            "https://wa.me/5215550000", "whatsapp://send?phone=5215550000",
            "https://www.google.com/maps/place/Tienda", "tel:5550000"
        )) {
            // Returning true keeps the WebView from loading the link. Each such link must start
            // exactly one ACTION_VIEW intent carrying the same URI.
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // Store links return false so the WebView loads them in place. A null request gets the
        // same answer, and neither starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://tienda.example/productos")))
        assertFalse(client.shouldOverrideUrlLoading(webView, null as WebResourceRequest?))
        assertNull(shadowOf(activity).nextStartedActivity)

        // With no app that handles the link, the tap leaves the page as it is instead of crashing.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on, startActivity throws when no activity resolves the intent. The
        // link is still consumed, and no intent is recorded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?phone=5215550000")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storePagesGetWhiteStatusBarAndInjectedScriptButSplashDoesNot() {
        // When the splash finishes, the bar stays yellow and no script is run.
        client.onPageFinished(webView, splash)
        assertEquals(Color.parseColor("#FFE600"), activity.window.statusBarColor)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // A store page turns the bar white and has script evaluated. Only three markers in the
        // script are checked: categoriasOcultas, leyenda-gps-app and the bridge call to
        // notificarPedido.
        client.onPageFinished(webView, "https://tienda.example/checkout")
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("categoriasOcultas"))
        assertTrue(script.contains("leyenda-gps-app"))
        assertTrue(script.contains("window.AndroidApp.notificarPedido"))
    }

    @Test
    fun locationPromptIsAnsweredAtOnceOrAfterAndroidAsks() {
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += Triple(origin, allow, retain) }
        val origin = "https://tienda.example/"

        // The startup request is answered with nothing granted; nothing is waiting for it.
        answerPermissions(locationPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(answers.isEmpty())

        // With location still denied, the prompt is held rather than answered, and a new request
        // for just the two location permissions goes out under code 100.
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        assertTrue(answers.isEmpty())
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertEquals(locationPermissions.toList(), asked.requestedPermissions.toList())

        // Granting only coarse location is enough: the held callback gets allow=true and
        // retain=false for the prompt's origin.
        answerPermissions(locationPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(Triple<String?, Boolean, Boolean>(origin, true, false)), answers)
        // The second result finds no prompt waiting, so the callback is not answered twice.
        answerPermissions(locationPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(1, answers.size)

        // Once a location permission is already held, a prompt from another store subdomain is
        // answered at once, without asking Android.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://otra.tienda.example/", callback)
        assertEquals(Triple<String?, Boolean, Boolean>("https://otra.tienda.example/", true, false), answers.last())

        // A site outside the store is refused even though Android granted location.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example/", callback)
        assertEquals(Triple<String?, Boolean, Boolean>("https://otro.example/", false, false), answers.last())
    }

    /**
     * done collects every result whose receiver is notified. The refused confirm is checked
     * through wasCancelled instead, and done stays at two.
     */
    private fun jsResult(done: MutableList<JsResult>) = JsResult(JsResult.ResultReceiver { done += it })

    /**
     * The cast assumes the most recently shown dialog is an AppCompat AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! fails the test if the dialog has no view with that id.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Checks the button's label, clicks it and lets the click's message run. */
    private fun AlertDialog.press(which: Int, label: String) {
        assertEquals(label, getButton(which).text)
        getButton(which).performClick()
        // The listener and the dismissal only run once the looper is idled, so an assertion made
        // before this would see no result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageAlertAndConfirmShowNativeDialogs() {
        val done = mutableListOf<JsResult>()
        val alert = jsResult(done)
        // Returning true tells the WebView the page's alert is handled. Because the dialog can't
        // be cancelled, the only way out is its button.
        assertTrue(chrome.onJsAlert(webView, "https://tienda.example/", "Pedido enviado", alert))
        var dialog = latestDialog()
        assertEquals("Bodeguita", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Pedido enviado", dialog.text(android.R.id.message))
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.press(AlertDialog.BUTTON_POSITIVE, "Aceptar")
        assertEquals(listOf(alert), done)

        val accepted = jsResult(done)
        assertTrue(chrome.onJsConfirm(webView, "https://tienda.example/", "¿Vaciar carrito?", accepted))
        dialog = latestDialog()
        assertEquals("Confirmar acción", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertFalse(shadowOf(dialog).isCancelable)
        // Pressing Sí confirms the result, so it joins done after the alert.
        dialog.press(AlertDialog.BUTTON_POSITIVE, "Sí")
        assertEquals(listOf(alert, accepted), done)

        val refused = jsResult(done)
        chrome.onJsConfirm(webView, "https://tienda.example/", "¿Vaciar carrito?", refused)
        dialog = latestDialog()
        // Pressing Cancelar cancels the JsResult instead of confirming it.
        dialog.press(AlertDialog.BUTTON_NEGATIVE, "Cancelar")
        assertTrue(shadowOf(refused).wasCancelled())
        assertEquals(2, done.size)
    }

    @Test
    fun orderNotificationsArePostedOnlyFromHttpsStorePages() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each call clears earlier notifications, optionally reports a visited URL, then calls the
        // bridge the way page script would. So the page the bridge sees comes from
        // doUpdateVisitedHistory.
        fun postedFrom(url: String?): List<Notification> {
            manager.cancelAll()
            if (url != null) client.doUpdateVisitedHistory(webView, url, false)
            bridge.notificarPedido("¡Nuevo Pedido!", "Tienes una nueva entrega.")
            return shadowOf(manager).allNotifications
        }

        // Before any page has been visited, the call posts nothing.
        assertTrue(postedFrom(null).isEmpty())
        val posted = postedFrom("https://tienda.example/panel").single()
        assertEquals("pedidos_channel", posted.channelId)
        assertEquals("¡Nuevo Pedido!", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tienes una nueva entrega.", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher_round, posted.smallIcon.resId)
        // Store subdomains count. Plain http and a host that merely begins with the store name do
        // not.
        assertEquals(1, postedFrom("https://repartidor.tienda.example/entregas").size)
        assertTrue(postedFrom("http://tienda.example/panel").isEmpty())
        assertTrue(postedFrom("https://tienda.example.evil.test/panel").isEmpty())
    }

    @Test
    fun backWalksHistoryThenLeavesHomeOrReturnsToIt() {
        // Going through the dispatcher lets whichever back callback the activity registered handle
        // the press.
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        shadowOf(webView).pushEntryToHistory("https://tienda.example/")
        shadowOf(webView).pushEntryToHistory("https://tienda.example/carrito")
        // With history to go back to, back calls goBack on the WebView and the task stays in the
        // foreground.
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // With history exhausted, back on a store page other than home loads the home URL without
        // a trailing slash.
        webView.loadUrl("https://tienda.example/carrito")
        back()
        assertEquals("https://tienda.example", shadowOf(webView).lastLoadedUrl)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        webView.loadUrl("https://tienda.example")
        // On home, back moves the task to the background instead of navigating.
        back()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        // The trailing-slash form also counts as home: back loads nothing new, so the last loaded
        // URL is still this one.
        webView.loadUrl("https://tienda.example/")
        back()
        assertEquals("https://tienda.example/", shadowOf(webView).lastLoadedUrl)
    }
}
