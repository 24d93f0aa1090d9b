/*
 * Runs the whole app inside Robolectric as an interactive host. host starts the server, binds the
 * sound service, launches the launcher activity and fills in the settings screen, then turns each
 * line of standard input into an action through handle. Activities live in stack, driven by
 * bringToFront and removeFinished; runMainTasks pumps the main looper one task at a time, starting
 * new activities and dropping finished ones in between, and settle repeats that until background
 * threads have been quiet for QUIET_MS. After each step report prints the front activity, new
 * dialogs and visible texts, while printScripts reports scripts, toasts and page loads as they
 * appear.
 */
package com.torvitec.application

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.audio.SoundController
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stub.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start command (README): hosts the app under Robolectric as Android would. It starts the
 * stand-in server, the Application from the manifest and the launcher activity, points the app at
 * the server through its settings screen, then plays the web page's part with the lines of
 * standard input (see [handle]). After each line it lets the app settle and prints what the app
 * sent back. Not a test: surefire does not pick it up; [main] runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers of the hosted activities, bottom to top; the last one is in front, and every
     * other method reads the screen through it.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** The activity in front. */
    val front: Activity? get() = stack.lastOrNull()?.get()
    /**
     * Last evaluated script object seen per WebView, kept so that each new script is printed once.
     */
    private val seenScripts = IdentityHashMap<WebView, String?>()
    /**
     * WebViews whose page loads reportPageLoads has already handled.
     */
    private val loadingWebViews = Collections.newSetFromMap(IdentityHashMap<WebView, Boolean>())
    /**
     * Counts of toasts, printed scripts and dialogs handled so far; only later ones are printed,
     * and settle watches sentScripts grow.
     */
    private var seenToasts = 0
    private var sentScripts = 0
    private var seenDialogs = 0
    /**
     * Set by crash; from then on input lines are read but ignored.
     */
    private var crashed = false

    /** The stand-in server of the last run. */
    lateinit var server: StandInServer
        private set

    /** Runs the host with [input] as its standard input, as the start command does; what it printed. */
    fun run(input: InputStream): String {
        // Standard input and output are swapped only for this run and restored even if host
        // throws; what was printed is then echoed to the real output and returned.
        val printed = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(input)
        System.setOut(PrintStream(printed, true))
        try {
            host()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        print(printed)
        return printed.toString()
    }

    @Test
    fun host() {
        // Documents come from the folder named in the host.documents property, or stubs/sample
        // without it.
        server = StandInServer.start(File(System.getProperty("host.documents", "stubs/sample")))
        // Bound before launch, so a bind the app makes on start is answered.
        bindSoundController(app)
        println("stand-in server: ${server.url} (website ${server.websiteUrl})")
        try {
            step("launch") {
                // Taken from the manifest's launcher entry; a package without one throws, and step
                // reports a crash.
                val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                bringToFront(intent)
            }
            // The settings screen, as the page opens it, with the stand-in server's addresses.
            step("goToNativeView settings") { handle("goToNativeView settings") }
            step("settings: ${server.websiteUrl} ${server.url}, apply") {
                view("angularUrl").let { (it as EditText).setText(server.websiteUrl) }
                view("phenixUrl").let { (it as EditText).setText(server.url) }
                view("applyButton").performClick()
            }
            // Reads to the end of input; blank lines are skipped, and once the app has crashed or
            // no activity is left the remaining lines are read and ignored. The title keeps a
            // leading & so that step's settle returns at the first script sent, while handle gets
            // the line without it.
            generateSequence { readLine() }.forEach { line ->
                if (line.isNotBlank() && !crashed && stack.isNotEmpty()) step(line.trim()) { handle(line.trim().removePrefix("&")) }
            }
        } finally {
            // The server is stopped however the loop ends.
            server.stop()
        }
    }

    /**
     * One line: `<bridge method> [<data> [<callback>]]`, `link <url>`, `request <url>`,
     * `click <view id or shown text>`, `tap <view id> [<x> <y>]` (a touch on the window at that
     * point of the view, in fractions of its size), `type <view id> <text>`, `row <list id>
     * <position>` (a tap on a list's row), `seek <seek bar id> <progress>` (a drag of a seek bar's
     * thumb), `menu <menu item id>`, `back` or `screenshot <file.png>`. A data argument
     * `@<issue id>` is that document as the server lists it for the page. After a line that starts
     * with `&` the next one follows once the app has sent the page something (the page acting while
     * a download runs).
     */
    private fun handle(line: String) {
        // The first word is the command; the rest, empty when there is no space, holds its
        // arguments: "tap seekBar 0.2 0.9" gives tap and "seekBar 0.2 0.9".
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        // click prefers a resource id and falls back to a visible text; tap defaults to the
        // centre, 0.5 0.5; row and seek need both words, or destructuring throws and step reports
        // a crash; back goes to a shown dialog before the activity; any other word is a bridge
        // method.
        when (command) {
            "link" -> link(rest)
            "request" -> request(rest)
            "click" -> (if (idOf(rest) != 0) view(rest) else viewWithText(rest)).performClick()
            "tap" -> rest.split(' ').let { words -> tap(view(words[0]), words.getOrElse(1) { "0.5" }.toFloat(), words.getOrElse(2) { "0.5" }.toFloat()) }
            "type" -> type(view(rest.substringBefore(' ')), rest.substringAfter(' ', ""))
            "row" -> rest.split(' ').let { (list, row) -> tapRow(view(list), row.toInt()) }
            "seek" -> rest.split(' ').let { (bar, progress) -> seek(view(bar) as SeekBar, progress.toInt()) }
            "menu" -> shadowOf(front).clickMenuItem(id(rest))
            "back" -> shownDialog()?.onBackPressed() ?: front!!.onBackPressed()
            "screenshot" -> screenshot(File(rest))
            else -> bridgeCall(command, arguments(rest))
        }
    }

    // region The page's part

    /** The page calls the object it was given as `Android` or `android_interface`, from WebView's own bridge thread. */
    private fun bridgeCall(method: String, arguments: List<String>) {
        // Without a page WebView holding a bridge, the call is only reported.
        val (name, bridge) = pageWebView()?.let { bridge(it) } ?: return println("no page holds the bridge")
        // The method is found by reflection: its name, the JavascriptInterface annotation, and
        // exactly as many parameters as arguments, all String. For example, `login {"a":1} done`
        // needs login(String, String); a mismatch is printed like the page's TypeError.
        val target = bridge.javaClass.methods.firstOrNull {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) &&
                    it.parameterTypes.size == arguments.size && it.parameterTypes.all { type -> type == String::class.java }
        } ?: return println("page: TypeError: $name.$method with ${arguments.size} argument(s) is not a function")
        // The call runs off the main thread while the main looper is pumped, so a bridge method
        // that posts to the main thread and waits for it still finishes.
        onBridgeThread {
            try {
                target.invoke(bridge, *arguments.toTypedArray())
            } catch (e: java.lang.reflect.InvocationTargetException) {
                println("page: $name.$method threw ${e.targetException}")
            }
        }
    }

    /** The page navigates: the WebView client decides, else the WebView loads the URL. */
    private fun link(url: String) {
        val webView = pageWebView() ?: return println("no page")
        val client = shadowOf(webView).webViewClient
        // A client returning true has handled the link itself; without a client, or when it
        // returns false, the WebView loads the URL.
        if (client?.shouldOverrideUrlLoading(webView, resourceRequest(url)) != true) webView.loadUrl(url)
    }

    /** The page loads a resource: the WebView client may answer it, else the network would. */
    private fun request(url: String) {
        val webView = pageWebView() ?: return println("no page")
        // shouldInterceptRequest is called off the main thread, as WebView calls it, with the main
        // looper pumped meanwhile.
        onBridgeThread {
            val response = shadowOf(webView).webViewClient?.shouldInterceptRequest(webView, resourceRequest(url))
            if (response == null) {
                println("request $url: not intercepted, the WebView fetches it from the network")
            } else {
                // The body is read fully and closed only to count its bytes; no body counts as 0.
                val size = response.data?.use { it.readBytes().size } ?: 0
                // A response without a status is a 200 to the WebView.
                println("request $url: ${response.statusCode.takeIf { it != 0 } ?: 200} ${response.reasonPhrase ?: ""} ${response.mimeType} $size bytes")
            }
        }
    }

    /**
     * A GET for the main frame, with a user gesture and no headers.
     */
    private fun resourceRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The data argument is a JSON value or one word; the callback name is one word. */
    private fun arguments(text: String): List<String> {
        val arguments = ArrayList<String>()
        var rest = text.trim()
        while (rest.isNotEmpty()) {
            // An argument starting with {, [ or a quote runs to its matching end as found by
            // jsonEnd, spaces included; any other argument runs to the next space. For example,
            // `{"a": 1} cb` gives `{"a": 1}` and cb.
            val end = if (rest[0] == '{' || rest[0] == '[' || rest[0] == '"') jsonEnd(rest) else rest.indexOf(' ').let { if (it < 0) rest.length else it }
            val value = rest.substring(0, end)
            // A quoted string is unquoted and unescaped by the JSON tokener; @101 becomes document
            // 101's JSON from the server; objects, arrays and words pass as written.
            arguments.add(if (value.startsWith('"')) org.json.JSONTokener(value).nextValue() as String else if (value.startsWith('@')) document(value.drop(1)) else value)
            rest = rest.substring(end).trim()
        }
        return arguments
    }

    /** The document's metadata as the page has it, from the server's list (base/documents). */
    private fun document(issueId: String): String {
        // Fetched over HTTP on the calling thread from the app's configured service URL, so the
        // settings step must have run.
        val documents = org.json.JSONArray(java.net.URL(com.elvavia.hybridwebapp.AppSetting.serviceUrl("/documents")).readText())
        // An entry matches on the issue_id of its first issues_data element or, lacking that
        // array, on its own issue_id; the whole entry is returned as JSON text.
        return (0 until documents.length()).map { documents.getJSONObject(it) }.firstOrNull { document ->
            (document.optJSONArray("issues_data")?.optJSONObject(0) ?: document).optString("issue_id") == issueId
        }?.toString() ?: throw HostError("no document $issueId on the server")
    }

    /**
     * Returns the index just past the JSON value that starts the text, counting brackets and
     * braces outside strings only. For `{"a":"}"} x` it returns 9, since the } inside the string
     * is ignored. A lone string ends at its closing quote because depth stays 0, and unbalanced
     * text gives its full length.
     */
    private fun jsonEnd(text: String): Int {
        var depth = 0
        var inString = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                // The extra i++ here plus the loop's own skip the escaped character, so an escaped
                // quote stays inside the string.
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{', '[' -> depth++
                '}', ']' -> depth--
            }
            i++
            if (depth == 0 && !inString) return i
        }
        return text.length
    }

    /** The WebView with a bridge in the topmost activity that has one; of several, the one on the screen. */
    private fun pageWebView(): WebView? = stack.asReversed().asSequence().mapNotNull { controller ->
        val pages = views(controller.get().window.decorView, true).filterIsInstance<WebView>().filter { bridge(it) != null }
        // views(..., true) has already skipped views that are not VISIBLE or sit in such a
        // container; getGlobalVisibleRect then prefers one with some part on screen.
        pages.firstOrNull { it.getGlobalVisibleRect(Rect()) } ?: pages.firstOrNull()
    }.firstOrNull()

    /** The bridge object the app registered in the page, with its name. */
    private fun bridge(webView: WebView): Pair<String, Any>? = listOf("Android", "android_interface")
        .firstNotNullOfOrNull { name -> shadowOf(webView).getJavascriptInterface(name)?.let { name to it } }

    /**
     * A thread named JavaBridge runs the call; until it ends the main looper is pumped, with a
     * wait of at most 10 ms between rounds.
     */
    private fun onBridgeThread(call: () -> Unit) {
        val bridgeThread = thread(name = "JavaBridge") { call() }
        while (bridgeThread.isAlive) {
            runMainTasks()
            bridgeThread.join(10)
        }
    }

    // endregion

    // region The screen in front

    private fun idOf(name: String): Int =
        app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: app.resources.getIdentifier(name, "id", "android")

    /**
     * Unlike idOf, which gives 0, an unknown name fails the line with a HostError, which step
     * prints without marking a crash.
     */
    private fun id(name: String): Int = idOf(name).takeIf { it != 0 } ?: throw HostError("no id $name")

    /**
     * Only the latest dialog counts, and only while it is showing.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** A view of the dialog in front, else of the activity in front. */
    private fun view(name: String): View {
        val id = id(name)
        val dialog = shownDialog()
        // The shown dialog is searched first, then the front activity; with no activity left, !!
        // throws.
        return dialog?.window?.decorView?.findViewById(id) ?: front!!.findViewById(id)
            ?: throw HostError("no view $name on the screen")
    }

    /** The shown view whose text it is, in the dialog in front, else in the activity in front. */
    private fun viewWithText(text: String): View =
        listOfNotNull(shownDialog()?.window?.decorView, front!!.window.decorView).asSequence()
            .flatMap { views(it, true) }
            .firstOrNull { it is TextView && it.text.toString() == text } ?: throw HostError("no id or text $text on the screen")

    /** A tap on a row of the list, or of the first list inside the view. */
    private fun tapRow(view: View, position: Int) {
        // Hidden lists count too, and so does the view itself when it is a list.
        val list = views(view).firstOrNull { it is RecyclerView || it is ListView } ?: throw HostError("no list")
        // A RecyclerView row needs a bound view holder at that adapter position; a ListView child
        // index is the position minus the first visible one, e.g. position 12 with 10 first
        // visible is child 2. Rows off screen are not found.
        val row = (if (list is RecyclerView) list.findViewHolderForAdapterPosition(position)?.itemView
            else (list as ListView).getChildAt(position - list.firstVisiblePosition)) ?: throw HostError("no row $position")
        // Row coordinates are relative to the list, so the touch goes to the list itself at the
        // row's centre.
        touch(list::dispatchTouchEvent, row.left + row.width / 2f, row.top + row.height / 2f)
    }

    private fun seek(bar: SeekBar, progress: Int) {
        // The track is the width inside the padding, and progress maps linearly onto it: width
        // 300, padding 15 on each side, max 100 and progress 40 give x = 15 + 270 × 0.4 = 123.
        val width = bar.width - bar.paddingLeft - bar.paddingRight
        touch(bar::dispatchTouchEvent, bar.paddingLeft + width * progress / bar.max.toFloat(), bar.height / 2f)
    }

    /** A touch on the window at that point of the view: it reaches whatever lies there. */
    private fun tap(view: View, x: Float, y: Float) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // The touch goes to the shown dialog when the view is in its window, else to the front
        // activity, each taking coordinates in its own window.
        val dialog = shownDialog()?.takeIf { view.rootView === it.window?.decorView }
        touch(dialog?.let { it::dispatchTouchEvent } ?: front!!::dispatchTouchEvent, at[0] + view.width * x, at[1] + view.height * y)
    }

    /** The text typed into the field, or the first field inside the view, then the keyboard's action key. */
    private fun type(view: View, text: String) {
        val field = views(view).filterIsInstance<EditText>().firstOrNull() ?: throw HostError("no text field")
        field.requestFocus()
        val editor = EditorInfo()
        // Creating the input connection fills the editor info with the field's IME options; their
        // action bits are the key sent, e.g. IME_ACTION_SEARCH for a search field.
        val connection = field.onCreateInputConnection(editor)
        // The text replaces the content in one go; no key events are sent.
        field.setText(text)
        connection.performEditorAction(editor.imeOptions and EditorInfo.IME_MASK_ACTION)
    }

    /** A finger put down and lifted at the point. */
    private fun touch(dispatch: (MotionEvent) -> Boolean, x: Float, y: Float) {
        // The up is stamped 50 ms after the down but sent at once, with no clock moving in
        // between.
        val time = SystemClock.uptimeMillis()
        dispatch(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatch(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun screenshot(file: File) {
        val view = front!!.window.decorView
        // At least 1×1, as a bitmap cannot have a zero side; a view not yet laid out yields a 1×1
        // image.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file (${bitmap.width}x${bitmap.height})")
    }

    /**
     * Lazy, depth first, parent before children; with visibleOnly, a view that is not VISIBLE is
     * skipped along with its children.
     */
    private fun views(view: View, visibleOnly: Boolean = false): Sequence<View> = sequence {
        if (visibleOnly && view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { yieldAll(views(view.getChildAt(it), visibleOnly)) }
    }

    /**
     * One entry per visible WebView, with its last loaded URL, and per TextView with text or, for
     * a field, an error. Each is named by its id's entry name, else web or text, and any error and
     * checked state are appended. Entries are joined by | in tree order.
     */
    private fun texts(root: View): String = views(root, true).mapNotNull { view ->
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when {
            view is WebView -> "${name ?: "web"}: ${shadowOf(view).lastLoadedUrl}"
            view is TextView && (view.text.isNotEmpty() || (view as? EditText)?.error != null) ->
                "${name ?: "text"}: \"${view.text}\"" + ((view as? EditText)?.error?.let { " (error: $it)" } ?: "") +
                    (if ((view as? CompoundButton)?.isChecked == true) " (checked)" else "")
            else -> null
        }
    }.joinToString(" | ")

    /**
     * Keys are sorted for stable output and arrays printed by content, e.g. " {id=7, tags=[a,
     * b]}"; no extras give an empty string.
     */
    private fun extras(extras: Bundle?): String =
        extras?.keySet()?.sorted()?.joinToString(", ", " {", "}") { "$it=${extras.get(it).let { value -> if (value is Array<*>) value.contentToString() else value }}" } ?: ""

    // endregion

    // region Android's part: activities, main looper, background work

    private fun step(title: String, action: () -> Unit) {
        // Every step prints its title, acts, settles and reports; a HostError is only printed, any
        // other throwable marks the app as crashed, and the report runs in all cases.
        println("> $title")
        try {
            action()
            settle(untilSent = title.startsWith("&"))
        } catch (e: HostError) {
            println("host: ${e.message}")
        } catch (e: Throwable) {
            crash(e)
        }
        report()
    }

    private fun crash(e: Throwable) {
        println("the app crashed: $e")
        crashed = true
    }

    private fun report() {
        // The front activity is named with its intent's extras.
        front?.let { println("front: ${it.javaClass.name}${extras(it.intent.extras)}") } ?: println("front: no activity")
        // Only dialogs shown since the last report are printed, using the kept count of those
        // already printed.
        ShadowDialog.getShownDialogs().drop(seenDialogs).forEach { dialog: Dialog ->
            println("dialog: ${texts(dialog.window!!.decorView)}")
        }
        seenDialogs = ShadowDialog.getShownDialogs().size
        front?.let { println("screen: ${texts(it.window.decorView)}") }
    }

    /** An activity the app started comes to the front, or the intent leaves the app. */
    private fun bringToFront(intent: Intent) {
        // The target is the intent's component or the activity it resolves to; one outside this
        // app's package is not hosted, only printed.
        val component = (intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) })?.takeIf { it.packageName == app.packageName }
        if (component == null) {
            println("intent outside the app: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}${extras(intent.extras)}")
            return
        }
        // CLEAR_TASK tears down every hosted activity, top first; otherwise the current front
        // activity loses focus, pauses and stops before the new one is created.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.asReversed().forEach { it.pause().stop().destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.windowFocusChanged(false)?.pause()?.stop()
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).create()
        // Load reporting is armed right after create, before start, so a URL loaded in onCreate
        // still gets its page callbacks.
        views(controller.get().window.decorView).filterIsInstance<WebView>().forEach(::reportPageLoads)
        stack.add(controller)
        // The activity in front has the window's focus, as on Android.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true)
    }

    /** Finished activities leave the stack; the one beneath comes back before they stop, as on Android. */
    private fun removeFinished() {
        // Top down: the finished activity pauses, the one beneath restarts, resumes and regains
        // focus, and only then is the finished one stopped and destroyed, in Android's order.
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val finished = stack.removeAt(stack.size - 1).pause()
            stack.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
            finished.stop().destroy()
        }
        // A finishing activity below the top is destroyed without pause or stop; destroy() returns
        // the controller, which is then removed.
        stack.filter { it.get().isFinishing }.forEach { stack.remove(it.destroy()) }
    }

    /** Runs the main looper's due tasks one at a time, printing each script sent to a page. */
    private fun runMainTasks() {
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            printScripts()
            // The shadow hands out each started intent only once.
            val started = shadowOf(app).nextStartedActivity
            // One step per round, in this order: bring in a started activity, drop finished ones,
            // else run one looper task. An activity started by a task is therefore created before
            // the next task runs, and the loop ends when nothing applies.
            when {
                started != null -> bringToFront(started)
                stack.any { it.get().isFinishing } -> removeFinished()
                !looper.isIdle -> looper.runOneTask()
                else -> break
            }
        }
    }

    /** The WebView reports its page loads, as a WebView engine does, also of a page asked for already. */
    private fun reportPageLoads(webView: WebView) {
        // add returns false for a WebView seen before, so each WebView is handled once.
        if (!loadingWebViews.add(webView)) return
        // The shadow's success callbacks run now; for a URL already loaded, the client's
        // onPageStarted and onPageFinished are posted and run on the main looper with whatever
        // client is set by then.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        shadowOf(webView).lastLoadedUrl?.let { url ->
            webView.post {
                shadowOf(webView).webViewClient?.run { onPageStarted(webView, url, null); onPageFinished(webView, url) }
            }
        }
    }

    private fun printScripts() {
        // Every WebView of every hosted activity is checked on each pass, so WebViews added after
        // creation also get their loads reported.
        stack.forEach { controller ->
            views(controller.get().window.decorView).filterIsInstance<WebView>().forEach { webView ->
                reportPageLoads(webView)
                val script = shadowOf(webView).lastEvaluatedJavascript
                // A script counts as new when the latest evaluated script differs by identity from
                // the last one seen, so a repeat sent as a new string is printed again.
                if (script != null && seenScripts[webView] !== script) {
                    println("js: $script")
                    sentScripts++
                }
                seenScripts[webView] = script
            }
        }
        // A toast with a view is printed through its texts, a plain one through ShadowToast's
        // latest text.
        val toasts = shadowOf(app).shownToasts
        toasts.drop(seenToasts).forEach { toast ->
            println("toast: ${toast.view?.let { texts(it) } ?: ShadowToast.getTextOfLatestToast()}")
        }
        seenToasts = toasts.size
    }

    /**
     * Until the app's background work has been over for a while, running the main looper's tasks
     * meanwhile; the looper's clock follows real time, so delayed tasks and animations run, and
     * recurring ones (a cursor's blink) do not hold the host up. [untilSent]: only
     * until the app sends the page a script.
     */
    private fun settle(untilSent: Boolean = false) {
        val sent = sentScripts
        var last = System.currentTimeMillis()
        var quietSince = last
        // A step settles for at most 60 s of real time.
        val end = last + SETTLE_MAX_MS
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            // The looper's clock moves by the real time since the last round, e.g. 12 ms if the
            // round took that long, so posted delays expire as they would on a device.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last))
            last = now
            runMainTasks()
            // backgroundBusy looks for a thread other than this one, not running host code, with a
            // frame in the app's packages, in AsyncTask or in an OkHttp async call. Each busy
            // round restarts the quiet time, so work ending at 2.0 s lets settle return on the
            // first round after 2.8 s.
            if (backgroundBusy()) quietSince = now
            else if (now - quietSince > QUIET_MS) return
            if (untilSent && sentScripts > sent) return
            // The sleep lets background threads run between rounds.
            Thread.sleep(10)
        }
    }

    /** A thread other than the host's runs the app's code, a call or a background task. */
    private fun backgroundBusy(): Boolean = Thread.getAllStackTraces().any { (thread, frames) ->
        thread != Thread.currentThread() && frames.none { it.className.startsWith(AppHost::class.java.name) } &&
            frames.any { frame ->
                APP_PACKAGES.any { frame.className.startsWith(it) } || frame.className.startsWith("okhttp3.internal.connection.RealCall\$AsyncCall")
            }
    }

    // endregion

    private class HostError(message: String) : Exception(message)

    companion object {
        /**
         * QUIET_MS is the quiet real time that ends a step; SETTLE_MAX_MS caps a step's length.
         */
        private const val QUIET_MS = 800L
        private const val SETTLE_MAX_MS = 60_000L
        /**
         * Class-name prefixes that mark a thread as running the app's code; AsyncTask is a class,
         * also matched by prefix.
         */
        private val APP_PACKAGES = listOf("com.elvavia.", "com.torvitec.", "com.pspdfkit.", "android.os.AsyncTask")

        /**
         * Android's part for the bonus kit's playback service: MediaBrowserCompat's bindService on
         * SoundController reaches the service, created here as the system creates a bound service;
         * its media session is served by [MediaSessionService]; the MediaPlayer learns a WAV
         * file's length from the file.
         */
        fun bindSoundController(app: Application) {
            // Each data source is taken as a file path; the duration in ms is frames × 1000 ÷
            // frame rate from the audio file's header, e.g. 88200 frames at 44100 Hz give 2000,
            // and the preparation delay is 0.
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val file = File(Uri.parse(ReflectionHelpers.getField<String>(source, "dataSource")).path!!)
                val format = AudioSystem.getAudioFileFormat(file)
                ShadowMediaPlayer.MediaInfo((format.frameLength * 1000L / format.format.frameRate).toInt(), 0)
            }
            // One service is created, and its binder for the browser-service interface is what
            // binding to SoundController returns.
            val service = Robolectric.buildService(SoundController::class.java).create().get()
            val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SoundController::class.java), binder)
        }

        /** The start command: runs the host under JUnit, Robolectric's runner being JUnit's. */
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnit runs host through the Robolectric runner named by @RunWith; each failure's
            // trace is printed, and the exit code is 0 only on success.
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println("host failure: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
