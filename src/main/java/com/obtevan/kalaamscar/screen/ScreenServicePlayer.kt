/*
 * Wraps an ExoPlayer so that media controllers see play, pause, stop and next/previous as
 * available, but those calls go to the service's music method as command strings instead of
 * reaching the wrapped player. Stop sends the same "pause" command as pause, and both forms of
 * next and previous share one command each.
 */
package com.obtevan.kalaamscar.screen

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ScreenServicePlayer(private val service: ScreenService, player: ExoPlayer) : ForwardingPlayer(player) {

    override fun getAvailableCommands(): Player.Commands {
        return super.getAvailableCommands()
            .buildUpon()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_STOP
            )
            .build()
    }

    override fun pause() {service.music("pause") {}}

    override fun play() {service.music("resume") {}}

    override fun seekToNext() {service.music("next") {}}

    override fun seekToNextMediaItem() {service.music("next") {}}

    override fun seekToPrevious() {service.music("prev") {}}

    override fun seekToPreviousMediaItem() {service.music("prev") {}}

    override fun stop() {service.music("pause") {}}
}
