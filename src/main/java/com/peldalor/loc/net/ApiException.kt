/*
 * Exception type that carries only a message string, with no cause attached.
 */
package com.peldalor.loc.net

class ApiException(message: String) : Exception(message)
