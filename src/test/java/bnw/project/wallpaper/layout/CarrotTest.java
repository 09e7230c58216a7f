/*
 * Robolectric tests of carrots: buying them through the billing service, turning them into stars,
 * crediting the reward preference and sending or taking gifts between members. signedIn()
 * registers member 1 and credits carrots on the server, taking the server's reply as app.carrot.
 * PaidStore is bound as the billing service only in the purchase test, after a first attempt
 * without it has failed. Each test checks the count in app.carrot, in the carrot preference and in
 * the server's carrots map.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class CarrotTest extends CharScreens {

	/** Google Play, paid: it sells the carrots asked for and owns nothing yet. Set by this test alone. */
	static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Holds the token of the last consumePurchase call, so the test can check that the bought
		 * carrots were consumed.
		 */
		String consumed;

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			// Nothing is owned yet, so there is nothing to consume or restore before the purchase.
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			return owned;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed = purchaseToken;
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle buy = new Bundle();
			buy.putInt("RESPONSE_CODE", 0);
			// The PendingIntent's action is the SKU, so the shadow records the IntentSender
			// request. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}
	}

	void signedIn(int carrots) {
		member("amy@example.com");
		app.seq = "1";
		app.isConnect = true;
		RequestParams credit = new RequestParams("seq", "1");
		credit.put("carrot", "" + carrots);
		// The reply must be a plain number, or parseInt throws.
		app.carrot = Integer.parseInt(HTTPConnector.send(app.infoUrl + "send_carrot_data.php", credit));
	}

	InAppActivity carrotScreen() {
		InAppActivity a = Robolectric.buildActivity(InAppActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void carrotsAreBoughtOnlyFromAPaidStore() throws Exception {
		signedIn(2);
		InAppActivity unpaid = carrotScreen();
		unpaid.findViewById(R.id.purchase_btn0).performClick();
		// With no billing service bound, the purchase ends in the failed_server dialog and the
		// carrots stay at 2.
		waitFor(() -> dialog() != null && app.getString(R.string.failed_server).equals(shadowOf(dialog()).getMessage().toString()));
		assertEquals(2, app.carrot);

		PaidStore store = new PaidStore();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bindService with this action and package gets the store's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		InAppActivity paid = carrotScreen();
		paid.findViewById(R.id.purchase_btn0).performClick();
		waitFor(() -> shadowOf(paid).getLastIntentSenderRequest() != null);
		String receipt = "{\"packageName\":\"bnw.project.wallpaper.buddycons\",\"productId\":\"carrot_004\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
		// The receipt for carrot_004 with token t1 takes the count from 2 to 12, so that product
		// adds 10. It is consumed and saved to the server.
		paid.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", receipt));
		waitFor(() -> pref.getInt("carrot", 0) == 12);
		assertEquals("t1", store.consumed);
		assertEquals(12, (int) server.carrots.get("1"));
		assertEquals("12", text(paid, R.id.carrot_txt));
		assertEquals(12, pref.getInt("carrot", 0));

		// a receipt the store did not sign for this app is refused
		paid.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", receipt.replace("buddycons", "other")));
		waitFor(() -> app.getString(R.string.failed_server).equals(shadowOf(dialog()).getMessage().toString()));
		assertEquals(12, app.carrot);
	}

	@Test
	public void carrotsBecomeStarsAndFreeCarrotsAreCredited() throws Exception {
		signedIn(3);
		// Passes the negated unmasked star value, so that afterwards the unmasked value equals the
		// stars just bought, 2000.
		app.saveGameData(-(app.star[1] ^ 0x998D1));
		InAppActivity a = carrotScreen();

		a.findViewById(R.id.charge_button_up).performClick();
		a.findViewById(R.id.charge_button_up).performClick();
		a.findViewById(R.id.charge_button_up).performClick();
		// Three presses reach 3, the carrots held. One press down gives 2, shown as 2000 stars,
		// and buying leaves 3 - 2 = 1 carrot.
		assertEquals("3", text(a, R.id.charge_text_carrot));
		a.findViewById(R.id.charge_button_down).performClick();
		assertEquals("2000", text(a, R.id.charge_text_star));
		a.findViewById(R.id.button_star).performClick();
		waitFor(() -> (app.star[1] ^ 0x998D1) == 2000);
		assertEquals(1, app.carrot);
		assertEquals(1, (int) server.carrots.get("1"));

		// the offerwall stand-in earns nothing; whatever "reward" holds is credited
		a.findViewById(R.id.free_btn).performClick();
		Intent wall = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ChargeActivity.class.getName(), wall.getComponent().getClassName());
		// Whatever is in the reward preference is credited when the charge screen returns, even
		// with RESULT_CANCELED. Here that is 1 + 7 = 8, and the preference is reset to 0.
		pref.edit().putInt("reward", 7).commit();
		shadowOf(a).receiveResult(wall, Activity.RESULT_CANCELED, null);
		waitFor(() -> pref.getInt("reward", -1) == 0);
		assertEquals(8, app.carrot);
		assertEquals(8, (int) server.carrots.get("1"));
	}

	@Test
	public void giftsOfCarrotsAreSentAndReceived() throws Exception {
		signedIn(5);
		member("bob@example.com");
		characters(2, "Bob\n\n\n2\n0\n0\n0\n0\n0\n0\n0\n1\n0\n");
		// a server that answers with an error page: the list says so
		String site = app.infoUrl;
		// The list is loaded from the error page first and must show the failed_server dialog.
		// infoUrl is put back afterwards.
		errorPage();
		Robolectric.buildActivity(GiftActivity.class).setup();
		waitFor(() -> dialog() != null && app.getString(R.string.failed_server).equals(shadowOf(dialog()).getMessage().toString()));
		app.infoUrl = site;

		GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class).setup().get();
		waitFor(() -> ((ListView) gifts.findViewById(R.id.listview_gift)).getAdapter() != null);
		assertEquals(app.getString(R.string.gift_empty), text(gifts, R.id.gift_empty_txt));

		gifts.findViewById(R.id.button_gift).performClick();
		Intent pick = shadowOf(gifts).getNextStartedActivityForResult().intent;
		assertEquals(1, pick.getIntExtra("mode", 0));
		// The picker opens in mode 1 and returns the receiver's id and name, which opens the
		// amount dialog.
		shadowOf(gifts).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("name", "Bob"));
		idle();
		AlertDialog amount = dialog();
		android.view.View sheet = shadowOf(amount).getView();
		// Nine presses stop at 5, the carrots held. One press down sends 4, leaving 5 - 4 = 1.
		for (int i = 0; i < 9; i++) sheet.findViewById(R.id.gift_button_up).performClick();
		// never more than is held
		assertEquals("5", ((android.widget.TextView) sheet.findViewById(R.id.gift_text_carrot)).getText().toString());
		sheet.findViewById(R.id.gift_button_down).performClick();
		amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> pref.getInt("carrot", 0) == 1);
		assertEquals(1, app.carrot);
		// and one more
		RequestParams more = new RequestParams("seq", "1");
		more.put("target", "2");
		more.put("carrot", "1");
		assertEquals("1", HTTPConnector.send(app.infoUrl + "send_carrot_gift.php", more));

		// Bob receives them
		app.seq = "2";
		app.carrot = 0;
		GiftActivity bobs = Robolectric.buildActivity(GiftActivity.class).setup().get();
		waitFor(() -> ((ListView) bobs.findViewById(R.id.listview_gift)).getAdapter() != null);
		ListView list = bobs.findViewById(R.id.listview_gift);
		// Zero specs measure unspecified, and the layout gives the list a size.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertTrue(((android.widget.TextView) row.findViewById(R.id.row_msg)).getText().toString().contains("[amy]"));
		// Taking row 0, the four-carrot gift, brings member 2 from 0 to 4.
		row.findViewById(R.id.row_button_gift).performClick();
		waitFor(() -> pref.getInt("carrot", 0) == 4);
		assertEquals(4, app.carrot);
		assertEquals(4, (int) server.carrots.get("2"));
		// a row shows the button of the gift it is bound to
		assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.row_button_gift).getVisibility());
		assertEquals(android.view.View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.row_button_gift).getVisibility());
	}
}
