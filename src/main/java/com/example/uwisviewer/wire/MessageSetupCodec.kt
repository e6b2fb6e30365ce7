/*
 * Converts 38-byte message setup records to and from an editable Message and checks edits before
 * they are written back. decode reads fixed offsets into a Message that keeps a copy of the source
 * bytes. encode validates a Message, either against the original it was decoded from or as a new
 * custom message, then writes its fields over a copy of those bytes. The type table, the per-type
 * parameter lists and the per-id editable sets together decide, through parameters, which of the
 * four values may change and which ranges apply. Ids 1..50 are treated as built-in and 51..100 as
 * custom.
 */
package com.example.uwisviewer.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

object MessageSetupCodec {

    /**
     * Describes one of the four 16-bit value slots: index picks the slot, min..max is the range
     * encode accepts, and fixed makes the slot read-only.
     */
    data class Parameter(
        val index: Int,
        val label: String,
        val unit: String,
        val min: Int,
        val max: Int,
        val fixed: Boolean = false
    )

    /**
     * raw holds the bytes the record was decoded from; encode copies it, so any bytes beyond
     * offset 38 are carried through unchanged.
     */
    data class Message(
        val id: Int,
        val type: Int,
        val priority: Int,
        val flags: Int,
        val alias: String,
        val description: String,
        val values: List<Int>,
        val raw: ByteArray = ByteArray(38)
    ) {
        /**
         * Ids 1 and 7 count as enabled whatever their flags, and encode refuses to clear bit 0 for
         * them.
         */
        val alwaysEnabled: Boolean get() = id == 1 || id == 7
        /**
         * Bit 0 of flags is the enable bit, so flags 0x03 is enabled, while 0x02 is enabled only
         * for ids 1 and 7.
         */
        val enabled: Boolean get() = alwaysEnabled || flags and 0x01 != 0
    }

    /**
     * Insertion order is kept so lists follow this order; encode rejects any type that is not a
     * key here.
     */
    val types: LinkedHashMap<Int, String> = linkedMapOf(
        1 to "Ad-hoc to all",
        2 to "Ad-hoc to pair",
        3 to "Ad-hoc to group",
        4 to "Ad-hoc to dive master",
        5 to "Ad-hoc to designated diver",
        9 to "Status update",
        10 to "Distance to DiveMaster",
        11 to "Distance to Pair",
        12 to "Distance to Designated Diver",
        13 to "Distance to Any Buoy",
        14 to "Distance to Farthest Diver",
        15 to "Distance to Static Mark",
        16 to "Distance to Dynamic Mark",
        20 to "My air pressure",
        21 to "Pair air pressure",
        22 to "My depth",
        23 to "Pair depth",
        24 to "Rising speed",
        25 to "Diving time",
        30 to "Low battery",
        31 to "Lost connection"
    )

    /**
     * Descriptions are cut to the 20-character field; every value is zero except LowBat's first
     * slot, which is 10.
     */
    val defaults: List<Message> = listOf(
        Message(1, 1, 0, 1, "SOS", "Emergency (SOS)", List(4) { 0 }),
        Message(2, 1, 5, 0, "Up", "Surface immediately", List(4) { 0 }),
        Message(3, 2, 5, 0, "Lost", "Pair is lost", List(4) { 0 }),
        Message(4, 3, 5, 0, "Gather", "Ask group to gather", List(4) { 0 }),
        Message(5, 4, 5, 0, "Shark", "Warn about Shark", List(4) { 0 }),
        Message(6, 5, 5, 0, "Up", "Surface immediately", List(4) { 0 }),
        Message(7, 9, 0, 1, "My SOS", "I sent SOS", List(4) { 0 }),
        Message(8, 9, 7, 0, "OK", "I'm OK", List(4) { 0 }),
        Message(11, 10, 5, 0, "DistDM", "Distance to DiveMaster", List(4) { 0 }),
        Message(12, 11, 5, 0, "DistPa", "Distance to Pair", List(4) { 0 }),
        Message(13, 12, 5, 0, "DistDi", "Distance to Designated Diver", List(4) { 0 }),
        Message(14, 13, 8, 0, "DistBu", "Distance to Any Buoy", List(4) { 0 }),
        Message(15, 14, 5, 0, "DistFa", "My Distance to Farthest Diver", List(4) { 0 }),
        Message(16, 15, 8, 0, "DistSM", "Distance to Static Mark", List(4) { 0 }),
        Message(17, 16, 8, 0, "DistDM", "Distance to Dynamic Mark", List(4) { 0 }),
        Message(21, 20, 2, 0, "AirMy", "My Air Pressure", List(4) { 0 }),
        Message(22, 21, 2, 0, "AirPai", "Pair Air Pressure", List(4) { 0 }),
        Message(23, 22, 2, 0, "DepMy", "My Depth", List(4) { 0 }),
        Message(24, 23, 2, 0, "DepPai", "Pair Depth", List(4) { 0 }),
        Message(25, 24, 2, 0, "RisSpe", "Rising Speed", List(4) { 0 }),
        Message(26, 25, 2, 0, "Time!", "Diving time", List(4) { 0 }),
        Message(31, 30, 8, 0, "LowBat", "Low Battery", listOf(10, 0, 0, 0)),
        Message(32, 31, 8, 0, "LostCo", "Lost Connection", List(4) { 0 })
    ).map { it.copy(description = it.description.take(20)) }

