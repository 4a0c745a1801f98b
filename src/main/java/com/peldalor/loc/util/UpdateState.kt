package com.peldalor.loc.util

/** What the update banner shows: nothing under way, a download's progress, or a failure. */
sealed class UpdateState {
    object Idle : UpdateState()
    data class Downloading(val percent: Int) : UpdateState()
    object Error : UpdateState()
}
