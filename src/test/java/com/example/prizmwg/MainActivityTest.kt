package com.example.prizmwg

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.example.prizmwg.TestSupport.CONF
import com.example.prizmwg.TestSupport.prefs
import com.example.prizmwg.TestSupport.prepareConfigText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!

    private fun status() = view<TextView>(R.id.tvStatus).text.toString()

    private fun import(fileName: String, text: String) {
        view<View>(R.id.btnImport).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val file = File(temp.root, fileName).apply { writeText(text) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun positive(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun importPickAndDeleteTunnels() {
        val dir = VpnController.tunnelsDir(activity)
        import("broken.conf", "[Interface]\nPrivateKey = nope\n")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось импортировать"))
        assertFalse(File(dir, "broken.conf").exists())
        import("home.conf", CONF)
        assertEquals(CONF, File(dir, "home.conf").readText())
        val rows = view<LinearLayout>(R.id.tunnelsContainer)
        val row = rows.getChildAt(0) as TextView
        assertEquals(1, rows.childCount)
        assertEquals("home", row.text)

        row.performClick()
        assertEquals("home", prefs().getString(VpnController.ACTIVE_TUNNEL_KEY, null))
        assertEquals("home", view<TextView>(R.id.tvConfigName).text)

        row.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Удалить", (dialog.listView.adapter.getView(0, null, dialog.listView) as TextView).text)
        shadowOf(dialog).clickOnItem(0)
        assertEquals(0, rows.childCount)
        assertFalse(File(dir, "home.conf").exists())
        assertNull(prefs().getString(VpnController.ACTIVE_TUNNEL_KEY, null))
    }

    @Test
    fun connectButtonAsksConsentConnectsAndShowsSpeed() {
        val button = view<View>(R.id.btnConnectCircle)
        button.performClick()
        assertEquals("Сначала выберите туннель", ShadowToast.getTextOfLatestToast())

        TestSupport.saveTunnel("home")
        prefs().edit().putString(VpnController.ACTIVE_TUNNEL_KEY, "home").commit()
        val consent = Intent("consent")
        ShadowVpnService.setPrepareResult(consent)
        button.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, request.intent)
        assertEquals(VpnController.State.DISCONNECTED, VpnController.state)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        TestSupport.await { status() == "Подключено" }

        val ring = SpeedRingView::class.java.getDeclaredField("level").apply { isAccessible = true }
        val speed = view<SpeedRingView>(R.id.speedRing)
        ShadowTrafficStats.setTotalRxBytes(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 1024 * 1024)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2.0 МБ/с", view<TextView>(R.id.tvSpeed).text)
        assertEquals(0.2f, ring.getFloat(speed), 0.001f)

        button.performClick()
        TestSupport.await { status() == "Отключено" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.0f, ring.getFloat(speed), 0.0f)
    }

    @Test
    fun settingsAreSavedReadAtConnectAndReconnectWhileConnected() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((label, pkg) in listOf("beta" to "b.pkg", "alpha" to "a.pkg", "Charlie" to "c.pkg")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            })
        }
        prefs().edit().putStringSet(VpnController.SPLIT_EXCLUDE_KEY, setOf("c.pkg")).commit()
        view<Switch>(R.id.switchTurbo).performClick()
        view<Switch>(R.id.switchKillSwitch).performClick()
        view<View>(R.id.btnMtuSetting).performClick()
        val mtu = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(mtu).view as EditText).setText("1280")
        positive(mtu)
        view<View>(R.id.btnSplitTunneling).performClick()
        val split = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(Looper.getMainLooper()).idle()
        val labels = (0 until split.listView.adapter.count).map { split.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("alpha", "beta", "Charlie"), labels.filter { it in setOf("alpha", "beta", "Charlie") })
        assertTrue(split.listView.isItemChecked(labels.indexOf("Charlie")))
        split.listView.performItemClick(null, labels.indexOf("beta"), 0)
        positive(split)

        assertTrue(prefs().getBoolean(VpnController.KILL_SWITCH_KEY, false))
        val text = prepareConfigText(CONF)
        assertTrue(Regex("Jc += 3").containsMatchIn(text))
        assertTrue(text.contains("MTU = 1280\n"))
        assertTrue(text.contains(Regex("ExcludedApplications = (b.pkg,c.pkg|c.pkg,b.pkg)\n")))
        view<View>(R.id.chipProtoWg).performClick()
        assertFalse(prepareConfigText(CONF).contains("Jc"))

        TestSupport.saveTunnel("home")
        VpnController.connect(activity, "home")
        TestSupport.awaitState(VpnController.State.CONNECTED)
        val before = VpnBackendHolder.activeTunnel
        view<View>(R.id.btnMtuSetting).performClick()
        positive(ShadowAlertDialog.getLatestAlertDialog())
        TestSupport.await { VpnBackendHolder.activeTunnel.let { it != null && it !== before } }
        TestSupport.awaitState(VpnController.State.CONNECTED)
    }
}
