/*
 * Offers donation buttons that open an external payment page in whichever app handles https links.
 * When the host activity is created, each payment option is shown only if its boolean resource is
 * true. In that case its view stub is inflated and its button is wired to a click handler. Each
 * handler builds a query URL from fixed parameters and string resources, then starts a view intent
 * for it.
 */
package pro.caltalio.weather.donations;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import pro.caltalio.weather.R;

public class DonationsFragment extends Fragment {

	private static final String[] TEST_PRODUCT_IDS = new String[]{
		"android.test.purchased",
		"android.test.canceled",
		"android.test.refunded",
		"android.test.item_unavailable"
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donations_fragment, container, false);
    }
    
	/**
	 * Builds the PayPal donations query with recipient, item name and currency read from string
	 * resources; any missing resource throws IllegalArgumentException before an intent is sent.
	 */
	public void onPayPalDonateClick(View view) {
    	Uri.Builder builder = new Uri.Builder();
    	builder.scheme("https").authority("www.paypal.com")
		  .path("cgi-bin/webscr");
    	builder.appendQueryParameter("cmd", "_donations");
    	builder.appendQueryParameter("business", DonationResources.getStringResource(getActivity(), "donations_paypal_user"));
    	builder.appendQueryParameter("lc", "US");
    	builder.appendQueryParameter("item_name", DonationResources.getStringResource(getActivity(), "donations_item_name"));
    	builder.appendQueryParameter("no_note", "1");
    	builder.appendQueryParameter("no_shipping", "1");
    	builder.appendQueryParameter("currency_code", DonationResources.getStringResource(getActivity(), "donations_paypal_currency_code"));    
    	Uri uri = builder.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);	
	}
	
	/**
	 * Builds the payment query with the item name from resources and a sum fixed in code, then
	 * hands it to a view intent.
	 */
	public void onYandexDonateClick(View view) {
    	Uri.Builder builder = new Uri.Builder();
    	builder.scheme("https").authority("money.yandex.ru")
		  .path("direct-payment.xml");
    	builder.appendQueryParameter("receiver", "YANDEX_RECEIVER_ID");
    	builder.appendQueryParameter("destination", DonationResources.getStringResource(getActivity(), "donations_item_name"));
    	builder.appendQueryParameter("sum", "300");
    	Uri uri = builder.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Lookups go through the activity, so the fragment's layout must already be attached to
		// it; a missing flag resource throws here and stops creation.
		if (DonationResources.getBooleanResource(getActivity(), "donations_paypal_enabled")) {
			ViewStub stub = (ViewStub) getActivity().findViewById(R.id.donations_paypal_stub);
			// Inflating replaces the stub in the hierarchy, so the button is then found by its own
			// id rather than through the stub.
			stub.inflate();
			
			Button paypalButton = (Button) getActivity().findViewById(R.id.donations_paypal_donate_button);
			paypalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPayPalDonateClick(v);
				}
			});
		}
		
		if (DonationResources.getBooleanResource(getActivity(), "donations_yandex_enabled")) {
			ViewStub stub = (ViewStub) getActivity().findViewById(R.id.donations_yandex_stub);
			stub.inflate();
			
			Button yandexButton = (Button) getActivity().findViewById(R.id.donations_yandex_donate_button);
			yandexButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onYandexDonateClick(v);
				}
			});
		}
	}

}
