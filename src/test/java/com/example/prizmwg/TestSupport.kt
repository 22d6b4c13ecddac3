package com.example.prizmwg

import android.content.Context
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** Helpers shared by the tests: VpnController is an object, so its state outlives a test. */
object TestSupport {
    const val KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
    const val CONF = "[Interface]\nPrivateKey = $KEY\nAddress = 10.0.0.2/32\nJc = 8\nJmin = 40\nJmax = 70\n\n" +
        "[Peer]\nPublicKey = $KEY\nAllowedIPs = 0.0.0.0/0\nEndpoint = 1.2.3.4:51820\n"

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Clears VpnController and the backend, and gives VPN consent (Robolectric starts without it). */
    fun reset() {
        ShadowVpnService.setPrepareResult(null)
        for ((field, value) in listOf("state" to VpnController.State.DISCONNECTED, "currentTunnelName" to null,
                "tunnel" to null, "killSwitchRetries" to 0, "userRequestedDisconnect" to false)) {
            VpnController::class.java.getDeclaredField(field).apply { isAccessible = true }.set(VpnController, value)
        }
        (VpnController::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(VpnController) as MutableSet<*>).clear()
        VpnBackendHolder.backend = null
        VpnBackendHolder.activeTunnel = null
    }

    fun saveTunnel(name: String, text: String = CONF): File =
        File(VpnController.tunnelsDir(context), "$name.conf").apply { writeText(text) }

    fun prefs() = context.getSharedPreferences(VpnController.PREFS_NAME, Context.MODE_PRIVATE)

    /** Runs the main looper until the condition holds; VpnController works on threads of its own. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached; state is ${VpnController.state}")
    }

    fun awaitState(state: VpnController.State) = await { VpnController.state == state }

    fun prepareConfigText(raw: String): String =
        VpnController::class.java.getDeclaredMethod("prepareConfigText", Context::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(VpnController, context, raw) as String
}
