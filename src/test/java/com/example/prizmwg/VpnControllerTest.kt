package com.example.prizmwg

import android.app.Application
import com.example.prizmwg.TestSupport.CONF
import com.example.prizmwg.TestSupport.awaitState
import com.example.prizmwg.TestSupport.context
import com.example.prizmwg.TestSupport.prefs
import com.example.prizmwg.TestSupport.prepareConfigText
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.BufferedReader
import java.io.StringReader

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    private val app get() = shadowOf(context as Application)

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun connectDisconnectAndReconnect() {
        TestSupport.saveTunnel("home")
        VpnController.connect(context, "home")
        awaitState(VpnController.State.CONNECTED)
        TestSupport.await { app.peekNextStartedService() != null }
        val started = app.nextStartedService
        assertEquals(VpnStatusService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(VpnStatusService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertTrue(shadowOf(notification).contentText.contains("home"))

        val first = VpnBackendHolder.activeTunnel
        VpnController.reconnect(context)
        TestSupport.await {
            VpnBackendHolder.activeTunnel.let { it != null && it !== first } && VpnController.state == VpnController.State.CONNECTED
        }
        assertEquals("home", VpnBackendHolder.activeTunnel!!.name)
        TestSupport.await { app.nextStoppedService != null }

        VpnController.disconnect(context)
        awaitState(VpnController.State.DISCONNECTED)
        TestSupport.await { app.nextStoppedService?.component?.className == VpnStatusService::class.java.name }
        assertFalse(VpnBackendHolder.isTunnelUp)
    }

    @Test
    fun missingConfigEndsInError() {
        var reported: String? = null
        VpnController.register(object : VpnController.Listener {
            override fun onVpnStateChanged(state: VpnController.State, tunnelName: String?, error: String?) {
                if (error != null) reported = error
            }
        })
        VpnController.connect(context, "absent")
        awaitState(VpnController.State.ERROR)
        assertTrue(reported!!.startsWith("Не удалось подключиться"))
    }

    @Test
    fun killSwitchReconnectsOnlyAfterUnexpectedDrop() {
        prefs().edit().putBoolean(VpnController.KILL_SWITCH_KEY, true).apply()
        TestSupport.saveTunnel("home")
        VpnController.connect(context, "home")
        awaitState(VpnController.State.CONNECTED)
        val dropped = VpnBackendHolder.activeTunnel!!
        dropped.onStateChange(Tunnel.State.DOWN)
        TestSupport.await {
            VpnController.state == VpnController.State.CONNECTED && VpnBackendHolder.activeTunnel !== dropped
        }
        assertEquals("Соединение потеряно — переподключение (1/3)", ShadowToast.getTextOfLatestToast())
        // After MAX_KILL_SWITCH_RETRIES retries in a row a drop is not retried.
        VpnController::class.java.getDeclaredField("killSwitchRetries").apply { isAccessible = true }.setInt(VpnController, 3)
        VpnBackendHolder.activeTunnel!!.onStateChange(Tunnel.State.DOWN)
        assertEquals(VpnController.State.DISCONNECTED, VpnController.state)

        VpnController.connect(context, "home")
        awaitState(VpnController.State.CONNECTED)
        VpnController.disconnect(context)
        awaitState(VpnController.State.DISCONNECTED)
        Thread.sleep(200)
        assertEquals(VpnController.State.DISCONNECTED, VpnController.state)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun configRulesAndParser() {
        val editor = prefs().edit()
        // AmneziaWG mode keeps the text as it is; an IPv4 Endpoint is left alone.
        assertEquals(CONF, prepareConfigText(CONF))

        editor.putString(VpnController.PROTOCOL_KEY, VpnController.PROTOCOL_WG).commit()
        assertFalse(Regex("(?im)^(jc|jmin|jmax)").containsMatchIn(prepareConfigText(CONF)))

        editor.putString(VpnController.PROTOCOL_KEY, VpnController.PROTOCOL_AWG).putBoolean(VpnController.TURBO_KEY, true).commit()
        assertTrue(Regex("Jc += 3\nJmin += 1\nJmax += 2\n").containsMatchIn(prepareConfigText(CONF)))

        editor.putBoolean(VpnController.TURBO_KEY, false).putInt(VpnController.MTU_KEY, 1280).commit()
        assertTrue(prepareConfigText(CONF).startsWith("[Interface]\nMTU = 1280\n"))
        assertTrue(prepareConfigText(CONF.replace("Jc = 8", "MTU = 1420")).contains("\nMTU = 1280\n"))
        editor.putInt(VpnController.MTU_KEY, 100).commit()
        assertEquals(CONF, prepareConfigText(CONF))

        editor.putStringSet(VpnController.SPLIT_EXCLUDE_KEY, setOf("a.b")).commit()
        assertTrue(prepareConfigText(CONF).startsWith("[Interface]\nExcludedApplications = a.b\n"))
        val included = CONF.replace("Jc = 8", "IncludedApplications = c.d")
        assertEquals(included, prepareConfigText(included))
        editor.remove(VpnController.SPLIT_EXCLUDE_KEY).commit()

        assertTrue(prepareConfigText(CONF.replace("1.2.3.4:", "localhost:")).contains("\nEndpoint = 127.0.0.1:51820\n"))
        assertTrue(prepareConfigText(CONF.replace("1.2.3.4:", "v6.test:")).contains("\nEndpoint = [0:0:0:0:0:0:0:1]:51820\n"))

        for (bad in listOf(CONF.replace("Jc = 8", "Jc 8"), CONF.replace("PrivateKey = ${TestSupport.KEY}\n", ""))) {
            assertTrue(runCatching { Config.parse(BufferedReader(StringReader(bad))) }.isFailure)
        }
    }
}
