package com.example.uwisviewer.wire

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders pairs by their Int first component
class SetupStoreReplaceAllSetupsLambdaInlinedSortedByClosure35x4<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Pair<*, *>).first as Int?, (o2 as Pair<*, *>).first as Int?)
    }
}
