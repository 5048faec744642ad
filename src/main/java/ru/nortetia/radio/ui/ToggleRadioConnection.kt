/*
 * Wraps RadioConnection.toggle as a no-argument function; invoke casts the stored receiver to
 * RadioConnection and calls toggle on it.
 */
package ru.nortetia.radio.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.nortetia.radio.playback.RadioConnection

private class ToggleRadioConnection(connection: Any?) : FunctionReferenceImpl(0, connection, RadioConnection::class.java,
    "toggle", "toggle()V", 0), Function0<Any?> {
  override fun invoke() {
    return toggleConnection()
  }

  fun toggleConnection() = (receiver as RadioConnection).toggle()
}
