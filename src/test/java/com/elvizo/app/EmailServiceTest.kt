/*
 * Drives MainActivity's test-email button end to end. sendTestEmail types the address, confirms
 * the dialog, checks the sending toast and then waits for the result toast from the background
 * thread. One test runs a GreenMail SMTP server and checks the message that arrives. The other
 * checks the empty-address toast and the failure text when nothing listens.
 */
package com.elvizo.app

import android.app.Dialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailServiceTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Types the address, clicks the button and confirms; returns the toast that reports the result. */
    private fun sendTestEmail(address: String): String {
        activity.findViewById<EditText>(R.id.etEmail).setText(address)
        activity.findViewById<Button>(R.id.btnTestEmail).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Runs the pending main-looper work from the confirm click so the sending toast can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("正在发送测试邮件...", ShadowToast.getTextOfLatestToast())
        // On timeout the latest toast is still the sending message, so the caller's comparison
        // fails.
        return awaitToast("测试邮件", 20_000)!!
    }

    @Test
    fun confirmedTestEmailReachesTheAddress() {
        val port = activity.getString(R.string.smtp_port).toInt()
        // The port is read from the same resource EmailService uses, and the server binds to it.
        val greenMail = GreenMail(ServerSetup(port, null, ServerSetup.PROTOCOL_SMTP))
        greenMail.start()
        try {
            assertEquals("测试邮件发送成功", sendTestEmail("zhang@example.com"))
            // single() also fails if more than one message arrived.
            val received = greenMail.receivedMessages.single()
            assertEquals("zhang@example.com", received.allRecipients.single().toString())
            assertEquals("《活着吗》测试邮件", received.subject)
        } finally {
            greenMail.stop()
        }
    }

    @Test
    fun emptyAddressOrNoServerIsReported() {
        activity.findViewById<Button>(R.id.btnTestEmail).performClick()
        assertEquals("请先输入邮箱地址", ShadowToast.getTextOfLatestToast())

        // Nothing listens on the configured port here.
        val failure = sendTestEmail("zhang@example.com")
        // The toast text is the assert message, so a wrong result shows in the failure report.
        assertTrue(failure, failure.startsWith("测试邮件发送失败: "))
    }
}
