/*
 * Binds one channel row from item_channel: the name and guide texts, the logo image and the
 * favourite mark. inflate builds it for a list adapter and can add the row to a parent.
 */
package ru.quasafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import ru.quasafen.player.R;

/**
 * View binding for layout/item_channel, in the shape that Android's view binding generates.
 */
public final class ItemChannelBinding {
  private final LinearLayout rootView;
  public final TextView txtName;
  public final ImageView imgLogo;
  public final ImageView imgFav;
  public final TextView txtEpg;

  private ItemChannelBinding(LinearLayout rootView) {
    this.rootView = rootView;
    txtName = rootView.findViewById(R.id.txtName);
    imgLogo = rootView.findViewById(R.id.imgLogo);
    imgFav = rootView.findViewById(R.id.imgFav);
    txtEpg = rootView.findViewById(R.id.txtEpg);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach set to false and then adds the view itself when asked, so layout
   * parameters come from parent whenever one is given. parent must be non-null when attachToParent
   * is true, or addView throws.
   */
  public static ItemChannelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemChannelBinding((LinearLayout) root);
  }
}
