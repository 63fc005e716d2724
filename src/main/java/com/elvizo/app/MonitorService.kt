package com.elvizo.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Keeps the app in the foreground while MainActivity monitors the accelerometer. MainActivity
 * starts it with startForegroundService and stops it with stopService.
 */
class MonitorService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground at once.
        val notification = NotificationCompat.Builder(this, MainActivity.CHANNEL_MONITOR)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("安全监测运行中")
            .setContentText("正在监测您的活动状态")
            .setOngoing(true)
            .build()
        startForeground(1001, notification)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
