package com.example.prizmwg

import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnQuickTileServiceTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun tapConnectsTheSavedTunnelOrExplainsWhy() {
        val service = Robolectric.buildService(VpnQuickTileService::class.java).create().get()
        service.onStartListening()
        assertEquals("Отключено", service.qsTile.subtitle)
        service.onClick()
        assertEquals("Нет сохранённой конфигурации — откройте приложение", ShadowToast.getTextOfLatestToast())

        TestSupport.saveTunnel("home")
        TestSupport.prefs().edit().putString(VpnController.ACTIVE_TUNNEL_KEY, "home").commit()
        // Without VPN consent the tile opens MainActivity through the system side of the tile.
        var opened: PendingIntent? = null
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(service,
            object : IQSService.Default() {
                override fun startActivity(token: IBinder?, intent: PendingIntent?) { opened = intent }
            })
        ShadowVpnService.setPrepareResult(Intent())
        service.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(opened).savedIntent.component!!.className)
        assertEquals(VpnController.State.DISCONNECTED, VpnController.state)

        ShadowVpnService.setPrepareResult(null)
        service.onClick()
        TestSupport.await { service.qsTile.label == "Подключено" }
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        service.onClick()
        TestSupport.await { service.qsTile.subtitle == "Отключено" }
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertEquals(VpnController.State.DISCONNECTED, VpnController.state)
    }
}
