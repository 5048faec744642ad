/*
 * Turns UpdateViewModel.dismissInstallPermission into a no-argument function object that calls the
 * method on the stored receiver.
 */
package ru.nortetia.radio.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.nortetia.radio.update.UpdateViewModel

private class DismissInstallPermissionRef(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, UpdateViewModel::class.java,
    "dismissInstallPermission", "dismissInstallPermission()V", 0), Function0<Any?> {
  override fun invoke() {
    return dismissInstallPermissionAction()
  }

  /**
   * The receiver must be an UpdateViewModel; any other value makes the cast throw
   * ClassCastException.
   */
  fun dismissInstallPermissionAction() = (receiver as UpdateViewModel).dismissInstallPermission()
}
