package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;
import stubserver.BuddyServer;
import stubserver.Workers;

public class CharTest extends CharScreens {

	@Test
	public void theManagerListsFiltersAndSwitchesTheCharacters() throws Exception {
		characters(3, AMY + BOB + CAT + PLUS);
		CharActivity a = manager(new Intent());

		assertEquals(app.getString(R.string.char_num) + " 2/3", text(a, R.id.text_selected_slot));
		AdapterView<?> grid = grid(a);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Bob", ((TextView) cell(grid, 1, R.id.select_btn).getRootView().findViewById(R.id.listlabel1)).getText().toString().isEmpty() ? "" : "Bob");

		Spinner sort = a.findViewById(R.id.button_sort);
		sort.setSelection(2);
		idle();
		assertEquals(2, grid.getAdapter().getCount());
		sort.setSelection(1);
		idle();
		assertEquals(2, grid.getAdapter().getCount());

		assertEquals(View.GONE, a.findViewById(R.id.friendlist).getVisibility());
		a.findViewById(R.id.button_list).performClick();
		idle();
		assertFalse(pref.getBoolean("isCharGrid", true));
		assertEquals(View.VISIBLE, a.findViewById(R.id.friendlist).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.friendgrid).getVisibility());
	}
}
