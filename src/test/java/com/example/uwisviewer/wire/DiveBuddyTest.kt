/*
 * Checks that SetupStore.setDiveBuddyPair keeps a pairing on both divers' stored payloads and
 * clears the buddy of any diver left without its partner.
 */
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
    fun pairingIsKeptBothWaysAndReleasesTheOldPartners() {
        val app = RuntimeEnvironment.getApplication()
        val divers = listOf(1 to 2, 2 to 1, 3 to 4, 4 to 3).map { (id, buddy) -> id to diver(id, "D$id", buddy) }
        SetupStore.replaceAllSetups(app, null, divers, emptyList(), emptyList(), emptyList())
        fun buddies() = SetupStore.loadDiverPayloads(app).map { DiverSetupCodec.readDiveBuddyId(it.second) }

        SetupStore.setDiveBuddyPair(app, 1, 3)
        // Pairing 1 with 3 breaks the pairs 1–2 and 3–4, so divers 2 and 4 fall back to 0 while 1
        // and 3 point at each other.
        assertEquals(listOf(3, 0, 1, 0), buddies())
        // Buddy 0 unpairs diver 3 and also clears diver 1, its partner, on the other side.
        SetupStore.setDiveBuddyPair(app, 3, 0)
        assertEquals(listOf(0, 0, 0, 0), buddies())
    }
}