    /**
     * Keyed by message type, not id. A type with no entry has no editable values, so encode
     * requires all four to stay as they were; the battery threshold of type 30 is always fixed.
     */
    private val typeParameters: Map<Int, List<Parameter>> = mapOf(
        5 to listOf(Parameter(0, "Target diver", "", 0, 100)),
        10 to listOf(Parameter(0, "Distance threshold", "m", 0, 200), Parameter(2, "Target group", "", 0, 100)),
        11 to listOf(Parameter(0, "Distance threshold", "m", 0, 100), Parameter(2, "Target group", "", 0, 100)),
        12 to listOf(Parameter(0, "Compare to diver", "", 0, 100), Parameter(1, "Distance threshold", "m", 0, 100), Parameter(2, "Target group", "", 0, 100)),
        13 to listOf(Parameter(0, "Distance threshold", "m", 0, 500), Parameter(2, "Target group", "", 0, 100)),
        14 to listOf(Parameter(0, "Compare to diver", "", 0, 100), Parameter(1, "Distance threshold", "m", 0, 500), Parameter(2, "Target group", "", 0, 100)),
        15 to listOf(Parameter(0, "Static mark", "", 0, 100), Parameter(1, "Distance threshold", "m", 0, 500), Parameter(2, "Target group", "", 0, 100)),
        16 to listOf(Parameter(0, "Dynamic mark", "", 0, 100), Parameter(1, "Distance threshold", "m", 0, 500), Parameter(2, "Target group", "", 0, 100)),
        20 to listOf(Parameter(0, "Minimum pressure", "bar", 1, 500), Parameter(2, "Target group", "", 0, 100)),
        21 to listOf(Parameter(0, "Minimum pressure", "bar", 1, 500), Parameter(2, "Target group", "", 0, 100)),
        22 to listOf(Parameter(1, "Maximum depth", "m", 0, 100), Parameter(2, "Target group", "", 0, 100)),
        23 to listOf(Parameter(1, "Maximum depth", "m", 0, 100), Parameter(2, "Target group", "", 0, 100)),
        24 to listOf(Parameter(0, "Maximum rising speed", "m/min", 0, 20), Parameter(2, "Target group", "", 0, 100)),
        25 to listOf(Parameter(0, "Maximum time", "min", 0, 600), Parameter(2, "Target group", "", 0, 100)),
        30 to listOf(Parameter(0, "Battery threshold", "%", 0, 65535, fixed = true))
    )

    // Parameter indices that stay editable on built-in messages (id <= 50), keyed by message id.
    private val predefinedEditable: Map<Int, Set<Int>> = mapOf(
        1 to emptySet(), 2 to emptySet(), 3 to emptySet(), 4 to emptySet(), 5 to emptySet(),
        6 to setOf(0), 7 to emptySet(), 8 to emptySet(), 11 to setOf(0), 12 to setOf(0),
        13 to setOf(0, 1), 14 to setOf(0), 15 to setOf(0, 1), 16 to setOf(0, 1),
        17 to setOf(0, 1), 21 to setOf(0), 22 to setOf(0), 23 to setOf(1),
        24 to setOf(1), 25 to setOf(0), 26 to setOf(0), 31 to setOf(0), 32 to emptySet()
    )

    /**
     * Custom ids (over 50) keep the type's parameters as declared, while built-ins mark fixed any
     * index outside their editable set. For example, id 23 (type 22) has slots 1 and 2, and its
     * set is {1}, so slot 2 becomes fixed; an id missing from the map gets every slot fixed.
     */
    fun parameters(message: Message): List<Parameter> =
        typeParameters[message.type].orEmpty().map {
            if (message.id > 50 || (predefinedEditable[message.id] ?: emptySet()).contains(it.index)) it else it.copy(fixed = true)
        }

