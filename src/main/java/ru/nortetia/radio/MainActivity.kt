/*
 * Hosts the radio screen and turns the update view model's install requests into the system
 * package installer. onCreate makes the RadioConnection and starts collecting `updates.installs`,
 * and each emitted file goes to install. Without the install permission, install keeps the file
 * and asks the view model to show the permission prompt. openInstallSettings then marks that the
 * settings screen is open, and the next onStart either installs the kept file or reports the
 * denial. The connection lives from onCreate to onDestroy.
 */
package ru.nortetia.radio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.launch
import ru.nortetia.radio.playback.RadioConnection
import ru.nortetia.radio.ui.RadioScreen
import ru.nortetia.radio.update.UpdateViewModel

class MainActivity : ComponentActivity() {
    private lateinit var connection: RadioConnection
    private val updates: UpdateViewModel by viewModels()
    /** The verified update that waits for the permission to install packages. */
    private var pendingInstall: File? = null
    /** Set while the system's unknown-sources screen is open for this app. */
    private var awaitingPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Made per activity instance and closed in onDestroy, so a recreated activity opens its
        // own connection.
        connection = RadioConnection(this)
        lifecycleScope.launch {
            // Collection runs only while the activity is at least started, so install never starts
            // an activity from the background; it resumes on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                updates.installs.collect(::install)
            }
        }
        setContent {
            RadioScreen(connection, updates, onInstallPermission = ::openInstallSettings)
        }
    }

    override fun onStart() {
        super.onStart()
        // The view model's own back-off decides whether the check runs.
        updates.check()
        // True only after openInstallSettings; it is cleared first so a later start that did not
        // pass through settings does not repeat this. A missing file or a still-missing permission
        // both end in installPermissionDenied.
        if (awaitingPermission) {
            awaitingPermission = false
            val file = pendingInstall
            if (file != null && packageManager.canRequestPackageInstalls()) install(file) else updates.installPermissionDenied()
        }
    }

    override fun onDestroy() {
        connection.close()
        super.onDestroy()
    }

    private fun install(file: File) {
        // The file is kept in pendingInstall so the onStart after the settings screen can retry
        // it.
        if (!packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            updates.showInstallPermission()
            return
        }
        pendingInstall = null
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
            // Reported only when startActivity returned without throwing.
            updates.installerOpened()
        } catch (_: ActivityNotFoundException) {
            updates.installerUnavailable()
        }
    }

    private fun openInstallSettings() {
        // The prompt is dismissed before leaving, so it is gone when the user comes back.
        updates.dismissInstallPermission()
        awaitingPermission = true
        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
    }
}
