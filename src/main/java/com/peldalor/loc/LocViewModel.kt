package com.peldalor.loc

/**
 * Private top-level constant, so this tag is visible only within this file.
 */
private const val TAG = "Loc"
