/*
 * Wraps the API 28 DynamicsProcessing calls behind the "even volume" leveller, plus two window and
 * media-session calls. A leveller is built by building a config from createConfigBuilder and
 * passing it to createProcessing with the player's audio session. Each channel's band is then read
 * with getMbcBand, tuned by the apply functions and written back with setMbcBand. The apply
 * functions use literals equal to the EVEN_VOLUME constants.
 */
package com.obtevan.kalaamscar.screen

import android.media.audiofx.DynamicsProcessing
import android.media.session.MediaSessionManager
import android.view.WindowManager

/** The "even volume" leveller: one MBC band per channel, then a limiter. */
const val EVEN_VOLUME_THRESHOLD = -24.0f
/**
 * Thresholds and post gain are in dB, and attack and release are in milliseconds. Editing these
 * constants does not change the literals in Api28Impl.
 */
const val EVEN_VOLUME_RATIO = 4.0f
const val EVEN_VOLUME_ATTACK = 10.0f
const val EVEN_VOLUME_RELEASE = 200.0f
const val EVEN_VOLUME_POST_GAIN = 6.0f
const val EVEN_VOLUME_LIMITER_THRESHOLD = -1.0f
const val EVEN_VOLUME_LIMITER_RATIO = 10.0f

internal object Api28Impl {

    internal fun doNothing() = Unit

    /**
     * Reads band 0, the only MBC band, because the config gives the MBC stage one band per
     * channel.
     */
    internal fun getMbcBand(processing: DynamicsProcessing, channelIndex: Int): DynamicsProcessing.MbcBand =
        processing.getMbcBandByChannelIndex(channelIndex, 0)

    internal fun applyReleaseTime(band: DynamicsProcessing.MbcBand) =
        band.setReleaseTime(200.0f)

    internal fun applyAttackTime(band: DynamicsProcessing.MbcBand) =
        band.setAttackTime(10.0f)

    internal fun applyRatio(band: DynamicsProcessing.MbcBand) =
        band.setRatio(4.0f)

    internal fun applyThreshold(band: DynamicsProcessing.MbcBand) =
        band.setThreshold(-24.0f)

    internal fun applyPostGain(band: DynamicsProcessing.MbcBand) =
        band.setPostGain(6.0f)

    internal fun applyLimiterThreshold(limiter: DynamicsProcessing.Limiter) =
        limiter.setThreshold(-1.0f)

    internal fun applyLimiterRatio(limiter: DynamicsProcessing.Limiter) =
        limiter.setRatio(10.0f)

    internal fun disableProcessing(processing: DynamicsProcessing) =
        processing.setEnabled(false)

    internal fun enableProcessing(processing: DynamicsProcessing) =
        processing.setEnabled(true)

    /**
     * Arguments in order: variant 0, two channels, pre-EQ off with 0 bands, MBC on with 1 band,
     * post-EQ off with 0 bands, limiter on.
     */
    internal fun createConfigBuilder(): DynamicsProcessing.Config.Builder =
        DynamicsProcessing.Config.Builder(
            0, 2, false, 0, true, 1, false, 0, true,
        )

    /**
     * Priority 0, attached to the given audio session.
     */
    internal fun createProcessing(audioSession: Int, config: DynamicsProcessing.Config): DynamicsProcessing =
        DynamicsProcessing(0, audioSession, config)

    internal fun createRemoteUserInfo(pid: Int, uid: Int, pkg: String) {
        MediaSessionManager.RemoteUserInfo(pkg, pid, uid)
    }

    /**
     * Band index 0 matches getMbcBand, since the config gives each channel only that band.
     */
    internal fun setMbcBand(processing: DynamicsProcessing, channelIndex: Int, band: DynamicsProcessing.MbcBand) =
        processing.setMbcBandByChannelIndex(channelIndex, 0, band)

    internal fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
