/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which the registry here does not
 * serve. ExoPlayer's DefaultMediaSourceFactory loads this factory by name for .m3u8 addresses, and without it
 * setMediaItem throws. The stand-in plays no HLS: it hands the address to a progressive source, which cannot
 * read a playlist as media, so ExoPlayer reports an error and the app's own fallback plays the stream with VLC.
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class HlsMediaSource {
  private HlsMediaSource() {}

  public static final class Factory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory progressive;

    public Factory(DataSource.Factory dataSourceFactory) {
      progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
    }

    @Override
    public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
      progressive.setDrmSessionManagerProvider(provider);
      return this;
    }

    @Override
    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
      progressive.setLoadErrorHandlingPolicy(policy);
      return this;
    }

    @Override
    public int[] getSupportedTypes() {
      return new int[] {C.CONTENT_TYPE_HLS};
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
      return progressive.createMediaSource(mediaItem);
    }
  }
}
