package com.dalrelor.juhe

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, and prints what MainActivity's screen holds. Run it by
 * name: mvn test -Dtest=AppStart. It asserts nothing and the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("title: ${activity.title}")
        println("WebView loads: ${shadowOf(activity.webView).lastLoadedUrl}")
        print(activity.window.decorView.findViewById<View>(android.R.id.content)!!, "")
    }

    private fun print(view: View, indent: String) {
        val shown = if (view.isShown) "shown" else "hidden"
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $shown$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
