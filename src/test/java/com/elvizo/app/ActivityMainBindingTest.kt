/*
 * Checks the generated view binding for the main layout under Robolectric. inflate must hand out
 * the same view objects that findViewById finds. bind must throw a NullPointerException that names
 * the ID when a required view has been removed from the tree.
 */
package com.elvizo.app

import android.view.LayoutInflater
import android.view.ViewGroup

import com.elvizo.app.databinding.ActivityMainBinding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own set-up activity as
     * the inflation context.
     */
    private val inflater = LayoutInflater.from(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test
    fun inflateBindsEveryView() {
        val binding = ActivityMainBinding.inflate(inflater)
        assertSame(binding.etName, binding.root.findViewById(R.id.etName))
        assertSame(binding.swMonitoring, binding.root.findViewById(R.id.swMonitoring))
        assertSame(binding.tvDeviceInfo, binding.root.findViewById(R.id.tvDeviceInfo))
        // The battery button must sit directly inside the settings layout.
        assertSame(binding.layoutSettings, binding.btnBatterySetting.parent)
    }

    @Test
    fun bindNamesTheMissingView() {
        val root = ActivityMainBinding.inflate(inflater).root
        val status = root.findViewById<android.view.View>(R.id.tvStatus)
        (status.parent as ViewGroup).removeView(status)
        // Removing tvStatus from an inflated tree makes bind fail on that ID rather than on
        // another view.
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertEquals("Missing required view with ID: com.elvizo.app:id/tvStatus", error.message)
    }
}
