/*
 * Turns player events into calls on ScreenService: changes in playing state and playback state
 * refresh it through notifyChanged, playback states are passed to report, and errors are logged
 * and schedule one delayed restart. Every other callback is an empty override. The listener shares
 * endedReported and retryPending with the service and only ever sets them to true here, so a later
 * end or error is acted on only once the flag is false again.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

class ScreenServicePlayerListener(private val service: ScreenService) : Player.Listener {

    override fun onAudioAttributesChanged(attrs: AudioAttributes) {}

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onCues(cueGroup: CueGroup) {}

    override fun onCues(cues: List<Cue>) {}

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onIsPlayingChanged(playing: Boolean) {
        service.notifyChanged()
    }

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onMetadata(metadata: Metadata) {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onPlaybackStateChanged(state: Int) {
        // Buffering and ready both count as not ended, so report(false) runs on each such
        // transition, repeated ones included.
        if (state == Player.STATE_BUFFERING || state == Player.STATE_READY) {service.report(false)}
        // STATE_ENDED is reported at most once while endedReported stays true; a second ended
        // state with the flag still set skips report(true) but still reaches notifyChanged below.
        if (state == Player.STATE_ENDED && !service.endedReported) {
            service.endedReported = true
            service.report(true)
        }
        service.notifyChanged()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    override fun onPlayerError(error: PlaybackException) {
        Log.w("ScreenService", "Playback failed: ${error.message}")
        val error = "playback failed: ${error.errorCodeName} ${error.message}"
        service.log("error", error)
        // Errors arriving while a retry is already scheduled are logged but add no second play()
        // call; for example, three errors within the 3000 ms window lead to one retry.
        if (!service.retryPending) {
            service.retryPending = true
            // The retry runs through the service's main handler after 3000 milliseconds.
            service.main.postDelayed({ service.play() }, 3000)
        }
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {}

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {}

    override fun onRenderedFirstFrame() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onVolumeChanged(volume: Float) {}
}
