/*
 * Handles sign-in in two chained requests. onClick checks the fields and sends a Login request
 * with id 0. When that reply reports success, onWebServiceReceive saves the credentials according
 * to the Remember box, the user id and the time zone, and then requests the full device list with
 * id 1. The device-list reply is stored in Application, the previously selected device is kept if
 * it is still listed, or else the first device is chosen, and then Main opens and this screen
 * finishes. Back asks for confirmation before killing the process.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements OnClickListener, WebService.WebServiceListener {
    private EditText editText_UserName;
    private EditText editText_Password;
    private CheckBox checkBox_Remember;
    private ProgressDialog loadingProgressDialog;
    private Button button_login, btn_regiter;
    /**
     * A static reference to the most recently created Login, set in onCreate.
     */
    public static Login mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        mContext = this;
        editText_UserName = (EditText) this.findViewById(R.id.editText_UserName);
        editText_Password = (EditText) this.findViewById(R.id.editText_Password);
        checkBox_Remember = (CheckBox) this.findViewById(R.id.checkBox_Remember);
        checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());
        button_login = (Button) this.findViewById(R.id.button_login);
        button_login.setOnClickListener(this);

        btn_regiter = (Button) this.findViewById(R.id.btn_regiter);
        btn_regiter.setOnClickListener(this);


        // With Remember enabled, the stored user name and password are filled in so the user only
        // has to tap login.
        if (AppData.GetInstance(this).getLoginRemember()) {
            editText_UserName.setText(AppData.GetInstance(this).getUserName());
            editText_Password.setText(AppData.GetInstance(this).getUserPass());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                // The Remember choice is saved before any check, so it persists even when the
                // attempt stops at validation.
                AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());

                // Map type 1 needs the Google Maps app; without it the login is refused before the
                // fields are checked.
                if(AppData.GetInstance(this).getMapType() == 1 && !isGoogleMapsInstalled()){
                    CToast.makeText(this, R.string.not_support_google_map, 3000).show();
                    return;
                }

                String userName = editText_UserName.getText().toString().trim();
                String password = editText_Password.getText().toString().trim();
                if (userName == null || userName.length() == 0) {
                    CToast.makeText(this, R.string.username_cannot_be_null, 3000).show();
                    return;
                }
                if (password == null || password.length() == 0) {
                    CToast.makeText(this, R.string.password_cannot_be_null, 3000).show();
                    return;
                }

                // Id 0 sends the reply to the login branch of onWebServiceReceive; the loging text
                // is passed as the progress message.
                WebService ws = new WebService(
                        this,
                        0,
                        (String) getResources().getText(R.string.loging),
                        "Login");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("Name", userName);
                property.put("Pass", password);
                property.put("LoginType", AppData.GetInstance(this)
                        .getLoginType());
                ws.addWebServiceListener(this);
                ws.SyncGet(property);

                break;
            case R.id.btn_regiter:
                Intent intent = new Intent(this, Register.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            dialog();
        }
        // Back is consumed; every other key goes on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    //提示是否退出程序
    protected void dialog() {
        final CPopupWindow dialog = new CPopupWindow(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(R.string.sure_to_exit);
        dialog.setPositiveButton(R.string.confirm,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Only the process is killed here; unlike Home's exit dialog, no services
                        // are stopped first.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

        dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Each message builds a new non-cancelable spinner and stores it in loadingProgressDialog.
     * loadingDialogDismissHandler dismisses whichever dialog is stored, so a second show message
     * before a dismiss replaces the reference, and only the newest dialog can be dismissed.
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(
                        Login.this);
                loadingProgressDialog.setMessage(getResources()
                        .getString(R.string.loading));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler loadingErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                CToast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @SuppressWarnings("unused")
    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        JSONObject jsonObject;
        // A failed request (null) has already been reported by WebService.
        if (result == null) {
            return;
        }
        try {
            jsonObject = new JSONObject(result);
            int state = jsonObject.getInt("state");

            // Id 0 is the Login reply; any other id is handled as the device-list reply, which is
            // requested with id 1.
            if (id == 0) {
                if (state == 0) {
                    // The untrimmed field text is what gets saved, while the request above sent
                    // trimmed values.
                    if (checkBox_Remember.isChecked()) {
                        AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
                        AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
                    } else {
                        AppData.GetInstance(this).setUserName("");
                        AppData.GetInstance(this).setUserPass("");
                    }
                    AppData.GetInstance(this).setLoginType(0);
                    // userInfo arrives as a JSON string inside the reply, so it is parsed a second
                    // time to read userID and timeZone.
                    int userId = new JSONObject(jsonObject.getString("userInfo")).getInt("userID");

                    // When a different user signs in, the selected device is reset, so the
                    // previous user's device cannot be restored from the new list.
                    if (AppData.GetInstance(this).getUserId() != userId) {
                        AppData.GetInstance(this).setSelectedDevice(0);
                        AppData.GetInstance(this).setSelectedDeviceName(null);
                    }
                    AppData.GetInstance(this).setUserId(userId);//登陆成功以后自动设置该用户ID
                    AppData.GetInstance(this).setTimeZone(new JSONObject(jsonObject.getString("userInfo")).getString("timeZone"));//获取时区

                    WebService ws = new WebService(
                            this,
                            1,
                            (String) getResources().getText(R.string.loading),
                            "GetDeviceList");
                    HashMap<String, Object> property = new HashMap<String, Object>();

                    property.put("ID", AppData.GetInstance(this).getUserId());
                    property.put("PageNo", 1);
                    // Page 1 with a page size of 10000 asks for the whole list in one reply.
                    property.put("PageCount", 10000);
                    property.put("TypeID", 0);
                    property.put("IsAll", true);
                    property.put("Language",getResources().getConfiguration().locale.getLanguage());
                    ws.addWebServiceListener(this);
                    ws.SyncGetReturnByThread(property);

                } else {
                    CToast.makeText(this, R.string.username_or_password_error, 3000).show();
                }
            } else {
                if (state == 0) {
                    Application app = (Application) getApplication();
                    app.SetDeviceListArray(jsonObject.getJSONArray("arr"), result);
                    // The old selection is remembered and reset to 0, and it is set again only if
                    // the same id is found in the new list. For example, if the old id 57 is
                    // missing from the list, the selection stays 0 and the first entry is chosen
                    // below.
                    int deviceId = AppData.GetInstance(this).getSelectedDevice();
                    AppData.GetInstance(this).setSelectedDevice(0);
                    for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                        JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
                        if (deviceId == item.getInt("id")) {
                            AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
                            AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
                            AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
                            AppData.GetInstance(this).setSelectedDevicePhone(item.getString("phone"));
                            AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
                            break;
                        }
                    }
                    // An empty list leaves the selection at 0, and Main is still opened.
                    if (AppData.GetInstance(this).getSelectedDevice() == 0
                            && Application.GetDeviceListArray().length() > 0) {
                        JSONObject item = Application.GetDeviceListArray().getJSONObject(0);
                        AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
                        AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
                        AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
                        AppData.GetInstance(this).setSelectedDevicePhone(item.getString("phone"));
                        AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
                    }

                    Intent _intent = new Intent();
                    _intent.setClass(this, Main.class);
                    startActivity(_intent);
                    finish();
                } else {
                    // State 2002 gets its own "no device" message; every other failure shows the
                    // generic data error.
                    if (state == 2002) {
                        CToast.makeText(this, R.string.nodevice, 3000).show();
                    } else {
                        CToast.makeText(this, R.string.getdataerror, 3000).show();
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public boolean isGoogleMapsInstalled()
    {
        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and that exception becomes the false result.
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
