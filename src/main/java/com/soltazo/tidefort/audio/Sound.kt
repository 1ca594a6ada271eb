/*
 * The sound player. There are no sound files: each Sfx and Bed is synthesized once into 16-bit
 * mono PCM and kept. An effect plays on its own static AudioTrack, released when it ends; a bed
 * loops on one static track until another bed is asked for or ambience is turned off. The save's
 * Settings decide whether effects and beds play, the effects volume and whether haptics run.
 */
package com.soltazo.tidefort.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.soltazo.tidefort.data.Settings
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

private const val RATE = 22050

/** Plays synthesized effects and ambience beds as the current [settings] allow. */
class Sound(context: Context) {
    private val pcm = HashMap<Any, ByteArray>()
    private var wanted: Bed? = null
    private var playing: Bed? = null
    private var bedTrack: AudioTrack? = null

    /** The save's settings; setting them updates the haptics flag and starts or stops the bed. */
    var settings = Settings()
        set(value) { field = value; Haptics.enabled = value.haptics; applyBed() }

    /** Plays [sfx] at [volume] scaled by the effects volume; nothing when effects are off. */
    fun play(sfx: Sfx, volume: Float = 1f) {
        if (!settings.sfx) return
        val data = pcm.getOrPut(sfx) { render(sfx.hz, sfx.toHz, sfx.ms, sfx.noise, 0.8f, false) }
        track(data).apply {
            setVolume(volume * settings.effectsVolume)
            notificationMarkerPosition = data.size / 2
            setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) = t.release()
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            play()
        }
    }

    /** Loops [bed], keeping it going if it already plays; silent while ambience is off. */
    fun bed(bed: Bed) {
        wanted = bed
        applyBed()
    }

    private fun applyBed() {
        val want = wanted?.takeIf { settings.ambience }
        if (want == playing) return
        bedTrack?.release()
        bedTrack = null
        playing = want
        if (want == null) return
        val data = pcm.getOrPut(want) { render(want.hz, want.hz, want.ms, want.noise, 0.12f, true) }
        bedTrack = track(data).apply { setLoopPoints(0, data.size / 2, -1); play() }
    }

    /** A static mono 16-bit track holding [data]. */
    private fun track(data: ByteArray) = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(data.size).build()
        .also { it.write(data, 0, data.size) }

    /**
     * Renders [ms] of PCM: a sine gliding from [hz] to [toHz] mixed with [noise] white noise, at
     * [gain]. An effect has a quick attack and fades out; a [loop] swells and ebbs to silence at
     * both ends, so it repeats without a click.
     */
    private fun render(hz: Float, toHz: Float, ms: Int, noise: Float, gain: Float, loop: Boolean): ByteArray {
        val n = RATE * ms / 1000
        val out = ByteArray(n * 2)
        val rnd = Random(ms)
        var ph = 0.0
        for (i in 0 until n) {
            val t = i.toFloat() / n
            ph += 2 * PI * (hz + (toHz - hz) * t) / RATE
            val env = if (loop) 0.5f - 0.5f * cos(2 * PI * t).toFloat() else min(1f, t * 40f) * (1 - t) * (1 - t)
            val s = (((1 - noise) * sin(ph).toFloat() + noise * (rnd.nextFloat() * 2 - 1)) * env * gain * Short.MAX_VALUE).toInt()
            out[2 * i] = s.toByte()
            out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }
}
