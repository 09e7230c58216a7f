/*
 * Stand-in for the cocos2d-x 2.x handler of the engine's activity: it shows the dialogs that the
 * native game asks for (1 a message, 2 a text box). The native game is not here, so the text
 * typed into a box goes nowhere.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public class Cocos2dxHandler extends Handler {
	private final Activity activity;

	public Cocos2dxHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			DialogMessage m = (DialogMessage) msg.obj;
			new AlertDialog.Builder(activity).setTitle(m.title).setMessage(m.message).setPositiveButton(android.R.string.ok, null).show();
		} else if (msg.what == 2) {
			EditBoxMessage m = (EditBoxMessage) msg.obj;
			EditText edit = new EditText(activity);
			edit.setText(m.content);
			new AlertDialog.Builder(activity).setTitle(m.title).setView(edit).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	public static class DialogMessage {
		public final String title, message;

		public DialogMessage(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}

	public static class EditBoxMessage {
		public final String title, content;
		public final int inputMode, inputFlag, returnType, maxLength;

		public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
			this.title = title;
			this.content = content;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
