/*
 * Stands in for the Android system during whole-app tests. launch builds AudioCacheService once,
 * hands its binder to bindService, and gives every media source a 1000 ms duration with no
 * preparation delay. It then starts the app's launcher activity. until plays the system's service
 * dispatcher, delivering queued start intents to lazily created services while advancing the main
 * looper. finish tears down the activity and every service. The static fields tie these into one
 * sequence per test: launch first, finish last.
 */
package com.eldavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part of a run under Robolectric: what Android does around the app, and no more. */
final class Host {
  /**
   * Services keyed by class name, so each class is created once per run and every later intent
   * goes to that instance.
   */
  private static final Map<String, Service> services = new HashMap<>();
  private static ActivityController<? extends Activity> activity;

  /** Launches the launcher activity, the audio cache's binder registered for bindService. */
  static ActivityController<? extends Activity> launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Cleared so a previous test's services are never reused.
    services.clear();
    Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
    services.put(AudioCacheService.class.getName(), cache);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The activity class comes from the manifest's launch intent, so whichever activity the app
    // declares as launcher is started.
    Class<? extends Activity> cls =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup runs create, start, postCreate, resume and visible; the controller is kept for finish.
    return activity = Robolectric.buildActivity(cls, launch).setup();
  }

  /** Ends the run: the activity and the services are destroyed, their receivers unregistered. */
  static void finish() {
    activity.pause().stop().destroy();
    // The service controllers were discarded after create, so onDestroy is called directly on each
    // instance.
    services.values().forEach(Service::onDestroy);
  }

  /** Runs the services started by intent and idles the main looper until done (at most 10 s). */
  static void until(BooleanSupplier done) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric lists bindService's intent with the started ones; the binder answered it
    Intent bound = new Intent(app, AudioCacheService.class);
    // At most 500 rounds, each a 20 ms sleep and a 20 ms looper advance, about 10 s in all. The
    // condition is tested before every round, so one that already holds returns at once.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; ) {
        String name = in.getComponent().getClassName();
        if (in.filterEquals(bound)) {
          continue;
        }
        if (!services.containsKey(name)) {
          Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
          services.put(name, Robolectric.buildService(cls).create().get());
        }
        // The round number plus one serves as startId, so intents drained in the same round share
        // an id.
        services.get(name).onStartCommand(in, 0, i + 1);
      }
      Thread.sleep(20);
      // idleFor also moves the looper clock 20 ms ahead, so delayed messages the app posted come
      // due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    assertTrue(done.getAsBoolean());
  }

  /** The track titles the screen shows. */
  static List<String> titles(Activity a) {
    // Every child of the tracks view is cast to TextView; any other child type makes the cast
    // throw.
    ViewGroup list = a.findViewById(R.id.tracks);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i)).getText().toString());
    }
    return titles;
  }
}
