package com.example.uwisviewer.wire

// Orders pairs by their Int first component
class PairsByFirstInt<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Items must be Pairs whose first component is an Int or null, or the casts throw; a null
        // first sorts before any Int.
        return compareValues((o1 as Pair<*, *>).first as Int?, (o2 as Pair<*, *>).first as Int?)
    }
}
