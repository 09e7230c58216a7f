package bnw.project.wallpaper.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.view.View;

public class MyUtils {

	public static int getColor(Context context, int colorId) {
		return context.getResources().getColor(colorId, context.getTheme());
	}

	/**
	 * null clears the background; a missing view is left alone.
	 */
	public static void setBackground(View view, Drawable drawable) {
		if (view != null) {
			view.setBackground(drawable);
		}
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The first e-mail address among the device's accounts, "" when there is none.
	 */
	public static String getMailInfo(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (isValidEmail(account.name)) {
					return account.name;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
