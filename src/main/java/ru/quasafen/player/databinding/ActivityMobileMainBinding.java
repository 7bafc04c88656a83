/*
 * Inflates activity_mobile_main and keeps direct references to its list, search box, three
 * buttons, empty-state text and progress bar. An instance comes only from inflate, and getRoot()
 * returns the LinearLayout to set as the activity's content.
 */
package ru.quasafen.player.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import ru.quasafen.player.R;

/**
 * View binding for layout/activity_mobile_main, in the shape that Android's view binding generates.
 */
public final class ActivityMobileMainBinding {
  private final LinearLayout rootView;
  public final RecyclerView recycler;
  public final Button btnSettings;
  public final Button btnRefresh;
  public final Button btnFav;
  public final EditText etSearch;
  public final TextView txtEmpty;
  public final ProgressBar progress;

  /**
   * Looks up all views once against the given root; the fields are final and are not refreshed
   * afterwards.
   */
  private ActivityMobileMainBinding(LinearLayout rootView) {
    this.rootView = rootView;
    recycler = rootView.findViewById(R.id.recycler);
    btnSettings = rootView.findViewById(R.id.btnSettings);
    btnRefresh = rootView.findViewById(R.id.btnRefresh);
    btnFav = rootView.findViewById(R.id.btnFav);
    etSearch = rootView.findViewById(R.id.etSearch);
    txtEmpty = rootView.findViewById(R.id.txtEmpty);
    progress = rootView.findViewById(R.id.progress);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates unattached and with no parent; the cast fails unless the layout's top element is a
   * LinearLayout.
   */
  public static ActivityMobileMainBinding inflate(LayoutInflater inflater) {
    return new ActivityMobileMainBinding((LinearLayout) inflater.inflate(R.layout.activity_mobile_main, null, false));
  }
}
