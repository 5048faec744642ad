/*
 * Draws the radio player screen and its update and about overlays in Jetpack Compose. It reads two
 * state flows, the playback state from `RadioConnection` and the update state from
 * `UpdateViewModel`, and recomposes whenever either emits. User actions go back as calls: `toggle`
 * on the connection; `check`, `download`, `install`, `cancelDownload` and
 * `dismissInstallPermission` on the view model; and the caller's `onInstallPermission` lambda.
 * `UpdateCard` is drawn in two places, under the header and inside the about sheet, from the same
 * `UpdateUiState`, so both copies always show the same download progress and buttons. `SignalWave`
 * draws the bar graphic and animates it only while playback is active.
 */
package ru.nortetia.radio.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.sin
import ru.nortetia.radio.R
import ru.nortetia.radio.playback.RadioConnection
import ru.nortetia.radio.update.UpdateUiState
import ru.nortetia.radio.update.UpdateViewModel

/**
 * Fixed dark palette for the screen; `Cream` and `Muted` are internal, so other files in this
 * module can reuse them, while the rest are private to this file.
 */
private val Navy = Color(0xFF0F1B2D)
private val Surface = Color(0xFF17263B)
internal val Cream = Color(0xFFF5F1E8)
private val Orange = Color(0xFFFF6B35)
internal val Muted = Color(0xFF9EADC1)
private val Line = Color(0xFF2A3A50)

/**
 * `Heading` loads only the bold Oswald weight, so text set in it with a different `fontWeight` is
 * drawn from that single bold file; `Body` is Inter with no explicit weight.
 */
private val Heading = FontFamily(Font(R.font.oswald, FontWeight.Bold))
internal val Body = FontFamily(Font(R.font.inter))

/**
 * Root composable of the screen. `onInstallPermission` is invoked unchanged from the permission
 * dialog's confirm button; this function does not dismiss the dialog itself, so it stays open
 * until the view model clears `permissionDialog`.
 */
