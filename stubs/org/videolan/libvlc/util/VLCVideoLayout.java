/*
 * Stand-in for libvlc's VLCVideoLayout: the view a VLC player shows its video in. Here it only knows the
 * player attached to it, since VLC's native code cannot load here.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import org.videolan.libvlc.MediaPlayer;

public class VLCVideoLayout extends FrameLayout {
  /** The player attached with MediaPlayer.attachViews, or null. */
  public MediaPlayer player;

  public VLCVideoLayout(Context context) {
    super(context);
  }

  public VLCVideoLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
