/*
 * Drives a single tunnel's lifecycle and publishes its state. connect reads a stored .conf file,
 * rewrites it in prepareConfigText according to SharedPreferences, parses it and asks the
 * VpnBackendHolder backend to bring the tunnel UP on a worker thread. The backend reports each
 * transition through the callback given to WireGuardTunnel, and onTunnelStateChanged maps it into
 * State, starts or stops VpnStatusService and may reconnect automatically. Every change passes
 * through setState, which mirrors the CONNECTED flag into VpnBackendHolder and notifies the
 * registered listeners. The state, tunnel, disconnect flag and retry counter are shared between
 * callers, worker threads and backend callbacks.
 */
package com.example.prizmwg

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Управляет подключением туннеля через VpnBackendHolder и готовит текст
 * конфигурации (протокол, turbo, MTU, исключённые приложения, Endpoint) перед запуском.
 */
object VpnController {

    /**
     * Receives every state change with the current tunnel name; the error text is null except for
     * the ERROR transitions raised when connect or disconnect fails.
     */
    interface Listener {
        fun onVpnStateChanged(state: State, tunnelName: String?, error: String?)
    }

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * Caps automatic reconnects after unexpected drops; the counter is reset only when a tunnel
     * reports UP.
     */
    private const val MAX_KILL_SWITCH_RETRIES = 3
    /**
     * Copy-on-write lets setState iterate while listeners register or unregister from other
     * threads, and adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Posts the reconnect Toast to the main looper whatever thread delivered the tunnel callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var state: State = State.DISCONNECTED
        private set

    @Volatile var currentTunnelName: String? = null
        private set

    /**
     * Set by disconnect and reconnect so that the following DOWN is not taken as a drop; each
     * connect clears it again.
     */
    @Volatile private var userRequestedDisconnect = false
    private var killSwitchRetries = 0
    /**
     * Last tunnel handed to the backend; disconnect and reconnect bring this instance DOWN, and it
     * is not cleared when the tunnel goes down.
     */
    private var tunnel: WireGuardTunnel? = null

    fun register(listener: Listener) { listeners.add(listener) }
    fun unregister(listener: Listener) { listeners.remove(listener) }

    fun connect(context: Context, name: String) {
        // Calls made while CONNECTING are ignored; disconnect also uses CONNECTING during
        // teardown, so connect is refused until the DOWN report arrives.
        if (state == State.CONNECTING) return
        userRequestedDisconnect = false
        currentTunnelName = name
        setState(State.CONNECTING)

        // The worker thread and the tunnel callback capture only the application context, so a
        // passed Activity is not held after this call.
        val appContext = context.applicationContext
        Thread {
            try {
                // Reads filesDir/tunnels/<name>.conf; a missing file or a parse failure is caught
                // below and becomes ERROR.
                val confFile = File(tunnelsDir(appContext), "$name.conf")
                val raw = confFile.readText(Charsets.UTF_8)
                val rawPrepared = prepareConfigText(appContext, raw)
                val config = Config.parse(BufferedReader(StringReader(rawPrepared)))

                // Every backend state report for this tunnel is routed into onTunnelStateChanged
                // with the name captured here.
                val t = WireGuardTunnel(name) { newState ->
                    onTunnelStateChanged(appContext, name, newState)
                }
                tunnel = t
                VpnBackendHolder.activeTunnel = t
                val backend = VpnBackendHolder.obtainBackend(appContext)
                // CONNECTED is not set here; it comes only when the callback reports UP.
                backend.setState(t, Tunnel.State.UP, config)
            } catch (t: Throwable) {
                // Any throwable from reading, rewriting, parsing or the backend ends in ERROR with
                // its message, or its class name when there is none.
                setState(State.ERROR, "Не удалось подключиться: " + (t.message ?: t.javaClass.simpleName))
            }
        }.start()
    }

    fun disconnect(context: Context) {
        // With no tunnel ever started, it only reports DISCONNECTED and never touches the backend.
        val t = tunnel ?: run { setState(State.DISCONNECTED); return }
        userRequestedDisconnect = true
        // CONNECTING doubles as the in-progress state while the tunnel goes down; the DOWN
        // callback then sets DISCONNECTED.
        if (state != State.CONNECTING) setState(State.CONNECTING)

        val appContext = context.applicationContext
        Thread {
            try {
                VpnBackendHolder.obtainBackend(appContext).setState(t, Tunnel.State.DOWN, null)
            } catch (e: Throwable) {
                setState(State.ERROR, "Ошибка отключения: " + (e.message ?: e.javaClass.simpleName))
            }
        }.start()
    }

