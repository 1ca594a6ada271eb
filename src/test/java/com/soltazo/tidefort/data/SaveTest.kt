/*
 * Checks the save store against its JSON file in app storage. Updates reach the file and a fresh
 * store reads them back, and an update queued ahead of the load still keeps saved progress.
 * Unknown keys are skipped and unreadable text gives defaults, and the unlock and star rules of
 * SaveData hold.
 */
package com.soltazo.tidefort.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val file = File(context.filesDir, "tidefort_save.json")
    /**
     * Each call builds a new store on the same file. Dispatchers.Unconfined starts tasks on the
     * calling thread, so data.value is read straight after construction.
     */
    private fun store() = SaveStore(context, CoroutineScope(Dispatchers.Unconfined))

    @Test fun updateIsWrittenAndReadBackByTheNextStore() {
        store().update { it.copy(stars = mapOf(1 to 2), coachDone = true) }
        assertTrue(file.readText().contains("coachDone"))
        val back = store().data.value!!
        assertEquals(mapOf(1 to 2), back.stars)
        assertTrue(back.coachDone)
    }

    @Test fun anUpdateThatRunsBeforeTheLoadKeepsTheSavedProgress() {
        store().update { it.copy(stars = mapOf(1 to 3)) }
        // A pool may run the update's task before the load's; this one runs the newest first.
        val queued = ArrayList<Runnable>()
        val newestFirst = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { queued += block }
        }
        val early = SaveStore(context, CoroutineScope(newestFirst))
        early.update { it.copy(coachDone = true) }
        // Runs the last queued task first, including tasks queued while running, until none are
        // left. So the update's task goes ahead of the load's, and the result must still merge the
        // saved stars with coachDone.
        while (queued.isNotEmpty()) queued.removeAt(queued.lastIndex).run()
        assertEquals(SaveData(stars = mapOf(1 to 3), coachDone = true), early.data.value)
        assertEquals(early.data.value, store().data.value)
    }

    @Test fun unknownKeysAreSkippedAndACorruptFileGivesDefaults() {
        // Only coachDone and settings.sfx are known fields here, so the extra keys must not break
        // the read.
        file.writeText("""{"coachDone":true,"futureField":[1,2],"settings":{"sfx":false,"newFlag":1}}""")
        val read = store().data.value!!
        assertTrue(read.coachDone)
        assertFalse(read.settings.sfx)
        file.writeText("{not json")
        assertEquals(SaveData(), store().data.value)
    }

    @Test fun stagesUnlockInOrderAndNextStageIsTheFirstUnplayed() {
        // With stars {1:3, 2:0}, stage 2 is unlocked, its 0 stars count as unplayed, and the total
        // is 3. With stages 1 to 12 each starred, nextStage stays 12.
        val s = SaveData(stars = mapOf(1 to 3, 2 to 0))
        assertTrue(s.unlocked(1) && s.unlocked(2))
        assertFalse(s.unlocked(3))
        assertEquals(2, s.nextStage)
        assertEquals(3, s.totalStars)
        assertEquals(12, SaveData(stars = (1..12).associateWith { 1 }).nextStage)
    }
}
