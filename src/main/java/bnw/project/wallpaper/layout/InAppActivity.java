/*
 * Shows the user's carrot and star balances and lets them buy carrot packs through the Play in-app
 * billing service, convert carrots into stars at 1000 stars per carrot, and open the gift and
 * free-reward screens. A purchase goes through several steps: a server check, consuming any
 * unconsumed copy of the same product, the Play buy flow, a server receipt check, consuming the
 * purchase, and finally posting the bought carrots to the game server. Network work runs on
 * background threads or in async callbacks. Each step reports back by sending a numbered message
 * to the handler, which dismisses the loading dialog and updates the views on the UI thread. State
 * is shared through the application object (carrot, star, seq, infoUrl), the package's private
 * preferences and the masked converter pair.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.android.vending.billing.IInAppBillingService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppActivity extends BaseActivity implements OnClickListener {
	/**
	 * Index of the tapped pack, 0 to 3. It chooses both the product id and the carrot amount
	 * credited in handler case 5, so it must stay set until the purchase completes.
	 */
	private int carrotSelected;
	private MyApp app;
	private SharedPreferences common;
	private int isCarrot;

	private IInAppBillingService mService;
	private boolean isBound;
	/**
	 * The four purchase buttons and the convert button share the pressed/normal styling set in
	 * onCreate.
	 */
	final int[] buttonId = {R.id.purchase_btn0, R.id.purchase_btn1, R.id.purchase_btn2, R.id.purchase_btn3, R.id.button_star };
	/**
	 * Carrots chosen for conversion: slot 0 holds the plain value and slot 1 holds the same value
	 * XORed with 0x998d1. It should only be changed through setVar.
	 */
	private int[] convertCarrot = new int[2];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inapp_main);
		common = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		// The pair starts as 0 and 0^0x998d1, so setVar's check (0 == 0x998d1^0x998d1) passes on
		// its first call.
		convertCarrot[0] = 0;
		convertCarrot[1] = 0;
		convertCarrot[1] = convertCarrot[1] ^ 0x998d1;
		
		if(!app.isConnect) {
			Toast.makeText(this, (getResources().getString(R.string.login_error)), Toast.LENGTH_SHORT).show();		
			finish();
		} else {
			// Binding is asynchronous, so mService stays null until
			// mServiceConn.onServiceConnected runs.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			isBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	
			((RTextView)findViewById(R.id.carrot_txt)).setText("" + app.carrot);
			((RTextView)findViewById(R.id.star_txt)).setText("" + (app.star[1]^ 0x998d1));
			
			// With at least one carrot, the converter starts at 1 carrot, shown as 1000 stars;
			// otherwise both fields read 0.
			if(app.carrot > 0) {
				((TextView) findViewById(R.id.charge_text_carrot)).setText("1");
				setVar(1);
				((TextView) findViewById(R.id.charge_text_star)).setText("" + convertCarrot[0] * 1000);
			} else {
				((TextView) findViewById(R.id.charge_text_carrot)).setText("0");
				((TextView) findViewById(R.id.charge_text_star)).setText("0");
			}
			
			
			for(int i = 0; i < 5; i++) {
				Button button = (Button) findViewById(buttonId[i]);
				button.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.drawable.buttonshape_pressed);
							((Button)v).setTextColor(Color.WHITE);
						} else if(event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundResource(R.drawable.buttonstroke_normal);
							((Button)v).setTextColor(MyUtils.getColor(InAppActivity.this, R.color.brown_color));
						}

						// Returning false leaves the event unconsumed, so the click listener set
						// below still fires.
						return false;
					}
				});
				button.setOnClickListener(this);
			}
			findViewById(R.id.button_gift).setOnClickListener(this);
			findViewById(R.id.button_gift).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
					}

					return false;
				}
			});
			((Button)findViewById(R.id.free_btn)).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonshape_normal);
					}

					return false;
				}
			});

			Animation sunRise = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			((Button)findViewById(R.id.free_btn)).startAnimation(sunRise);
			((Button)findViewById(R.id.free_btn)).setOnClickListener(this);
			((Button) findViewById(R.id.charge_button_up)).setOnClickListener(this);
			((Button) findViewById(R.id.charge_button_down)).setOnClickListener(this);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Only a positive isCarrot returns a result, putting it in the "carrot" extra with
		// RESULT_OK; every other key gets default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(isCarrot>0)) {
			Intent intent = getIntent();
			intent.putExtra("carrot", isCarrot);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_gift: {
			Intent intent = new Intent(this, GiftActivity.class);
			startActivityForResult(intent, 1);
		} break;
		case R.id.free_btn: {
			if(!app.isConnect) {
				handler.sendEmptyMessage(100);
			} else {
				startActivityForResult(new Intent(this, ChargeActivity.class), 4);
			}
		} break;
		case R.id.purchase_btn0:
		case R.id.purchase_btn1:
		case R.id.purchase_btn2:
		case R.id.purchase_btn3: {
			// The dialog stays up until a handler message dismisses it, including the failure
			// message 100.
			LoadingDialog.show(InAppActivity.this, 0);

			if(v.getId() == R.id.purchase_btn0) {
				carrotSelected = 0;
			} else if(v.getId() == R.id.purchase_btn1) {
				carrotSelected = 1;
			} else if(v.getId() == R.id.purchase_btn2) {
				carrotSelected = 2;
			} else if(v.getId() == R.id.purchase_btn3) {
				carrotSelected = 3;
			}

			AsyncHttpClient client = new AsyncHttpClient();
			// The server request is only a gate: the billing steps run in onSuccess, and any HTTP
			// failure ends in message 100.
			client.get(app.infoUrl + getStr(R.string.inapp_url), 
					 new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    	try {
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					String continuationToken = null;
					boolean isExist = false;
					int[] idx = new int[4];
					
					if(getPackageName().equals("bnw.project.wallpaper.buddycons")) {
						// Product ids depend on the package. For example, with carrotSelected 2
						// this package uses "carrot_008" and any other package uses "carrot_003".
						idx[0] = 4; idx[1] = 7; idx[2] = 8; idx[3] = 9; 
					} else {
						idx[0] = 1; idx[1] = 2; idx[2] = 3; idx[3] = 5;
					}
					
					final String selectedItem = "carrot_00" + idx[carrotSelected];
				    // Pages through owned purchases using the continuation token. It stops after
				    // consuming the first owned copy of the selected product that the server
				    // accepts, or when there are no more pages, so that product can be bought
				    // again.
				    do {
				        int response = ownedItems.getInt("RESPONSE_CODE");
				        if (response == 0) {
				           ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				           continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				           
				           for(int i = 0; i < purchaseDataList.size(); i++) {
				                String purchaseData = purchaseDataList.get(i);
				                JSONObject jo = new JSONObject(purchaseData);
					            String sku = jo.getString("productId");
					            
					            if(sku.equals(selectedItem) && isInAppReceipt(purchaseData)) {
									String sigToken = jo.getString("purchaseToken");
					            	mService.consumePurchase(3, getPackageName(), sigToken);
					            	isExist = true;
					            	break;
					            }
				           }
				        }
				        
				        // A non-zero RESPONSE_CODE leaves continuationToken unchanged, so the loop
				        // only continues with a token read from a successful page.
				        if(isExist || continuationToken == null) break;
		                
				        ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
				    } while (true);
					
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), selectedItem, "inapp", "inapp");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The result comes back to onActivityResult with request code 1001.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
					       1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					       Integer.valueOf(0));
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		handler.sendEmptyMessage(100);
		    	}
		    }
	
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    	error.printStackTrace();
				handler.sendEmptyMessage(100);
		    }
		  });
		} break;
		case R.id.charge_button_down:
			// The lower limit is 1 carrot: from 1, pressing down does nothing.
			if(convertCarrot[0] > 1) {
				setVar(convertCarrot[0] - 1);
				((TextView) findViewById(R.id.charge_text_carrot)).setText(Integer.toString(convertCarrot[0]));
				((TextView) findViewById(R.id.charge_text_star)).setText(Integer.toString(convertCarrot[0] * 1000));
			}
			break;
		case R.id.charge_button_up:
			// The upper limit is the current carrot balance; each step shows carrots times 1000 as
			// stars.
			if(convertCarrot[0] != app.carrot) {
			setVar(convertCarrot[0] + 1);
			((TextView) findViewById(R.id.charge_text_carrot)).setText(Integer.toString(convertCarrot[0]));
			((TextView) findViewById(R.id.charge_text_star)).setText(Integer.toString(convertCarrot[0] * 1000));
			}
			break;
		case R.id.button_star: {
			if(convertCarrot[0] > 0) {
				LoadingDialog.show(InAppActivity.this, 0);
				new Thread() {
					@Override
					public void run() {
						// Passing the current value back through setVar re-checks the pair. If the
						// plain slot no longer matches the masked copy, it is restored before
						// being sent.
						setVar(convertCarrot[0]);
						RequestParams params = new RequestParams();
						params.put("seq", app.seq);
						params.put("carrot", Integer.toString(convertCarrot[0]));
						String s = HTTPConnector.send(app.infoUrl + "change_carrot_data.php", params);
	
						// An empty reply means failure. Otherwise the reply is parsed as the new
						// carrot balance, and handler case 0 applies the star side.
						if(s.length() == 0) {
							handler.sendEmptyMessage(100);
						} else {
							app.carrot = Integer.parseInt(s);
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
			}
		} break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds only when bindService reported success, matching the bind in onCreate.
		if(isBound) {
			unbindService(mServiceConn);
		}
		
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}
	
	private ServiceConnection mServiceConn = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, or after a disconnect, mService is null.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 4 is the free-reward screen: the amount it leaves under "reward" in preferences is
		// posted to the server and then added to the local balance.
		if(requestCode == 4) {
			final int carrot = common.getInt("reward", 0);
			if(carrot > 0) {
				LoadingDialog.show(InAppActivity.this, 0);
				new Thread() {
					@Override
					public void run() {
						RequestParams params = new RequestParams();
						params.put("seq", app.seq);
						params.put("carrot", "" + carrot);
						String s = HTTPConnector.send(app.infoUrl + "send_carrot_data.php", params);

						if(s.length() == 0) {
							handler.sendEmptyMessage(100);
						} else {
							// Adds the reward to the local balance instead of reading it from the
							// reply; case 15 then clears "reward" and shows the message.
							app.carrot += carrot;
							SharedPreferences.Editor editor = common.edit();
							editor.putInt("carrot", app.carrot);
							editor.commit();
							handler.sendEmptyMessage(15);
						}
					}
				}.start();
			}
		} else  if (requestCode == 1001) {
			// A cancelled or failed buy flow ends in message 100.
			if(resultCode == Activity.RESULT_OK) {
				try {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					JSONObject jo = new JSONObject(purchaseData);
					String sigToken = jo.getString("purchaseToken");

					// The purchase is consumed only after the server accepts the receipt, and the
					// carrots are credited in handler case 5.
					if(isInAppReceipt(jo.toString())) {
						mService.consumePurchase(3, getPackageName(), sigToken);
						handler.sendEmptyMessage(5);
					} else {
						handler.sendEmptyMessage(100);
					}
				} catch(Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(100);
				}
			} else {
				handler.sendEmptyMessage(100);
			}
		} else if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK) {
				((RTextView)findViewById(R.id.carrot_txt)).setText("" + app.carrot);
			}
		}
	}

	/**
	 * Codes: 0 conversion done, 5 verified purchase to credit, 6 credit failed, 7 credit done, 15
	 * reward credited, 100 generic failure. The isFinishing check keeps it from touching views
	 * after the activity closes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()) {
				LoadingDialog.dismiss();
				switch(msg.what) {
				case 0:
					((RTextView)findViewById(R.id.carrot_txt)).setText("" + app.carrot);
					common.edit().putInt("carrot", app.carrot).commit();
					
					// Hands the converted star amount (carrots times 1000) to the app before the
					// unmasked star count is shown.
					app.saveGameData(convertCarrot[0]*1000);
					((RTextView)findViewById(R.id.star_txt)).setText("" + (app.star[1]^ 0x998d1));
					// Clamps the converter to the new balance. For example, converting 5 of 5
					// carrots leaves a balance of 0, so the selection drops from 5 to 0.
					if(convertCarrot[0] > app.carrot) {
						setVar(app.carrot);
						((TextView) findViewById(R.id.charge_text_carrot)).setText(Integer.toString(convertCarrot[0]));
						((TextView) findViewById(R.id.charge_text_star)).setText(Integer.toString(convertCarrot[0] * 1000));					
						}
					break;
				case 5: {
					LoadingDialog.show(InAppActivity.this, 0);
					// Pack sizes by index: 0 gives 10 carrots, 1 gives 22, 2 gives 60, 3 gives
					// 130.
					int carrot = 10;
					if(carrotSelected == 1)
						carrot = 22;
					else if(carrotSelected == 2)
						carrot = 60;
					else if(carrotSelected == 3) 
						carrot = 130;
					
					final int tmpCarrot = carrot;
					new Thread() {
						@Override
						public void run() {
							RequestParams params = new RequestParams();
							params.put("seq", app.seq);
							params.put("carrot", Integer.toString(tmpCarrot));
							String s = HTTPConnector.send(app.infoUrl + "send_carrot_data.php", params);
							if(s.length() == 0) {
								// The purchase is already consumed at this point, so failure
								// offers a retry that posts the same amount again rather than
								// failing silently.
								handler.sendEmptyMessage(6);
							} else {
								app.carrot = Integer.parseInt(s);
								handler.sendEmptyMessage(7);
							}
						}
					}.start();
				} break;
				case 6:
					new AlertDialog.Builder(InAppActivity.this).setMessage(getStr(R.string.server_error))
							.setPositiveButton(getStr(R.string.retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resending 5 recomputes the amount from carrotSelected, which is
							// still set from this purchase.
							handler.sendEmptyMessage(5);
							dialog.dismiss();
						}
					}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
					break;
				case 7:
					((RTextView)findViewById(R.id.carrot_txt)).setText("" + app.carrot);
					common.edit().putInt("carrot", app.carrot).commit();
					break;
				case 15: {
					int myCarrot = common.getInt("reward", 0);
					if(myCarrot > 0) {
						SharedPreferences.Editor editor = common.edit();
						// The reward is cleared before the dialog so it cannot be posted twice.
						editor.putInt("reward", 0);
						editor.commit();
		
						new AlertDialog.Builder(InAppActivity.this).setMessage(getStr(R.string.reward_complete_msg1) + myCarrot + getStr(R.string.reward_complete_msg2))
								.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
						((RTextView)findViewById(R.id.carrot_txt)).setText("" + app.carrot);
					}
				} break;
				case 100: {
					LoadingDialog.showAlert(InAppActivity.this, R.string.failed_server);
				}
				}
			}
		}
	};

	private String getStr(int resId) {
		return getResources().getString(resId);
	}
	
	// The value is kept alongside an XOR-masked copy; a mismatch restores it from the copy.
	private void setVar(int carrot) {
		// The value is written only when the plain slot still matches its masked copy. For
		// example, a stored pair of 3 and 3^0x998d1 accepts the new value and re-masks it; a plain
		// slot changed behind setVar's back is reset to the unmasked copy and the argument is
		// dropped.
		if (convertCarrot[0] == (convertCarrot[1] ^ 0x998d1)) {
			convertCarrot[0] = carrot;
			convertCarrot[1] = convertCarrot[0];
			convertCarrot[1] = convertCarrot[1] ^ 0x998d1;
		} 
		else convertCarrot[0] = convertCarrot[1] ^ 0x998d1;
		
	}

	/**
	 * Blocks the calling thread on the store server's reply. It returns true only when that reply
	 * is exactly the single character "1"; "0", "11" or an empty reply all return false.
	 */
	private boolean isInAppReceipt(String receipt) {
		RequestParams params = new RequestParams();
		params.put("receipt", receipt);
		String response = HTTPConnector.send(getString(R.string.store_url) + "check_inapp_receipt.php", params);
		return response.length() == 1 && Integer.parseInt(response) == 1;
	}
}
