/*
 * Loads the logged-in user's profile from the fake server and edits it through popups. Each popup
 * adds its input as the second child of pop_layout, and confirm sends the change. An empty name is
 * refused on the device. The photo path runs from the gallery result through the crop intent to an
 * upload. The shown bitmap must match what is uploaded, and a reopened screen must match what the
 * server stored.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class UserInfoTest extends AppTest {

	private Activity a;

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row and returns the input its popup added (after the title). */
	private View open(int row) {
		// The row's click opens the popup that popup() then reads as the latest one shown.
		a.findViewById(row).performClick();
		return ((ViewGroup) popup().findViewById(R.id.pop_layout)).getChildAt(1);
	}

	private View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Each edit waits for the label, since the update runs in the background.
	 */
	private void edit(int row, final int label, final String value) throws Exception {
		((EditText) open(row)).setText(value);
		popup().findViewById(R.id.pop_confirm).performClick();
		waitFor(() -> text(label).equals(value));
	}

	@Test
	public void showsAndEditsTheProfileAndUploadsAPhoto() throws Exception {
		login("parent01", "123456");
		a = Robolectric.buildActivity(UserInfo.class).setup().get();
		waitFor(() -> text(R.id.textView_customername).equals("Lily"));
		assertEquals("1985-03-08", text(R.id.textView_birthDay));
		assertEquals(str(R.string.woman), text(R.id.textView_sex));
		assertEquals("165", text(R.id.textView_height));
		assertEquals("Tom's mum", text(R.id.textView_signature));

		// An empty name is refused without a request.
		((EditText) open(R.id.relativeLayout_customername)).setText("");
		popup().findViewById(R.id.pop_confirm).performClick();
		assertEquals(str(R.string.customer_name_can_not_be_null), toast());
		// No UpdateUserInfo request at all was made for the empty name.
		assertNull(server.last("UpdateUserInfo"));
		edit(R.id.relativeLayout_customername, R.id.textView_customername, "Lucy");
		edit(R.id.relativeLayout_height, R.id.textView_height, "170");
		edit(R.id.relativeLayout_weight, R.id.textView_weight, "55");
		edit(R.id.relativeLayout_pace, R.id.textView_pace, "65");
		edit(R.id.relativeLayout_signature, R.id.textView_signature, "Hi");

		// year_plus moves 1985-03-08 to 1986-03-08. This is checked on the server's user record,
		// not only on the screen.
		open(R.id.relativeLayout_birthDay).findViewById(R.id.year_plus).performClick();
		popup().findViewById(R.id.pop_confirm).performClick();
		waitFor(() -> "1986-03-08".equals(server.users.getJSONObject(0).getString("dateOfBirth")));
		((Spinner) open(R.id.relativeLayout_sex)).setSelection(1);
		popup().findViewById(R.id.pop_confirm).performClick();
		waitFor(() -> text(R.id.textView_sex).equals(str(R.string.man)));
		assertEquals("1986-03-08", text(R.id.textView_birthDay));

		// A picture from the gallery, cropped, is uploaded and shown.
		open(R.id.relativeLayout_Person).findViewById(R.id.profile_picture_from_select_picture).performClick();
		ShadowActivity sa = shadowOf(a);
		// The gallery's reply is a content URI, and the screen answers it by starting the crop
		// intent read next.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView_Person)).getDrawable()).getBitmap());
		waitFor(() -> str(R.string.set_pic_success).equals(toast()));
		// The uploaded hex starts with the PNG file signature, so the bitmap is sent as PNG.
		assertTrue(server.last("UploadImg").get("ImgHex").startsWith("89504e470d0a1a0a"));
		a.finish();
		// Opened again, the screen shows the picture the server now has.
		a = Robolectric.buildActivity(UserInfo.class).setup().get();
		// A width of 150 shows that the reopened screen decoded the server's copy of the cropped
		// picture.
		waitFor(() -> ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView_Person)).getDrawable()).getBitmap().getWidth() == 150);
		a.finish();
	}
}
