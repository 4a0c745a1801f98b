package com.peldalor.loc

// --- navigation ---
enum class Screen { LOGIN, MAIN, HISTORY, GALLERY, SETTINGS }
