package com.example.uwisviewer.wire

import com.example.uwisviewer.net.ServiceRadio.Companion.diver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiveBuddyTest {
    @Test
    fun pairingIsKeptBothWaysAndUndoesTheOldPair() {
        val app = RuntimeEnvironment.getApplication()
        SetupStore.replaceAllSetups(app, null, (1..3).map { it to diver(it, "D$it") }, emptyList(), emptyList(), emptyList())
        fun buddies() = SetupStore.loadDiverPayloads(app).map { DiverSetupCodec.readDiveBuddyId(it.second) }

        SetupStore.setDiveBuddyPair(app, 1, 2)
        assertEquals(listOf(2, 1, 0), buddies())
        SetupStore.setDiveBuddyPair(app, 3, 2)
        assertEquals(listOf(0, 3, 2), buddies())
        SetupStore.setDiveBuddyPair(app, 2, 0)
        assertEquals(listOf(0, 0, 0), buddies())
        assertEquals(listOf(1, 2, 3), SetupStore.loadDiverPayloads(app).map { it.second[DiverSetupCodec.OFF_DIVER_ID].toInt() })
    }
}
