/*
 * Wraps dismissInstallPermission of the held UpdateViewModel in a callable Function0 that can be
 * passed on as a plain callback.
 */
package ru.nortetia.radio.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.nortetia.radio.update.UpdateViewModel

private class DismissInstallPermissionRefAlt(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, UpdateViewModel::class.java,
    "dismissInstallPermission", "dismissInstallPermission()V", 0), Function0<Any?> {
  override fun invoke() {
    return dismissInstallPermissionAction()
  }

  /**
   * A null or non-UpdateViewModel receiver makes this cast fail at call time.
   */
  fun dismissInstallPermissionAction() = (receiver as UpdateViewModel).dismissInstallPermission()
}
