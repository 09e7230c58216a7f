/*
 * Stand-in for the cocos2d-x 2.x handler (a Handler of the engine's activity): only the messages
 * the game's dialogs carry.
 */
package org.cocos2dx.lib;

import android.os.Handler;

public class Cocos2dxHandler extends Handler {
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
