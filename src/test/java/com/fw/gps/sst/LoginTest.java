/*
 * Covers Login's form checks, a wrong then a right password, what signing in stores in AppData,
 * and the remembered credentials a new Login shows. The second test checks that signing in keeps a
 * watch chosen earlier, that map type 1 is refused when the maps package is missing, and that back
 * opens an exit prompt.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Login;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	@Test
	public void checksTheFormSignsInAndRemembers() throws Exception {
		final Activity login = Robolectric.buildActivity(Login.class).setup().get();
		EditText name = login.findViewById(R.id.editText_UserName), pass = login.findViewById(R.id.editText_Password);
		// The empty-field checks run in field order, name before password, and show a toast
		// without sending any request.
		login.findViewById(R.id.button_login).performClick();
		assertEquals(str(R.string.username_cannot_be_null), toast());
		name.setText("parent01");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(str(R.string.password_cannot_be_null), toast());
		pass.setText("nope");
		login.findViewById(R.id.button_login).performClick();
		// The wrong password is refused by the server, so its toast is awaited instead of read at
		// once.
		waitFor(() -> str(R.string.username_or_password_error).equals(toast()));
		pass.setText("123456");
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
		login.findViewById(R.id.button_login).performClick();
		// Login finishes only after the device list answers; that request is made with the user id
		// 1.
		waitFor(() -> login.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", server.last("GetDeviceList").get("ID"));
		AppData data = AppData.GetInstance(login);
		assertEquals(1, data.getUserId());
		// The time zone and the selected device's name both come from the sign-in answers.
		assertEquals("8:00", data.getTimeZone());
		assertEquals("Tom", data.getSelectedDeviceName());
		// A fresh Login shows the saved name and password because Remember was ticked before
		// signing in.
		Activity again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("parent01", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.editText_Password)).getText().toString());
	}

	@Test
	public void keepsTheRememberedWatchWantsGoogleMapsAndAsksBeforeLeaving() throws Exception {
		AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
		// User 1 with device 2 already chosen: after signing in the selection stays on device 2
		// and is not reset to the list's first watch.
		data.setUserId(1);
		data.setSelectedDevice(2);
		login("parent01", "123456");
		assertEquals("Ann", data.getSelectedDeviceName());

		// With the maps package removed, map type 1 cannot be used, so the login button only shows
		// a toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.apps.maps");
		data.setMapType(1);
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.button_login).performClick();
		assertEquals(str(R.string.not_support_google_map), toast());

		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The prompt text is the second child of pop_layout.
		assertEquals(str(R.string.sure_to_exit), ((TextView) ((ViewGroup) popup.getContentView().findViewById(R.id.pop_layout)).getChildAt(1)).getText().toString());
	}
}
