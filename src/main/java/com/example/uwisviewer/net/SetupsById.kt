/*
 * Orders pairs by their Int first element in ascending order, ignoring the second element.
 */
package com.example.uwisviewer.net

/**
 * setups をソート。第1要素の昇順で比較する。
 */
class SetupsById : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}
