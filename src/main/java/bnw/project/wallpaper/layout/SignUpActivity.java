/*
 * Runs a login screen that checks an email and password and offers two recovery dialogs, one for a
 * forgotten ID and one for a forgotten password. Each of the three server requests runs on its own
 * thread through HTTPConnector.send and reports back by sending a numeric code to handler. The
 * handler runs on the UI thread, closes the loading dialog, and then shows a toast or an alert, or
 * finishes with RESULT_OK. A successful login stores the server's seq, the lowercased ID and a
 * login type both on MyApp and in the package-named preferences.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;

import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The three buttons wired in onCreate; the loop there runs to a fixed 3, so it must change
	 * along with this array.
	 */
	private final int[] buttonId = { R.id.send_btn_login, R.id.forget_id, R.id.forget_pw };
	private int sendGender = -1;
	/**
	 * Set by the login click and read later by its background thread; sendID is saved as NickId on
	 * success.
	 */
	private String sendID, sendPW;
	private boolean isLogin = true;
	/**
	 * Same package-named preferences file that WallpaperReceiver opens; it holds pushValue and
	 * receives the login results.
	 */
	private SharedPreferences common;

	private AlertDialog idDlg, pwDlg;
	private EditText forgetIdEt, forgetPwEt;
	private MyApp app;

	private int year, month, day;
	/**
	 * Written by the forget-ID thread just before it sends code 7, and read by the handler when
	 * building the result message.
	 */
	private String tmpId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp) getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup);

		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// Built once and reused; onClick clears it before each showing of idDlg.
		forgetIdEt = new EditText(this);
		forgetIdEt.setSingleLine(true);
		idDlg = new AlertDialog.Builder(this).setView(forgetIdEt).setMessage(getStr(R.string.input_forget_id)).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onClick forced the keyboard open with toggleSoftInput, so both buttons hide it
				// again.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(forgetIdEt.getWindowToken(), 0);

				// Shown here and closed by the handler when any result code arrives.
				LoadingDialog.show(SignUpActivity.this, 0);
				new Thread() {
					public void run() {
						RequestParams params = new RequestParams();
						params.put("nick", forgetIdEt.getText().toString());
						String s = HTTPConnector.send(app.infoUrl + "forget_id.php", params);

						// An empty reply maps to the server-failure toast, and a one-character
						// reply maps to error9; anything longer is treated as the found address.
						if (s.length() == 0) {
							handler.sendEmptyMessage(100);
						}
						else if (s.length() == 1) {
							handler.sendEmptyMessage(106);
						}
						else {
							// Mask the second half of the local part of the found address
							int idx = s.indexOf("@");
							// A reply with no @ cannot be masked and gets the same error9 toast.
							if (idx == -1) {
								handler.sendEmptyMessage(106);
							}
							else {
								tmpId = s.substring(0, (idx + 1) / 2);
								int totalStar = idx - (idx + 1) / 2;
								for (int i = 0; i < totalStar; i++) {
									tmpId = tmpId + "*";
								}
								// Appends the @ and the domain unchanged.
								tmpId = tmpId + s.substring(idx, s.length());
								handler.sendEmptyMessage(7);
							}
						}
					}
				}.start();
			}
		}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(forgetIdEt.getWindowToken(), 0);
			}
		}).create();

		forgetPwEt = new EditText(this);
		forgetPwEt.setSingleLine(true);
		pwDlg = new AlertDialog.Builder(this).setView(forgetPwEt).setMessage(getStr(R.string.input_forget_pw)).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(forgetPwEt.getWindowToken(), 0);

				LoadingDialog.show(SignUpActivity.this, 0);
				new Thread() {
					public void run() {
						RequestParams params = new RequestParams();
						params.put("id", forgetPwEt.getText().toString());
						// Unlike the login request, nation here comes from a string resource.
						params.put("nation", getStr(R.string.nation_url));
						String s = HTTPConnector.send(app.infoUrl + "mail_pw2.php", params);

						// Only a one-character reply is parsed; an empty or longer reply is a
						// server failure.
						if (s.length() == 0 || s.length() > 1) {
							handler.sendEmptyMessage(100);
						}
						else {
							int res = Integer.parseInt(s);
							// 2 means no such email (109), 0 means failure (107), and any other
							// digit means the mail was sent (108).
							if (res == 2) {
								handler.sendEmptyMessage(109);
							}
							else if(res == 0){
								handler.sendEmptyMessage(107);
							}
							else {
								handler.sendEmptyMessage(108);
							}
						}
					}
				}.start();
			}
		}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(forgetPwEt.getWindowToken(), 0);
			}
		}).create();

		for (int i = 0; i < 3; i++) {
			((Button) findViewById(buttonId[i])).setOnClickListener(this);
			((Button) findViewById(buttonId[i])).setOnTouchListener(new View.OnTouchListener() {
				// Swaps the stroke background and text color on press and release to give pressed
				// feedback.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_pressed);
						((Button) v).setTextColor(Color.WHITE);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
						((Button) v).setTextColor(MyUtils.getColor(SignUpActivity.this, R.color.brown_color));
					}
					// Returning false leaves the event unconsumed, so the click still reaches
					// onClick.
					return false;
				}
			});
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips all UI work if the activity is already closing when a late reply arrives.
			if (isFinishing())
				return;

			LoadingDialog.dismiss();

			switch (msg.what) {
			case 0:
				// Hands the launching intent back as the result so the caller sees RESULT_OK.
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 100:
			case 102:
				Toast.makeText(SignUpActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(SignUpActivity.this, getStr(R.string.txt_email_error7), Toast.LENGTH_SHORT).show();
				break;
			case 103:
				Toast.makeText(SignUpActivity.this, getStr(R.string.txt_email_error3), Toast.LENGTH_SHORT).show();
				break;
			case 106:
				Toast.makeText(SignUpActivity.this, getStr(R.string.txt_email_error9), Toast.LENGTH_SHORT).show();
				break;
			case 7:
				String str = getStr(R.string.search_id_msg1) + tmpId + getStr(R.string.search_id_msg2);
				new AlertDialog.Builder(SignUpActivity.this).setMessage(str).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
			case 107:
				Toast.makeText(SignUpActivity.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
				break;
			case 108:
				LoadingDialog.showAlert(SignUpActivity.this, R.string.send_forget_pw);
				break;
			case 109:
				Toast.makeText(SignUpActivity.this, getStr(R.string.not_exist_email), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	
	/**
	 * Accepts only ASCII letters and digits, 6 to 30 of them; matches() needs the whole string to
	 * fit, so "abc12!" fails.
	 */
	private boolean isValidPassword(String str) {
		Pattern p = Pattern.compile("[a-zA-Z0-9]{6,30}$");
		Matcher m = p.matcher(str);

		return m.matches();
	}

	private String getStr(int id) {
		return getResources().getString(id);
	}

	@Override
	public void onClick(View v) {
		int idx = v.getId();

		if (idx == R.id.forget_id) {
			forgetIdEt.setText("");
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			forgetIdEt.requestFocus();
			idDlg.show();
		}
		else if (idx == R.id.forget_pw) {
			// Fills the password dialog with whatever is currently typed in the login ID field.
			forgetPwEt.setText(((EditText) findViewById(R.id.id_text_login)).getText().toString());
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			forgetPwEt.requestFocus();
			pwDlg.show();
		}

		if (idx == R.id.send_btn_login) {
			EditText id = (EditText) findViewById(R.id.id_text_login);
			EditText pw = (EditText) findViewById(R.id.pw_text_login);
			// The ID is lowercased before validation and sending, and that lowercased form is what
			// gets stored as NickId.
			sendID = id.getText().toString().toLowerCase(Locale.getDefault());
			sendPW = pw.getText().toString();

			if (!MyUtils.isValidEmail(sendID)) {
				Toast.makeText(this, getStr(R.string.txt_email_error1), Toast.LENGTH_SHORT).show();
				return;
			}

			// Checking the length first means a wrong length shows error5, even though the pattern
			// also limits length.
			if (sendPW.length() < 6 || sendPW.length() > 30) {
				Toast.makeText(this, getStr(R.string.txt_email_error5), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!isValidPassword(sendPW)) {
				Toast.makeText(this, getStr(R.string.txt_email_error4), Toast.LENGTH_SHORT).show();
				return;
			}

			LoadingDialog.show(this, 0);

			new Thread() {
				public void run() {
					RequestParams params = new RequestParams();
					params.put("id", sendID);
					// The password is never sent raw; it passes through HTTPConnector.encrypt_data
					// first.
					params.put("pw", HTTPConnector.encrypt_data(sendPW));
					params.put("nation", "KO_KR");
					params.put("device", app.getRealDeviceId(SignUpActivity.this));
					params.put("mail", MyUtils.getMailInfo(SignUpActivity.this));

					String phone = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
					// getLine1Number can return null, so an empty string is sent in that case.
					if (phone == null)
						phone = "";
					params.put("phone", phone);
					// Sends "A" followed by the stored push value, or just "A" if none is stored.
					params.put("push", "A" + common.getString("pushValue", ""));

					String s = HTTPConnector.send(app.infoUrl + "login_member_final.php", params);
					// A non-empty reply must be an integer, else the server failed. 0 means the
					// login was rejected, and any other value becomes the member seq.
					if (s.length() == 0) {
						handler.sendEmptyMessage(100);
					}
					else {
						int res;
						try {
							res = Integer.parseInt(s);
						} catch (NumberFormatException e) {
							handler.sendEmptyMessage(100);
							return;
						}
						if (res == 0) {
							handler.sendEmptyMessage(101);
						}
						else {
							// Clears the app's previous data before storing the new member seq.
							app.removeAllData(SignUpActivity.this);
							app.seq = Integer.toString(res);
							SharedPreferences.Editor editor = common.edit();
							editor.putString("seq", app.seq);
							editor.putString("NickId", sendID);
							editor.putInt("loginType", 2);
							// commit writes synchronously on this thread, so the values are saved
							// before code 0 finishes the activity.
							editor.commit();
							handler.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
