/*
 * Checks model rules: countdown expiry and its day, hour, minute and second parts, which nodes
 * HistoryNotification.from accepts and how it fills a missing date, and the counters mark hands
 * out.
 */
package dev.into.genericwebview

import com.google.firebase.database.DataSnapshot
import dev.into.genericwebview.model.GWebCountDown
import dev.into.genericwebview.model.HistoryNotification
import dev.into.genericwebview.model.mark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : AppTest() {

    @Test
    fun countdownExpiryAndParts() {
        val now = System.currentTimeMillis()
        assertTrue(GWebCountDown(expireDate = now - 1000).isExpired())
        assertFalse(GWebCountDown(expireDate = now + 60_000).isExpired())
        // 2 days, 3 hours, 4 minutes and 5.9 seconds ahead; a little time passes before the string
        // is built, so the seconds read 5, or 4 after a slow moment.
        val left = GWebCountDown(expireDate = now + 2 * 86_400_000L + 3 * 3_600_000L + 4 * 60_000L + 5_900)
        val parts = Regex("-?\\d+").findAll(left.countdownString(RuntimeEnvironment.getApplication())).map { it.value.toLong() }.toList()
        assertEquals(listOf(2L, 3L, 4L), parts.take(3))
        assertTrue(parts[3] in 4L..5L)
    }

    private fun notification(json: String): HistoryNotification? {
        useDatabase("""{"betnis":{"notification":{"x":$json}}}""")
        var snapshot: DataSnapshot? = null
        "notification/x".ref.fetchDataOnce { snapshot = it }
        idle()
        return HistoryNotification.from(snapshot!!)
    }

    @Test
    fun historyNotificationNeedsATitleAndDatesMissingOnesNow() {
        assertNull(notification("""{"body":"b","date":5}"""))
        // A title that is a number, not a string, also gives null.
        assertNull(notification("""{"title":7}"""))
        val before = System.currentTimeMillis()
        val undated = notification("""{"title":"t","url":"https://site.test/"}""")!!
        assertEquals("https://site.test/", undated.link)
        assertTrue(undated.date >= before)
        assertEquals(5L, notification("""{"title":"t","date":5}""")!!.date)
    }

    @Test
    fun countersStartAtOneAndAddOne() {
        val db = useDatabase("""{"betnis":{"notification":{"n":{"title":"t","received":41}}}}""")
        // received adds one to 41; opened, absent before, starts at 1.
        mark("n")!!.received()
        mark("n")!!.opened()
        idle()
        assertEquals(42L, db.at("betnis/notification/n/received"))
        assertEquals(1L, db.at("betnis/notification/n/opened"))
        assertNull(mark(""))
    }
}
