// Stand-in for the ad SDK's player macro values; plain.
package com.ad.core.macro

enum class PlayerCapabilities { SKIP, MUTE, FULLSCREEN }

enum class PlayerState { FULLSCREEN, MUTED }
