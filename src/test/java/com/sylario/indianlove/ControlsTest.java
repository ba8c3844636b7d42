/*
 * Robolectric tests for two custom controls: a column grid layout manager whose span count is
 * worked out from the laid-out RecyclerView and the screen configuration, and a checkbox
 * preference whose bound row must show a wrapping title and its checked box. The grid tests differ
 * in when the grid is attached relative to the first layout pass.
 */
package com.sylario.indianlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // A RecyclerView shown in an activity and laid out, then given a grid of 3 columns.
    private static ColumnGridLayoutManager gridAfterLayout() {
        // setup() takes the activity through to resumed, so it has a window in which the view can
        // be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // A linear manager is used for the first layout pass, so the view already has a width when
        // the grid replaces it.
        view.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(view);
        // Idling the main looper runs the pending layout; without it the view stays 0 wide.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(grid);
        return grid;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridTakesTheCountNearestTheSmallestWidthsCells() {
        ColumnGridLayoutManager grid = gridAfterLayout();
        // In this 1920dp-wide landscape configuration the requested 3 becomes 5.
        assertEquals(5, grid.getSpanCount());
        // Attached again, it computes from the requested 3 once more, not from 5.
        RecyclerView view = grid.recyclerViewRef.get();
        Activity activity = (Activity) view.getContext();
        // Swapping in an empty frame and then the view again detaches and reattaches it, which
        // forces a fresh computation at the next layout.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 5 and not more, so the count is not built on top of the previous result.
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitGridKeepsTheRequestedCount() {
        // In portrait at 1080dp wide the requested 3 is kept unchanged.
        assertEquals(3, gridAfterLayout().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void gridAttachedBeforeLayoutIsComputedAfterIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(grid);
        activity.setContentView(view);
        // Width 0 shows that no layout has run yet, so the grid can only report the requested
        // count.
        assertEquals(0, view.getWidth());
        assertEquals(3, grid.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The theme overlay supplies the attributes the preference layouts need when they are
        // inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        preference.setChecked(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing a parent with attachToRoot false gives the row layout params while leaving it
        // detached.
        View row = inflater.inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        // The checkbox widget is inflated into widget_frame, as the preference framework does, so
        // the bind can find the checkbox.
        inflater.inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) row.findViewById(android.R.id.widget_frame));

        // createInstanceForTests wraps the bare row, so onBindViewHolder runs without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        TextView title = row.findViewById(android.R.id.title);
        // A max line count other than 1 means the long title can wrap.
        assertNotEquals(1, title.getMaxLines());
        assertEquals("A title long enough to need more than one line on a narrow screen", title.getText().toString());
        assertTrue(((Checkable) row.findViewById(android.R.id.checkbox)).isChecked());
    }
}
