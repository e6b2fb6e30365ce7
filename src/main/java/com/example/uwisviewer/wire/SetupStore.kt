/*
 * Stores setup byte payloads in one private SharedPreferences file: a single master record, plus
 * diver, alarm, static mark and dynamic mark records keyed by a prefix and a numeric id. Each
 * value is a Base64 string with no line wraps. Single saves skip empty payloads. Loaders return
 * null, or drop entries whose key suffix is not an integer, whose value is not a String, or whose
 * Base64 fails to decode; list loaders sort by id. Diver buddy links are kept two-way by
 * setDiveBuddyPair and remapped by removeAndRenumberDivers, both through DiverSetupCodec.
 * replaceAllSetups clears every managed key and writes a full set through one editor.
 */
package com.example.uwisviewer.wire

import android.content.Context
import android.util.Base64
import androidx.core.content.edit

/**
 * Persisted setup payloads (Base64 strings in SharedPreferences).
 */
object SetupStore {
    private const val PREFS = "uwis_setups"
    private const val KEY_MASTER = "master_setup"
    /**
     * Key builders append the id in decimal, so id 7 gives "diver_7". Loaders and replaceAllSetups
     * repeat these prefixes as string literals, so both places must change together.
     */
    private fun kStaticMark(id: Int) = "static_mark_$id"
    private fun kDynamicMark(id: Int) = "dynamic_mark_$id"
    private fun kDiver(id: Int) = "diver_$id"
    private fun kAlarm(id: Int) = "alarm_$id"

