/*
 * Exercises OfflineMap's city list and its list of local downloads. A city is chosen and confirmed
 * in a popup, and its progress is read after the main looper is advanced by whole seconds. Pausing
 * and resuming go through the row's start button, the saved state is checked on a newly opened
 * screen, and the download is then removed.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.fw.gps.sst.activity.OfflineMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Downloading a city's offline map, pausing and removing it. */
public class OfflineMapTest extends MapTest {

	/**
	 * The main looper is advanced one second at a time so each second's scheduled updates run in
	 * turn, and then the list's texts are read; with 0 seconds nothing runs before reading.
	 */
	private static String rows(ListView list, int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		shadowOf(list).populateItems();
		return texts(list);
	}

	@Test
	public void downloadPauseAndRemove() throws Exception {
		ActivityController<OfflineMap> c = start(fromHome(0, R.id.linearlayout_offlineMap));
		OfflineMap map = c.get();
		ListView cities = (ListView) map.findViewById(R.id.allcitylist);
		// Each city row shows a name and a size.
		assertEquals("北京市|30.0M|上海市|27.0M|广州市|21.0M|深圳市|19.0M|杭州市|16.0M|", rows(cities, 0));
		shadowOf(cities).performItemClick(3);
		// The prompt is the second text of the popup.
		assertEquals("确定要下载深圳市的离线地图吗", texts(popup()).split("\\|")[1]);
		popup().findViewById(R.id.pop_confirm).performClick();

		map.findViewById(R.id.localButton).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.localmap_layout).getVisibility());
		ListView local = (ListView) map.findViewById(R.id.localmaplist);
		// Two seconds give 20%, and one more second later gives 30%, so progress rises by 10% a
		// second here.
		assertEquals("深圳市|20%|最新|暂停|Remove|", rows(local, 2));
		local.getChildAt(0).findViewById(R.id.start).performClick(); // pause
		// While paused, two idle seconds leave the progress at 20% and the button's label changes.
		assertEquals("深圳市|20%|最新|开始|Remove|", rows(local, 2));
		local.getChildAt(0).findViewById(R.id.start).performClick(); // go on
		assertEquals("深圳市|30%|最新|暂停|Remove|", rows(local, 1));
		c.pause().stop().destroy(); // the download is kept when the screen is opened again
		c = start(fromHome(0, R.id.linearlayout_offlineMap));
		map = c.get();
		map.findViewById(R.id.localButton).performClick();
		local = (ListView) map.findViewById(R.id.localmaplist);
		// Reopened, the download shows the 30% it reached and is not running.
		assertEquals("深圳市|30%|最新|开始|Remove|", rows(local, 0));
		local.getChildAt(0).findViewById(R.id.remove).performClick();
		// Remove empties the local list at once, without a confirmation.
		assertEquals(0, local.getAdapter().getCount());
		c.pause().stop().destroy();
	}
}
