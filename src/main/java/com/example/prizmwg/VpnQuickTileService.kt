/*
 * Exposes VpnController as a Quick Settings tile. While the tile is listening it registers with
 * the controller and redraws on every state change. A click disconnects when connected or
 * connecting; otherwise it reconnects the last saved tunnel, or first sends the user to
 * MainActivity when VPN permission is missing. The saved tunnel name comes from the same
 * SharedPreferences file the controller reads.
 */
package com.example.prizmwg

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

class VpnQuickTileService : TileService() {

    private val listener = object : VpnController.Listener {
        override fun onVpnStateChanged(state: VpnController.State, tunnelName: String?, error: String?) {
            // Redraws from VpnController.state rather than from the passed arguments, which hold
            // the same value once setState has run.
            updateTile()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // Registering here and unregistering in onStopListening limits redraws to the period when
        // the tile is shown.
        VpnController.register(listener)
        updateTile()
    }

    override fun onStopListening() {
        VpnController.unregister(listener)
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        when (VpnController.state) {
            // Clicking while CONNECTING also disconnects, and the disconnect call is ignored when
            // no tunnel exists yet.
            VpnController.State.CONNECTED, VpnController.State.CONNECTING -> {
                VpnController.disconnect(applicationContext)
            }
            else -> {
                val prefs = getSharedPreferences(VpnController.PREFS_NAME, MODE_PRIVATE)
                val lastConfig = prefs.getString(VpnController.ACTIVE_TUNNEL_KEY, null)
                // With no saved tunnel name, the tile cannot pick a configuration and only shows a
                // hint.
                if (lastConfig == null) {
                    toast("Нет сохранённой конфигурации — откройте приложение")
                    return
                }
                // A non-null prepare intent means VPN consent is still missing; the tile cannot
                // show that dialog itself, so it opens MainActivity instead.
                if (VpnService.prepare(this) != null) {
                    toast("Выдайте разрешение VPN в приложении")
                    // From Android 14 startActivityAndCollapse takes a PendingIntent; older
                    // releases use the deprecated Intent overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val pi = PendingIntent.getActivity(
                            this, 0,
                            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            PendingIntent.FLAG_IMMUTABLE
                        )
                        startActivityAndCollapse(pi)
                    } else {
                        @Suppress("DEPRECATION")
                        startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    }
                    return
                }
                VpnController.connect(applicationContext, lastConfig)
            }
        }
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        // Only CONNECTED shows the tile as active, so CONNECTING and ERROR both appear inactive;
        // label and subtitle are set only from API 29, where subtitle exists.
        tile.state = if (VpnController.state == VpnController.State.CONNECTED) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (VpnController.state) {
                VpnController.State.CONNECTED -> { tile.label = "Подключено"; tile.subtitle = "PRIZM WG" }
                VpnController.State.CONNECTING -> { tile.label = "Подключение…"; tile.subtitle = "PRIZM WG" }
                else -> { tile.label = "PRIZM VPN"; tile.subtitle = "Отключено" }
            }
        }
        tile.updateTile()
    }

    private fun toast(text: String) = Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
}
