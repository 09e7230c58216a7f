/*
 * Shows one shared progress dialog and simple alerts through static state, so any caller can open,
 * update or close the same dialog. show replaces any open progress dialog before making a new one,
 * and dismiss always clears the reference.
 */
package bnw.project.wallpaper.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import bnw.project.wallpaper.buddycons.R;

public class LoadingDialog {
	private static ProgressDialog pd;
	private static Context context;
	
	public static Context getContext(){
		return context;
	}
	/**
	 * Saves the context for getContext. The OK button's empty listener leaves the dialog's default
	 * close-on-click.
	 */
	public static void showAlert(final Context mContext,int message) {
		context=mContext;
		new AlertDialog.Builder(mContext)
				.setMessage(getStr(mContext,message))
				.setPositiveButton(getStr(mContext,R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();

	}
	public static void showAlert(final Context mContext,String message) {
		context=mContext;
		new AlertDialog.Builder(mContext)
				.setMessage(message)
				.setPositiveButton(getStr(mContext,R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();

	}
	/**
	 * sw 0 gives a spinner with a message and sw 1 a horizontal bar with a title. Any other value
	 * only closes the previous dialog and leaves pd null.
	 */
	public static void show(Context mContext,int sw){
		dismiss();
		if(sw==0){
			pd = new ProgressDialog(mContext);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Please wait...");
			pd.show();
		}else if(sw==1){
			pd = new ProgressDialog(mContext);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setTitle("Please wait...");
			pd.show();
		}
	}
	/**
	 * pd is nulled even when dismiss throws, so the next show always starts fresh.
	 */
	public static void dismiss(){
		if(pd!=null){
			try{
				pd.dismiss();
				pd=null;
			}catch(Exception e){
				pd=null;
			}
		}
	}
	/**
	 * Needs pd from a show call with no dismiss since; a null pd throws.
	 */
	public static void setMax(int val){
		pd.setMax(val);
	}
	public static void setProgress(int val){
		pd.setProgress(val);
	}
	
	private static String getStr(Context mContext,int id){
		return mContext.getResources().getString(id);
	}
	
}
