/*
 * Holds ready-made composable lambdas for the radio screen: a canvas-drawn info icon and the text
 * pieces of the install-permission dialog and its buttons. Each lambda is built once when the
 * object is first used and reused wherever it is referenced.
 */
package ru.nortetia.radio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRadioScreenKt {
  /**
   * Draws a 22 dp square icon whose ring radius is 0.4 × 22 = 8.8 dp. The bar runs from 46 % to 69
   * % of the height, and the dot sits at 31 %, above the bar. The semantics label "About the radio
   * station" gives screen readers a name, because Canvas draws no text.
   */
  internal val infoIcon: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(22.dp).semantics { contentDescription =
        "О радиостанции" }, onDraw = {
      // Значок «i»: кольцо, вертикальная черта и точка над ней.
      drawCircle(color = Muted, radius = 0.4F * size.width, style = Stroke(width = 1.6.dp.toPx()))
      drawLine(color = Muted, start = Offset(center.x, size.height * 0.46F), end = Offset(center.x,
          size.height * 0.69F), strokeWidth = 1.6.dp.toPx(), cap = StrokeCap.Round)
      drawCircle(color = Muted, radius = 1.1.dp.toPx(), center = Offset(center.x, size.height * 0.31F))
    })
  }

  /**
   * Dialog body that asks the user to allow installs from this source and then return to the app.
   */
  internal val installPermissionText: @Composable () -> Unit = {
    Text(text =
        "В настройках Android включите «Разрешить установку из этого источника» для «Таврида Сегодня», затем вернитесь в приложение. Android попросит подтвердить установку.")
  }

  internal val installPermissionTitle: @Composable () -> Unit = {
    Text(text = "Разрешите обновление")
  }

  /**
   * The RowScope receiver lets these labels fill a Material3 button's content slot, which expects
   * a RowScope lambda.
   */
  internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отменить загрузку", color = Cream, fontFamily = Body)
  }

  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Позже")
  }

  internal val websiteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сайт радиостанции", color = Cream, fontFamily = Body)
  }

  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть настройки")
  }
}
