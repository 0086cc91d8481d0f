/*
 * Fills PhoneBook from the watch's settings, sends the edited pairs as one command, and reads them
 * back on a new screen. It also checks a watch the server lacks and a watch that does not answer.
 * SettingTest.loaded counts GetDeviceSetInfo answers, so every opening and every send is awaited
 * by its running total.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.PhoneBook;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;

/** PhoneBook's ten name and phone pairs go to the watch as PHB and load back. */
public class PhoneBookTest extends AppTest {

	/**
	 * Only slots 1, 2 and 10 are read; NAMES and PHONES are parallel.
	 */
	private static final int[] NAMES = { R.id.et_name1, R.id.et_name2, R.id.et_name10 };
	private static final int[] PHONES = { R.id.et_phone1, R.id.et_phone2, R.id.et_phone10 };

	/**
	 * Each pair is written as "name,phone;", so an empty slot gives ",;".
	 */
	private static String shown(Activity a) {
		String s = "";
		for (int i = 0; i < NAMES.length; i++) {
			s += ((EditText) a.findViewById(NAMES[i])).getText() + "," + ((EditText) a.findViewById(PHONES[i])).getText() + ";";
		}
		return s;
	}

	@Test
	public void pairsAreSentAndLoadBack() throws Exception {
		login("parent01", "123456");
		PhoneBook book = Robolectric.buildActivity(PhoneBook.class).setup().get();
		waitFor(() -> SettingTest.loaded(server, 1));
		assertEquals("Mom,13900000000;,;,;", shown(book));

		((EditText) book.findViewById(R.id.et_name2)).setText("Dad");
		((EditText) book.findViewById(R.id.et_phone2)).setText("13800000002");
		((EditText) book.findViewById(R.id.et_name10)).setText("Gran");
		((EditText) book.findViewById(R.id.et_phone10)).setText("13800000010");
		book.findViewById(R.id.button_confirm).performClick();
		// After the send the screen loads the settings again, which is the second
		// GetDeviceSetInfo.
		waitFor(() -> SettingTest.loaded(server, 2));
		assertEquals(str(R.string.commandsendsuccess), toast());
		// All ten slots go as "phone,name" joined by "-", so each of the empty slots 3 to 9 is a
		// lone ",".
		assertEquals("13900000000,Mom-13800000002,Dad-,-,-,-,-,-,-,-13800000010,Gran", server.last("SendCommandByAPP").get("Paramter"));
		book.finish();

		// A new PhoneBook loads the pairs back from the watch's settings.
		PhoneBook again = Robolectric.buildActivity(PhoneBook.class).setup().get();
		waitFor(() -> SettingTest.loaded(server, 3));
		assertEquals("Mom,13900000000;Dad,13800000002;Gran,13800000010;", shown(again));

		// A watch the platform does not know.
		AppData.GetInstance(again).setSelectedDevice(99);
		// Device 99 is not on the server.
		again.findViewById(R.id.button_confirm).performClick();
		waitFor(() -> str(R.string.device_notexist).equals(toast()));

		// A watch that does not answer: three polls, then the timeout.
		AppData.GetInstance(again).setSelectedDevice(1);
		// The silent flag keeps the server from answering the watch's command.
		server.devices.getJSONObject(0).put("silent", true);
		int polls = count(server, "GetResponse");
		again.findViewById(R.id.button_confirm).performClick();
		waitFor(() -> str(R.string.commandsendtimeout).equals(toast()));
		// The app polls GetResponse three times before showing the timeout.
		assertEquals(polls + 3, count(server, "GetResponse"));
		again.finish();
	}
}
