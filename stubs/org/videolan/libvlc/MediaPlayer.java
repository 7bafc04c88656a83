/*
 * Stand-in for libvlc's MediaPlayer: records what it was asked to play, whether it plays, and the layout it
 * shows video in. No video is decoded: VLC's native code cannot load here. Written from the app's calls,
 * with only the members it calls.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
  private Media media;
  public boolean playing;
  public VLCVideoLayout layout;

  public MediaPlayer(LibVLC libVLC) {
  }

  public Media getMedia() {
    return media;
  }

  public void setMedia(Media media) {
    this.media = media;
  }

  public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    this.layout = layout;
    layout.player = this;
  }

  public void detachViews() {
    if (layout != null) {
      layout.player = null;
    }
    layout = null;
  }

  public void play() {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

  public void release() {
  }
}