    fun saveMasterPayload(ctx: Context, payload: ByteArray) {
        // An empty payload returns early and keeps the stored value, so an empty array cannot
        // clear the master record.
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_MASTER, encoded)
        }
    }

    fun loadMasterPayload(ctx: Context): ByteArray? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encoded = sp.getString(KEY_MASTER, null) ?: return null
        // A stored string that is not valid Base64 yields null, the same result as a missing key.
        return runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
    }

    fun loadMasterModel(ctx: Context): MasterSetupModel? {
        val payload = loadMasterPayload(ctx) ?: return null
        // Codec exceptions also become null, so callers cannot tell a corrupt record from an
        // absent one.
        return runCatching { MasterSetupCodec.decode(payload) }.getOrNull()
    }

    fun saveMasterModel(ctx: Context, model: MasterSetupModel) {
        saveMasterPayload(ctx, MasterSetupCodec.encode(model))
    }

    fun upsertDiverPayload(ctx: Context, diverId: Int, payload: ByteArray) {
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(kDiver(diverId), encoded)
        }
    }

    fun upsertAlarmPayload(ctx: Context, alarmId: Int, payload: ByteArray) {
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(kAlarm(alarmId), encoded)
        }
    }

    fun loadDiverPayloads(ctx: Context): List<Pair<Int, ByteArray>> {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Scans every key in the file. A key such as "diver_x" is skipped because its suffix fails
        // toIntOrNull.
        return sp.all.entries
            .asSequence()
            .filter { it.key.startsWith("diver_") }
            .mapNotNull { (k, v) ->
                val id = k.substringAfter("diver_").toIntOrNull() ?: return@mapNotNull null
                val b64 = v as? String ?: return@mapNotNull null
                val payload = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: return@mapNotNull null
                id to payload
            }
            .sortedBy { it.first }
            .toList()
    }

    fun loadDiverPayload(ctx: Context, diverId: Int): ByteArray? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encoded = sp.getString(kDiver(diverId), null) ?: return null
        return runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
    }

    fun saveDiverPayload(ctx: Context, diverId: Int, payload: ByteArray) {
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(kDiver(diverId), encoded)
        }
    }

    fun setDiveBuddyPair(ctx: Context, diverId: Int, buddyId: Int) {
        // Works on copies of the stored arrays. findPayload returns the array held in this list,
        // so codec writes change that copy, and it is later persisted with upsertDiverPayload.
        val all = loadDiverPayloads(ctx).map { (id, payload) -> id to payload.copyOf() }.toMutableList()
        fun findPayload(id: Int): ByteArray? = all.firstOrNull { it.first == id }?.second
        val target = findPayload(diverId) ?: return

        // Clean old pair of current diver.
        val oldBuddyId = DiverSetupCodec.readDiveBuddyId(target)
        // Only ids 1..100 count as a buddy link; 0 or any other value is treated as no buddy.
        if (oldBuddyId in 1..100) {
            val oldBuddy = findPayload(oldBuddyId)
            if (oldBuddy != null) {
                // The old buddy's back-link is cleared only if it still points at this diver. Its
                // payload is written back either way.
                if (DiverSetupCodec.readDiveBuddyId(oldBuddy) == diverId) {
                    DiverSetupCodec.writeDiveBuddyId(oldBuddy, 0)
                }
                upsertDiverPayload(ctx, oldBuddyId, oldBuddy)
            }
        }

        // buddyId 0 unpairs the diver after the old partner's link was handled above.
        if (buddyId == 0) {
            DiverSetupCodec.writeDiveBuddyId(target, 0)
            upsertDiverPayload(ctx, diverId, target)
            return
        }

        val newBuddy = findPayload(buddyId)
        // An unknown buddy id clears the target's link instead of pointing it at a diver with no
        // record.
        if (newBuddy == null) {
            DiverSetupCodec.writeDiveBuddyId(target, 0)
            upsertDiverPayload(ctx, diverId, target)
            return
        }

        // Buddy changed from old pair -> clean old buddy reverse link.
        val oldBuddyOfBuddy = DiverSetupCodec.readDiveBuddyId(newBuddy)
        // Breaks the new buddy's existing pair. Example: divers 1 and 2 are paired and diver 3
        // picks buddy 2. Then oldBuddyOfBuddy is 1, and diver 1's link to 2 is reset to 0.
        if (oldBuddyOfBuddy in 1..100 && oldBuddyOfBuddy != diverId) {
            val oldOther = findPayload(oldBuddyOfBuddy)
            if (oldOther != null) {
                val oldOtherTarget = DiverSetupCodec.readDiveBuddyId(oldOther)
                if (oldOtherTarget == buddyId) {
                    DiverSetupCodec.writeDiveBuddyId(oldOther, 0)
                }
                upsertDiverPayload(ctx, oldBuddyOfBuddy, oldOther)
            }
        }

        // Set new pair both ways.
        DiverSetupCodec.writeDiveBuddyId(target, buddyId)
        DiverSetupCodec.writeDiveBuddyId(newBuddy, diverId)
        // Each upsert is its own edit, so the two sides are saved as separate writes.
        upsertDiverPayload(ctx, diverId, target)
        upsertDiverPayload(ctx, buddyId, newBuddy)
    }

    fun nextDiverId(ctx: Context): Int {
        val ids = loadDiverPayloads(ctx).map { it.first }
        // Returns the highest stored id plus one, or 1 when no divers exist. Gaps are not reused:
        // ids 1, 2, 5 give 6.
        return (ids.maxOrNull() ?: 0) + 1
    }

    /**
     * Removes diver [removedId], renumbers the remaining diver setups 1..n
     * in id order and fixes DIVE_BUDDY_ID refs.
     */
    fun removeAndRenumberDivers(ctx: Context, removedId: Int) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Compares against a second load. If removedId is not stored, the sizes match and nothing
        // is written.
        val pairs = loadDiverPayloads(ctx).sortedBy { it.first }.filter { it.first != removedId }
        if (pairs.size == loadDiverPayloads(ctx).size) return
        val edit = sp.edit()
        // The removals and the renumbered puts share one editor. A key removed and then put again
        // ends with the new value.
        sp.all.keys.filter { it.startsWith("diver_") }.forEach { edit.remove(it) }
        pairs.forEachIndexed { i, (_, payload) ->
            val newId = i + 1
            val p = payload.copyOf()
            // The diver id stored inside the payload is rewritten to match its new key.
            DiverSetupCodec.writeDiverId(p, newId)
            // Maps the old buddy id to its position in the remaining list, plus one. A buddy that
            // was removed, or 0, gives indexOfFirst -1 and so 0. Example: ids 1, 3, 4 with 3
            // removed; diver 1's buddy 4 becomes 2.
            val buddy = pairs.indexOfFirst { it.first == DiverSetupCodec.readDiveBuddyId(p) } + 1
            DiverSetupCodec.writeDiveBuddyId(p, buddy)
            edit.putString(kDiver(newId), Base64.encodeToString(p, Base64.NO_WRAP))
        }
        edit.apply()
    }

    fun deleteUserAlarmPayload(ctx: Context, alarmId: Int) {
        // Only user messages (ids 51..100) may be deleted.
        if (alarmId !in 51..100) {
            throw IllegalArgumentException("Built-in messages cannot be deleted.")
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            remove(kAlarm(alarmId))
        }
    }

    /**
     * Same parsing, filtering and id sort as loadDiverPayloads, for alarm keys.
     */
    fun loadAlarmPayloads(ctx: Context): List<Pair<Int, ByteArray>> {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.all.entries
            .asSequence()
            .filter { it.key.startsWith("alarm_") }
            .mapNotNull { (k, v) ->
                val id = k.substringAfter("alarm_").toIntOrNull() ?: return@mapNotNull null
                val b64 = v as? String ?: return@mapNotNull null
                val payload = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: return@mapNotNull null
                id to payload
            }
            .sortedBy { it.first }
            .toList()
    }

    fun upsertStaticMarkPayload(ctx: Context, markId: Int, payload: ByteArray) {
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(kStaticMark(markId), encoded)
        }
    }

    fun upsertDynamicMarkPayload(ctx: Context, markId: Int, payload: ByteArray) {
        if (payload.isEmpty()) return
        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(kDynamicMark(markId), encoded)
        }
    }

    /**
     * Static and dynamic mark loaders repeat this pattern with their own prefixes.
     */
    fun loadStaticMarkPayloads(ctx: Context): List<Pair<Int, ByteArray>> {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.all.entries
            .asSequence()
            .filter { it.key.startsWith("static_mark_") }
            .mapNotNull { (k, v) ->
                val id = k.substringAfter("static_mark_").toIntOrNull() ?: return@mapNotNull null
                val b64 = v as? String ?: return@mapNotNull null
                val payload = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: return@mapNotNull null
                id to payload
            }
            .sortedBy { it.first }
            .toList()
    }

    fun loadDynamicMarkPayloads(ctx: Context): List<Pair<Int, ByteArray>> {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.all.entries
            .asSequence()
            .filter { it.key.startsWith("dynamic_mark_") }
            .mapNotNull { (k, v) ->
                val id = k.substringAfter("dynamic_mark_").toIntOrNull() ?: return@mapNotNull null
                val b64 = v as? String ?: return@mapNotNull null
                val payload = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: return@mapNotNull null
                id to payload
            }
            .sortedBy { it.first }
            .toList()
    }

    fun replaceAllSetups(
        ctx: Context,
        masterPayload: ByteArray?,
        divers: List<Pair<Int, ByteArray>>,
        alarms: List<Pair<Int, ByteArray>>,
        staticMarks: List<Pair<Int, ByteArray>>,
        dynamicMarks: List<Pair<Int, ByteArray>>
    ) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edit = sp.edit()
        // Only master, diver, alarm and mark keys are removed; other keys in the file stay.
        sp.all.keys
            .filter {
                it == KEY_MASTER ||
                    it.startsWith("diver_") ||
                    it.startsWith("alarm_") ||
                    it.startsWith("static_mark_") ||
                    it.startsWith("dynamic_mark_")
            }
            .forEach { edit.remove(it) }

        // A null or empty master payload leaves no master key after the clear above.
        if (masterPayload != null && masterPayload.isNotEmpty()) {
            edit.putString(KEY_MASTER, Base64.encodeToString(masterPayload, Base64.NO_WRAP))
        }
        // Unlike the upsert methods, empty payloads are stored here, as empty strings. If an id
        // repeats in one list, the later entry's put overwrites the earlier one.
        divers.sortedBy { it.first }.forEach { (id, payload) ->
            edit.putString(kDiver(id), Base64.encodeToString(payload, Base64.NO_WRAP))
        }
        alarms.sortedBy { it.first }.forEach { (id, payload) ->
            edit.putString(kAlarm(id), Base64.encodeToString(payload, Base64.NO_WRAP))
        }
        staticMarks.sortedBy { it.first }.forEach { (id, payload) ->
            edit.putString(kStaticMark(id), Base64.encodeToString(payload, Base64.NO_WRAP))
        }
        dynamicMarks.sortedBy { it.first }.forEach { (id, payload) ->
            edit.putString(kDynamicMark(id), Base64.encodeToString(payload, Base64.NO_WRAP))
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply()
    }

}
