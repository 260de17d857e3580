/*
 * Checks how ColumnGridLayoutManager adjusts its column count to the grid's measured width. It
 * keeps the count it was given until the grid is laid out, then picks the count whose column width
 * comes nearest to the width the given count implied, taking the smaller count on a tie.
 */
package com.ixrofen.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a 470x320 px screen: 3 columns were chosen for 320 px, so a column's target is 106 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ColumnGridLayoutManagerTest {
	private Activity activity;
	private RecyclerView grid;
	private ColumnGridLayoutManager columns;

	@Before
	public void attach() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		grid = new RecyclerView(activity);
		// Asks for 3 columns; 320 / 3 gives the 106 px target.
		columns = new ColumnGridLayoutManager(activity, 3);
		grid.setLayoutManager(columns);
		activity.setContentView(grid);
	}

	@Test
	public void keepsTheGivenCountUntilTheGridHasItsWidth() {
		assertEquals(3, columns.getSpanCount());
		// Idling lets the grid be laid out at the landscape screen width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(470, grid.getWidth());
		assertEquals(4, columns.getSpanCount());

		// detached and attached again, it computes from the given count, not the widened one
		activity.setContentView(new View(activity));
		activity.setContentView(grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, columns.getSpanCount());
	}

	@Test
	public void takesTheSmallerCountOnATie() {
		// 364 px: 3 columns of 121 and 4 of 91 are both 15 px off
		grid.layout(0, 0, 364, 100);
		// 364 / 3 = 121 and 364 / 4 = 91, each 15 px from 106, so the tie goes to 3.
		assertEquals(3, columns.computeSpanCount(3));
	}
}
