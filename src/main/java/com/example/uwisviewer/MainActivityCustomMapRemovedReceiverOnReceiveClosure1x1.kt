package com.example.uwisviewer

// Matches the pending custom map with this id.
internal typealias MainActivityCustomMapRemovedReceiverOnReceiveClosure1x1 = MainActivityCustomMapToggledReceiverOnReceiveClosure1x1
