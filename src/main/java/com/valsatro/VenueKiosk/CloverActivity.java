/*
 * Screen shown after a Clover payment. It keeps the order id taken from the launch intent. The
 * Scan Tag button fetches that order through the Clover SDK on a worker thread, posts its JSON to
 * the server as a form field, and then opens the kiosk activity for a result. A RESULT_OK from
 * that activity finishes this screen, and the No Rewards button finishes it directly. An
 * end-session broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.valsatro.VenueKiosk;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.v1.BindingException;
import com.clover.sdk.v1.ClientException;
import com.clover.sdk.v1.ServiceConnector;
import com.clover.sdk.v1.ServiceException;
import com.clover.sdk.v3.order.Order;
import com.clover.sdk.v3.order.OrderConnector;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CloverActivity extends Activity
    implements
    	ServiceConnector.OnServiceConnectedListener {

	/**
	 * Empty until onResume or onNewIntent sees a CLOVER_PAYMENT start reason; after that it holds
	 * the order id extra, which may be null.
	 */
	private String _cloverOrderId = "";
	private TapMangoResultReceiver receiver;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.layout_cloveractivityview);
        
        Button btnCancel = findViewById(R.id.btnNoRewards);
        Button btnSearch = findViewById(R.id.btnSearch);
        Button btnScanTag = findViewById(R.id.btnScanTag);
        Button btnEnroll = findViewById(R.id.btnEnroll);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CloverActivity.this.finish();				
			}
		});
        	
		// Registered on every create and unregistered in onDestroy.
		receiver = new TapMangoResultReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("TAPMANGO_END_SESSION");
		registerReceiver(receiver, filter);

		btnScanTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View thisView = v;
				
				// sends the Clover order to the server, then opens the kiosk activity
				Thread t = new Thread(new Runnable(){
					public void run()
					{						
						// Both the order lookup and the HTTP post block, so they run on this
						// worker thread instead of the UI thread.
						Order order = null;
						Account account = CloverAccount.getAccount(getApplicationContext());
						OrderConnector oc = new OrderConnector(getApplicationContext(), account, CloverActivity.this);
						// Any SDK exception ends the thread quietly: nothing is posted and the
						// kiosk activity is not opened.
						try {
							order = oc.getOrder(_cloverOrderId);
						} catch (RemoteException e) {
							e.printStackTrace();					
							return;
						} catch (ClientException e) {
							e.printStackTrace();
							// can't pull details of the order
							return;
						} catch (ServiceException e) {
							e.printStackTrace();
							return;
						} catch (BindingException e) {
							e.printStackTrace();
							return;
						} 
						// the terminal answers an order that it does not hold with none
						if (order == null)
							return;
						
						// The request path includes this device's Settings.Secure.ANDROID_ID.
						HttpClient httpClient = new DefaultHttpClient();				
						HttpPost httpPost = new HttpPost("https://app.loyalty-kiosk.example/" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "/home/cloversale");
						try {
							ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
							
							// The whole order is sent as a single url-encoded form field named
							// json.
							postParameters.add(new BasicNameValuePair("json", order.getJSONObject().toString()));

							httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
							// The response status is only logged; an HTTP error status or an
							// IOException still goes on to open the kiosk activity below.
							HttpResponse response = httpClient.execute(httpPost);
							
							Log.d("TAG", "Response code: " + response.getStatusLine().getStatusCode());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// Opened even when the post failed; requestCode 1 links the result back to
						// onActivityResult.
						Intent newIntent =  new Intent(thisView.getContext(), TapMangoActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
						newIntent.putExtra("START_REASON", "POS");
						CloverActivity.this.startActivityForResult(newIntent, 1);
					}
				});
				
				t.start();
			}
		});
    }

	@Override
	public void onNewIntent(Intent intent)
	{
		// setIntent makes the onResume that follows read this newer intent through getIntent.
		setIntent(intent);
		if (intent != null && "CLOVER_PAYMENT".equals(intent.getStringExtra("START_REASON")))
			_cloverOrderId = intent.getStringExtra("CLOVER_ORDER_ID");		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Intent intent = this.getIntent();
		// A missing CLOVER_ORDER_ID extra overwrites the stored id with null.
		if (intent != null && "CLOVER_PAYMENT".equals(intent.getStringExtra("START_REASON")))
			_cloverOrderId = intent.getStringExtra("CLOVER_ORDER_ID");
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any other result code, including cancel, leaves this screen open.
			case 1:
				if (resultCode == RESULT_OK)
					this.finish();
				break;
		}		
	}
	
	/**
	 * Empty connection callbacks; the activity is only passed to OrderConnector as its listener.
	 */
	@Override
	public void onServiceConnected(
			ServiceConnector<? extends IInterface> serviceConnector) {
	}

	@Override
	public void onServiceDisconnected(
			ServiceConnector<? extends IInterface> serviceConnector) {
	}	
}
