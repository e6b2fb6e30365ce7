package com.example.uwisviewer

// Matches the pending custom map with this id.
internal typealias MainActivityCustomMapToggledReceiverOnReceiveClosure1x2 = MainActivityCustomMapToggledReceiverOnReceiveClosure1x1
