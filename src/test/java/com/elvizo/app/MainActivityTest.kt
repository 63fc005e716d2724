/*
 * Exercises MainActivity under Robolectric through its real views, shadows of system services and
 * its SharedPreferences file. Helpers build set-up activities, read and write private fields by
 * reflection and feed accelerometer events. launchMonitoring saves details, grants permissions,
 * adds a sensor and turns the switch on. It records each controller it creates, and @After pauses,
 * stops and destroys them so the check timer ends. awaitToast is shared with EmailServiceTest for
 * results posted from background threads.
 */
package com.elvizo.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

import java.net.ServerSocket
import java.util.Timer
import kotlin.concurrent.thread

/** Runs the main looper until a background thread's toast starting with [prefix] shows, or [millis] pass. */
internal fun awaitToast(prefix: String, millis: Long): String? {
    val deadline = System.currentTimeMillis() + millis
    // Loops until the latest toast starts with prefix or the deadline passes. On timeout it
    // returns whatever toast is latest, possibly null, so callers see the wrong text instead of
    // hanging.
    while (ShadowToast.getTextOfLatestToast()?.startsWith(prefix) != true && System.currentTimeMillis() < deadline) {
        // The sleep gives the worker thread time, and idling then runs the toast it posted to the
        // main looper.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each use opens the named file that the tests see MainActivity read and write.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("elvizo_config", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start, resume and visible, so dialogs and permission requests made
     * during launch have already happened.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    private fun MainActivity.sensorManager() = getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun MainActivity.notifications() =
        shadowOf(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The permissions that MainActivity asks for and needs for monitoring (SDK 35). */
    private val permissions = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Granting before launch lets the monitoring switch work; monitoringNeedsSavedDetails grants
     * too, so its refusal comes only from the missing details.
     */
    private fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private val monitoring = ArrayList<ActivityController<MainActivity>>()

    /** Stops the check timers that monitoring started. */
    @After
    fun destroyMonitoring() = monitoring.forEach { it.pause().stop().destroy() }

    /** Saved details, granted permissions and an accelerometer: the switch then starts monitoring. */
    private fun launchMonitoring(): MainActivity {
        // commit() writes at once, so the name and phone are saved before the switch looks for
        // details.
        prefs.edit().putString("user_name", "张三").putString("user_phone", "13812345678").commit()
        grantPermissions()
        val controller = launch().also { monitoring += it }
        val activity = controller.get()
        // Robolectric has no accelerometer by default, as
        // testSensorTellsWhetherAnAccelerometerExists shows, so one is added before the switch
        // turns on.
        shadowOf(activity.sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Setting isChecked fires the switch's change listener, as a tap would.
        activity.view<Switch>(R.id.swMonitoring).isChecked = true
        idle()
        return activity
    }

    private fun MainActivity.accelerate(x: Float, y: Float, z: Float) {
        val sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Delivers the reading to each registered listener, which after launchMonitoring includes
        // the activity.
        shadowOf(sensorManager()).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).setTimestamp(1).build()
        )
        idle()
    }

    /**
     * Fields are looked up by name at run time, so renaming lastActivityTime or checkTimer breaks
     * these tests only when they run.
     */
    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun MainActivity.lastActivityTime(): Long = field("lastActivityTime").getLong(this)

    private fun MainActivity.setLastActivityTime(time: Long) = field("lastActivityTime").setLong(this, time)

    /**
     * A dialog without an AppCompat title view maps to the string "null", not to a null entry.
     */
    private fun shownDialogTitles() = ShadowDialog.getShownDialogs()
        .map { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() }

    @Test
    fun launchOpensLayoutChannelsPermissionsAndWelcomeOnce() {
        val activity = launch().get()
        assertNotNull(activity.view<EditText>(R.id.etName))
        assertNotNull(activity.view<View>(R.id.layoutSettings))
        val channels = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertNotNull(channels.getNotificationChannel(MainActivity.CHANNEL_MONITOR))
        assertNotNull(channels.getNotificationChannel(MainActivity.CHANNEL_ALERT))
        // Both permissions must be asked for in one request, in this order.
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(permissions.toList(), requested)
        assertTrue(shownDialogTitles().contains("欢迎使用《活着吗》"))

        // Clearing the dialog list lets the second launch be checked alone. Its missing welcome
        // relies on the preferences kept from the first launch.
        ShadowDialog.reset()
        launch()
        assertFalse(shownDialogTitles().contains("欢迎使用《活着吗》"))
    }

    @Test
    fun saveDetailsChecksEachFieldThenSaves() {
        val activity = launch().get()
        val name = activity.view<EditText>(R.id.etName)
        val phone = activity.view<EditText>(R.id.etPhone)
        val email = activity.view<EditText>(R.id.etEmail)
        val save = activity.view<Button>(R.id.btnSave)

        // Each case fills all three fields, saves, and expects that toast with focus moved to the
        // field at fault.
        fun check(n: String, p: String, e: String, message: String, focused: EditText) {
            name.setText(n); phone.setText(p); email.setText(e)
            save.performClick()
            assertEquals(message, toast())
            assertTrue(focused.hasFocus())
        }
        check("", "13812345678", "", "请输入姓名", name)
        check("张三", "", "", "请输入手机号", phone)
        // A number starting with 12 is rejected as badly formed, while the 13 prefix used in the
        // other cases passes.
        check("张三", "12812345678", "", "手机号格式不正确", phone)
        // "a@b" has no domain suffix and fails the email check even though the email field may be
        // left empty.
        check("张三", "13812345678", "a@b", "邮箱格式不正确", email)
        // None of the failed saves wrote the name.
        assertNull(prefs.getString("user_name", null))

        name.setText("张三"); phone.setText("13812345678"); email.setText("zhang@example.com")
        save.performClick()
        assertEquals("个人信息保存成功！", toast())
        assertEquals("张三", prefs.getString("user_name", null))
        assertEquals("13812345678", prefs.getString("user_phone", null))
        assertEquals("zhang@example.com", prefs.getString("user_email", null))
    }

    @Test
    fun monitoringSwitchStartsAndStopsEverything() {
        val activity = launchMonitoring()
        val sensors = shadowOf(activity.sensorManager())
        // The activity itself is the registered sensor listener.
        assertTrue(sensors.hasListener(activity))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // nextStartedService and nextStoppedService each remove the entry they return, so each
        // reads the one start or stop.
        assertEquals(MonitorService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // 1001 is the ID MonitorService passes to startForeground.
        assertNotNull(activity.notifications().getNotification(1001))
        assertEquals("状态：监测中", activity.view<TextView>(R.id.tvStatus).text.toString())

        activity.view<Switch>(R.id.swMonitoring).isChecked = false
        idle()
        assertFalse(sensors.hasListener(activity))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(MonitorService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // Stopping the service also removes its foreground notification.
        assertNull(activity.notifications().getNotification(1001))
        assertEquals("状态：已停止", activity.view<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun monitoringNeedsSavedDetails() {
        grantPermissions()
        val activity = launch().get()
        val monitoring = activity.view<Switch>(R.id.swMonitoring)
        monitoring.isChecked = true
        assertEquals("请先保存个人信息", toast())
        // Without saved details the switch is turned back off and no service starts.
        assertFalse(monitoring.isChecked)
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun movementRecordsActivityButStillnessDoesNot() {
        val activity = launchMonitoring()
        val old = System.currentTimeMillis() - 5 * 60 * 60 * 1000L
        // Starts from a known old time so that any update shows as an increase.
        activity.setLastActivityTime(old)

        // A phone at rest reads only gravity, magnitude 9.81, and must not count as movement.
        activity.accelerate(0f, 0f, 9.81f)
        assertEquals(old, activity.lastActivityTime())

        // Here the magnitude is √(9+16+196) ≈ 14.87, about 5 above the rest reading, which must
        // count. The new time is also written to preferences.
        activity.accelerate(3f, 4f, 14f)
        assertTrue(activity.lastActivityTime() > old)
        assertEquals(activity.lastActivityTime(), prefs.getLong("last_activity_time", 0))
        val last = activity.view<TextView>(R.id.tvLastActivity)
        // A fresh time shows as 0 minutes ago in blue; after eight idle hours
        // inactivityPastThresholdRaisesAlert expects red.
        assertTrue(last.text.startsWith("最后活动：") && last.text.endsWith("(0分钟前)"))
        assertEquals(Color.parseColor("#2196F3"), last.currentTextColor)
    }

    @Test
    fun inactivityPastThresholdRaisesAlert() {
        val activity = launchMonitoring()
        // The check runs here, in place of the timer's minute tick.
        (field("checkTimer").get(activity) as Timer).cancel()
        // checkActivityStatus is private and takes no arguments, so it is invoked by reflection.
        val check = MainActivity::class.java.getDeclaredMethod("checkActivityStatus").apply { isAccessible = true }

        activity.setLastActivityTime(System.currentTimeMillis() - 7 * 60 * 60 * 1000L)
        // Seven hours idle must not post alert notification 2002.
        check.invoke(activity)
        assertNull(activity.notifications().getNotification(2002))

        activity.setLastActivityTime(System.currentTimeMillis() - 8 * 60 * 60 * 1000L)
        // Eight hours idle raises the alert on the alert channel, counts it once and stores a
        // time.
        check.invoke(activity)
        val alert = activity.notifications().getNotification(2002)
        assertEquals(MainActivity.CHANNEL_ALERT, alert.channelId)
        assertEquals(1, prefs.getInt("alert_count", 0))
        assertTrue(prefs.getLong("last_alert_time", 0) > 0)
        // Idling first runs any UI update posted by the check before the colour is read.
        idle()
        assertEquals(Color.RED, activity.view<TextView>(R.id.tvLastActivity).currentTextColor)
    }

    @Test
    fun testSensorTellsWhetherAnAccelerometerExists() {
        val activity = launch().get()
        val button = activity.view<Button>(R.id.btnTestSensor)
        button.performClick()
        // The same button gives the other answer once a sensor is added, without a relaunch.
        assertEquals("设备不支持加速度传感器", toast())
        shadowOf(activity.sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        button.performClick()
        assertEquals("加速度传感器正常，请摇晃手机测试", toast())
    }

    @Test
    fun testNetworkReportsTheFailure() {
        // A local proxy that refuses the tunnel: the request never leaves this machine.
        ServerSocket(0).use { proxy ->
            thread {
                // Answers the first connection with a 403 response, which the HTTPS client sees as
                // a refused proxy tunnel.
                proxy.accept().use { it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
            }
            // These JVM proxy properties are cleared in finally, so later tests in this process
            // connect directly.
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", proxy.localPort.toString())
            try {
                val activity = launch().get()
                activity.view<Button>(R.id.btnTestNetwork).performClick()
                // The result arrives from a background thread, so the main looper is pumped until
                // the toast appears.
                val failure = awaitToast("网络连接", 10_000)!!
                assertTrue(failure, failure.startsWith("网络连接失败: ") && failure.contains("403"))
            } finally {
                System.clearProperty("https.proxyHost")
                System.clearProperty("https.proxyPort")
            }
        }
    }

    @Test
    fun batterySwitchRequestsAndFollowsPowerManager() {
        val activity = launch().get()
        activity.view<Switch>(R.id.swBatteryOptimize).isChecked = true
        // Turning the switch on asks the system to exempt this package and waits for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:com.elvizo.app", request.intent.dataString)

        // RESULT_OK alone is not enough: PowerManager still reports the app as optimized, so the
        // switch flips back off.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(activity.view<Switch>(R.id.swBatteryOptimize).isChecked)
        assertEquals("电池优化未忽略", toast())

        activity.view<Switch>(R.id.swBatteryOptimize).isChecked = true
        val again = shadowOf(activity).nextStartedActivityForResult
        // Now the shadow reports the package as ignored, so the same result leaves the switch on.
        shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations("com.elvizo.app", true)
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertTrue(activity.view<Switch>(R.id.swBatteryOptimize).isChecked)
        assertEquals("电池优化已忽略", toast())

        activity.view<Button>(R.id.btnBatterySetting).performClick()
        // The settings button starts the same action without waiting for a result.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun autoStartGuideAndButtonOpenAppDetails() {
        val activity = launch().get()
        // auto_start defaults to on, so the launch shows the guide before the welcome dialog.
        val guide = ShadowDialog.getShownDialogs().first() as androidx.appcompat.app.AlertDialog
        assertEquals("开机自启动设置", shownDialogTitles().first())
        // Accepting the guide opens this app's details page in system settings.
        guide.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.elvizo.app", details.dataString)

        // The auto-start button opens the same details page directly.
        activity.view<Button>(R.id.btnAutoStartSetting).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun privacyAndAgreementOpenTheirPages() {
        val activity = launch().get()
        // Each button starts an ACTION_VIEW intent for its own page.
        activity.view<Button>(R.id.btnPrivacy).performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://x.app.example", privacy.dataString)
        activity.view<Button>(R.id.btnAgreement).performClick()
        assertEquals("https://y.app.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun settingsHeaderShowsAndHidesSettings() {
        val activity = launch().get()
        val found = ArrayList<View>()
        // findViewsWithText matches any view containing the text; single() then demands exactly
        // one TextView whose text is exactly the header.
        activity.window.decorView.findViewsWithText(found, "设置", View.FIND_VIEWS_WITH_TEXT)
        val header = found.single { (it as TextView).text == "设置" }
        val settings = activity.view<View>(R.id.layoutSettings)
        // Settings start hidden, and each header click toggles them.
        assertEquals(View.GONE, settings.visibility)
        header.performClick()
        assertEquals(View.VISIBLE, settings.visibility)
        header.performClick()
        assertEquals(View.GONE, settings.visibility)
    }

    @Test
    fun permissionResultToasts() {
        val activity = launch().get()
        // Called directly with code 100: one denial gives the partial-denial toast, and all grants
        // give the success toast.
        activity.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("部分权限被拒绝，可能影响功能使用", toast())
        activity.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("所有权限已获取", toast())
    }

    @Test
    fun valuesSavedOnPauseComeBackOnNextLaunch() {
        val first = launch()
        first.get().apply {
            view<EditText>(R.id.etName).setText("李四")
            view<EditText>(R.id.etPhone).setText("13912345678")
            view<EditText>(R.id.etEmail).setText("li@example.com")
            view<Switch>(R.id.swAutoStart).isChecked = false
        }
        // Pausing saves the typed fields, plus a threshold of 8 and a sensitivity of 1.5 that the
        // test never set.
        first.pause()
        assertEquals("李四", prefs.getString("user_name", null))
        assertEquals(8, prefs.getInt("alert_threshold", 0))
        assertEquals(1.5f, prefs.getFloat("sensitivity", 0f))

        // The next launch reads the saved values back into the fields and the auto-start switch.
        val next = launch().get()
        assertEquals("李四", next.view<EditText>(R.id.etName).text.toString())
        assertEquals("13912345678", next.view<EditText>(R.id.etPhone).text.toString())
        assertEquals("li@example.com", next.view<EditText>(R.id.etEmail).text.toString())
        assertFalse(next.view<Switch>(R.id.swAutoStart).isChecked)
    }
}
