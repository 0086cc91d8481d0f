/*
 * Checks Password's form rules in the order they are tested, a wrong old password refused by the
 * server, and a successful change sent as UpdateUserPass. Afterwards the old password fails at
 * Login and the new one signs in.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Login;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.sst.activity.Password;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordTest extends AppTest {

	@Test
	public void checksTheFormAndChangesThePassword() throws Exception {
		login("parent01", "123456");
		final Activity screen = Robolectric.buildActivity(Password.class).setup().get();
		EditText old = screen.findViewById(R.id.editText_password), pass = screen.findViewById(R.id.editText_newpassword),
				again = screen.findViewById(R.id.editText_newpassword2);
		// forms and messages are parallel: each row of old, new and confirm values must give the
		// matching toast. A five-character new password fails the length check; confirm values
		// that differ fail the match check.
		String[][] forms = { { "", "", "" }, { "123456", "", "" }, { "123456", "12345", "12345" }, { "123456", "654321", "654320" } };
		int[] messages = { R.string.old_password_cannot_be_empty, R.string.new_password_cannot_be_empty, R.string.new_password_length_error,
				R.string.confirm_password_error };
		for (int k = 0; k < forms.length; k++) {
			old.setText(forms[k][0]);
			pass.setText(forms[k][1]);
			again.setText(forms[k][2]);
			screen.findViewById(R.id.button_save).performClick();
			assertEquals(str(messages[k]), toast());
		}
		// The new-password field still holds 654321 from the last form, so only the old and
		// confirm fields are changed.
		old.setText("000000");
		again.setText("654321");
		screen.findViewById(R.id.button_save).performClick();
		// A wrong old password passes every form check and is refused by the server.
		waitFor(() -> str(R.string.change_password_fail).equals(toast()));
		old.setText("123456");
		screen.findViewById(R.id.button_save).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(str(R.string.change_password_success), toast());
		assertEquals("654321", server.last("UpdateUserPass").get("NewPass"));

		final Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText("parent01");
		((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
		login.findViewById(R.id.button_login).performClick();
		// After the change the server refuses the old password.
		waitFor(() -> str(R.string.username_or_password_error).equals(toast()));
		// login returns the intent that signing in starts.
		assertEquals(Main.class.getName(), login("parent01", "654321").getComponent().getClassName());
	}
}
