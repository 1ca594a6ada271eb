/*
 * Stats and settings screens. StatsScreen lists every saved counter and the recent results, or a
 * plain message before any battle. SettingsScreen flips each settings flag and the effects volume
 * through the save store, picks the app language (saved by AppLocale, then the activity is
 * recreated so the new strings load), replays the intro and, after a confirm, resets progress.
 */
package com.soltazo.tidefort.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.soltazo.design.SoltazoLocales
import com.soltazo.tidefort.AppGraph
import com.soltazo.tidefort.R
import com.soltazo.tidefort.data.SaveData
import com.soltazo.tidefort.data.Settings
import com.soltazo.tidefort.data.Stats
import com.soltazo.tidefort.i18n.AppLocale
import com.soltazo.tidefort.ui.BeachBackdrop
import com.soltazo.tidefort.ui.Board
import com.soltazo.tidefort.ui.SectionLabel
import com.soltazo.tidefort.ui.ToyButton
import com.soltazo.tidefort.ui.theme.Shore

/** Every stats counter in two columns, then the recent results as won/lost dots. */
@Composable
fun StatsScreen(save: SaveData, onBack: () -> Unit) {
    val s = save.stats
    BeachBackdrop(quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
            TopBar(stringResource(R.string.stats), onBack)
            // Party games never count as battles, so a party-only player still sees the counters.
            if (s.battles == 0 && s.partyGames == 0) Box(Modifier.fillMaxSize(), Alignment.Center, content = noBattlesText)
            else Board(Modifier.fillMaxSize().padding(top = 10.dp)) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
                    // Each label resource is paired with its counter, and chunked(2) lays the
                    // pairs out two per row. The fourteen entries give seven full rows; with an
                    // odd count, the last row would hold one cell at half width, since each cell
                    // has weight 1.
                    listOf(
                        R.string.st_battles to s.battles, R.string.st_wins to s.wins,
                        R.string.st_campaign_wins to s.campaignWins, R.string.st_skirmish_wins to s.skirmishWins,
                        R.string.st_party_games to s.partyGames, R.string.st_shots to s.shots,
                        R.string.st_blast_kos to s.blastKos, R.string.st_water_kos to s.waterKos,
                        R.string.st_fall_kos to s.fallKos, R.string.st_figures_lost to s.figuresLost,
                        R.string.st_damage to s.damage, R.string.st_sand to s.sandSculpted,
                        R.string.st_longest_shot to s.longestShot, R.string.st_biggest_hit to s.biggestHit,
                    ).chunked(2).forEach { pair ->
                        Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            // The Pair is destructured into the string resource and the number
                            // shown beside it.
                            pair.forEach { (label, v) ->
                                Row(Modifier.weight(1f)) {
                                    Text(stringResource(label), Modifier.weight(1f), Shore.inkSoft)
                                    Text("$v", color = Shore.ink, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }
                    SectionLabel(stringResource(R.string.st_recent), Modifier.padding(top = 10.dp, bottom = 4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each recent result is a dot: a value of 1 is drawn as a win in
                        // Shore.good, and any other value as a loss in Shore.danger.
                        s.recent.forEach { r ->
                            Box(Modifier.size(18.dp).clip(CircleShape).background(if (r == 1) Shore.good else Shore.danger))
                        }
                    }
                }
            }
        }
    }
}

/** Settings: switches and volume on the left; language, intro replay and reset on the right. */
@Composable
fun SettingsScreen(graph: AppGraph, save: SaveData, onBack: () -> Unit, onReplayIntro: () -> Unit) {
    val context = LocalContext.current
    val st = save.settings
    // The helper applies f to the settings read inside store.update, not to the captured st, so
    // each change builds on the stored value and keeps every other save field.
    val set: ((Settings) -> Settings) -> Unit = { f -> graph.store.update { it.copy(settings = f(it.settings)) } }
    // The slider moves a local value and saves once the drag ends, not on every step.
    var volume by remember { mutableFloatStateOf(st.effectsVolume) }
    // These flags control whether the language dialog is shown.
    var languages by remember { mutableStateOf(false) }
    // This flag controls whether the reset confirmation is shown.
    var reset by remember { mutableStateOf(false) }
    BeachBackdrop(quiet = true) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
            TopBar(stringResource(R.string.settings), onBack)
            Row(Modifier.fillMaxSize().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Board(Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Flag(R.string.set_sfx, st.sfx) { v -> set { it.copy(sfx = v) } }
                        Flag(R.string.set_ambience, st.ambience) { v -> set { it.copy(ambience = v) } }
                        Flag(R.string.set_haptics, st.haptics) { v -> set { it.copy(haptics = v) } }
                        Flag(R.string.set_reduce_motion, st.reduceMotion) { v -> set { it.copy(reduceMotion = v) } }
                        Flag(R.string.set_shake, st.shake) { v -> set { it.copy(shake = v) } }
                        Flag(R.string.set_aim_guide, st.aimGuide) { v -> set { it.copy(aimGuide = v) } }
                        Text(stringResource(R.string.set_volume), color = Shore.ink, modifier = Modifier.padding(top = 6.dp))
                        // The local volume is remembered without a key, so it is read from the
                        // save only when the screen first composes. The Slider uses its default 0
                        // to 1 range, and the value is written only in onValueChangeFinished.
                        Slider(volume, { volume = it }, onValueChangeFinished = { set { it.copy(effectsVolume = volume) } })
                    }
                }
                Board(Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        languageLabel()
                        // The button shows the label of the locale AppLocale resolves for this
                        // context, and tapping it opens the language dialog.
                        ToyButton(AppLocale.resolve(context).label, onClick = { languages = true }, modifier = Modifier.fillMaxWidth())
                        ToyButton(stringResource(R.string.set_replay_intro), onClick = onReplayIntro, modifier = Modifier.fillMaxWidth())
                        ToyButton(stringResource(R.string.set_reset), onClick = { reset = true }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
    // The dialog lists every locale in SoltazoLocales.supported; dismissing it or tapping cancel
    // just closes it.
    if (languages) AlertDialog(
        onDismissRequest = { languages = false },
        title = languageLabel,
        text = {
            Column {
                SoltazoLocales.supported.forEach { l ->
                    TextButton({
                        // The dialog is closed, the override is saved, and then the activity is
                        // recreated, so the new activity reads the saved choice when it loads its
                        // strings.
                        languages = false
                        AppLocale.setOverride(context, l.code)
                        // When no Activity is found behind the context, nothing is recreated, but
                        // the override is still saved.
                        context.activity()?.recreate()
                    }) { Text(l.label, color = Shore.ink) }
                }
            }
        },
        confirmButton = { TextButton({ languages = false }, content = cancelCoralText) },
    )
    // Reset washes away stars (and so stage unlocks) and stats; settings and the intro flags stay.
    if (reset) AlertDialog(
        onDismissRequest = { reset = false },
        title = resetLabel,
        text = resetConfirmText,
        confirmButton = {
            TextButton({
                reset = false
                // Only stars and stats are replaced, with an empty map and a fresh Stats(). copy
                // keeps every other field of the save.
                graph.store.update { it.copy(stars = emptyMap(), stats = Stats()) }
            }, content = resetConfirmButtonText)
        },
        dismissButton = { TextButton({ reset = false }, content = cancelInkText) },
    )
}

/** One labelled switch; the whole row toggles it. */
@Composable
private fun Flag(label: Int, on: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable with Role.Switch makes the whole row one switch target for taps and
    // accessibility. Tapping it calls onChange with the opposite of on.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f), Shore.ink, style = MaterialTheme.typography.titleMedium)
        // Passing a null onCheckedChange leaves the Switch for display only, so the row's
        // toggleable is its single input.
        Switch(on, null)
    }
}

/** The Activity behind a (possibly wrapped) context, if any. */
private fun Context.activity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
