/*
 * Supplies the stats and settings screens with text content as top-level composable values, each
 * reading a string resource through stringResource, which resolves it for the current
 * configuration. Values with a BoxScope or RowScope receiver fit box and row content slots, such
 * as Material 3 button content; the rest take no receiver. Headings use MaterialTheme's titleLarge
 * style.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.soltazo.tidefort.R
import com.soltazo.tidefort.ui.theme.Shore

/**
 * Centred titleLarge message padded 24dp on every side.
 */
internal val noBattlesText: @Composable BoxScope.() -> Unit = {
    Text(
        stringResource(R.string.no_battles),
        color = Shore.ink,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(24.dp),
    )
}

/**
 * Same cancel string as cancelInkText, tinted Shore.coralDeep instead of Shore.ink.
 */
internal val cancelCoralText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel), color = Shore.coralDeep)
}

internal val languageLabel: @Composable () -> Unit = {
    Text(
        stringResource(R.string.language),
        color = Shore.ink,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Tinted Shore.danger, while cancelInkText shows the cancel string in Shore.ink.
 */
internal val resetConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.set_reset_yes), color = Shore.danger)
}

internal val cancelInkText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel), color = Shore.ink)
}

internal val resetLabel: @Composable () -> Unit = {
    Text(
        stringResource(R.string.set_reset),
        color = Shore.ink,
        style = MaterialTheme.typography.titleLarge,
    )
}

internal val resetConfirmText: @Composable () -> Unit = {
    Text(stringResource(R.string.set_reset_confirm), color = Shore.ink)
}
