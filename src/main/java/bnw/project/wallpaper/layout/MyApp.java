/*
 * Keeps the app's process-wide state: the character list, a guarded counter, storage paths, server
 * URLs and the key that other components read and change through public fields. Characters are
 * stored as thirteen-line text records in chardata2.dat. loadCharData and loadDetailCharData read
 * them into saveAddr or detailAddr, saveCharData sorts, rewrites and uploads them, and
 * receiveSaveData rebuilds them from a server reply. setCharImage draws a thumbnail from a face, a
 * body file and an action file. downloadFromURL saves shop items under numbered file names and
 * records those names in shared preferences so the other methods can find them. onCreate must run
 * first, since every other method relies on the paths, URLs and key it sets.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.AnimData;
import bnw.project.wallpaper.data.BodyTexture;
import bnw.project.wallpaper.data.HumanAnimData;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyDBHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Application instance, one per process, so every field below is shared by every activity and
 * service that reaches it.
 */
public class MyApp extends MultiDexApplication {

	public int mTextureID[];

	/**
	 * Only sizes faceY here.
	 */
	public final int MAX_CHARACTER = 30;

	public Activity	homeActivity;
	/**
	 * The working character list: loadCharData fills it and pads it with blanks, saveCharData
	 * sorts and writes it, receiveSaveData rebuilds it from the server, and removeAllData resets
	 * it to two defaults.
	 */
	public Vector<BodyTexture> bodyVector = new Vector<BodyTexture>();
	public Vector<HumanAnimData> animData = new Vector<HumanAnimData>();
	public Vector<SaveAddr> saveAddr = new Vector<SaveAddr>();
	/**
	 * Filled only by loadDetailCharData, and only with records whose isSlot is 1.
	 */
	public Vector<SaveAddr> detailAddr = new Vector<SaveAddr>();
	public boolean isLogined, isNaming, isPushRefresh, isWallpaper, isConnect, playMode;
	/**
	 * loadDetailCharData clears refreshData and removeAllData sets five of the others; no other
	 * method here reads them.
	 */
	public boolean refreshData, refreshChar, refreshIcon, refreshName, refreshPopup, refreshMode, refreshBack;
	public float xDip, yDip, windowSize;
	/**
	 * MAX_SLOT caps how many records with body below 10 are loaded; CUR_CHAR counts the loaded
	 * ones whose isSlot is 1.
	 */
	public int CUR_CHAR, MAX_SLOT;
	public int canvasW, canvasH;
	public int limitX1, limitX2, limitY1, limitY2;
	public int faceY[] = new int[MAX_CHARACTER];
	public int carrot, menuCnt;
	public int	screenMode;
	/**
	 * Internal files directory; every data file, downloaded item and preference-linked index below
	 * lives under it.
	 */
	public String THEME_PREF;
	public String SD_PATH;
	public boolean isGame;
	/**
	 * encrypt3 holds the AES key text from resources; its raw bytes are the key, so their count
	 * must be a valid AES key length or cipher.init throws.
	 */
	public String encrypt2, encrypt3;
	public String deviceId;
	public String regId;
    public String dataUrl;
    public String infoUrl;

	/**
	 * Sent as the "seq" parameter with each upload and purchase query; removeAllData resets it to
	 * empty.
	 */
	public String seq = "";
	public ImageLoader imageLoader;	
	/**
	 * star[0] is the value and star[1] is the same value XORed with 0x998D1; saveGameData only
	 * applies a change while the two still agree.
	 */
	public int star[] = new int[2];
	public int slots[] = new int[6];
	/**
	 * Carries a result out of the anonymous HTTP handlers in downloadFromURL, which cannot assign
	 * the method's locals.
	 */
	private boolean isLoad;

	/**
	 * First local index for downloaded items: row 0 per body subject, row 1 per background group,
	 * row 2 per photo group. Subjects 0 and 1 start at 5 because setCharImage reads sbody indexes
	 * below 5 of bodies 0 and 1 from the assets.
	 */
	private final int[][] totalItem = {{5, 5, 0, 0}, {1, 1, 1}, {3, 3, 3}};

    /**
     * Created in onCreate and used by sendAnalasticJni; it is null until onCreate has run.
     */
    Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();

		// Any failure here prints the trace and ends the process, because later methods cannot
		// work without these fields.
		try {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");

			// Configures the image loader singleton before the next line stores it, so imageLoader
			// is always the configured instance.
			initImageLoader(this);
			imageLoader = ImageLoader.getInstance();
			infoUrl = getString(R.string.info_url);
			dataUrl = getString(R.string.data_url);
			encrypt3 = getString(R.string.encrypt_key);
			// many screens call the server from the main thread
			android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);

			THEME_PREF = getFilesDir().toString();			

			// mkdir creates only the last directory level, which is enough because external
			// storage itself already exists.
			SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/weplli_data";
			File tempDir = new File(SD_PATH);
			if( tempDir.exists() == false) {
				tempDir.mkdir();
			}

