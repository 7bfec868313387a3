/*
 * Checks MainActivity's connection and version check against a MockWebServer, the saving of the
 * user's name, and the end of its background check when the screen is destroyed. A failed answer
 * leaves the screen offline with only the retry button shown. A good answer shows the name field
 * and both buttons and compares the server's version with the app's 2.3.1. Each start or retry in
 * these tests is given one queued answer.
 */
package br.com.calravio.app.transcapfotos

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val server = MockWebServer()

    @Before
    fun setUp() = useServer(server)

    @Test
    fun offlineShowsRetryWhichAsksAgainAndWarnsOfAnotherVersion() {
        // The start gets the 500. The retry gets success with version 2.4.0, which differs from
        // 2.3.1 and must bring the outdated-version toast.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(json("""{"status":"success","message":"2.4.0"}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvInternetStatus)
        val retry = activity.findViewById<Button>(R.id.btTentarReconexao)

        waitFor { status.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.no_internet_connection), status.text.toString())
        assertEquals(View.INVISIBLE, activity.findViewById<EditText>(R.id.edSeuNome).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<Button>(R.id.btComecar).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<Button>(R.id.btEnviarFotos).visibility)
        assertEquals(View.VISIBLE, retry.visibility)

        retry.performClick()
        waitFor { status.text.toString() == activity.getString(R.string.active_internet_connection) }
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.edSeuNome).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btComecar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btEnviarFotos).visibility)
        assertEquals(View.INVISIBLE, retry.visibility)
        assertEquals(activity.getString(R.string.outdated_version), ShadowToast.getTextOfLatestToast())
        // takeRequest returns the oldest request, the failed one, and that request already went to
        // /api/v2/versao.
        assertEquals("/api/v2/versao", server.takeRequest().path)
    }

    @Test
    fun nameIsSavedUpperCasedAndFilledInAtTheNextStart() {
        // There are two matching answers, one for each MainActivity started in this test, and no
        // toast may appear while the versions agree.
        server.enqueue(json("""{"status":"success","message":"2.3.1"}"""))
        server.enqueue(json("""{"status":"success","message":"2.3.1"}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.tvInternetStatus).text.isNotEmpty() }
        assertNull(ShadowToast.getLatestToast())

        // joão must reach ItemActivity as JOÃO, together with the device name shown on screen.
        activity.findViewById<EditText>(R.id.edSeuNome).setText("joão")
        activity.findViewById<Button>(R.id.btComecar).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ItemActivity::class.java.name, started.component?.className)
        assertEquals("JOÃO", started.getStringExtra("username"))
        assertEquals(activity.findViewById<TextView>(R.id.tvDispositivo).text.toString(), started.getStringExtra("devicename"))

        // A second screen must read the saved name back into the field.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("JOÃO", next.findViewById<EditText>(R.id.edSeuNome).text.toString())
    }

    @Test
    fun closingTheScreenEndsItsMinuteCheck() {
        // Counts live threads with any stack frame in MainActivity or in its nested and lambda
        // classes, whose names all start with its own.
        fun checks() = Thread.getAllStackTraces().keys.count { thread ->
            thread.stackTrace.any { it.className.startsWith(MainActivity::class.java.name) }
        }
        server.enqueue(json("""{"status":"success","message":"2.3.1"}"""))
        val before = checks()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the screen must add exactly one such thread, and destroying it must bring the
        // count back.
        waitFor { checks() == before + 1 }

        screen.destroy()
        waitFor { checks() == before }
    }
}
