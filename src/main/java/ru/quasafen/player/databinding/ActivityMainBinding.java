/*
 * Wraps the inflated activity_main layout and looks up each of its child views by id once, when
 * the binding is built. Callers get an instance only through inflate. They then give getRoot() to
 * the activity as its content and reach the panes, player surfaces, list, buttons and texts
 * through the public fields.
 */
package ru.quasafen.player.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import ru.quasafen.player.R;

/**
 * View binding for layout/activity_main, in the shape that Android's view binding generates.
 */
public final class ActivityMainBinding {
  private final ConstraintLayout rootView;
  public final FrameLayout leftPane;
  public final LinearLayout rightPane;
  public final PlayerView playerView;
  public final FrameLayout vlcContainer;
  public final RecyclerView recycler;
  public final Button btnHide;
  public final Button btnUrl;
  public final Button btnFav;
  public final TextView txtNowPlaying;
  public final TextView txtEmpty;
  public final ImageView leftLogo;
  public final ProgressBar progress;

  /**
   * Every lookup runs against the freshly inflated root, so each field keeps the view found at
   * construction; nothing is looked up again later.
   */
  private ActivityMainBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    leftPane = rootView.findViewById(R.id.leftPane);
    rightPane = rootView.findViewById(R.id.rightPane);
    playerView = rootView.findViewById(R.id.playerView);
    vlcContainer = rootView.findViewById(R.id.vlcContainer);
    recycler = rootView.findViewById(R.id.recycler);
    btnHide = rootView.findViewById(R.id.btnHide);
    btnUrl = rootView.findViewById(R.id.btnUrl);
    btnFav = rootView.findViewById(R.id.btnFav);
    txtNowPlaying = rootView.findViewById(R.id.txtNowPlaying);
    txtEmpty = rootView.findViewById(R.id.txtEmpty);
    leftLogo = rootView.findViewById(R.id.leftLogo);
    progress = rootView.findViewById(R.id.progress);
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container; the cast requires the layout's top element to be a ConstraintLayout.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return new ActivityMainBinding((ConstraintLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
