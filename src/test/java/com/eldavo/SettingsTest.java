/*
 * Checks the settings screen and ColumnGridLayoutManager, which adapts a grid's span count to the
 * list's width. span lays a RecyclerView out at a width, attaches the manager with 2 columns, and
 * reads back the count. The other tests vary when layout happens and whether the adaptive-columns
 * preference is on. The first test runs the whole app through Host: it opens settings from the
 * menu, clicks the first preference, and expects the track grid to stay at 2 columns at 1280 px
 * after returning.
 */
package com.eldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Fields are rebuilt for each test, so every test gets a fresh activity and RecyclerView.
   */
  private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
  private final RecyclerView rv = new RecyclerView(a);

  // The display is 320 px wide: 2 columns aim at 160 px items, which a 1280 px grid fits 8 of
  private int span(int width) {
    // Layout comes before setLayoutManager, so the manager can read the width as it is attached;
    // span(0) leaves the width at 0, where the count stays 2.
    a.setContentView(rv);
    rv.layout(0, 0, width, 100);
    rv.setLayoutManager(new ColumnGridLayoutManager(a, 2));
    return ((GridLayoutManager) rv.getLayoutManager()).getSpanCount();
  }

  @Test
  public void menuOpensSettingsWhoseCheckboxTurnsAdaptiveColumnsOff() throws Exception {
    ActivityController<? extends Activity> main = Host.launch();
    shadowOf(main.get()).getOptionsMenu().performIdentifierAction(R.id.settings, 0);
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    main.pause().stop();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    View item = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
        .findFragmentById(android.R.id.content)).getListView().getChildAt(0);
    // The preference title must be allowed to wrap onto several lines.
    assertFalse(((TextView) item.findViewById(android.R.id.title)).isSingleLine());
    item.performClick();
    RecyclerView tracks = main.get().findViewById(R.id.tracks);
    // Laid out at 1280 px while the main activity is stopped; with adaptive columns on, this width
    // would give 8 columns.
    tracks.layout(0, 0, 1280, 100);
    // restart then resume brings the main activity back after settings, where the changed
    // preference must take effect.
    main.restart().resume();
    assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    Host.finish();
  }

  @Test
  public void notLaidOutKeepsCountUntilLayout() {
    assertEquals(2, span(0));
    rv.layout(0, 0, 1280, 100);
    // The count changes only once the global layout callback runs, here dispatched directly.
    rv.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(8, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
  }

  @Test
  public void managerReplacedBeforeLayoutLeavesNewOneAlone() {
    span(0);
    GridLayoutManager other = new GridLayoutManager(a, 3);
    rv.setLayoutManager(other);
    rv.layout(0, 0, 1280, 100);
    // The first manager's pending listener still fires, but must leave the replacement's 3 columns
    // untouched.
    rv.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(3, other.getSpanCount());
  }

  @Test
  public void adaptiveOnPicksCountClosestToTargetWidth() {
    assertEquals(8, span(1280));
  }

  @Test
  public void adaptiveOffKeepsCount() {
    // commit writes synchronously, so the manager built in span already reads adaptive columns as
    // off.
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putBoolean(a.getString(R.string.pref_adaptive_columns_key), false).commit();
    assertEquals(2, span(1280));
  }
}
