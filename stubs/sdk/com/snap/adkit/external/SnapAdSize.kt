// Stand-in for the Snap Audience Network AdKit: banner sizes.
package com.snap.adkit.external

enum class SnapAdSize {
    BANNER
}