    fun reconnect(context: Context) {
        // Uses the in-memory tunnel name, falling back to the last saved one; with neither,
        // nothing happens.
        val name = currentTunnelName
            ?: prefs(context).getString(ACTIVE_TUNNEL_KEY, null)
            ?: return
        val appContext = context.applicationContext
        Thread {
            // Marking this teardown as requested keeps onTunnelStateChanged from treating it as a
            // drop and starting a kill-switch retry.
            userRequestedDisconnect = true
            val t = tunnel
            if (t != null) {
                // A failing DOWN call is ignored so the connect below still runs.
                runCatching {
                    VpnBackendHolder.obtainBackend(appContext).setState(t, Tunnel.State.DOWN, null)
                }
            }
            connect(appContext, name)
        }.start()
    }

    private fun onTunnelStateChanged(context: Context, name: String, newState: Tunnel.State) {
        if (newState == Tunnel.State.UP) {
            killSwitchRetries = 0
            setState(State.CONNECTED)
            startStatusService(context, name)
        } else {
            VpnBackendHolder.activeTunnel = null
            // Read before setState overwrites it: only a drop from CONNECTED that the user did not
            // request counts as unexpected.
            val wasConnected = state == State.CONNECTED
            val unexpected = wasConnected && !userRequestedDisconnect
            setState(State.DISCONNECTED)
            stopStatusService(context)

            // Example: kill switch on and two retries used, so attempt becomes 3, the Toast shows
            // 3/3 and connect runs; the next drop fails the 3 < 3 check and the tunnel stays
            // DISCONNECTED.
            if (unexpected &&
                prefs(context).getBoolean(KILL_SWITCH_KEY, false) &&
                currentTunnelName != null && killSwitchRetries < MAX_KILL_SWITCH_RETRIES
            ) {
                val attempt = ++killSwitchRetries
                mainHandler.post {
                    Toast.makeText(context,
                        "Соединение потеряно — переподключение ($attempt/$MAX_KILL_SWITCH_RETRIES)",
                        Toast.LENGTH_SHORT).show()
                }
                connect(context, currentTunnelName!!)
            }
        }
    }

    /**
     * Sole writer of state; listeners run synchronously on the caller's thread, which can be a
     * worker thread from connect or disconnect.
     */
    private fun setState(newState: State, error: String? = null) {
        state = newState
        // Tell the backend holder whether the tunnel is up
        VpnBackendHolder.isTunnelUp = newState == State.CONNECTED
        for (l in listeners) l.onVpnStateChanged(newState, currentTunnelName, error)
    }

    // ── Config building ──

