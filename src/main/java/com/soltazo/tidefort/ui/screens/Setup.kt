/*
 * Free-play setup screen for skirmish and pass-and-play: on the left the crews (2 to 4, each
 * player- or CPU-run with a CPU level), on the right figures per crew, beach, tide strength and
 * turn time. Choices live in remembered state; Start turns them into a FreePlay for the caller.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltazo.tidefort.R
import com.soltazo.tidefort.audio.Sfx
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.game.FreePlay
import com.soltazo.tidefort.game.TeamSetup
import com.soltazo.tidefort.ui.BeachBackdrop
import com.soltazo.tidefort.ui.Board
import com.soltazo.tidefort.ui.SectionLabel
import com.soltazo.tidefort.ui.ToyButton
import com.soltazo.tidefort.ui.beachName
import com.soltazo.tidefort.ui.crewName
import com.soltazo.tidefort.ui.levelName
import com.soltazo.tidefort.ui.rememberTap
import com.soltazo.tidefort.ui.theme.Shore
import com.soltazo.tidefort.ui.tideName
import kotlin.random.Random

/**
 * Free-play setup. A skirmish starts as the player against one CPU crew, a [party] game as two
 * player crews; added crews follow the same rule and take the first unused colour.
 */
@Composable
fun SetupScreen(party: Boolean, onBack: () -> Unit, onStart: (FreePlay) -> Unit) {
    // The list starts with two crews on colours 0 and 1, each at level 1; the second is CPU-run in
    // a skirmish and player-run in a party game. Being a snapshot state list, adding or removing a
    // crew recomposes the screen.
    val crews = remember { listOf(CrewSlot(0, false, 1), CrewSlot(1, !party, 1)).toMutableStateList() }
    var figures by remember { mutableIntStateOf(3) }
    var beach by remember { mutableStateOf(Beach.COVE) }
    var tide by remember { mutableIntStateOf(1) }
    var seconds by remember { mutableIntStateOf(45) }
    BeachBackdrop(beach = beach) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
            TopBar(stringResource(if (party) R.string.pass_and_play else R.string.skirmish), onBack)
            Row(Modifier.weight(1f).padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Board(Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        SectionLabel(stringResource(R.string.setup_crews))
                        // Remove marks are shown only while there are more than two crews, so the
                        // list never drops below two. A crew's player/CPU choice and level are
                        // changed on its CrewSlot in place by CrewRow.
                        crews.forEach { c -> CrewRow(c, crews.size > 2) { crews.remove(c) } }
                        // The add button hides once the list is as long as Shore.crews. A new crew
                        // takes the lowest colour in 0..3 that no crew uses. For example, with
                        // colours 0, 2 and 3 in use it gets 1.
                        if (crews.size < Shore.crews.size) ToyButton(
                            stringResource(R.string.setup_add_crew),
                            onClick = { crews += CrewSlot((0..3).first { k -> crews.none { it.color == k } }, !party, 1) },
                            modifier = Modifier.padding(top = 6.dp), icon = plusIcon,
                        )
                    }
                }
                Board(Modifier.weight(1f).fillMaxHeight()) {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        SectionLabel(stringResource(R.string.setup_figures))
                        // Figures per crew run from 1 to 4 and are labelled with their plain
                        // number.
                        Picks((1..4).toList(), figures, { "$it" }) { figures = it }
                        SectionLabel(stringResource(R.string.setup_beach))
                        Picks(Beach.entries, beach, { stringResource(beachName(it)) }) { beach = it }
                        SectionLabel(stringResource(R.string.tide))
                        // Tide is stored as an index from 0 to 2, and tideName turns each index
                        // into its label.
                        Picks(listOf(0, 1, 2), tide, { stringResource(tideName(it)) }) { tide = it }
                        SectionLabel(stringResource(R.string.setup_turn))
                        // Turn time is one of four fixed lengths in seconds, 45 by default.
                        Picks(listOf(30, 45, 60, 90), seconds, { stringResource(R.string.setup_seconds, it) }) { seconds = it }
                    }
                }
            }
            // Start maps the crews to TeamSetup in list order, keeping each crew's stored level
            // even when it is player-run. It adds a seed from Random.nextInt(1, 1_000_000), which
            // lies between 1 and 999999 because the upper bound is exclusive.
            ToyButton(
                stringResource(R.string.setup_start),
                onClick = {
                    onStart(FreePlay(crews.map { TeamSetup(it.color, it.cpu, it.level) }, figures, beach, tide,
                        seconds, Random.nextInt(1, 1_000_000)))
                },
                modifier = Modifier.fillMaxWidth(), big = true, sfx = Sfx.CONFIRM, icon = playLargeIcon,
            )
        }
    }
}

/** One crew: colour dot and name, player/CPU choice, CPU level, and a remove mark when [removable]. */
@Composable
private fun CrewRow(c: CrewSlot, removable: Boolean, onRemove: () -> Unit) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(16.dp).clip(CircleShape).background(Shore.crew(c.color)))
            Text("  " + crewName(c.color), Modifier.weight(1f), Shore.ink, style = MaterialTheme.typography.titleMedium)
            // This pill pair sets the crew's cpu flag, false for a player and true for the CPU,
            // directly on the CrewSlot.
            Picks(listOf(false, true), c.cpu, { stringResource(if (it) R.string.setup_cpu else R.string.setup_human) }) { c.cpu = it }
            val desc = stringResource(R.string.setup_remove_crew)
            // The remove mark carries a content description for accessibility, and plays Sfx.TAP
            // through rememberTap before calling onRemove.
            if (removable) Box(
                Modifier.padding(start = 6.dp).size(28.dp).clip(CircleShape).background(Shore.sandMid)
                    .semantics { contentDescription = desc }.clickable(onClick = rememberTap(Sfx.TAP, onRemove)),
                contentAlignment = Alignment.Center, content = closeIcon,
            )
        }
        // The level row (0 to 3) appears only for CPU crews. A level chosen earlier stays on the
        // slot when the crew switches to player.
        if (c.cpu) Picks((0..3).toList(), c.level, { stringResource(levelName(it)) }) { c.level = it }
    }
}

/** A row of choice pills, the [selected] one filled coral. */
@Composable
private fun <T> Picks(options: List<T>, selected: T, label: @Composable (T) -> String, onPick: (T) -> Unit) {
    Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A pill is filled when it equals selected by ==, so a selected value that matches no
        // option leaves every pill unfilled. Each tap plays Sfx.SELECT and passes that option to
        // onPick.
        options.forEach { o ->
            Text(label(o), Modifier.clip(RoundedCornerShape(50)).background(if (o == selected) Shore.coral else Shore.sandLight)
                .clickable(onClick = rememberTap(Sfx.SELECT) { onPick(o) }).padding(horizontal = 12.dp, vertical = 6.dp),
                if (o == selected) Shore.text else Shore.ink, style = MaterialTheme.typography.labelLarge)
        }
    }
}
