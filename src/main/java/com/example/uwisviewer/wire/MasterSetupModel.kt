package com.example.uwisviewer.wire

// Decoded 68-byte MASTER_SETUP (layout in MasterSetupCodec). Coordinates in 1e-7 degrees, null = not set.
data class MasterSetupModel(
    var longitudeMaster: Int? = null,
    var latitudeMaster: Int? = null,
    var longitudeSlave1: Int? = null,
    var latitudeSlave1: Int? = null,
    var longitudeSlave2: Int? = null,
    var latitudeSlave2: Int? = null,
    var slave1Serial: String? = null,
    var slave2Serial: String? = null,
    var saltPpt: Int = 0,
    var waterTempCentiCelsius: Int = 0,
    var systemOptions: Int = 0,
    var numDivers: Int = 0,
    var numStaticMarks: Int = 0,
    var numDynamicMarks: Int = 0
) {
    // Payload this model was decoded from; encode writes the fields over it so unknown bytes are kept.
    var rawBasePayload: ByteArray? = null
}
