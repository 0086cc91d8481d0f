/*
 * Checks the Call screen after sign-in. It loads the user and shows the name, and its call button
 * dials the selected watch's phone. With an empty phone it shows the set_phone toast instead. When
 * the server is down, it shows the internet-error toast.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Call;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends AppTest {

	@Test
	public void showsTheUserAndDialsTheWatch() throws Exception {
		login("parent01", "123456");
		final Activity call = Robolectric.buildActivity(Call.class).setup().get();
		waitFor(() -> "Lily".equals(((TextView) call.findViewById(R.id.textView_PersonName)).getText().toString()));
		call.findViewById(R.id.button_call).performClick();
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		// An empty phone takes the branch that shows a toast instead of starting a call.
		AppData.GetInstance(call).setSelectedDevicePhone("");
		call.findViewById(R.id.button_call).performClick();
		assertEquals(str(R.string.set_phone), toast());

		// The user info fails to arrive: the screen says so and stays.
		server.stop();
		// The screen is built after the server has stopped, so its user request can only fail.
		Robolectric.buildActivity(Call.class).setup();
		waitFor(() -> str(R.string.waring_internet_error).equals(toast()));
	}
}