@Composable
fun RadioScreen(
    connection: RadioConnection,
    updates: UpdateViewModel,
    onInstallPermission: () -> Unit,
) {
    // `collectAsStateWithLifecycle` stops collecting while the lifecycle is below STARTED, so a
    // hidden screen does not recompose on playback or update emissions.
    val state by connection.state.collectAsStateWithLifecycle()
    val updateState by updates.state.collectAsStateWithLifecycle()
    // Opens the about sheet. It is held with `remember`, which does not survive activity
    // recreation, so the sheet closes after a configuration change.
    var about by remember { mutableStateOf(false) }
    val uri = LocalUriHandler.current
    // The Material components used below (buttons, dialog, sheet, progress indicators) take their
    // default colors from this scheme, for example Orange as primary; `bodyLarge` sets the default
    // text style for unstyled `Text`, such as the dialog buttons.
    val scheme = darkColorScheme(primary = Orange, onPrimary = Navy, background = Navy, surface = Surface, onSurface = Cream)
    val typography = Typography(bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = Body))
    MaterialTheme(colorScheme = scheme, typography = typography) {
        // Modifier order matters here: `background` comes before `safeDrawingPadding`, so navy
        // also fills behind the system bars, and the scroll and horizontal padding apply inside
        // the safe area.
        Column(
            Modifier.fillMaxSize().background(Navy).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp),
        ) {
            Spacer(Modifier.height(22.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text("nortetia", color = Cream, fontSize = 25.sp, fontWeight = FontWeight.SemiBold, fontFamily = Body)
                    Text("·", color = Orange, fontSize = 32.sp, modifier = Modifier.padding(horizontal = 2.dp))
                    Text("radio", color = Cream, fontSize = 25.sp, fontFamily = Body)
                }
                IconButton(
                    onClick = { about = true },
                    modifier = Modifier.size(48.dp).border(1.dp, Line, CircleShape),
                    content = ComposableSingletonsRadioScreenKt.infoIcon,
                )
            }

            // The update card appears whenever a release is known, whether it was found
            // automatically or by the manual check in the about sheet.
            if (updateState.release != null) {
                Spacer(Modifier.height(22.dp))
                UpdateCard(updateState, updates)
            }

            Spacer(Modifier.height(34.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).background(Orange, CircleShape))
                Text("  ОНЛАЙН-РАДИО ИЗ ТАВРИДЫ", color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = Body, letterSpacing = 1.6.sp)
            }
            Spacer(Modifier.height(15.dp))
            Text(
                "ТАВРИДА\nСЕГОДНЯ",
                color = Cream,
                fontSize = 62.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Heading,
                lineHeight = 69.sp,
                letterSpacing = (-0.8).sp,
            )
            Spacer(Modifier.height(12.dp))
            Text("Качает Тавриду. Звучит для тебя.", color = Muted, fontSize = 14.sp, fontFamily = Body, lineHeight = 21.sp)

            Spacer(Modifier.height(26.dp))
            // A layered Box: the wave is centered, the live/idle label is pinned top-left and the
            // brand label bottom-right. `clip` precedes `background` so the fill follows the 20dp
            // corners.
            Box(
                Modifier.fillMaxWidth().height(138.dp).clip(RoundedCornerShape(20.dp))
                    .background(Surface).border(1.dp, Line, RoundedCornerShape(20.dp)),
            ) {
                SignalWave(state.playing, Modifier.fillMaxWidth().height(88.dp).align(Alignment.Center).padding(horizontal = 22.dp))
                Row(Modifier.align(Alignment.TopStart).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(5.dp).background(if (state.playing) Orange else Muted, CircleShape))
                    Text(if (state.playing) "  В ЭФИРЕ" else "  ТВОЯ ВОЛНА", color = if (state.playing) Orange else Muted, fontSize = 9.sp, fontFamily = Body, letterSpacing = 1.5.sp)
                }
                Text("nortetia·radio", color = Muted.copy(alpha = .7f), fontSize = 9.sp, fontFamily = Body, modifier = Modifier.align(Alignment.BottomEnd).padding(14.dp))
            }

            Spacer(Modifier.height(26.dp))
            Text(if (state.playing) "СЕЙЧАС ИГРАЕТ" else "ПРЯМОЙ ЭФИР", color = Orange, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = Body, letterSpacing = 1.8.sp)
            Spacer(Modifier.height(9.dp))
            Text(state.title, color = Cream, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Body, lineHeight = 29.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            Text(state.artist, color = Muted, fontSize = 13.sp, fontFamily = Body, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)

            Spacer(Modifier.height(25.dp))
            Button(
                onClick = { connection.toggle() },
                enabled = !state.connecting,
                colors = ButtonDefaults.buttonColors(containerColor = Orange, contentColor = Navy, disabledContainerColor = Surface, disabledContentColor = Muted),
                shape = RoundedCornerShape(22.dp),
                contentPadding = PaddingValues(20.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).semantics {
                    // The accessibility label follows `requested`, not `playing`, so it already
                    // reads as "stop" while the stream is still buffering after a start request.
                    contentDescription = if (state.requested) "Остановить радио" else "Слушать радио"
                },
            ) {
                // The icon slot shows a spinner during connecting or buffering. Otherwise it draws
                // a stop square when playback is requested and a play triangle when it is not.
                if (state.connecting || state.buffering) {
                    CircularProgressIndicator(Modifier.size(25.dp), color = Navy, strokeWidth = 2.dp)
                } else {
                    Canvas(Modifier.size(25.dp)) {
                        // The square is inset 3dp on every side, so on the 25dp canvas it is 19dp
                        // wide with 2dp corners. The triangle runs from 24% of the width at 10%
                        // and 90% of the height to a tip at 91%, 50%, so it points right.
                        if (state.requested) drawRoundRect(Navy, topLeft = Offset(3.dp.toPx(), 3.dp.toPx()), size = Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
                        else drawPath(Path().apply { moveTo(size.width * .24f, size.height * .10f); lineTo(size.width * .91f, size.height * .50f); lineTo(size.width * .24f, size.height * .90f); close() }, Navy)
                    }
                }
                Spacer(Modifier.width(13.dp))
                // The first matching case wins. Connecting overrides everything. A standing
                // request shows "stop". With no request and no connection the label offers a
                // retry, and only a connected, idle player shows "listen".
                Text(
                    when {
                        state.connecting -> "Подключаем плеер"
                        state.requested -> "Остановить"
                        !state.connected -> "Повторить"
                        else -> "Слушать радио"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Body,
                )
            }

            Spacer(Modifier.height(13.dp))
            // The status line gives priority to a non-blank `message` from the connection over
            // every derived text. Buffering is checked before playing. A state that is requested
            // but neither buffering nor playing is reported as interrupted by other sound.
            Text(
                when {
                    state.message.isNotBlank() -> state.message
                    state.buffering -> "Подключаемся к прямому эфиру…"
                    state.playing -> "Вы в эфире. Можно выключить экран."
                    state.requested -> "Воспроизведение прервано другим звуком"
                    else -> "Слушай здесь. Продолжай в фоне."
                },
                color = Muted, fontSize = 12.sp, fontFamily = Body, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(28.dp))
            // The footer row gives the left caption `weight(1f)`, so the "24 / 7" text keeps its
            // natural width at the right edge.
            HorizontalDivider(color = Line)
            Row(Modifier.fillMaxWidth().padding(vertical = 19.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("РОК. НОВОСТИ. ЖИВОЙ ЭФИР.", color = Muted, fontSize = 9.sp, fontFamily = Body, letterSpacing = 1.sp, modifier = Modifier.weight(1f))
                Text("24 / 7", color = Cream, fontSize = 12.sp, fontFamily = Body)
            }
        }

        // The sheet exists only while `about` is true; swiping it away or tapping outside it sets
        // the flag back to false.
        if (about) ModalBottomSheet(onDismissRequest = { about = false }, containerColor = Surface) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp).padding(bottom = 32.dp)) {
                Image(painterResource(R.drawable.brand_monogram), "Знак Таврида Сегодня", Modifier.size(74.dp).clip(RoundedCornerShape(16.dp)))
                Spacer(Modifier.height(18.dp))
                Text("Таврида Сегодня", color = Cream, fontSize = 32.sp, fontFamily = Heading)
                Spacer(Modifier.height(12.dp))
                Text("Рок-музыка, авторские передачи и голос Тавриды. Один эфир — где бы ты ни был.", color = Muted, fontSize = 16.sp, fontFamily = Body, lineHeight = 25.sp)
                Spacer(Modifier.height(20.dp))
                // `runCatching` throws away any exception from `openUri`, such as no app on the
                // device handling the link, so the tap then has no effect instead of crashing the
                // app.
                OutlinedButton(onClick = { runCatching { uri.openUri("https://station.example/") } }, modifier = Modifier.fillMaxWidth()) { Text("Перейти на сайт", fontFamily = Body) }
                Spacer(Modifier.height(16.dp))
                Text("nortetia·radio  /  Версия 0.1.1", color = Muted, fontSize = 11.sp, fontFamily = Body)
                Spacer(Modifier.height(12.dp))
                // The check button is disabled while `busy` is set, so a check cannot start during
                // another update operation. Its label switches to "checking" while `checking` is
                // true.
                OutlinedButton(
                    onClick = { updates.check(true) },
                    enabled = !updateState.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (updateState.checking) "Проверяем…" else "Проверить обновления",
                        fontFamily = Body,
                    )
                }
                // The result text of a manual check is shown only while `checkMessage` is
                // non-null.
                updateState.checkMessage?.let { message ->
                    Text(
                        message,
                        color = Muted,
                        fontSize = 12.sp,
                        fontFamily = Body,
                        lineHeight = 18.sp,
                    )
                }
                if (updateState.release != null) {
                    Spacer(Modifier.height(16.dp))
                    UpdateCard(updateState, updates)
                }
            }
        }

        // Both dismissing the dialog and choosing "later" go through `dismissInstallPermission`.
        // The dialog text asks the user to tap install again after granting the permission, so
        // this screen does not restart the install by itself.
        if (updateState.permissionDialog) {
            AlertDialog(
                onDismissRequest = { updates.dismissInstallPermission() },
                confirmButton = {
                    TextButton(onClick = onInstallPermission) { Text("Открыть настройки") }
                },
                dismissButton = {
                    TextButton(onClick = { updates.dismissInstallPermission() }) { Text("Позже") }
                },
                title = { Text("Разрешите установку") },
                text = {
                    Text("Для обновления выберите ещё раз «Установить». Добавьте вашу версию приложения и включите разрешение, затем вернитесь: установщик продолжит обновление.")
                },
                containerColor = Surface,
            )
        }
    }
}