    private fun prepareConfigText(context: Context, raw: String): String {
        // Rewrites run in a fixed order: protocol key stripping, turbo values, MTU, excluded apps,
        // endpoint resolution. The turbo and excluded-app edits are kept only if Config.parse
        // accepts them, and a failure inside the MTU or endpoint step leaves the text unchanged.
        var text = raw
        val cfgProtocol = prefs(context).getString(PROTOCOL_KEY, PROTOCOL_AWG)
        if (cfgProtocol == PROTOCOL_WG) {
            // In WG mode, every line whose key before '=' matches one of these keys
            // case-insensitively is dropped, whatever section it sits in.
            val amneziaKeys = setOf("jc","jmin","jmax","s1","s2","h1","h2","h3","h4")
            text = text.lineSequence()
                .filterNot { line -> line.substringBefore('=').trim().lowercase(Locale.getDefault()) in amneziaKeys }
                .joinToString("\n")
        }
        if (prefs(context).getBoolean(TURBO_KEY, false)) {
            val turboValues = mapOf("jc" to "3", "jmin" to "1", "jmax" to "2")
            // Only lines whose key is one of the three mapped keys get a new value, and the
            // original key text is kept, so 'Jc = 8' becomes 'Jc  = 3'; missing keys are not
            // added.
            val turboRaw = text.lineSequence().map { line ->
                val k = line.substringBefore('=').trim().lowercase(Locale.getDefault())
                if (turboValues.containsKey(k)) "${line.substringBefore('=')} = ${turboValues[k]}" else line
            }.joinToString("\n")
            try { // только если результат валиден
                Config.parse(BufferedReader(StringReader(turboRaw)))
                text = turboRaw
            } catch (_: Exception) {}
        }

        // MTU override
        runCatching {
            // The default 0 fails the range check, so without an override this step does nothing;
            // values outside 576..65535 are ignored too.
            val mtu = prefs(context).getInt(MTU_KEY, 0)
            if (mtu in 576..65535) {
                // Multiline and case-insensitive, so every MTU line is replaced; with none, 'MTU =
                // <mtu>' is inserted after each [Interface] header.
                val mtuRe = Regex("(?im)^\\s*MTU\\s*=.*$")
                text = if (mtuRe.containsMatchIn(text)) {
                    mtuRe.replace(text) { "MTU = $mtu" }
                } else {
                    text.lineSequence().flatMap { line ->
                        if (line.trim().equals("[Interface]", true)) sequenceOf(line, "MTU = $mtu")
                        else sequenceOf(line)
                    }.joinToString("\n")
                }
            }
        }

        // Split-tunnel: исключить выбранные приложения через ExcludedApplications
        val excluded = prefs(context).getStringSet(SPLIT_EXCLUDE_KEY, emptySet()) ?: emptySet()
        // Package names are joined with commas into one line inserted after each [Interface]
        // header, even if the file already has such a line; the result is kept only if it still
        // parses.
        if (excluded.isNotEmpty()) {
            val line = "ExcludedApplications = " + excluded.joinToString(",")
            val withExcluded = text.lineSequence().flatMap { ln ->
                if (ln.trim().equals("[Interface]", true)) sequenceOf(ln, line) else sequenceOf(ln)
            }.joinToString("\n")
            try {
                Config.parse(BufferedReader(StringReader(withExcluded)))
                text = withExcluded
            } catch (_: Exception) {}
        }

        // Resolve domain Endpoint → IP
        runCatching {
            // Only the first Endpoint line is matched, and the host part ends at the first ':' or
            // whitespace.
            val endpointRe = Regex("(?im)^\\s*Endpoint\\s*=\\s*([^:\\s]+):(\\d+)")
            val m = endpointRe.find(text) ?: return@runCatching
            val host = m.groupValues[1]
            val port = m.groupValues[2]
            // Dotted IPv4 literals stay as written; any other host is resolved through DNS on
            // connect's worker thread.
            if (host.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+"))) return@runCatching
            // An IPv6 address is bracketed, so the port after it still parses.
            val addr = InetAddress.getByName(host).let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress } ?: return@runCatching
            // Example: 'Endpoint = myhost:51820' becomes 'Endpoint = <resolved address>:51820'; a
            // lookup failure is swallowed by runCatching and leaves the line as it was.
            if (addr.isNotBlank()) text = text.replaceRange(m.range, "Endpoint = $addr:$port")
        }
        return text
    }

    fun tunnelsDir(context: Context): File {
        // Creates filesDir/tunnels on first use so that callers can read or write .conf files in
        // it directly.
        val d = File(context.filesDir, "tunnels")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun startStatusService(context: Context, tunnelName: String) {
        val svc = Intent(context, VpnStatusService::class.java)
            .putExtra("extra_tunnel_name", tunnelName)
        // The tunnel name travels as 'extra_tunnel_name'; a failure to start the service is
        // ignored so the UP transition still completes.
        runCatching { context.startForegroundService(svc) }
    }

    private fun stopStatusService(context: Context) {
        context.stopService(Intent(context, VpnStatusService::class.java))
    }

    // ── Shared preference keys ──
    const val PROTOCOL_AWG = "awg"
    const val PROTOCOL_WG = "wg"
    /**
     * The tile service opens this same private preferences file to read the last active tunnel
     * name.
     */
    const val PREFS_NAME = "prizmwg_prefs"
    const val ACTIVE_TUNNEL_KEY = "active_tunnel_name"
    const val NOTIF_SPEED_KEY = "show_notification_speed"
    const val HAPTIC_KEY = "haptic_feedback_enabled"
    const val AUTO_CONNECT_KEY = "auto_connect_enabled"
    const val AUTO_CONNECT_ON_SELECT_KEY = "auto_connect_on_select"
    const val KILL_SWITCH_KEY = "kill_switch_enabled"
    const val MTU_KEY = "mtu_override"
    const val WARP_PORT_KEY = "warp_endpoint_port"
    const val THEME_KEY = "theme_mode"
    const val SCHEME_KEY = "color_scheme"
    const val SCHEME_CUSTOM = "custom"
    const val PROTOCOL_KEY = "protocol_mode"
    const val TURBO_KEY = "turbo_mode"
    const val SPLIT_EXCLUDE_KEY = "split_tunnel_excluded_apps"
}
