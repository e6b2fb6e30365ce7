package com.example.uwisviewer

/** Host that can start reading the setups of the UWIS Main at [targetIp]. */
interface SetupStarter {
    fun startSetupNow(targetIp: String)
}