/**
 * Update banner for one release. It shows download progress while `progress` is set and otherwise
 * a single action button that downloads, or installs once `readyFile` exists.
 */
@Composable
private fun UpdateCard(state: UpdateUiState, updates: UpdateViewModel) {
    // Draws nothing when there is no release. The local `val` also gives a non-null value for the
    // reads below, even though both callers already check for null.
    val release = state.release ?: return
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Surface)
            .border(1.dp, Orange.copy(alpha = .55f), RoundedCornerShape(18.dp))
            .padding(17.dp),
    ) {
        Text(
            if (state.readyFile != null) "Обновление готово" else "Вышла новая версия",
            color = Cream,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Body,
        )
        Spacer(Modifier.height(5.dp))
        // Ceiling division to whole mebibytes: 1 byte gives 1, exactly 1_048_576 gives 1,
        // 1_048_577 gives 2, and 0 gives 0.
        val sizeMb = (release.sizeBytes + 1_048_575L) / 1_048_576L
        Text(
            "Версия ${release.versionName} · $sizeMb МБ",
            color = Orange,
            fontSize = 12.sp,
            fontFamily = Body,
        )
        // Release notes are omitted when blank and are cut to three lines, so long notes do not
        // push the buttons down.
        if (release.notes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                release.notes,
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                fontFamily = Body,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // `progress` is read as a percentage: 42 becomes a bar fraction of 0.42 with the text
        // "Загружаем: 42%". At exactly 100 the text changes to the file-check message, because the
        // download is then complete.
        state.progress?.let { progress ->
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(
                progress = { progress / 100f },
                color = Orange,
                trackColor = Line,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                if (progress == 100) "Проверяем файл…" else "Загружаем: $progress%",
                color = Muted,
                fontSize = 12.sp,
                fontFamily = Body,
                modifier = Modifier.padding(top = 7.dp),
            )
        }
        // `actionMessage` sits between the progress and the button, for status or error text about
        // the current action.
        state.actionMessage?.let {
            Spacer(Modifier.height(9.dp))
            Text(it, color = Cream, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = Body)
        }
        Spacer(Modifier.height(10.dp))
        // While `progress` is non-null the action button is replaced by a cancel button, so
        // download or install cannot be started a second time mid-download.
        if (state.progress != null) {
            TextButton(onClick = { updates.cancelDownload() }, modifier = Modifier.fillMaxWidth()) {
                Text("Отменить", fontFamily = Body)
            }
        } else {
            Button(
                onClick = { if (state.readyFile != null) updates.install() else updates.download() },
                enabled = !state.busy,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // `preparingInstall` is tested first, so during install preparation the label
                // shows "checking" even though `readyFile` is already set.
                Text(
                    when {
                        state.preparingInstall -> "Проверяем…"
                        state.readyFile != null -> "Установить"
                        else -> "Обновить"
                    },
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Body,
                )
            }
        }
    }
}

