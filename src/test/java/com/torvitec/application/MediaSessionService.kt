/*
 * A single manager binder turns each createSession call into a Session. That Session's session
 * binder and controller binder share its stored metadata, its playback state and its controller
 * callbacks. Every binder is a dynamic proxy made by binder, and it answers only the calls its
 * lambda names. ServedMediaSessionManager puts the manager binder into every MediaSessionManager
 * the test builds.
 */
package com.torvitec.application

import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IInterface
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's stand-in for Android's media session service, which Robolectric only fakes (its
 * sessions answer nothing): in the one process, a controller's transport call (play, seekTo...)
 * reaches the session's callback (onPlay, onSeekTo...) as the system passes it, and the session's
 * metadata and playback state reach the controllers that registered a callback. The shadows below,
 * named in robolectric.properties, put it in place.
 */
object MediaSessionService {
    /**
     * The package name is the first argument and the callback is the second. Each call makes a new
     * Session, which nothing here keeps except through the binders it hands out.
     */
    val manager = binder(ISessionManager::class.java) { method, args ->
        if (method.name == "createSession") Session(args[0] as String, args[1] as ISessionCallback).session else null
    }

    private class Session(val packageName: String, val callback: ISessionCallback) {
        var metadata: MediaMetadata? = null
        var state: PlaybackState? = null
        /**
         * The list is copy-on-write so that a callback which registers or unregisters while
         * forEach is notifying does not break that pass.
         */
        val controllers = CopyOnWriteArrayList<ISessionControllerCallback>()

        /**
         * The callback to add is the second argument, but the one to remove is the first. The
         * getters give null until the session has set a value.
         */
        val controller = binder(ISessionController::class.java) { method, args ->
            when (method.name) {
                "registerCallback" -> controllers.add(args[1] as ISessionControllerCallback)
                "unregisterCallback" -> controllers.remove(args[0])
                "getPackageName" -> packageName
                "getMetadata" -> metadata
                "getPlaybackState" -> state
                else -> transport(method, args)
            }
        }

        /**
         * Values are stored before the controllers are told, so a callback that reads them back
         * gets the new ones. destroySession only notifies; it keeps the list and the stored
         * values.
         */
        val session = binder(ISession::class.java) { method, args ->
            when (method.name) {
                "getController" -> controller
                "setMetadata" -> (args[0] as MediaMetadata?).let { metadata = it; controllers.forEach { c -> c.onMetadataChanged(it) } }
                "setPlaybackState" -> (args[0] as PlaybackState?).let { state = it; controllers.forEach { c -> c.onPlaybackStateChanged(it) } }
                "destroySession" -> controllers.forEach { it.onSessionDestroyed() }
                else -> null
            }
        }

        /** `play(package)` becomes `onPlay(package, pid, uid)`, `sendCommand` `onCommand`, and so on. */
        private fun transport(method: Method, args: Array<Any?>): Any? {
            // For example, play gives onPlay, sendCommand gives onCommand and seekTo gives
            // onSeekTo.
            val name = "on" + method.name.removePrefix("send").replaceFirstChar { it.uppercase() }
            // The callback's form adds this process's pid and uid after the first argument. So
            // play(package), with one argument, matches only a three-parameter onPlay. With no
            // match, target stays null and the call gets the default answer.
            val target = ISessionCallback::class.java.methods.find { it.name == name && it.parameterCount == args.size + 2 }
            return target?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.copyOfRange(1, args.size))
        }
    }

    /** A local binder serving [type] with [answer]; what it leaves unanswered gets the type's default. */
    private fun <T : IInterface> binder(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T {
        val binder = Binder()
        val service = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val arguments = args ?: emptyArray()
            // A proxy also routes Object's own methods here. Answering them by identity makes a
            // proxy equal only to itself.
            when (method.name) {
                "asBinder" -> binder
                "equals" -> self === arguments[0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                else -> answer(method, arguments) ?: when (method.returnType) {
                    // A proxy handler that returns null for a primitive return type makes the call
                    // throw, so unanswered primitive calls get zero or false instead.
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        })
        // After this, queryLocalInterface with the interface's name returns this proxy, so an AIDL
        // asInterface on asBinder() gets the proxy back directly.
        binder.attachInterface(service, type.name)
        return service
    }
}

/** MediaSessionManager on [MediaSessionService], where Robolectric's own shadow serves a session that answers nothing. */
@Implements(MediaSessionManager::class)
class ServedMediaSessionManager : ShadowMediaSessionManager() {
    @RealObject
    private lateinit var manager: MediaSessionManager

    @Implementation
    override fun __constructor__(context: Context) {
        super.__constructor__(context)
        // The field is set after the parent shadow's constructor has run, so every manager in the
        // test shares the one MediaSessionService.
        ReflectionHelpers.setField(manager, "mService", MediaSessionService.manager)
    }
}

/** MediaController as Android has it, talking to its session's binder: Robolectric's own shadow keeps a controller's callbacks and metadata to itself. */
@Implements(MediaController::class)
class SessionMediaController
