/*
 * Provides the app's button composables, each either wrapping a Material 2 button (Button,
 * OutlinedButton, TextButton, IconButton) or building a clickable Box by hand when the layout
 * needs more control. Colors come from a ButtonColors, which defaults to FLButtonDefaults, or from
 * color resources. The icon variants dim their tint with ContentAlpha.disabled when disabled. No
 * state is kept here: the caller owns flags such as enabled and loading and passes them on every
 * recomposition.
 */
package ui.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.R
import app.ui.button.FLButtonDefaults
import app.ui.textview.FontFamilies

/**
 * Full-width rounded [Button].
 *
 * @param onClick - Called when the button is clicked
 * @param modifier - Modifier to be applied to the button; the button always fills the available width.
 * @param text - The label for the button
 * @param color - The color of the text inside this button
 * @param colors - A [ButtonColors] that will be used to resolve the
background and content color for this button in different states. See [ButtonDefaults.buttonColors]
 * @param textStyle - The style to be applied to [text] in this button.
 */
@Composable
fun m3Button(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.text_black),
    textStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    ),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.white),
        contentColor = colorResource(R.color.text_black),
    ),
) {

    // fillMaxWidth is chained after the caller's modifier, so any width the caller sets is
    // overridden. RoundedCornerShape(50) is in percent, so each corner's radius is half the
    // shorter side, which gives pill-shaped ends. The label uses the explicit color, which takes
    // precedence over the content color in colors.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(50),
        colors = colors,
        content = {

            Text(
                text = text,
                color = color,
                style = textStyle,
            )
        }
    )
}

/**
 * Material Design 2 [Button].
 */
@Composable
fun flButton(
    text: String,
    onClick:() -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.buttonColors(),
    shape: Shape = MaterialTheme.shapes.small
) {

    // The Text has no color of its own, so it takes the content color that the Material Button
    // resolves from colors for the current enabled state.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        content = {
            Text(text)
        }
    )
}


/**
 * Draws a hand-built button so that a progress indicator can replace or overlay the label without
 * changing the button's size. Clicks are gated only by enabled, so onClick still fires while
 * loading is true unless the caller also disables the button.
 */
@Composable
fun flButtonWithLoading(
    text: String,
    textStyle: TextStyle = FontFamilies.ButtonStyles.buttonMedium,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    showIcon: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 12.dp,
    colors: ButtonColors = FLButtonDefaults.buttonColors(),
    padding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
) {
    // Resolved once and shared by the text and both indicators, so they all switch together when
    // enabled changes.
    val contentColor = colors.contentColor(enabled).value

    // Modifier order matters here: clip comes before background so the fill is rounded, and before
    // clickable so the press feedback stays inside the corners. Padding comes last, so the padded
    // area is part of the click target.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.backgroundColor(enabled).value)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        // In this layout the row is size + text + 12dp of text padding + size wide. With the 12dp
        // default, that adds 36dp to the text width.
        if (showIcon) {
            // Indicator (or an equally sized spacer) on the left, balanced by a spacer on the right
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left slot always takes the same space, so the label does not shift when
                // loading toggles.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(size),
                        color = contentColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Spacer(modifier = Modifier.size(size))
                }
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = contentColor,
                    style = textStyle
                )
                // Mirrors the left slot so the label stays centred in the row.
                Spacer(modifier = Modifier.size(size))
            }
        } else {
            // The Box takes the larger of the text and the indicator in each dimension. An
            // indicator taller than the text therefore makes the button grow while it is shown.
            Box(contentAlignment = Alignment.Center) {
                // The text stays laid out while loading so the button keeps its size
                Text(
                    text = text,
                    color = if (loading) Color.Transparent else contentColor,
                    style = textStyle
                )
                if (loading) {
                    // Drawn after the text, so it sits on top, centred over the transparent label.
                    CircularProgressIndicator(
                        modifier = Modifier.size(size),
                        color = contentColor,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }

}

/**
 * Material icon button whose tint is chosen by the caller rather than taken from the content
 * color.
 */
@Composable
fun flIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    color: Color = colorResource(R.color.brand_red)
) {

    // An explicit tint bypasses the content alpha that IconButton applies when disabled, so the
    // disabled alpha is applied to the color here instead.
    val iconColor = if (enabled) color else color.copy(alpha = ContentAlpha.disabled)

    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = iconModifier,
                tint = iconColor,
            )
        }
    )
}

/**
 * Box-based icon button with a fixed square size, a rounded background and a separate icon size,
 * for cases where IconButton's own sizing does not fit.
 */
@Composable
fun flIconButtonSized(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(R.color.surface_primary),
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.brand_red),
) {

    // Same disabled dimming as flIconButton, applied to tint.
    val iconcolor = if (enabled) tint else tint.copy(alpha = ContentAlpha.disabled)

    // The caller's modifier comes first, so its padding or offset sits outside the fixed size.
    // Role.Button gives the Box button semantics for accessibility services.
    Box(
        modifier = modifier
            .size(buttonSize)
            .background(backgroundColor, RoundedCornerShape(cornerRadius))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = iconcolor
        )
    }
}

/**
 * Same as flIconButton but takes a drawable resource id. The color is applied as given, with no
 * alpha change when the button is disabled.
 */
@Composable
fun flIconButtonRes(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    color: Color = colorResource(R.color.brand_red)
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = contentDescription,
                tint = color,
            )
        }
    )
}

/**
 * Painter-based variant of flIconButtonSized in which backgroundColor is optional.
 */
@Composable
fun flPainterIconButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    color: Color = colorResource(R.color.brand_red)
) {

    val iconColor = if (enabled) color else color.copy(alpha = ContentAlpha.disabled)
    // Size is applied before the optional background, so any fill covers exactly buttonSize.
    val sizedModifier = modifier.size(buttonSize)

    // With a null backgroundColor, no background is drawn and only the icon is visible. Clickable
    // is added in both cases.
    Box(
        modifier = (if (backgroundColor != null) {
            sizedModifier.background(backgroundColor, RoundedCornerShape(cornerRadius))
        } else {
            sizedModifier
        }).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is sized on its own modifier, so iconSize is independent of buttonSize. For
        // example, 24dp inside 48dp leaves 12dp on each side.
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = iconColor,
        )
    }
}


/**
 * Material Design OutlineButton
 * Default FLOutlineButton
 */
@Composable
fun flOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.outlinedButtonColors(),
) {

    // onClick is passed positionally as the first parameter. The plain Text takes its color from
    // the outlined colors.
    OutlinedButton(onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        content = { Text(text) })

}


/**
 * Material Design textButton
 * Default FLTextButton
 */
@Composable
fun flTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.textButtonColors(),
) {

    // As with flOutlineButton, the label color comes from the text-button colors through the
    // content color.
    TextButton(onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        content = { Text(text) })


}
