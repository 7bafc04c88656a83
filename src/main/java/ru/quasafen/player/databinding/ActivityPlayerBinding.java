/*
 * Inflates activity_player and holds its views by id. These are the Media3 PlayerView and the VLC
 * video layout as two playback surfaces, the title, the fullscreen and channel buttons, and a
 * bottom sheet with its own channel list and close button. inflate is the only way to build one,
 * and getRoot() gives the CoordinatorLayout to install as content.
 */
package ru.quasafen.player.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import org.videolan.libvlc.util.VLCVideoLayout;
import ru.quasafen.player.R;

/**
 * View binding for layout/activity_player, in the shape that Android's view binding generates.
 */
public final class ActivityPlayerBinding {
  private final CoordinatorLayout rootView;
  public final PlayerView playerView;
  public final VLCVideoLayout vlcVideo;
  public final TextView title;
  public final Button btnFullscreen;
  public final Button btnChannels;
  public final LinearLayout bottomSheet;
  public final RecyclerView rvSheetChannels;
  public final Button btnCloseSheet;

  /**
   * Each view is found once here, from the root that inflate passes in.
   */
  private ActivityPlayerBinding(CoordinatorLayout rootView) {
    this.rootView = rootView;
    playerView = rootView.findViewById(R.id.playerView);
    vlcVideo = rootView.findViewById(R.id.vlcVideo);
    title = rootView.findViewById(R.id.title);
    btnFullscreen = rootView.findViewById(R.id.btnFullscreen);
    btnChannels = rootView.findViewById(R.id.btnChannels);
    bottomSheet = rootView.findViewById(R.id.bottomSheet);
    rvSheetChannels = rootView.findViewById(R.id.rvSheetChannels);
    btnCloseSheet = rootView.findViewById(R.id.btnCloseSheet);
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * The inflated root is cast to CoordinatorLayout, so the layout's top element must be one; no
   * parent is given.
   */
  public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
    return new ActivityPlayerBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_player, null, false));
  }
}
