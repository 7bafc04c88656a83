/*
 * Stand-in for libvlc's Media: a stream address and its options, kept as given. VLC's native code cannot
 * load here. Written from the app's calls, with only the members it calls.
 */
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class Media {
  public final Uri uri;
  /** The ":name=value" options, in the order they were added. */
  public final List<String> options = new ArrayList<>();
  public boolean hwDecoderEnabled;
  public boolean hwDecoderForced;

  public Media(LibVLC libVLC, Uri uri) {
    this.uri = uri;
  }

  public void setHWDecoderEnabled(boolean enabled, boolean force) {
    hwDecoderEnabled = enabled;
    hwDecoderForced = force;
  }

  public void addOption(String option) {
    options.add(option);
  }

  public void release() {
  }
}
