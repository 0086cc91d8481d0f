/*
 * Changes the login name and checks the three outcomes: blanks refused locally, a name already
 * taken refused by the server, and a trimmed name accepted. Because login is remembered, the Login
 * screen then shows the new name.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Login;
import com.fw.gps.sst.activity.UserName;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserNameTest extends AppTest {

	@Test
	public void changesTheLoginName() throws Exception {
		// With remember on, the Login screen built at the end fills in the saved name.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setLoginRemember(true);
		login("parent01", "123456");
		final Activity screen = Robolectric.buildActivity(UserName.class).setup().get();
		EditText name = screen.findViewById(R.id.editText_username);
		// Text of spaces only is refused without waiting for a reply.
		name.setText("  ");
		screen.findViewById(R.id.button_save).performClick();
		assertEquals(str(R.string.username_cannot_be_null), toast());

		// Another user already holds dad01, so the server refuses it with fail2.
		server.users.getJSONObject(1).put("loginName", "dad01");
		name.setText("dad01");
		screen.findViewById(R.id.button_save).performClick();
		waitFor(() -> str(R.string.change_username_fail2).equals(toast()));

		// The surrounding spaces are trimmed before sending, so the server gets lily01.
		name.setText(" lily01 ");
		screen.findViewById(R.id.button_save).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(str(R.string.change_username_success), toast());
		assertEquals("lily01", server.last("UpdateLoginName").get("LoginName"));
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("lily01", ((EditText) login.findViewById(R.id.editText_UserName)).getText().toString());
	}
}