/**
 * Bar visualizer drawn on a Canvas. When `playing` is false it draws a fixed, dimmed shape with
 * phase 0 and creates no animation.
 */
@Composable
private fun SignalWave(playing: Boolean, modifier: Modifier = Modifier) {
    // The infinite transition is created only while playing. When `playing` turns false it leaves
    // composition and the phase returns to 0. 6.28318 is about 2π, so one linear 2200 ms cycle
    // ends where the sine started and the loop has no visible jump.
    val phase = if (playing) {
        rememberInfiniteTransition(label = "radio signal")
            .animateFloat(0f, 6.28318f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "wave phase")
            .value
    } else 0f
    Canvas(modifier) {
        // 45 equal slots span the width, and each bar is drawn at the center of its slot, so the
        // first bar sits half a step in from the left edge.
        val columns = 45
        val step = size.width / columns
        repeat(columns) { index ->
            val edge = sin(index.toFloat() / (columns - 1) * Math.PI).toFloat()
            // |sin| is mapped into 0.2..1.0 and then scaled by the envelope. The 1.73 per-index
            // offset keeps neighboring bars out of step as the phase advances.
            val motion = (kotlin.math.abs(sin(index * 1.73f + phase)) * .8f + .2f) * edge
            // With the 88dp height given by `RadioScreen`, the tallest possible bar is 5dp + 88dp
            // × 1.0 × 0.64 ≈ 61dp. The fixed 5dp keeps even zero-motion bars visible.
            val height = 5.dp.toPx() + size.height * motion * .64f
            val x = index * step + step / 2f
            // Each bar is a vertical line centered on `center.y`, 3dp thick with round caps.
            // Drawing it in 65% alpha orange signals the idle state.
            drawLine(if (playing) Orange else Orange.copy(alpha = .65f), Offset(x, center.y - height / 2f), Offset(x, center.y + height / 2f), 3.dp.toPx(), StrokeCap.Round)
        }
    }
}
