/*
 * Holds the update screen's immutable state; busy is true while a check, a download or install
 * preparation is in progress.
 */
package ru.nortetia.radio.update

import java.io.File

data class UpdateUiState(val release: UpdateRelease? = null, val checking: Boolean = false, val progress: Int? = null, val readyFile: File? = null, val preparingInstall: Boolean = false, val permissionDialog: Boolean = false, val checkMessage: String? = null, val actionMessage: String? = null) {
    val busy: Boolean get() = checking || progress != null || preparingInstall
}
