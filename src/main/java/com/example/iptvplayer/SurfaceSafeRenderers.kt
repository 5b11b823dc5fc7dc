/*
 * Builds the video renderers for a Media3 ExoPlayer. With restartOnSurfaceChange false it keeps
 * DefaultRenderersFactory's normal list. With it true, it installs one MediaCodecVideoRenderer
 * that reports every codec as needing the output-surface workaround, so a surface change
 * reinitializes the decoder instead of switching its output surface in place.
 */
package com.example.iptvplayer

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

internal class SurfaceSafeRenderers(
    context: Context,
    private val restartOnSurfaceChange: Boolean,
) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // This branch leaves the inherited renderer list, including any extension decoders chosen
        // by extensionRendererMode, unchanged.
        if (!restartOnSurfaceChange) {
            super.buildVideoRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                allowedVideoJoiningTimeMs,
                out,
            )
            return
        }
        // Only this one MediaCodec renderer is added, so extensionRendererMode has no effect here.
        // It reuses the factory's inherited codecAdapterFactory and its dropped-frame notification
        // threshold.
        out.add(
            object : MediaCodecVideoRenderer(
                context,
                codecAdapterFactory,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
            ) {
                // إعادة تهيئة المفكّك عند تغيّر السطح بدلاً من تبديل سطح الإخراج مباشرة
                override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean = true
            },
        )
    }
}