    /**
     * Returns the lowest unused id in the custom range, or null when all 50 are taken.
     */
    fun nextId(ids: Collection<Int>): Int? = (51..100).firstOrNull { it !in ids }

    /**
     * Type 1, priority 5 and enabled, with an alias such as "M51"; the description is blank, so
     * encode rejects it until one is entered.
     */
    fun newMessage(id: Int) = Message(id, 1, 5, 1, "M$id", "", List(4) { 0 })

    // Layout: values at 0..7, description at 8..27, id/type/priority/flags at 28..31, alias at 32..37.
    fun decode(raw: ByteArray): Message {
        // Longer arrays are accepted, and their extra bytes are kept in raw.
        require(raw.size >= 38) { "Incomplete message setup." }
        val b = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
        // Fields are NUL-padded ISO-8859-1, one byte per character; the text ends at the first
        // NUL.
        fun text(o: Int, n: Int) = String(raw, o, n, Charsets.ISO_8859_1).substringBefore('\u0000')
        // Read unsigned, so byte 0xC8 gives 200, which is then rejected.
        val id = raw[28].toInt() and 255
        require(id in 1..100) { "Invalid message ID." }
        // Each value is an unsigned big-endian 16-bit number at offset 2*i, so bytes 0x01 0xF4 at
        // offsets 0..1 give 500.
        return Message(id, raw[29].toInt() and 255, raw[30].toInt() and 255, raw[31].toInt() and 255, text(32, 6), text(8, 20), List(4) { b.getShort(it * 2).toInt() and 65535 }, raw.copyOf())
    }

    /**
     * original is the decoded record being edited, and null means a new custom message; the first
     * failing check throws IllegalArgumentException.
     */
    fun encode(message: Message, original: Message?): ByteArray {
        require(message.id in 1..100 && message.values.size == 4 && message.values.all { it in 0..65535 })
        require(message.type in types) { "Unsupported message type; original data has been preserved." }
        require(message.priority in 0..9) { "Priority must be between 0 and 9." }
        // Only characters 32..255 are allowed, so each encodes to exactly one byte and the length
        // check also bounds the byte count.
        fun requireText(value: String, max: Int) = require(value.isNotBlank() && value.length <= max && value.all { it.code in 32..255 }) { "Enter 1–$max characters supported by ISO-8859-1." }
        requireText(message.alias, 6); requireText(message.description, 20)
        if (original != null) {
            require(message.id == original.id)
            // Only bit 0 may differ from the original; the other flag bits must match.
            require((message.flags and 0xFE) == (original.flags and 0xFE))
            if (message.id <= 50) require(
                message.type == original.type && message.alias == original.alias &&
                    message.description == original.description && message.priority == original.priority
            ) { "Built-in message fields are locked." }
            // Any slot that is not an editable parameter must keep its original value, so LowBat's
            // 10 cannot change.
            repeat(4) { index ->
                val editable = parameters(message).any { it.index == index && !it.fixed }
                if (!editable) require(message.values[index] == original.values[index]) { "Unused or fixed parameter cannot be changed." }
            }
        } else require(message.id in 51..100) { "Reserved message ID." }
        if (message.alwaysEnabled) require(message.flags and 0x01 != 0) { "This message must remain enabled." }
        // Only editable slots are range-checked, because fixed ones were already required to equal
        // the original.
        parameters(message).filterNot { it.fixed }.forEach {
            require(message.values[it.index] in it.min..it.max) { "${it.label} must be between ${it.min} and ${it.max} ${it.unit}." }
        }
        // Starts from message.raw, padded with zeros to 38 bytes if shorter.
        val out = message.raw.copyOf(max(38, message.raw.size))
        val b = ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN)
        // toShort keeps the low 16 bits, so 65535 is written as 0xFFFF.
        message.values.forEachIndexed { i, value -> b.putShort(i * 2, value.toShort()) }
        // The whole field is zeroed first, so a shorter text leaves NUL padding instead of
        // leftover characters.
        fun put(o: Int, n: Int, value: String) { out.fill(0, o, o + n); value.toByteArray(Charsets.ISO_8859_1).copyInto(out, o) }
        put(8, 20, message.description); put(32, 6, message.alias)
        // Id, type and priority were checked above, so each fits in one byte.
        out[28] = message.id.toByte(); out[29] = message.type.toByte(); out[30] = message.priority.toByte(); out[31] = message.flags.toByte()
        return out
    }
}
