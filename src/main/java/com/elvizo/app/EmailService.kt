/*
 * Sends one plain-text test message per call on a new background thread and reports the outcome as
 * a toast. The SMTP host, port, sender and optional login come from string resources, and the
 * result text is chosen inside the try. The toast is posted through a main-looper handler because
 * the send runs off the UI thread.
 */
package com.elvizo.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.util.Date
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Sends mail over SMTP. The server, port, sender and optional login are string resources
 * (res/values/mail.xml).
 */
class EmailService {

    /**
     * Bound to the main looper, so the toast that the worker thread builds is shown on the UI
     * thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    fun sendTestEmail(email: String, context: Context) {
        Thread {
            val result = try {
                val user = context.getString(R.string.smtp_user)
                val props = Properties()
                props["mail.smtp.host"] = context.getString(R.string.smtp_host)
                props["mail.smtp.port"] = context.getString(R.string.smtp_port)
                // Authentication is on exactly when the user resource is non-empty: an empty user
                // gives "false" and the login-free send below.
                props["mail.smtp.auth"] = user.isNotEmpty().toString()

                val message = MimeMessage(Session.getInstance(props))
                message.setFrom(InternetAddress(context.getString(R.string.smtp_from)))
                message.setRecipient(Message.RecipientType.TO, InternetAddress(email))
                message.setSubject("《活着吗》测试邮件", "UTF-8")
                message.setText("这是一封来自《活着吗》安全监测应用的测试邮件。\n收到此邮件说明邮件通知功能正常。", "UTF-8")
                message.sentDate = Date()

                // The login is used only when one is set.
                if (user.isEmpty()) {
                    Transport.send(message)
                } else {
                    Transport.send(message, user, context.getString(R.string.smtp_password))
                }
                "测试邮件发送成功"
            } catch (e: Exception) {
                "测试邮件发送失败: ${e.message}"
            }
            // Any exception, from a malformed address to a refused connection, becomes the failure
            // text; a null message prints as "null".
            uiHandler.post { Toast.makeText(context, result, Toast.LENGTH_SHORT).show() }
        }.start()
    }
}
