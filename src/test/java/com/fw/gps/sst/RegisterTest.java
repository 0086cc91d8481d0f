/*
 * Follows signing up from Login. Register checks an IMEI with the server, which calls it
 * unsupported, already registered or accepted. Registern then takes a phone number as login name,
 * creates the account and opens Main. Also checks the back button, a login name already in use,
 * signing in again with the new account, and a device list that arrives as null.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Login;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.sst.activity.Register;
import com.fw.gps.sst.activity.Registern;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTest {

	@Test
	public void signsUpWithTheWatchAndAPhone() throws Exception {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_regiter).performClick();
		// Register is built from the intent Login started.
		final Activity register = Robolectric.buildActivity(Register.class, shadowOf(login).getNextStartedActivity()).setup().get();
		EditText imei = register.findViewById(R.id.et_IMEI);
		imei.setText("358688000000999");
		register.findViewById(R.id.btn_next).performClick();
		// Each IMEI answer comes from the server, so its toast is awaited.
		waitFor(() -> str(R.string.device_not_support).equals(toast()));
		imei.setText("358688000000158");
		register.findViewById(R.id.btn_next).performClick();
		waitFor(() -> str(R.string.registered).equals(toast()));
		imei.setText("358688000000182");
		register.findViewById(R.id.btn_next).performClick();
		// An accepted IMEI finishes Register and starts Registern with the IMEI and the new
		// UserID, here 2.
		waitFor(() -> register.isFinishing());
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(Registern.class.getName(), next.getComponent().getClassName());
		assertEquals("358688000000182", next.getStringExtra("IMEI"));
		assertEquals(2, next.getIntExtra("UserID", 0));

		// A separate Registern is used only to check that back finishes it.
		Activity back = Robolectric.buildActivity(Registern.class, next).setup().get();
		back.findViewById(R.id.button_back).performClick();
		assertTrue(back.isFinishing());

		final Activity registern = Robolectric.buildActivity(Registern.class, next).setup().get();
		EditText phone = registern.findViewById(R.id.et_phone);
		phone.setText("parent01");
		// A login name already in use is refused with a toast.
		registern.findViewById(R.id.btn_next).performClick();
		waitFor(() -> str(R.string.login_name_exists).equals(toast()));
		phone.setText("13800138000");
		registern.findViewById(R.id.btn_next).performClick();
		waitFor(() -> registern.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(registern).getNextStartedActivity().getComponent().getClassName());
		// Finishing sign-up also finishes the Login it began from.
		assertTrue(login.isFinishing());
		assertEquals("2", server.last("GetDeviceList").get("ID"));
		assertEquals("Sam", AppData.GetInstance(login).getSelectedDeviceName());
		// The new account then signs in with 123456, a password this test never typed.
		assertEquals(Main.class.getName(), login("13800138000", "123456").getComponent().getClassName());

		// A device list that fails to arrive (null, as WebService hands it on) leaves the screen as it is.
		Registern failed = Robolectric.buildActivity(Registern.class, next).setup().get();
		// The callback is called directly with code 1 and null data.
		failed.onWebServiceReceive("GetDeviceList", 1, null);
		assertFalse(failed.isFinishing());
	}
}