			// Must follow the THEME_PREF assignment, since loadGameData reads its file from there.
			loadGameData();

		} 
		catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Returns the cached id when set; otherwise it tries the telephony id, then the Wi-Fi MAC
	 * address, then the Settings.Secure.ANDROID_ID field, and caches whichever it gets. Because
	 * the last fallback is a constant, the result is not null.
	 */
	public String getDeviceId(Context context) {

		if(deviceId != null) {
			return deviceId;
		}

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		String device = telephonyManager.getDeviceId();

		if(device == null) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(WIFI_SERVICE);

			if(wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if(wifiInfo != null) {
					device = wifiInfo.getMacAddress();
				}
			}
		}

		if(device == null) {
			device = Settings.Secure.ANDROID_ID;
		}

		deviceId = device;

		return deviceId;
	}

	/**
	 * Builds a 32-hex-digit id without dashes: the high 64 bits are the hash of the Android id
	 * text, the low 64 bits combine the telephony id hash shifted up 32 bits with the SIM serial
	 * hash. Null parts become the text "null" through concatenation, and the result is not cached.
	 */
	public String getRealDeviceId(Context context) {  
		String tmDevice, tmSerial, androidId;  
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    
		tmDevice = "" + tm.getDeviceId();    
		tmSerial = "" + tm.getSimSerialNumber();    
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());    
		String deviceId = deviceUuid.toString().replace("-", "");  
		return deviceId;
	}

	/**
	 * Opens ShopActivity with request code 10 so the caller receives its result; mContext must be
	 * an Activity because of the cast. The isConnect parameter, not the field of the same name,
	 * decides whether the shop is refused with a login error.
	 */
	public void runShopActivity(final Context mContext, final int sw, final int detail, boolean isConnect) {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeWork = cm.getActiveNetworkInfo();

		if(isConnect == false) {    
			Toast.makeText(mContext, mContext.getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// Refuses devices that report an empty id, since downloaded bodies are encrypted against
		// it.
		if(getDeviceId(mContext) == null || getDeviceId(mContext).length() == 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.txt_etc_no_support), Toast.LENGTH_SHORT).show();
			return;
		}

		// On mobile data the user confirms in a dialog first; with Wi-Fi, another network type or
		// no active network, the shop opens at once.
		if(activeWork != null && activeWork.getType() == ConnectivityManager.TYPE_MOBILE) {
			AlertDialog.Builder alert_btn = new AlertDialog.Builder(mContext);
			alert_btn.setTitle(mContext.getResources().getString(R.string.shop_popup_title));
			alert_btn.setMessage(mContext.getResources().getString(R.string.shop_popup_content));
			alert_btn.setPositiveButton(mContext.getResources().getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {  
					Intent intent = new Intent(mContext, ShopActivity.class);
					intent.putExtra("shop", sw);
					intent.putExtra("detail", detail);
					((Activity)mContext).startActivityForResult(intent, 10);
				}
			});
			alert_btn.setNegativeButton(mContext.getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});			
			alert_btn.show();
		} else { 
			Intent intent = new Intent(mContext, ShopActivity.class);
			intent.putExtra("shop", sw);
			intent.putExtra("detail", detail);
			((Activity)mContext).startActivityForResult(intent, 10);
		}
	}

	/**
	 * Copies in 4 KB chunks, creating or truncating the output file, and returns false on any
	 * IOException.
	 */
	public boolean fileCopy(String inFileName, String outFileName) {
		try {
			FileInputStream  fis = new FileInputStream(inFileName);
			FileOutputStream fos = new FileOutputStream(outFileName);

			int cnt = 0;
			byte[] buf = new byte[4096];

			while ((cnt = fis.read(buf)) != -1) {
				fos.write(buf, 0, cnt);
			}

			fis.close();
			fos.close();

			return true;
		} catch(IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Example: with star[0] = 10 and star[1] = 10 ^ 0x998D1, delta 5 gives 15 and a fresh check
	 * value. If star[0] had been changed to 99 alone, it is restored to 10 from star[1] and the
	 * delta is not applied.
	 */
	public void saveGameData(int delta) {
		int r = star[0] ^ 0x998D1;

		if (r == star[1])
		{
			star[0] += delta;
			star[1] = star[0] ^ 0x998D1;
		}
		else
		{
			star[0] = star[1] ^ 0x998D1;
		}

		FileOutputStream  fos;
		try {

			// Overwrites the file with four big-endian bytes of star[0].
			fos = new FileOutputStream(THEME_PREF + "/buddycondata2.dat");

			fos.write((star[0] >> 24) & 0xFF);
			fos.write((star[0] >> 16) & 0xFF);
			fos.write((star[0] >> 8) & 0xFF);
			fos.write(star[0] & 0xFF);

			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores star from buddycondata2.dat as written by saveGameData and rebuilds the check value
	 * from it.
	 */
	public void loadGameData() {
		try {

			FileInputStream  fis = new FileInputStream(THEME_PREF + "/buddycondata2.dat");

			int n;

			// The first byte keeps its sign so it lands in bits 24 to 31; the others are masked to
			// one byte each. Example: bytes 00 00 01 2C give 256 + 44 = 300.
			n = (byte)fis.read() << 24;
			n |= ((byte)fis.read() << 16) & 0xFF0000;
			n |= ((byte)fis.read() << 8) & 0xFF00;
			n |= ((byte)fis.read()) & 0xFF;

			star[0] = n;
			star[1] = n ^ 0x998D1;

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();

			// A missing or unreadable file, such as on first run, leaves the counter at zero with
			// a matching check value.
			star[0] = 0;
			star[1] = 0x998D1;
		}
	}

	/**
	 * Rewrites the whole file with x, y and isFixed taken from tmpAddr for the record whose key
	 * matches, changing that record in memory too and renumbering each idx. When saveAddr is empty
	 * it loads every record first, without the MAX_SLOT cap, and clears the list afterward so
	 * callers still see it empty. It does nothing when the file is absent.
	 */
	public void saveFixData(SaveAddr tmpAddr) {

		String savePath = THEME_PREF + "/chardata2.dat";

		File file = new File(savePath);
		if(file.isFile() == false) return;

		try {

			String str;
			boolean isClear = false;
			if(saveAddr.size() == 0) {
				BufferedReader br;
				br = new BufferedReader(new FileReader(savePath)); 

				// Each record is thirteen lines: name, phone, email, id, then nine integers; a
				// short or non-numeric record throws and stops the update before the file is
				// rewritten.
				while((str = br.readLine()) != null){
					SaveAddr r = new SaveAddr();

					r.name = str;
					r.phone = br.readLine();
					r.email = br.readLine();
					r.id = br.readLine();
					r.face = Integer.parseInt(br.readLine());
					r.body = Integer.parseInt(br.readLine());
					r.sbody = Integer.parseInt(br.readLine());
					r.screen = Integer.parseInt(br.readLine());
					r.x = Integer.parseInt(br.readLine());
					r.y = Integer.parseInt(br.readLine());
					r.isFixed = Integer.parseInt(br.readLine());
					r.isSlot = Integer.parseInt(br.readLine());
					r.key = Integer.parseInt(br.readLine());

					saveAddr.add(r);
				}

				br.close(); 
				isClear = true;
			}

			BufferedWriter bw;		
			bw = new BufferedWriter(new FileWriter(savePath));

			for(int i=0; i<saveAddr.size(); i++) {
				SaveAddr r = saveAddr.get(i);
				r.idx = i;
				bw.write(r.name); bw.newLine();
				bw.write(r.phone); bw.newLine();
				bw.write(r.email); bw.newLine();
				bw.write(r.id); bw.newLine();
				bw.write(Integer.toString(r.face)); bw.newLine();
				bw.write(Integer.toString(r.body)); bw.newLine();
				bw.write(Integer.toString(r.sbody)); bw.newLine();
				bw.write(Integer.toString(r.screen)); bw.newLine();

				if(r.key == tmpAddr.key) {
					bw.write(Integer.toString(tmpAddr.x)); bw.newLine();
					bw.write(Integer.toString(tmpAddr.y)); bw.newLine();
					bw.write(Integer.toString(tmpAddr.isFixed)); bw.newLine();
					r.x = tmpAddr.x;
					r.y = tmpAddr.y;
					r.isFixed = tmpAddr.isFixed;
				} else {
					bw.write(Integer.toString(r.x)); bw.newLine();
					bw.write(Integer.toString(r.y)); bw.newLine();
					bw.write(Integer.toString(r.isFixed)); bw.newLine();
				}

				bw.write(Integer.toString(r.isSlot)); bw.newLine();
				bw.write(Integer.toString(r.key)); bw.newLine();
			}

			bw.close(); 

			if(isClear == true) {
				saveAddr.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads chardata2.dat into detailAddr, replacing its contents; a missing file leaves it empty.
	 */
	public void loadDetailCharData() {
		detailAddr.clear();

		String savePath = THEME_PREF + "/chardata2.dat";

		File file = new File(savePath);
		if(file.exists() == true) {

			int charCnt = 0;
			int tmpCnt = 0;
			try {
				BufferedReader br; 
				br = new BufferedReader(new FileReader(savePath)); 

				String str;
				while((str = br.readLine()) != null){
					SaveAddr r = new SaveAddr();

					r.name = str;
					r.phone = br.readLine();
					r.email = br.readLine();
					r.id = br.readLine();
					r.face = Integer.parseInt(br.readLine());
					r.body = Integer.parseInt(br.readLine());
					r.sbody = Integer.parseInt(br.readLine());
					r.screen = Integer.parseInt(br.readLine());
					r.x = Integer.parseInt(br.readLine());
					r.y = Integer.parseInt(br.readLine());
					r.isFixed = Integer.parseInt(br.readLine());
					r.isSlot = Integer.parseInt(br.readLine());
					r.key = Integer.parseInt(br.readLine());

					// Keeps only records with isSlot 1: those with body 10 or more always, those
					// below 10 only until MAX_SLOT of them are taken. idx numbers the kept records
					// from 0.
					if(r.isSlot == 1) {
						if(r.body >= 10) {
							r.idx = charCnt++;
							detailAddr.add(r);
						} else if(r.body < 10 && tmpCnt < MAX_SLOT) {
							tmpCnt++;
							r.idx = charCnt++;
							detailAddr.add(r);
						}
					}
				}

				br.close(); 

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		refreshData = false;
	}

	/**
	 * Reloads saveAddr from chardata2.dat and recounts CUR_CHAR; a missing file leaves both empty
	 * and zero.
	 */
	public void loadCharData() {
		CUR_CHAR = 0;
		saveAddr.clear();

		String savePath = THEME_PREF + "/chardata2.dat";

		File file = new File(savePath);
		if( file.isFile() == false) return;

		int charCnt = 0;
		int tmpCnt = 0;
		try {
			BufferedReader br; 
			br = new BufferedReader(new FileReader(savePath)); 

			String str;
			while((str = br.readLine()) != null){
				SaveAddr r = new SaveAddr();

				r.name = str;
				r.phone = br.readLine();
				r.email = br.readLine();
				r.id = br.readLine();
				r.face = Integer.parseInt(br.readLine());
				r.body = Integer.parseInt(br.readLine());
				r.sbody = Integer.parseInt(br.readLine());
				r.screen = Integer.parseInt(br.readLine());
				r.x = Integer.parseInt(br.readLine());
				r.y = Integer.parseInt(br.readLine());
				r.isFixed = Integer.parseInt(br.readLine());
				r.isSlot = Integer.parseInt(br.readLine());
				r.key = Integer.parseInt(br.readLine());

				// Records with body 10 or more are always kept; those below 10 fill at most
				// MAX_SLOT places, and only those count toward CUR_CHAR.
				if(r.body >= 10) {
					r.idx = charCnt++;
					saveAddr.add(r);
				} else if(r.body < 10 && tmpCnt < MAX_SLOT) {
					tmpCnt++;
					r.idx = charCnt++;
					saveAddr.add(r);

					if(r.isSlot == 1) {
						CUR_CHAR++;
					}
				}
			}

			// Pads with blank records until MAX_SLOT places below 10 exist. Example: MAX_SLOT 3
			// and a file with one body-0 record and two body-10 records gives three loaded plus
			// two blanks, five in all.
			while(tmpCnt < MAX_SLOT) {
				SaveAddr r = new SaveAddr();
				r.idx = charCnt++;
				saveAddr.add(r);
				tmpCnt++;
			}

			br.close(); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts saveAddr in place, rewrites chardata2.dat from it, then uploads a copy on a background
	 * thread while a loading dialog is shown.
	 */
	public void saveCharData(final Context context) {
		try 
		{
			// Collections.sort is stable, so each pass keeps the previous order wherever its
			// comparator returns 0. This first pass puts entries with a larger isSlot ahead.
			Collections.sort(saveAddr, new Comparator<SaveAddr>() {  
				public int compare(SaveAddr o1, SaveAddr o2) {   
					return (o1.isSlot == o2.isSlot) ? 0 :  ( o1.isSlot < o2.isSlot) ? 1 : -1;   
				}  
			}); 

			// For two slot entries where one body is below 10 and the other is 10 or more, the
			// smaller body goes first; every other pair ties.
			Collections.sort(saveAddr, new Comparator<SaveAddr>() {  
				public int compare(SaveAddr o1, SaveAddr o2) {   
					if(o1.isSlot != 0 && o2.isSlot != 0 && (o1.body < 10 || o2.body < 10) && (o1.body >= 10 || o2.body >= 10)) {
						return (o1.body > o2.body) ? 1 : -1;
					} else {
						return 0;
					}
				}  
			}); 

			// Orders slot entries with body below 10 by name, leaving all other pairs as they are.
			Collections.sort(saveAddr, new Comparator<SaveAddr>() {  
				public int compare(SaveAddr o1, SaveAddr o2) {  
					if(o1.isSlot != 0 && o2.isSlot != 0 && o1.body < 10 && o2.body < 10) {
						return o1.name.compareTo(o2.name);
					} else {
						return 0;
					}

				}  
			}); 

			// Orders slot entries with body 10 or more by name.
			Collections.sort(saveAddr, new Comparator<SaveAddr>() {  
				public int compare(SaveAddr o1, SaveAddr o2) {  
					if(o1.isSlot != 0 && o2.isSlot != 0 && o1.body >= 10 && o2.body >= 10) {
						return o1.name.compareTo(o2.name);
					} else {
						return 0;
					}
				}  
			});  

			// Orders entries that are not in a slot by name, with empty names after named ones;
			// any pair involving a slot entry ties.
			Collections.sort(saveAddr, new Comparator<SaveAddr>() {  
				public int compare(SaveAddr o1, SaveAddr o2) {  
					if(o1.isSlot > 0 || o2.isSlot > 0) {
						return 0;
					}

					if(o1.name.length() == 0 && o2.name.length() > 0) {
						return 1;
					}

					if(o2.name.length() == 0 && o1.name.length() > 0) {
						return -1;
					}

					return o1.name.compareTo(o2.name);

				}  
			});  

			// Same thirteen-line format that the load methods read, with idx renumbered to the new
			// position.
			BufferedWriter bw;		bw = new BufferedWriter(new FileWriter(THEME_PREF + "/chardata2.dat"));

			for(int i=0; i<saveAddr.size(); i++) {
				SaveAddr r = saveAddr.get(i);
				r.idx = i;
				bw.write(r.name); bw.newLine();
				bw.write(r.phone); bw.newLine();
				bw.write(r.email); bw.newLine();
				bw.write(r.id); bw.newLine();
				bw.write(Integer.toString(r.face)); bw.newLine();
				bw.write(Integer.toString(r.body)); bw.newLine();
				bw.write(Integer.toString(r.sbody)); bw.newLine();
				bw.write(Integer.toString(r.screen)); bw.newLine();
				bw.write(Integer.toString(r.x)); bw.newLine();
				bw.write(Integer.toString(r.y)); bw.newLine();
				bw.write(Integer.toString(r.isFixed)); bw.newLine();
				bw.write(Integer.toString(r.isSlot)); bw.newLine();
				bw.write(Integer.toString(r.key)); bw.newLine();
			}

			bw.close(); 

			// Shown before the thread starts; the thread dismisses it after the upload whether or
			// not it succeeded.
			LoadingDialog.show(context, 0);

			// the upload sends the list as saved here, even when the caller clears it next
			final Vector<SaveAddr> saved = new Vector<SaveAddr>(saveAddr);
			// The upload runs off the calling thread because sendSaveData makes a blocking network
			// call.
			Thread sendData = new Thread(){ 
				public void run(){
					try {
						sendSaveData(context, saved);
					} catch (Exception e) {
						e.printStackTrace();
					}

					LoadingDialog.dismiss();
				} 
			}; 
			sendData.start();

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a 120x180 thumbnail from a face, a body file and that body's action file. When key is
	 * not -1 it writes the image to SD_PATH/list<key>.pdt. It returns the bitmap only when
	 * returnBitmap is true, and null otherwise or on any failure. With isPlus the face and body
	 * come from the plusfriend<face> files, and body and sbody are not used to choose files.
	 */
	public Bitmap setCharImage(Context context, boolean returnBitmap, boolean isPlus, int key, int face, int body, int sbody) {
		InputStream  input = null;

		int n,a;
		Bitmap curFaceBm = null;
		Bitmap colBm = null;

		try {
			int curGapY = 0;
			// The algorithm text given to SecretKeySpec is only a label; Cipher "AES" uses the
			// provider's default mode and padding, the same calls downloadFromURL encrypts with.
			Key skey = new SecretKeySpec(encrypt3.getBytes(), "AES/ECB/PKCS5Padding");

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skey);

			if(isPlus == true) {
				SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				// Records an expiry 12 hours ahead (12 × 3,600,000 ms = 43,200,000 ms) under
				// plus<face>Time.
				editor.putLong("plus" + face + "Time", System.currentTimeMillis() + (AlarmManager.INTERVAL_HOUR * 12));
				editor.commit();

				curFaceBm = BitmapFactory.decodeFile(THEME_PREF + "/plusfriend" + face + ".fpg");
				input = new FileInputStream(THEME_PREF + "/plusfriend" + face + ".tda");
			} else {
				// Faces 0 to 5 are bundled in the assets; higher numbers are member files saved by
				// downloads.
				if(face < 6) {	
					InputStream istr;
					try {
						istr = context.getAssets().open("data/face" + face + ".png");
						curFaceBm = BitmapFactory.decodeStream(istr); 

						istr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					curFaceBm = BitmapFactory.decodeFile(THEME_PREF + "/member" + face + ".fpg");

					// the last byte of a member face file holds its vertical offset
					try {
						FileInputStream isGap = new FileInputStream(THEME_PREF + "/member" + face + ".fpg");
						isGap.skip(isGap.available() - 1);
						// The signed byte is scaled by 0.390625 and truncated by the compound
						// assignment: 64 gives 25, -10 gives -3. Faces saved by downloadFromURL
						// end with a 0 byte, so they get no offset.
						curGapY = (byte)isGap.read();
						curGapY *= 0.390625f;

						isGap.close();
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				// Matches totalItem: bodies 0 and 1 with sbody below 5 are bundled, everything
				// else was downloaded.
				if(body < 2 && sbody < 5) {
					input = context.getAssets().open("data/sbody" + body + "_" + sbody + ".tda");
				} else {
					input = new FileInputStream(THEME_PREF + "/sbody" + body + "_" + sbody + ".tda");
				}
			}

			// downloaded bodies start with the encrypted device id; fall back to the default body on mismatch
			if(isPlus == true || body >= 2 || sbody >= 5) {
				// One signed length byte followed by that many encrypted bytes, as written by
				// downloadFromURL. The fallback asset has no such header, so reading then starts
				// at its first byte. A decryption error throws and makes the method return null.
				int len = (int) (byte)input.read();

				byte[] data = new byte[len];
				input.read(data, 0, data.length );

				if(getDeviceId(context) != null && new String(cipher.doFinal(data)).equals(deviceId) == false) {
					input.close();
					input = context.getAssets().open("data/sbody0_0.tda");
				}
			}

			BodyTexture bv = new BodyTexture();

			// A first byte of 5 marks the short header: five one-byte action indexes, the second
			// of them skipped, then 16-bit width and height. Example: 05 03 09 0A 0B 0C gives
			// animIdx 3, 10, 11, 12.
			n = (byte)input.read();
			if(n == 5) {
				bv.setAnimIdx(n-1);

				for(int i=0; i<n; i++) {
					int tmp = (byte)input.read();
					if(i == 1) continue;

					// Turns a signed byte into 0 to 255, so -56 becomes 200.
					tmp += (tmp < 0 ? (128 + 128) : 0);

					if(i == 0) {
						bv.animIdx[0] = tmp;
					} else {
						bv.animIdx[i-1] = tmp;
					}
				}

				n = ((byte)input.read() << 8) & 0xFF00;
				n |= (byte)input.read() & 0xFF;
				bv.width = n;

				n = ((byte)input.read() << 8) & 0xFF00;
				n |= (byte)input.read() & 0xFF;
				bv.height = n;
			} else {
				// Any other first byte is a count of 16-bit big-endian action indexes, followed by
				// a size byte and two skipped bytes.
				bv.setAnimIdx(n);

				for(int i=0; i<n; i++) {

					int tmp = ((byte)input.read() << 8) & 0xFF00;
					tmp |= (byte)input.read() & 0xFF;

					tmp += (tmp < 0 ? (32768 + 32768) : 0);

					bv.animIdx[i] = tmp;
				}

				bv.size = (byte)input.read();
				a = (byte)input.read();
				a = (byte)input.read();
			}

			// Layer table: a count byte, then x, y, width and height as 16-bit values per layer,
			// each a region of the image that follows.
			n = (byte)input.read();
			bv.setTotalLayer(n);

			for(int i=0; i<n; i++) {
				for(int j=0; j<4; j++) {
					int tmp = ((byte)input.read() << 8) & 0xFF00;
					tmp |= (byte)input.read() & 0xFF;

					bv.xywh[i][j] = tmp;
				}
			}

			// Everything after the header is the encoded sprite image.
			byte[] buf = new byte[input.available()];
			input.read(buf);

			bv.refresh();

			input.close();

			Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length);

			AnimData _animData;
			InputStream  animInput = null;

			// Same rule downloadFromURL uses: action indexes 5 and above, except 8, 11 and 15,
			// were downloaded; the rest are bundled.
			if(bv.animIdx[0] >= 5 && bv.animIdx[0] != 8 && bv.animIdx[0] != 11 && bv.animIdx[0] != 15) {
				animInput = new FileInputStream(THEME_PREF + "/action" + bv.animIdx[0] + ".dat");
			} else {
				animInput = context.getAssets().open("data/action" + bv.animIdx[0] + ".dat");
			}

			{
				_animData = new AnimData();
				byte[] buf2 = new byte[4];

				// Action header: two skipped bytes, then 16-bit part count, frames per part, loop
				// and wait.
				a = (byte)animInput.read();
				a = (byte)animInput.read();

				int len = ((byte)animInput.read() << 8) & 0xFF00;
				len |= (byte)animInput.read() & 0xFF;

				int frameLen = ((byte)animInput.read() << 8) & 0xFF00;
				frameLen |= (byte)animInput.read() & 0xFF;
				_animData.frameLength = frameLen;

				n = ((byte)animInput.read() << 8) & 0xFF00;
				n |= (byte)animInput.read() & 0xFF;
				_animData.loop = n;

				n = ((byte)animInput.read() << 8) & 0xFF00;
				n |= (byte)animInput.read() & 0xFF;
				_animData.wait = n;

				// Each part needs 2 bytes for its layer number plus 12 per frame. Example: 3 parts
				// of 10 frames need 3 × (2 + 120) = 366 bytes.
				if((long) len * (2L + 12L * frameLen) > animInput.available()) {
					animInput.close();
					throw new IOException("action data is shorter than its header states");
				}

				_animData.position = new float[len][frameLen][2];
				_animData.rotation = new float[len][frameLen];
				_animData.idx = new int[len];

				// Per part, a layer number, then per frame the x, y and rotation as little-endian
				// floats.
				for(int i=0; i<len; i++) {
					a = ((byte)animInput.read() << 8) & 0xFF00;
					a |= (byte)animInput.read() & 0xFF;
					_animData.idx[i] = a;

					for(int j=0; j<frameLen; j++) {
						animInput.read(buf2);
						_animData.position[i][j][0] = byteArrayToFloat(buf2);

						animInput.read(buf2);
						_animData.position[i][j][1] = byteArrayToFloat(buf2);

						animInput.read(buf2);
						_animData.rotation[i][j] = byteArrayToFloat(buf2);
					}
				}
			}
			animInput.close();

			// Parts are placed relative to (10, 80) on the bitmap, using only frame 0 of each
			// part.
			int height = 80;
			int width = 10;

			colBm = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(colBm);
			for(int i=0; i<_animData.idx.length; i++) {
				// A stored 0 becomes -1 and means the face; other values pick a layer, and a layer
				// beyond totalLayer is skipped.
				int idx = _animData.idx[i]-1;

				if(idx >= bv.totalLayer)continue;
				Matrix matrix = new Matrix();
				matrix.preRotate(_animData.rotation[i][0]);
				Bitmap tmpBm = null;

				if(idx > -1) {
					// Cuts the layer out of the sprite image, rotated by the part's angle in
					// degrees, and draws it centred on its position.
					tmpBm = Bitmap.createBitmap(bm, bv.xywh[idx][0], bv.xywh[idx][1],  bv.xywh[idx][2], bv.xywh[idx][3], matrix, true);

					canvas.drawBitmap(tmpBm, width + _animData.position[i][0][0] - tmpBm.getWidth()/2f, height + _animData.position[i][0][1] - tmpBm.getHeight()/2f, null);
				} else {
					// The face is scaled to 97 by 97 before rotation and moved down by curGapY.
					matrix.preScale(97f/curFaceBm.getWidth(), 97f/curFaceBm.getHeight());

					tmpBm = Bitmap.createBitmap(curFaceBm, 0, 0, curFaceBm.getWidth(), curFaceBm.getHeight(), matrix, true);

					canvas.drawBitmap(tmpBm, width + _animData.position[i][0][0] - tmpBm.getWidth()/2f, height + _animData.position[i][0][1] - tmpBm.getHeight()/2f + curGapY, null);
				}
				tmpBm.recycle();
			}

			if(key > -1) {
				FileOutputStream fos = new FileOutputStream(SD_PATH + "/list" + key + ".pdt");
				// PNG is lossless, so the quality value has no effect.
				colBm.compress(Bitmap.CompressFormat.PNG, 50, fos);
				fos.close();
			}

			curFaceBm.recycle();
			curFaceBm = null;

			// The file has already been written, so callers that only need the cached image get
			// null back.
			if(returnBitmap == false) {
				colBm.recycle();
				colBm = null;
			}

		} catch (Exception e) {
			// Releases what was opened and returns null for any failure in loading or drawing.
			e.printStackTrace();

			try {
				if(input != null) {
					input.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if(curFaceBm != null) {
				curFaceBm.recycle();
			}	

			if(colBm != null) {
				colBm.recycle();
			}

			colBm = null;
		}

		return colBm;
	}

	/**
	 * Serialises the given list to JSON and posts it with seq to save_data_final.php; errors are
	 * only printed. idn comes from the friend_<id> preference. sbody is replaced by the shop name
	 * downloadFromURL stored under sbody<body>_<sbody>, or kept as the number when none is stored,
	 * as for bundled bodies.
	 */
	public void sendSaveData(Context context, Vector<SaveAddr> saveAddr) {
		try {
			JSONArray array = new JSONArray();

			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);

			for(int i=0; i<saveAddr.size(); i++) {
				SaveAddr r = saveAddr.get(i);

				JSONObject tmpObject = new JSONObject();
				tmpObject.put("name", 	r.name);
				tmpObject.put("phone", 	r.phone);
				tmpObject.put("email", 	r.email);
				tmpObject.put("id", 	r.id);
				tmpObject.put("idn", 	pref.getString("friend_" + r.id, ""));
				tmpObject.put("face", 	r.face);
				tmpObject.put("body", 	r.body);
				tmpObject.put("sbody", 	pref.getString("sbody" + r.body + "_" + r.sbody, "" + r.sbody));
				tmpObject.put("screen", r.screen);
				tmpObject.put("x",  	r.x);
				tmpObject.put("y", 		r.y);
				tmpObject.put("isFixed",r.isFixed);
				tmpObject.put("isSlot", r.isSlot);
				tmpObject.put("key", 	r.key);

				array.put(tmpObject);
			}

			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("seq", 	"" + seq);
			params.put("data", 	array.toString());

			String strResponse = HTTPConnector.send(infoUrl + "save_data_final.php", params);
			Log.d("","save data===" + strResponse + "//" + array.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds saveAddr from a server array: it fetches missing faces and bodies, renders each
	 * thumbnail, saves and re-uploads the list, then clears isSave. Any exception ends processing
	 * silently; records already added stay, and neither saveCharData nor the isSave change runs.
	 */
	public void receiveSaveData(Context context, JSONArray array) {
		try {
			saveAddr.clear();
			CUR_CHAR = 0;
			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			for(int i=0; i<array.length(); i++) {

				JSONObject tmpObject = array.getJSONObject(i);
				SaveAddr r = new SaveAddr();

				r.key = tmpObject.getInt("key");
				r.body = tmpObject.getInt("body");
				r.name = tmpObject.getString("name");
				r.phone = tmpObject.getString("phone");
				r.email = tmpObject.getString("email");

				r.id = tmpObject.getString("id");
				if(r.id.length() > 0) {
					// The id must be numeric; any other text throws and ends processing.
					editor.putString("friend_" + Integer.parseInt(r.id), tmpObject.getString("idn"));
				}

				r.face = tmpObject.getInt("face");
				if(r.body < 10) {
					// Faces 6 and above are member files; with a friend id the face is fetched
					// again into a free slot, otherwise the named file must already exist or face
					// 0 is used.
					if(r.face >= 6) {
						if(r.id.length() > 0) {
							int n = 6;
							// Finds the first member index from 6 to 1005 with no file; if all
							// exist, n stays 6.
							for(int j=6; j<1006; j++) {
								File file = new File(THEME_PREF + "/member" + j + ".fpg");
								if(file.exists() == false) {
									n = j;
									break;
								}								
							}

							// On download success the face also goes to external storage; on
							// failure the default face 0 is used.
							if(HTTPConnector.download(infoUrl + "face/" + r.id + ".png", THEME_PREF + "/member" + n + ".fpg") == true) {
								fileCopy(THEME_PREF + "/member" + n + ".fpg", SD_PATH + "/member" + n + ".fpg");

								r.face = n;
							} else {
								r.face = 0;
							}
						} else {
							File file = new File(THEME_PREF + "/member" + r.face + ".fpg");
							if(file.isFile() == false) {
								r.face = 0;
							}
						}
					}

					// a bundled body comes back as its number, a bought one as its shop name
					String sbody = tmpObject.getString("sbody");
					// Example: body 1 with "3" gives sbody 3. A shop name looks up the index
					// downloadFromURL saved under that name, and an unknown name (-1) resets the
					// character to body 0, sbody 0.
					int n = r.body < 2 && sbody.matches("[0-4]") ? Integer.parseInt(sbody) : pref.getInt(sbody, -1);
					if(n > -1) {
						r.sbody = n;
					} else {
						r.body = 0;
						r.sbody = 0;
					}

					// Writes the thumbnail to list<key>.pdt without keeping the bitmap.
					setCharImage(context, false, false, r.key, r.face, r.body, r.sbody);
				} else {
					// Subject face + 4 makes downloadFromURL save the plusfriend<face> files that
					// setCharImage reads with isPlus.
					downloadFromURL(context, dataUrl + "plus/", "plus" + r.face, r.face + 4, 0);
					setCharImage(context, false, true, r.key, r.face, 0, 0);
				}

				r.screen = tmpObject.getInt("screen");
				r.x = tmpObject.getInt("x");
				r.y = tmpObject.getInt("y");
				r.isFixed = tmpObject.getInt("isFixed");
				r.isSlot = tmpObject.getInt("isSlot");

				if(r.isSlot == 1 && r.body < 10) {
					CUR_CHAR++;
				}

				saveAddr.add(r);
			}

			// Sorts, writes and uploads the rebuilt list before isSave is cleared.
			saveCharData(context);

			editor.putBoolean("isSave", false);
			editor.commit();
		} catch (Exception e) {

		}	
	}

	/**
	 * Fetches the purchased list for kind sw and downloads each entry in turn on the calling
	 * thread, advancing the loading dialog's progress.
	 */
	public void downloadAllData(Context context, int sw) {

		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("seq", seq);
		params.put("sw", 	"" + sw);

		String strResponse = HTTPConnector.send(infoUrl + "purchased_list.php", params);

		if(strResponse.length() > 0) {
			try {
				JSONArray jArray = new JSONArray(strResponse);

				LoadingDialog.setMax(jArray.length());

				for(int i=0; i<jArray.length(); i++) {
					String name = jArray.get(i).toString();
					// The first character of each name is a digit that selects the subject: "2xyz"
					// gives subject 1.
					int subject = Integer.parseInt(name.substring(0,1)) - 1;			

					if(sw == 0) {
						downloadFromURL(context, dataUrl + "body3_0/", name, subject, sw);
					} else {
						downloadFromURL(context, dataUrl + "back/", name, subject, sw);
					}

					LoadingDialog.setProgress(i);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads one shop item and stores it under a numbered local name, returning whether it
	 * succeeded. sw 0 is a body with its head image, 1 a background, 2 a photo and 3 an action
	 * set; any other sw does nothing and returns true. A name seen before reuses the index saved
	 * under it, so its files are overwritten in place.
	 */
	public boolean downloadFromURL(final Context context, final String strImageURL, final String name, final int subject, final int sw)
	{
		final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);

		if(sw == 0) {
			String[] allowedContentTypes = { ".*" };

			// SyncHttpClient runs the request and its handler on the calling thread, so onSuccess
			// has finished before get returns and isLoad can be read right after.
			SyncHttpClient client = new SyncHttpClient();

			isLoad = false;
			client.get(strImageURL + name + ".tda", new BinaryHttpResponseHandler(allowedContentTypes) {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					String savePath = "";
					try {
						byte[] buf = binaryData;

						int[] idx;
						int len;

						// The body data starts with a signed count byte, followed by that many
						// 16-bit action indexes.
						len = buf[0];
						int k = 1;

						idx = new int[len];

						// fetch every action the body uses that is not bundled in the assets
						for(int i=0; i<len; i++) {
							idx[i] = (buf[k++] << 8) & 0xFF00;
							idx[i] |= buf[k++] & 0xFF;

							// A failed action download aborts the whole body with isLoad false.
							if(idx[i] >= 5 && idx[i] != 8 && idx[i] != 11 && idx[i] != 15) {
								if(HTTPConnector.download(dataUrl + "body3_0/action/action" + idx[i] + ".dat", THEME_PREF + "/action" + idx[i] + ".dat") == false) {
									isLoad = false;
									return;
								}
							}						
						}

						boolean isExist = false;
						int fIdx = 0;

						// Subjects 0 to 3 are ordinary bodies stored as sbody<subject>_<index>,
						// with a matching png.
						if(subject < 4) {
							fIdx = totalItem[0][subject];
							int n = pref.getInt(name, -1);
							if(n == -1) {
								while(fIdx < fIdx + 1000)
								{
									File file = new File(THEME_PREF + "/sbody"+  subject +"_" + fIdx + ".tda");
									if(file.exists() == false) break;

									++fIdx;
								}
							} else {	
								fIdx = n;
								isExist = true;
							}

							savePath = THEME_PREF + "/sbody"+  subject +"_" + fIdx + ".tda";
							isLoad = false;
							if(HTTPConnector.download(strImageURL + name + ".png", THEME_PREF + "/sbody"+  subject +"_" + fIdx + ".png") == false) {
								isLoad = false;
								return;
							}
						} else {
							// Higher subjects are plus-friend bodies at plusfriend<subject - 4>,
							// with no png and no preference entries.
							savePath = THEME_PREF + "/plusfriend"+  (subject - 4) +".tda";
							isLoad = true;
						}

						Key skey = new SecretKeySpec(encrypt3.getBytes(), "AES/ECB/PKCS5Padding");

						Cipher cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.ENCRYPT_MODE, skey);

						FileOutputStream fos = new FileOutputStream(savePath);
						// Writes the header setCharImage checks: a length byte, the device id
						// encrypted with encrypt3, then the original body bytes.
						byte[] encryptedId = cipher.doFinal(getDeviceId(context).getBytes());

						fos.write(encryptedId.length);
						fos.write(encryptedId);
						fos.write(buf);
						fos.close();

						if(subject < 4 && isExist == false) {
							SharedPreferences.Editor editor = pref.edit();

							// Two-way mapping: sbody<s>_<i> to the name, used by sendSaveData, and
							// the name to i, used by receiveSaveData and repeat downloads.
							editor.putString("sbody"+  subject +"_" + fIdx, name);
							editor.putInt(name, fIdx);
							editor.commit();
						}

						isLoad = true;
					} catch (Exception e) {
						e.printStackTrace();

						// Removes a partly written body so setCharImage never reads it.
						File file = new File(savePath);
						file.delete();

						isLoad = false;
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {
					e.printStackTrace();
				}
			});

			if(isLoad == true) {
				// The head image is fetched only once per name; its index is kept under the name
				// plus "h".
				if(pref.getInt(name + "h", -1) == -1) {
					client.get(strImageURL + name + "h.png", new BinaryHttpResponseHandler(allowedContentTypes) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
							try {
								// Head images for ordinary bodies take the first free member index
								// from 6, like faces restored by receiveSaveData.
								int fIdx = 6;

								String tmpPath;
								if(subject < 4)
								{					
									while(fIdx < fIdx + 1000)
									{
										File file = new File(THEME_PREF + "/member"+  fIdx +".fpg");
										if(file.exists() == false) break;

										++fIdx;
									}

									tmpPath = THEME_PREF + "/member"+  fIdx +".fpg";
								} else {
									tmpPath = THEME_PREF + "/plusfriend"+  (subject - 4) +".fpg";
								}

								FileOutputStream fos = new FileOutputStream(tmpPath);

								byte[] buf = binaryData;
								fos.write(buf);
								// The trailing zero byte is read by setCharImage as a zero
								// vertical offset.
								fos.write(0);

								fos.close();

								if(subject < 4) {
									fileCopy(tmpPath, SD_PATH + "/member" + fIdx +".fpg");
								}

								if(subject < 4 && pref.getInt(name + "h", -1) == -1) {
									SharedPreferences.Editor editor = pref.edit();

									editor.putString("shopFace"+  fIdx, name + "h");
									editor.putInt(name + "h", fIdx);
									editor.commit();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {

						}

					});
				}

				// Returns true once the body is stored, even if the head image fails.
				return true;
			}

			return false;
		} else if(sw == 1) {

			boolean isExist;
			int fIdx;

			isExist = false;
			// The file group is 2 - subject; example: subject 0 stores back2_<n>, searching from
			// totalItem[1][2] = 1.
			fIdx = totalItem[sw][2-subject];
			int n = pref.getInt(name, -1);
			if(n == -1) {
				while(fIdx < fIdx + 1000)
				{
					File file = new File(THEME_PREF + "/back"+  (2-subject) +"_" + fIdx + ".tda");
					if(file.exists() == false) break;

					++fIdx;
				}												
			} else {	
				fIdx = n;
				isExist = true;
			}

			if(HTTPConnector.download(strImageURL + name + ".tda", THEME_PREF + "/back"+  (2-subject) +"_" + fIdx + ".tda") == true) {
				if(isExist == false) {
					SharedPreferences.Editor editor = pref.edit();

					editor.putString("back"+  (2-subject) +"_" + fIdx, name);
					editor.putInt(name, fIdx);
					editor.commit();
				}

			} else {
				return false;
			}
		} else if(sw == 2) {
			isLoad = false;

			int n;
			String strTmp;
			boolean isExist;
			int fIdx = totalItem[sw][subject];
			n = pref.getInt(name, -1);
			if(n == -1) {
				while(fIdx < fIdx + 1000)
				{
					File file = new File(THEME_PREF + "/photo"+  subject + "_" + fIdx + ".tda");
					if(file.exists() == false) break;

					++fIdx;
				}
				isExist = false;
			} else {	
				fIdx = n;
				isExist = true;
			}

			// Both the .dat and the .tda must download; either failure returns false and writes no
			// preference entry.
			strTmp = THEME_PREF + "/photo"+  subject + "_" + fIdx + ".dat";
			if(HTTPConnector.download(strImageURL + name + ".dat", strTmp) == true) {
				strTmp = THEME_PREF + "/photo"+  subject + "_" + fIdx + ".tda";
				if(HTTPConnector.download(strImageURL + name + ".tda", strTmp) == true) {
					if(isExist == false) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("photo"+  subject + "_" + fIdx, name);
						editor.putInt(name, fIdx);
						editor.commit();
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else if(sw == 3) {
			int fIdx;

			isLoad = false;

			// The index is the number after "acon" in the name: "acon12" gives 12.
			fIdx = Integer.parseInt(name.substring(name.indexOf("acon") + 4));

			if(HTTPConnector.download(strImageURL + name + ".jpg", THEME_PREF + "/acti"+  subject + "_" + fIdx + ".jpg") == true) {

				isLoad = false;

				final int fileIdx = fIdx;

				String[] allowedContentTypes = { ".*" };

				SyncHttpClient client = new SyncHttpClient();

				client.get(strImageURL + name + ".dat", new BinaryHttpResponseHandler(allowedContentTypes) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
						try 
						{
							byte[] buf = binaryData;

							// The first two bytes of the .dat are a music number; 3, 7 and 8 need
							// no file, and any other must already be on external storage or
							// download there.
							int n = (buf[0] << 8) & 0xFF00;
							n |= buf[1] & 0xFF;

							if(n == 3 || n == 7 || n == 8 || (new File(SD_PATH + "/music" + n + ".mdt")).isFile() == true || HTTPConnector.download(strImageURL + "music" + n + ".mp3", SD_PATH + "/music" + n + ".mdt") == true) {
								String tmpPath = THEME_PREF + "/acti"+  subject + "_" + fileIdx + ".dat";

								FileOutputStream fos = new FileOutputStream(tmpPath);

								fos.write(binaryData);
								fos.close();

								SharedPreferences.Editor editor = pref.edit();
								editor.putString("acticon"+  subject + "_" + fileIdx, name);
								editor.putInt(name, fileIdx);
								editor.commit();

								isLoad = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {

					}
				});

				// isLoad is true only if the handler saved the .dat, which must precede fetching
				// the .tda.
				if(isLoad == true) {
					if(HTTPConnector.download(strImageURL + name + ".tda", THEME_PREF + "/acti"+  subject + "_" + fIdx + ".tda") == false) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Resets the app to two default characters: it deletes thumbnails and downloaded items, clears
	 * preferences except Rate, zeroes the counter, saves and uploads the defaults, and empties the
	 * list table.
	 */
	public void removeAllData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		seq = "";

		for(int i=0; i<saveAddr.size(); i++) {			
			File file = new File(SD_PATH + "/list" + saveAddr.get(i).key + ".pdt");
			file.delete();
		}

		File file = new File(THEME_PREF + "/myface.fpg");
		file.delete();

		for(int i=0; i<4; i++)
		{
			// Scans 1000 indexes from each base; a companion file is deleted only when its main
			// file exists.
			for(int j = totalItem[0][i]; j<totalItem[0][i] + 1000; j++)
			{
				String strTmp = THEME_PREF + "/sbody"+  i +"_" + j + ".tda";
				File tpFile = new File(strTmp);

				if(tpFile.isFile() == true)
				{
					tpFile.delete();

					tpFile = new File(THEME_PREF + "/sbody"+  i +"_" + j + ".png");
					tpFile.delete();
				}
			}
		} 

		for(int i=0; i<3; i++)
		{
			for(int j = totalItem[1][i]; j<totalItem[1][i] + 1000; j++)
			{
				String strTmp = THEME_PREF + "/back"+  i +"_" + j + ".tda";
				File tpFile = new File(strTmp);

				if(tpFile.isFile() == true)
				{
					tpFile.delete();

					tpFile = new File(THEME_PREF + "/back"+  i +"_" + j + ".jpg");
					tpFile.delete();
				}
			}
		} 

		for(int i=0; i<3; i++)
		{
			for(int j = totalItem[2][i]; j<totalItem[2][i] + 1000; j++)
			{
				String strTmp = THEME_PREF + "/photo"+  i + "_" + j + ".tda";
				File tpFile = new File(strTmp);

				if(tpFile.isFile() == true)
				{
					tpFile.delete();

					tpFile = new File(THEME_PREF + "/photo"+  i + "_" + j + ".dat");
					tpFile.delete();
				}
			}
		} 

		for(int i=0; i<3; i++)
		{
			// Action sets are indexed by the number in their name, so the scan starts at 1.
			for(int j = 1; j<1001; j++)
			{
				String strTmp = THEME_PREF + "/acti"+  i + "_" + j + ".tda";
				File tpFile = new File(strTmp);

				if(tpFile.isFile() == true)
				{
					tpFile.delete();

					tpFile = new File(THEME_PREF + "/acti"+  i + "_" + j + ".dat");
					tpFile.delete();
				}
			}
		} 

		file = new File(THEME_PREF + "/back.bdt");
		file.delete();

		for(int i=0; i<7; i++)
		{
			file = new File(THEME_PREF + "/multiback"+  i +".bdt");
			file.delete();
		}

		// Rate survives the clear; a few defaults, including two character slots, are written
		// back.
		int n = pref.getInt("Rate", 0);
		editor.clear();
		editor.putBoolean("isPolicy", true);
		editor.putBoolean("isFaceImport", true);
		editor.putInt("char_slot", 2);
		editor.putInt("Rate", n);
		editor.commit();

		saveAddr.clear();
		// Adds -star[0], bringing the counter to zero while the check value still agrees.
		saveGameData(-star[0]);

		SaveAddr addr = new SaveAddr();
		addr.name = context.getResources().getString(R.string.buddycon);
		addr.key = 0;
		addr.isSlot = 1;
		// Renders the default thumbnails as list0 and list1 using the application context.
		setCharImage(this, false, false, 0, 0, 0, 0);
		saveAddr.add(addr);

		addr = new SaveAddr();
		addr.name = context.getResources().getString(R.string.weplli);
		addr.idx = addr.key = 1;
		addr.isSlot = 1;
		addr.face = 1;
		addr.body = 1;
		addr.sbody = 3;
		setCharImage(this, false, false, 1, 1, 1, 3);
		saveAddr.add(addr);

		// Uploads the defaults with seq now empty.
		saveCharData(context);

		MyDBHelper mDBHelper = new MyDBHelper(this, "mylist.db", null, 1);

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.execSQL("DELETE FROM list");
		mDBHelper.close();
		// Matches the two default characters and the char_slot value written above.
		CUR_CHAR = 2;
		MAX_SLOT = 2;

		refreshBack = true;
		refreshChar = true;
		refreshIcon = true;
		refreshPopup = true;
		refreshMode = true;
	}

	/**
	 * Wraps the raw bytes as a key for the named algorithm; it does not derive or check them.
	 */
	public Key generateKey(String alg, byte[] keyValue) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		Key key = new SecretKeySpec(keyValue, alg); 
		return key;
	}

	/**
	 * Reads four bytes little-endian into float bits: 00 00 80 3F gives 0x3F800000, which is 1.0.
	 */
	private float byteArrayToFloat(byte[] a) {
		int v = 0;
		for (int i = 0, count = 0; count < 4; i++, count++) {
			int shift = count << 3; // count * 8;
			v |= (a[i] & 0xff) << shift;
		}
		return Float.intBitsToFloat(v);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets the image loader to low thread priority, one cached size per image in memory, MD5 disk
	 * file names and newest-first task order.
	 */
	public void initImageLoader(Context context) {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Sends one event through the tracker made in onCreate.
     */
    public void sendAnalasticJni(String category, String action, String label) {
        Tracker t = tracker;

        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Reports whether the package is installed by asking for its application info; a not-found
     * error means false.
     */
    public boolean isInstalledApplication(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;

        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here so classes in secondary dex files can load before
        // onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
