/*
 * Single activity that stores a name, phone and email and runs inactivity monitoring: it watches
 * the accelerometer and posts a high-importance notification when no movement has been seen for a
 * set number of whole hours. onCreate binds views and listeners, requests permissions, creates
 * notification channels and loads SharedPreferences, which hold both the form fields and the
 * monitoring state. While monitoring is on, onSensorChanged stamps lastActivityTime on each
 * movement above sensitivity, and a Timer checks once a minute how many hours have passed since
 * then. startMonitoring and stopMonitoring set up and tear down the sensor listener, wake lock,
 * MonitorService, timer and status notification together, and both persist state through
 * saveConfig.
 */
package com.elvizo.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The activity is its own SensorEventListener, so startMonitoring and stopMonitoring register and
 * unregister this, and onSensorChanged works directly on the activity's fields and preferences.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

    companion object {
        private const val TAG = "ElvizoApp"
        private const val VERSION = "1.0.0"
        private const val APP_NAME = "活着吗"

        /**
         * Channel IDs used by both createNotificationChannels and showNotification:
         * CHANNEL_MONITOR carries the status notice (id 1001) and CHANNEL_ALERT the inactivity
         * alarm (id 2002).
         */
        const val CHANNEL_MONITOR = "channel_monitor"
        const val CHANNEL_ALERT = "channel_alert"

        // 默认配置
        private const val DEFAULT_ALERT_HOURS = 8  // 默认8小时无活动报警
        private const val DEFAULT_SENSITIVITY = 1.5f

        // 请求码
        private const val REQUEST_PERMISSIONS = 100
        /**
         * Request codes matched in onRequestPermissionsResult and onActivityResult respectively.
         */
        private const val REQUEST_BATTERY_OPTIMIZATION = 101
    }

    // UI组件
    private lateinit var etName: EditText
    private lateinit var etPhone: EditText
    private lateinit var etEmail: EditText
    private lateinit var swMonitoring: Switch
    private lateinit var swAutoStart: Switch
    private lateinit var swBatteryOptimize: Switch
    private lateinit var tvStatus: TextView
    private lateinit var tvLastActivity: TextView
    private lateinit var btnSave: Button
    private lateinit var btnTestSensor: Button
    private lateinit var btnTestNetwork: Button
    private lateinit var btnTestEmail: Button
    private lateinit var btnAutoStartSetting: Button
    private lateinit var btnBatterySetting: Button
    private lateinit var btnPrivacy: Button
    private lateinit var btnAgreement: Button
    private lateinit var layoutSettings: LinearLayout

    // 系统服务
    private lateinit var sensorManager: SensorManager
    private lateinit var alarmManager: AlarmManager
    private lateinit var notificationManager: NotificationManager
    private lateinit var prefs: SharedPreferences

    // 监测状态
    private var isMonitoring = false
    /**
     * Epoch milliseconds of the last detected movement, with 0 meaning none. It is written by
     * onSensorChanged and startMonitoring, read on the Timer thread by checkActivityStatus, and
     * persisted under last_activity_time.
     */
    private var lastActivityTime: Long = 0
    /**
     * Alarm threshold in whole hours, restored from the alert_threshold preference in loadConfig.
     */
    private var alertThresholdHours: Int = DEFAULT_ALERT_HOURS
    /**
     * This value is in m/s², compared in onSensorChanged against how far the acceleration
     * magnitude is from gravity.
     */
    private var sensitivity: Float = DEFAULT_SENSITIVITY
    /**
     * Partial wake lock taken in startMonitoring with a ten-minute timeout and released in
     * stopMonitoring.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // 线程池
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler through which view updates and toasts from background threads are
     * posted.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    // 定时检查任务
    private var checkTimer: Timer? = null

    // 邮件服务
    private lateinit var emailService: EmailService

    /**
     * Order matters here. Views must be bound before initComponents attaches listeners to them.
     * loadConfig creates prefs and the sensor and alarm services, which checkFirstRun, the sensor
     * callback and onPause's saveConfig all use afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 初始化视图
        initViews()

        // 初始化组件
        initComponents()

        // 检查设备信息
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        Log.d(TAG, "设备信息: 厂商=$manufacturer, 品牌=$brand, 型号=$model, Android=$androidVersion")

        // 请求权限
        requestPermissions()

        // 创建通知渠道
        createNotificationChannels()

        // 加载配置
        loadConfig()

        // 首次运行提示
        checkFirstRun()

        // 初始化邮件服务
        emailService = EmailService()
    }

    /**
     * Redraws the status on each return to the foreground, so the minutes-since-activity text
     * catches up after time spent in the background.
     */
    override fun onResume() {
        super.onResume()
        // 刷新状态显示
        updateStatusDisplay()
    }

    /**
     * Persists the form fields as typed, without validation, together with the monitoring state
     * each time the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        // 保存配置
        saveConfig()
    }

    /**
     * stopMonitoring returns early if monitoring is off, so the timer is also cancelled separately
     * here; that way it stops in either case.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopMonitoring()
        checkTimer?.cancel()
        executor.shutdown()
    }

    /**
     * The magnitude of the three axes is compared with standard gravity (about 9.81 m/s²), so a
     * phone lying still gives a difference near 0. With sensitivity 1.5, a magnitude of 11.5 gives
     * 1.69 and counts as movement. Because abs is taken, a dip to 8.0 gives 1.81 and counts too.
     * Each qualifying event updates the time, schedules a redraw and writes preferences.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            // 计算总加速度与重力之差
            val acceleration = abs(sqrt((x * x + y * y + z * z).toDouble()) - SensorManager.GRAVITY_EARTH)

            // 与重力之差超过灵敏度阈值即视为活动
            if (acceleration > sensitivity) {
                lastActivityTime = System.currentTimeMillis()
                uiHandler.post { updateStatusDisplay() }
                // Writing on each movement keeps the stored time current, instead of relying only
                // on the values saved in onPause.
                prefs.edit().putLong("last_activity_time", lastActivityTime).apply()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // 传感器精度变化
    }

    /**
     * Binds every lateinit view field, so it must run before initComponents, loadConfig or
     * updateStatusDisplay touch them.
     */
    private fun initViews() {
        etName = findViewById(R.id.etName)
        etPhone = findViewById(R.id.etPhone)
        etEmail = findViewById(R.id.etEmail)
        swMonitoring = findViewById(R.id.swMonitoring)
        swAutoStart = findViewById(R.id.swAutoStart)
        swBatteryOptimize = findViewById(R.id.swBatteryOptimize)
        tvStatus = findViewById(R.id.tvStatus)
        tvLastActivity = findViewById(R.id.tvLastActivity)
        btnSave = findViewById(R.id.btnSave)
        btnTestSensor = findViewById(R.id.btnTestSensor)
        btnTestNetwork = findViewById(R.id.btnTestNetwork)
        btnTestEmail = findViewById(R.id.btnTestEmail)
        btnAutoStartSetting = findViewById(R.id.btnAutoStartSetting)
        btnBatterySetting = findViewById(R.id.btnBatterySetting)
        btnPrivacy = findViewById(R.id.btnPrivacy)
        btnAgreement = findViewById(R.id.btnAgreement)
        layoutSettings = findViewById(R.id.layoutSettings)
    }

    /**
     * Only wires listeners; the monitoring switch is the only control here that can start
     * monitoring.
     */
    private fun initComponents() {
        // 保存按钮
        btnSave.setOnClickListener {
            saveUserInfo()
        }

        // 监测开关
        swMonitoring.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Monitoring needs activity recognition and, on Android 13+, notification
                // permission. Without them the switch is reset and the missing permissions are
                // requested. The reset re-enters this listener with false, where stopMonitoring
                // returns at once because monitoring never started.
                if (checkEssentialPermissions()) {
                    startMonitoring()
                } else {
                    swMonitoring.isChecked = false
                    requestPermissions()
                }
            } else {
                stopMonitoring()
            }
        }

        // 电池优化开关
        swBatteryOptimize.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Only the on transition acts. onActivityResult later sets the switch to the
                // exemption state the system actually reports.
                requestBatteryOptimization()
            }
        }

        // 开机自启动开关
        swAutoStart.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Only the on transition shows the guide; the switch value itself is just
                // persisted by saveConfig as auto_start.
                showAutoStartGuide()
            }
        }

        // 测试按钮
        btnTestSensor.setOnClickListener { testSensor() }
        btnTestNetwork.setOnClickListener { testNetworkConnection() }
        btnTestEmail.setOnClickListener { testEmail() }

        // 设置按钮
        btnAutoStartSetting.setOnClickListener { openAutoStartSetting() }
        btnBatterySetting.setOnClickListener { openBatteryOptimizationSetting() }

        // 隐私政策和用户协议
        btnPrivacy.setOnClickListener { openWebPage("https://x.app.example") }
        btnAgreement.setOnClickListener { openWebPage("https://y.app.example") }
    }

    // 切换设置区域的显示
    fun onSettingsClick(view: View) {
        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE. VISIBLE becomes
        // GONE, so the hidden section also gives up its layout space.
        layoutSettings.visibility = if (layoutSettings.visibility == View.VISIBLE) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    // 权限管理
    private fun checkEssentialPermissions(): Boolean {
        // Uses the same permission set as requestPermissions; all is true only when every entry is
        // granted.
        val requiredPermissions = mutableListOf(
            android.Manifest.permission.ACTIVITY_RECOGNITION
        )

        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Asks only for the permissions still missing and skips the system dialog entirely when none
     * are. The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSIONS.
     */
    private fun requestPermissions() {
        val permissions = ArrayList<String>()

        // 运动权限（传感器）- 必需
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION)
        }

        // 通知权限（Android 13+）- 必需
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                REQUEST_PERMISSIONS
            )
        }
    }

    /**
     * Runs on every onCreate and re-registers the same two IDs. For an existing channel, the
     * platform keeps the importance and sound the user has set.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 监测状态通道
            val monitorChannel = NotificationChannel(
                CHANNEL_MONITOR,
                "监测状态",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示监测运行状态"
                enableLights(true)
                lightColor = Color.BLUE
                // No sound on the status channel, so the low-importance notice posted when
                // monitoring starts stays silent.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // 报警通知通道
            val alertChannel = NotificationChannel(
                CHANNEL_ALERT,
                "安全报警",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "安全报警通知"
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                // The pattern is delay, on, off, on in milliseconds: start at once, vibrate 1 s,
                // pause 0.5 s, then vibrate 1 s.
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(monitorChannel)
            notificationManager.createNotificationChannel(alertChannel)
        }
    }

    /**
     * Besides restoring the fields, this gets the sensor and alarm services and opens the
     * elvizo_config preferences. Nothing that uses prefs or sensorManager may run before it.
     */
    private fun loadConfig() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        prefs = getSharedPreferences("elvizo_config", MODE_PRIVATE)

        // 加载保存的用户信息
        etName.setText(prefs.getString("user_name", ""))
        etPhone.setText(prefs.getString("user_phone", ""))
        etEmail.setText(prefs.getString("user_email", ""))

        // 设置开关状态 - 监测开关始终默认关闭
        swMonitoring.isChecked = false
        swAutoStart.isChecked = prefs.getBoolean("auto_start", true)
        swBatteryOptimize.isChecked = prefs.getBoolean("battery_optimized", false)

        alertThresholdHours = prefs.getInt("alert_threshold", DEFAULT_ALERT_HOURS)
        sensitivity = prefs.getFloat("sensitivity", DEFAULT_SENSITIVITY)
        // Restored only for display; startMonitoring overwrites it with the current time.
        lastActivityTime = prefs.getLong("last_activity_time", 0)

        updateStatusDisplay()
    }

    /**
     * Reads the fields as currently typed, untrimmed, and writes every key in one apply. apply
     * updates memory at once and writes to disk in the background. last_save_time is stamped on
     * every call.
     */
    private fun saveConfig() {
        val editor = prefs.edit()
        editor.putString("user_name", etName.text.toString())
        editor.putString("user_phone", etPhone.text.toString())
        editor.putString("user_email", etEmail.text.toString())
        editor.putBoolean("is_monitoring", isMonitoring)
        editor.putBoolean("auto_start", swAutoStart.isChecked)
        editor.putBoolean("battery_optimized", swBatteryOptimize.isChecked)
        editor.putInt("alert_threshold", alertThresholdHours)
        editor.putFloat("sensitivity", sensitivity)
        editor.putLong("last_activity_time", lastActivityTime)
        editor.putLong("last_save_time", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Validation runs in the order name, phone, email and stops at the first failure, focusing
     * that field. Email is optional but must match the pattern when given.
     */
    private fun saveUserInfo() {
        val name = etName.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val email = etEmail.text.toString().trim()

        // 验证输入
        if (name.isEmpty()) {
            showToast("请输入姓名")
            etName.requestFocus()
            return
        }

        if (phone.isEmpty()) {
            showToast("请输入手机号")
            etPhone.requestFocus()
            return
        }

        // 简单的手机号验证
        if (!isValidPhone(phone)) {
            showToast("手机号格式不正确")
            etPhone.requestFocus()
            return
        }

        if (email.isNotEmpty() && !isValidEmail(email)) {
            showToast("邮箱格式不正确")
            etEmail.requestFocus()
            return
        }

        // 保存配置
        saveConfig()

        showToast("个人信息保存成功！")

        // 用去除首尾空格后的内容回填输入框
        uiHandler.postDelayed({
            // saveConfig above stored the untrimmed text. Writing the trimmed values back means
            // the next save, such as the one in onPause, stores them without surrounding spaces.
            etName.setText(name)
            etPhone.setText(phone)
            etEmail.setText(email)
        }, 100)
    }

    /**
     * The steps run in a fixed order: personal-info check, sensor registration, wake lock, service
     * start, timer, and only then isMonitoring = true. A failure before that point leaves
     * isMonitoring false.
     */
    private fun startMonitoring() {
        // A second call while running only shows a toast, so onRequestPermissionsResult cannot
        // start monitoring twice.
        if (isMonitoring) {
            showToast("监测已经在运行中")
            return
        }

        // 验证个人信息
        // onPause saves the fields unchecked, so the phone is checked here as saveUserInfo checks it.
        val name = prefs.getString("user_name", "") ?: ""
        val phone = prefs.getString("user_phone", "") ?: ""

        if (name.isEmpty() || !isValidPhone(phone.trim())) {
            showToast("请先保存个人信息")
            // Unchecking re-enters the switch listener. Its stopMonitoring call returns early
            // because isMonitoring is still false, and the same holds for the resets below.
            swMonitoring.isChecked = false
            return
        }

        // 注册传感器监听
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            showToast("设备不支持加速度传感器")
            swMonitoring.isChecked = false
            return
        }

        // SENSOR_DELAY_NORMAL is the slowest of the standard delivery rates.
        sensorManager.registerListener(
            this,
            accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        // 获取唤醒锁
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        try {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElvizoApp:WakeLock")
            // The timeout is 10 * 60 * 1000 = 600,000 ms, so the lock releases itself after ten
            // minutes. A failure here is only logged, and monitoring continues without the lock.
            wakeLock?.acquire(10 * 60 * 1000L)
        } catch (e: Exception) {
            Log.e(TAG, "获取唤醒锁失败: ${e.message}")
        }

        // 启动后台服务
        try {
            val serviceIntent = Intent(this, MonitorService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the foreground-service start is used; earlier versions use a
                // plain startService.
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动服务失败: ${e.message}")
            showToast("启动服务失败: ${e.message}")
            swMonitoring.isChecked = false
            return
        }

        // 启动定时检查
        startCheckTimer()

        // 更新状态
        isMonitoring = true
        // Inactivity is counted from now rather than from a timestamp restored by loadConfig.
        lastActivityTime = System.currentTimeMillis()

        // 显示通知
        showNotification("安全监测已启动", "正在监测您的活动状态", CHANNEL_MONITOR, 1001)

        updateStatusDisplay()
        showToast("安全监测已启动")

        // 保存状态
        saveConfig()
    }

    /**
     * The early return makes repeated calls from the switch listener, failure paths and onDestroy
     * do nothing after the first. Teardown mirrors the resources acquired in startMonitoring.
     */
    private fun stopMonitoring() {
        if (!isMonitoring) return

        // 停止传感器监听
        sensorManager.unregisterListener(this)

        // 释放唤醒锁
        wakeLock?.let {
            // isHeld is checked because the ten-minute timeout may already have released the lock,
            // and releasing a lock that is not held throws.
            if (it.isHeld) {
                try {
                    it.release()
                } catch (e: Exception) {
                    Log.e(TAG, "释放唤醒锁失败: ${e.message}")
                }
            }
        }

        // 停止服务
        try {
            val serviceIntent = Intent(this, MonitorService::class.java)
            stopService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "停止服务失败: ${e.message}")
        }

        // 停止定时器
        checkTimer?.cancel()
        // Nulling the field marks that no timer is active for startCheckTimer and onDestroy.
        checkTimer = null

        // 隐藏通知
        hideNotification(1001)

        // 更新状态
        isMonitoring = false

        updateStatusDisplay()
        showToast("安全监测已停止")

        // 保存状态
        saveConfig()
    }

    /**
     * Any existing timer is cancelled first, so repeated starts never leave two timers firing. The
     * task runs on the Timer's own background thread, immediately and then every 60,000 ms.
     */
    private fun startCheckTimer() {
        checkTimer?.cancel()
        checkTimer = Timer()
        checkTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkActivityStatus()
            }
        }, 0, 60 * 1000L)
    }

    /**
     * Runs on the Timer thread, so all view work is handed to uiHandler. Hours are whole numbers
     * from integer division: 7 h 59 min gives 7 and no alert at the default 8, while 8 h 0 min
     * gives 8 and triggers. Once past the threshold, every later tick alerts again until a
     * movement updates lastActivityTime.
     */
    private fun checkActivityStatus() {
        // A zero time means no activity has been recorded, so there is nothing to count hours
        // from.
        if (!isMonitoring || lastActivityTime == 0L) return

        val currentTime = System.currentTimeMillis()
        val inactiveHours = (currentTime - lastActivityTime) / (60 * 60 * 1000)

        // 更新显示
        uiHandler.post { updateStatusDisplay() }

        // 检查是否需要报警
        if (inactiveHours >= alertThresholdHours) {
            triggerAlert()
        }
    }

    /**
     * Reposting id 2002 replaces the previous alert instead of stacking a new one, while
     * recordAlert still counts every call.
     */
    private fun triggerAlert() {
        Log.d(TAG, "触发安全报警")

        // 显示报警通知
        showNotification(
            "⚠️ 安全提醒",
            "已${alertThresholdHours}小时未检测到活动，请确认安全",
            CHANNEL_ALERT,
            2002
        )

        // 记录报警次数
        recordAlert()
    }

    /**
     * Only checks that an accelerometer exists and registers nothing. Shaking the phone changes
     * the status line only while monitoring is running.
     */
    private fun testSensor() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensor != null) {
            showToast("加速度传感器正常，请摇晃手机测试")
        } else {
            showToast("设备不支持加速度传感器")
        }
    }

    /**
     * Uses a fresh thread because network calls are not allowed on the main thread; results come
     * back through uiHandler. Only 200 counts as success, and any other code, such as 404, is
     * shown with its value.
     */
    private fun testNetworkConnection() {
        Thread {
            try {
                val url = URL("https://www.baidu.com")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // HEAD fetches only the status line and headers, so the test downloads no body.
                connection.requestMethod = "HEAD"

                val responseCode = connection.responseCode
                uiHandler.post {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        showToast("网络连接正常")
                    } else {
                        showToast("网络连接异常，状态码: $responseCode")
                    }
                }

                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "网络测试失败: ${e.message}")
                uiHandler.post {
                    showToast("网络连接失败: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Applies the same email rule as saveUserInfo, but to the current and possibly unsaved field
     * text. The mail is sent only after the user confirms.
     */
    private fun testEmail() {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            showToast("请先输入邮箱地址")
            etEmail.requestFocus()
            return
        }

        if (!isValidEmail(email)) {
            showToast("邮箱格式不正确")
            etEmail.requestFocus()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("发送测试邮件")
            .setMessage("将发送测试邮件到:\n$email\n\n确定要发送吗？")
            .setPositiveButton("发送") { _, _ ->
                showToast("正在发送测试邮件...")
                emailService.sendTestEmail(email, this)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Picks a device-specific auto-start screen by substring of the lowercased manufacturer name,
     * and falls back to the app details page when that screen does not exist. The outer catch
     * covers other exceptions from startActivity, such as a SecurityException for a screen that is
     * not exported.
     */
    private fun openAutoStartSetting() {
        try {
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            when {
                manufacturer.contains("xiaomi") -> {
                    try {
                        val intent = Intent()
                        intent.setClassName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        openDefaultAppSettings()
                    }
                }
                manufacturer.contains("oppo") -> {
                    try {
                        val intent = Intent()
                        intent.setClassName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        )
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        openDefaultAppSettings()
                    }
                }
                manufacturer.contains("vivo") -> {
                    try {
                        val intent = Intent()
                        intent.setClassName(
                            "com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                        )
                        // This screen receives the package name as an extra; the other two screens
                        // are opened without one.
                        intent.putExtra("packagename", packageName)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        openDefaultAppSettings()
                    }
                }
                else -> {
                    openDefaultAppSettings()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开自启动设置失败", e)
            openDefaultAppSettings()
        }
    }

    /**
     * Opens the same system prompt without asking for a result, so unlike
     * requestBatteryOptimization it does not update the battery switch afterwards.
     */
    private fun openBatteryOptimizationSetting() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("无法打开电池优化设置")
        }
    }

    /**
     * Started for a result so that onActivityResult can read the real exemption state and set the
     * switch from it.
     */
    private fun requestBatteryOptimization() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:$packageName")
        try {
            startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION)
        } catch (e: ActivityNotFoundException) {
            showToast("无法打开电池优化设置")
        }
    }

    /**
     * Last-resort target for openAutoStartSetting; any failure here ends in a toast.
     */
    private fun openDefaultAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: Exception) {
            showToast("无法打开应用设置")
        }
    }

    private fun openWebPage(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            showToast("无法打开网页")
        }
    }

    /**
     * Reusing a notificationId replaces the earlier notification with that ID. PRIORITY_DEFAULT
     * applies only before Android O; from O, the channel's importance decides how the notification
     * is shown.
     */
    private fun showNotification(title: String, content: String, channelId: String, notificationId: Int) {
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        notificationManager.notify(notificationId, builder.build())
    }

    private fun hideNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    /**
     * Read, increment, write: alert_count goes from 0 to 1 on the first alert, and last_alert_time
     * is stamped on every call.
     */
    private fun recordAlert() {
        val editor = prefs.edit()
        val alertCount = prefs.getInt("alert_count", 0) + 1
        editor.putInt("alert_count", alertCount)
        editor.putLong("last_alert_time", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * The dialog only offers a way into openAutoStartSetting; it does not change the stored
     * auto_start value.
     */
    private fun showAutoStartGuide() {
        if (swAutoStart.isChecked) {
            AlertDialog.Builder(this)
                .setTitle("开机自启动设置")
                .setMessage("为了确保应用在重启后能自动运行，需要设置自启动权限。\n\n请点击\"去设置\"按钮，按照提示完成设置。\n\n注意：不同手机品牌的设置位置不同，请仔细查找。")
                .setPositiveButton("去设置") { _, _ ->
                    openAutoStartSetting()
                }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    /**
     * The flag is cleared as soon as the dialog is shown, so closing the dialog in any way still
     * counts as the first run having happened.
     */
    private fun checkFirstRun() {
        val firstRun = prefs.getBoolean("first_run", true)
        if (firstRun) {
            showWelcomeDialog()
            prefs.edit().putBoolean("first_run", false).apply()
        }
    }

    private fun showWelcomeDialog() {
        AlertDialog.Builder(this)
            .setTitle("欢迎使用《活着吗》")
            .setMessage("感谢您使用《活着吗》安全监测应用！\n\n主要功能：\n1. 监测您的活动状态\n2. 异常时发送报警通知\n3. 自动联系紧急联系人\n\n使用步骤：\n1. 填写个人信息并保存\n2. 开启安全监测\n3. 进行各项功能测试\n\n点击\"确定\"开始使用。")
            .setPositiveButton("确定") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Always posts to uiHandler, so it may be called from the Timer thread or the sensor callback;
     * the views change on a later main-loop pass. With the default 8-hour threshold, 125 minutes
     * shows 2小时前 in blue. From 240 minutes (half the threshold) the text turns orange, and from
     * 480 minutes it turns red.
     */
    private fun updateStatusDisplay() {
        uiHandler.post {
            if (isMonitoring) {
                tvStatus.text = "状态：监测中"
                tvStatus.setTextColor(Color.parseColor("#4CAF50"))

                // With no recorded time, the last-activity line keeps whatever text it already
                // had.
                if (lastActivityTime > 0) {
                    val inactiveMinutes = (System.currentTimeMillis() - lastActivityTime) / (60 * 1000)
                    val timeStr = if (inactiveMinutes < 60) {
                        "${inactiveMinutes}分钟前"
                    } else {
                        val hours = inactiveMinutes / 60
                        "${hours}小时前"
                    }
                    tvLastActivity.text = "最后活动：${formatTime(lastActivityTime)} ($timeStr)"

                    val color = when {
                        inactiveMinutes >= alertThresholdHours * 60 -> Color.RED
                        // This is integer arithmetic: an odd threshold such as 5 gives 300 / 2 =
                        // 150 minutes for the start of the orange band.
                        inactiveMinutes >= alertThresholdHours * 60 / 2 -> Color.parseColor("#FF9800")
                        else -> Color.parseColor("#2196F3")
                    }
                    tvLastActivity.setTextColor(color)
                }
            } else {
                tvStatus.text = "状态：已停止"
                tvStatus.setTextColor(Color.GRAY)
                tvLastActivity.text = "最后活动：未监测"
                tvLastActivity.setTextColor(Color.DKGRAY)
            }
        }
    }

    /**
     * A new SimpleDateFormat is created on each call, so no formatter instance is shared between
     * threads.
     */
    private fun formatTime(timestamp: Long): String {
        if (timestamp == 0L) return "无记录"
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return dateFormat.format(Date(timestamp))
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun isValidEmail(email: String): Boolean {
        val pattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z]+"
        return email.matches(pattern.toRegex())
    }

    /**
     * Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more. A second
     * digit of 2 fails, as does any other length. Callers trim first because surrounding spaces
     * would fail the match.
     */
    private fun isValidPhone(phone: String): Boolean {
        val pattern = "^1[3-9]\\d{9}$"
        return phone.matches(pattern.toRegex())
    }

    /**
     * Only REQUEST_PERMISSIONS results are handled. all is true on an empty grantResults, so a
     * request that returns no results reaches the success branch. Monitoring starts here only if
     * the switch is checked at that moment.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_PERMISSIONS) {
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            if (allGranted) {
                showToast("所有权限已获取")
                if (swMonitoring.isChecked) {
                    startMonitoring()
                }
            } else {
                showToast("部分权限被拒绝，可能影响功能使用")
            }
        }
    }

    /**
     * Reads the exemption from PowerManager rather than from resultCode, so the switch shows the
     * system's actual state however the prompt was closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_BATTERY_OPTIMIZATION) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)

            swBatteryOptimize.isChecked = isIgnoring
            showToast(if (isIgnoring) "电池优化已忽略" else "电池优化未忽略")
        }
    }
}
