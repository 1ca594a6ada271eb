/*
 * The game's one activity: applies the per-app language to its base context, creates the
 * AppGraph once, and shows AppRoot in the Shore palette once the save has loaded, handing each
 * saved settings change to the sound player.
 */
package com.soltazo.tidefort

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.soltazo.tidefort.i18n.AppLocale
import com.soltazo.tidefort.ui.AppRoot
import com.soltazo.tidefort.ui.theme.Shore

class MainActivity : ComponentActivity() {
    lateinit var graph: AppGraph
        private set

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        graph = AppGraph(applicationContext)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Shore.coral, secondary = Shore.seaMid, background = Shore.sand,
                    surface = Shore.sandLight, onPrimary = Shore.text, onSurface = Shore.ink,
                ),
            ) {
                val save by graph.store.data.collectAsState()
                Box(Modifier.fillMaxSize().background(Shore.sky)) {
                    save?.let { s ->
                        LaunchedEffect(s.settings) { graph.sound.settings = s.settings }
                        AppRoot(graph, s)
                    }
                }
            }
        }
    }
}
