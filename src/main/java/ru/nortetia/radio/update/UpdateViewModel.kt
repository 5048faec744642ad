/*
 * Runs the app's self-update flow. `check` asks `UpdateRepository` for the latest release and
 * offers it only when it is newer than the installed build and supports the device's SDK.
 * `download` fetches that release and reports progress. `install` re-verifies the file and sends
 * it on `installs` for the UI to open the system installer. All status lives in one
 * `MutableStateFlow` of `UpdateUiState`, changed through `copy`, and each long action returns
 * early while `busy` is true. The remaining methods only set the dialog flag or messages after the
 * UI reports install outcomes.
 */
package ru.nortetia.radio.update

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.nortetia.radio.BuildConfig

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = UpdateRepository(application)
    private val mutable = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = mutable.asStateFlow()
    /**
     * A buffered channel lets `install` send without waiting for a collector, and `receiveAsFlow`
     * hands each file to a single collector once.
     */
    private val installRequests = Channel<File>(Channel.BUFFERED)
    val installs: Flow<File> = installRequests.receiveAsFlow()
    /**
     * Elapsed-realtime deadline before which automatic checks return early; 0 lets the first check
     * run.
     */
    private var nextAutomaticCheck = 0L
    private var downloadJob: Job? = null

    fun check(manual: Boolean = false) {
        if (mutable.value.busy) return
        val now = SystemClock.elapsedRealtime()
        // Manual checks ignore the deadline. For example, after a success at time t the deadline
        // is t + 21,600,000 ms, so an automatic call one hour later returns at once.
        if (!manual && now < nextAutomaticCheck) return
        mutable.update { it.copy(checking = true, checkMessage = null) }
        viewModelScope.launch {
            try {
                val latest = repository.latest()
                val hasNewer = latest.isNewerThan(BuildConfig.VERSION_CODE.toLong())
                val compatible = latest.minSdk <= Build.VERSION.SDK_INT
                // `release` becomes null when the latest build is not newer or needs a higher SDK,
                // which withdraws the offer.
                val visibleRelease = latest.takeIf { hasNewer && compatible }
                mutable.update {
                    it.copy(
                        release = visibleRelease,
                        // A downloaded file and its message only survive while the same release is offered.
                        readyFile = it.readyFile.takeIf { _ -> it.release == visibleRelease },
                        actionMessage = it.actionMessage.takeIf { _ -> it.release == visibleRelease },
                        checkMessage = when {
                            hasNewer && !compatible -> "Новая версия пока не поддерживает вашу версию Android. Радио продолжит работать."
                            visibleRelease != null -> "Доступна версия ${visibleRelease.versionName}"
                            else -> "У вас последняя версия"
                        },
                    )
                }
                // Success postpones automatic checks by six hours; both failure branches retry
                // after fifteen minutes.
                nextAutomaticCheck = SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(6)
            } catch (_: TimeoutCancellationException) {
                // Automatic checks fail silently, and only manual ones show a message.
                if (manual) mutable.update { it.copy(checkMessage = "Сервер обновлений не ответил. Попробуйте позже.") }
                nextAutomaticCheck = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(15)
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling `viewModelScope` ends the coroutine instead of
                // counting as a failed check.
                throw cancellation
            } catch (exception: Exception) {
                if (manual) mutable.update { it.copy(checkMessage = "Не удалось проверить обновления. Попробуйте позже.") }
                nextAutomaticCheck = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(15)
            } finally {
                // Clears `checking` on every outcome, including cancellation.
                mutable.update { it.copy(checking = false) }
            }
        }
    }

    fun download() {
        val release = mutable.value.release ?: return
        if (mutable.value.busy) return
        // Drops any earlier file and message, so a stale `readyFile` cannot be installed while a
        // new download runs.
        mutable.update { it.copy(progress = 0, readyFile = null, actionMessage = null) }
        // The job is kept so `cancelDownload` can stop it.
        downloadJob = viewModelScope.launch {
            try {
                val file = repository.download(release) { percent -> mutable.update { it.copy(progress = percent) } }
                mutable.update { it.copy(readyFile = file, actionMessage = "Обновление скачано. Нажмите «Установить».") }
            } catch (_: TimeoutCancellationException) {
                mutable.update { it.copy(actionMessage = "Загрузка заняла слишком много времени. Попробуйте ещё раз.") }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                mutable.update { it.copy(actionMessage = "Не удалось загрузить и проверить обновление. Проверьте интернет и свободное место, затем повторите.") }
            } finally {
                // A null `progress` means no download is running.
                mutable.update { it.copy(progress = null) }
            }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        // Cancellation reaches the rethrowing branch, so only `finally` runs and this message is
        // left in place.
        mutable.update { it.copy(actionMessage = "Загрузка отменена. Можно продолжать слушать радио.") }
    }

    fun install() {
        // One snapshot supplies the release, file and busy flag, so all three come from the same
        // state.
        val snapshot = mutable.value
        val release = snapshot.release ?: return
        val file = snapshot.readyFile ?: return
        if (snapshot.busy) return
        mutable.update { it.copy(preparingInstall = true, actionMessage = null) }
        viewModelScope.launch {
            try {
                // Any failure in verification clears `readyFile`, so the user has to download
                // again before installing.
                repository.verifyReady(file, release)
                // Sends only after verification succeeds; the UI then reports back through the
                // callbacks below.
                installRequests.send(file)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                mutable.update {
                    it.copy(
                        readyFile = null,
                        actionMessage = "Файл обновления недоступен или повреждён. Скачайте его ещё раз.",
                    )
                }
            } finally {
                mutable.update { it.copy(preparingInstall = false) }
            }
        }
    }

    /**
     * Sets the flag that shows the install-permission dialog; the next method clears it.
     */
    fun showInstallPermission() = mutable.update { it.copy(permissionDialog = true) }
    fun dismissInstallPermission() = mutable.update { it.copy(permissionDialog = false) }
    fun installPermissionDenied() = mutable.update {
        it.copy(actionMessage = "Разрешение не включено. Нажмите «Установить», когда будете готовы.")
    }
    fun installerOpened() = mutable.update {
        it.copy(actionMessage = "Подтвердите установку в окне Android. Если вы её отменили, можно нажать «Установить» повторно.")
    }
    fun installerUnavailable() = mutable.update {
        it.copy(actionMessage = "Не удалось открыть установщик Android. Попробуйте ещё раз или проверьте ограничения устройства.")
    }
}
