/*
 * Stand-in for the cocos2d-x 2.x Java library's helper. The engine and its native game are not
 * part of this project: the helper keeps the activity it serves, and pausing or resuming has no
 * native engine to reach.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {
	private static Context context;
	private static Cocos2dxHelperListener listener;

	public interface Cocos2dxHelperListener {
		void showDialog(String pTitle, String pMessage);

		void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength);

		void runOnGLThread(Runnable pRunnable);
	}

	public static void init(Context pContext, Cocos2dxHelperListener pListener) {
		context = pContext;
		listener = pListener;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}
}
