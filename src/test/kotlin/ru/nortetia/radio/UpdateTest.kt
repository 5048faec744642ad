package ru.nortetia.radio

import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.nortetia.radio.host.tap
import ru.nortetia.radio.stubs.stubFile
import ru.nortetia.radio.update.UpdateViewModel

/** Checking, downloading and installing updates: UpdateViewModel, UpdateRepository and MainActivity with the update server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private val update = stubFile("update-3.apk")

    private fun check() {
        // The sheet is opened only when the check button is not already shown.
        if (!shows("Проверить обновления")) compose.tap("О радиостанции")
        compose.tap("Проверить обновления")
    }

    private fun download() {
        device.updates.publish(3, "0.1.2", 26, update)
        check()
        waitFor("Обновить")
        compose.tap("Обновить")
    }

    /** The user leaves for the activity the app opened, then comes back. */
    private fun returnFrom(action: String): Intent {
        // The last started activity is checked. Moving to CREATED and back to RESUMED runs onStop
        // and onStart, where MainActivity reacts to the settings screen.
        val opened = device.startedActivities().last()
        assertEquals(action, opened.action)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        return opened
    }

    @Test
    fun checkShowsNewerReleaseOnly() {
        device.updates.publish(3, "0.1.2", 26, update, "Исправления")
        check()
        waitFor("Вышла новая версия")
        assertTrue(shows("Исправления"))
        // A release numbered 2 is reported as not newer, and the new-version text must disappear.
        device.updates.publish(2, "0.1.1", 26, update)
        check()
        waitFor("У вас последняя версия")
        assertFalse(shows("Вышла новая версия"))
    }

    @Test
    fun failedManualCheckIsReported() {
        // Nothing is published, so the check fails and the manual check reports it.
        check()
        waitFor("Не удалось проверить обновления. Попробуйте позже.")
    }

    @Test
    fun downloadReachesReadyFile() {
        download()
        waitFor("Обновление готово")
        assertTrue(shows("Установить"))
    }

    @Test
    fun cancelledDownloadSaysSo() {
        device.updates.publish(3, "0.1.2", 26, update)
        check()
        waitFor("Обновить")
        // The provider on the activity returns the view model the screen uses, so download and
        // cancel act on the shown state.
        val updates = ViewModelProvider(compose.activity)[UpdateViewModel::class.java]
        updates.download()
        updates.cancelDownload()
        waitFor("Загрузка отменена. Можно продолжать слушать радио.")
        assertTrue(shows("Обновить"))
    }

    @Test
    fun fileDisagreeingWithReleaseIsRefused() {
        // The archive that matches release 3 is published as version 4, version name 0.1.3; the
        // download is checked against the archive and refused.
        device.updates.publish(4, "0.1.3", 26, update)
        check()
        waitFor("Обновить")
        compose.tap("Обновить")
        waitFor("Не удалось загрузить и проверить обновление. Проверьте интернет и свободное место, затем повторите.")
    }

    @Test
    fun installAsksPermissionThenOpensInstaller() {
        download()
        waitFor("Установить")
        compose.tap("Установить")
        // The device has not granted package installs yet, so install keeps the file and shows the
        // permission prompt.
        waitFor("Разрешите установку")
        compose.tap("Открыть настройки")
        assertEquals("package:ru.nortetia.radio", returnFrom(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        // Returning without the permission makes onStart call installPermissionDenied.
        waitFor("Разрешение не включено. Нажмите «Установить», когда будете готовы.")

        compose.tap("Установить")
        waitFor("Открыть настройки")
        compose.tap("Открыть настройки")
        // The permission is granted before the return, so onStart installs the pending file.
        shadowOf(device.app.packageManager).setCanRequestPackageInstalls(true)
        returnFrom(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        device.run(500)
        // returnFrom already drained the settings activity, so the only new one is the installer.
        val installer = device.startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://ru.nortetia.radio.updates/updates/app-3.apk", installer.dataString)
        waitFor("Подтвердите установку в окне Android. Если вы её отменили, можно нажать «Установить» повторно.")
    }
}
