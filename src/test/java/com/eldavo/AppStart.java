/*
 * Waits until the list shows at least one title, prints them in screen order, then finishes the
 * host so that nothing keeps running.
 */
package com.eldavo;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints the track titles its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Activity a = Host.launch().get();
    Host.until(() -> !Host.titles(a).isEmpty());
    Host.titles(a).forEach(System.out::println);
    Host.finish();
  }
}
