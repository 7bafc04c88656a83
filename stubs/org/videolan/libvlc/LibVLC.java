/*
 * Stand-in for libvlc's LibVLC. VLC plays through native code that cannot load here, so this class only
 * keeps what the app gives it. Written from the app's calls, with only the members it calls.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class LibVLC {
  /** The command-line options the app built VLC with. */
  public final List<String> options;

  public LibVLC(Context context, List<String> options) {
    this.options = new ArrayList<>(options);
  }

  public void release() {
  }
}
