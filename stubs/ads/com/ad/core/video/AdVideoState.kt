// Stand-in for the ad SDK's video state; plain.
package com.ad.core.video

enum class AdVideoState { NORMAL, FULLSCREEN }
