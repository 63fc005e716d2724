/*
 * Creates MonitorService, calls onStartCommand directly with a null intent, and checks that it
 * returns START_STICKY and stays in the foreground with notification 1001 on the monitor channel.
 */
package com.elvizo.app

import android.app.Service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    @Test
    fun startedServiceStaysInTheForegroundWithItsNotification() {
        val service = Robolectric.buildService(MonitorService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        val shadow = shadowOf(service)
        assertFalse(shadow.isForegroundStopped)
        assertEquals(1001, shadow.lastForegroundNotificationId)
        assertEquals(MainActivity.CHANNEL_MONITOR, shadow.lastForegroundNotification.channelId)
    }
}
