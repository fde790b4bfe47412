package com.flipboard.gui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.flipboard.data.AuthorizationClient;
import com.flipboard.util.Log;
import com.flipboard.util.Observer;

/**
 * This activity is used to call the authorization service
 * @ingroup Views
 */
public class FDLWebViewActivity extends Activity implements Observer {

	/**
	 * This is the url of the authorization page
	 */
	private String url;
	/**
	 * This is the web view
	 */
	private FDLWebView webView;

	/**
	 * This is the observer function, which is called by the AuthorizeClient, when it has processed 
	 * the authorization
	 * @param	target		A reference to the AuthorizeClient
	 * @param	message		The "message" from the AuthorizeClient
	 * @param	data		Further data related to the message
	 * */
	public void notify(Object target, Object message, Object data) {
		handleAuthorizeResult((AuthorizationClient) target, 
				(AuthorizationClient.AuthorizeMessage) message, 
				(AuthorizationClient.Response) data);
	}
	
	
	/**
	 * This is called when the activity is launched. We setup the view here
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        url = getIntent().getExtras().getString("com.flipboard.fdl.URL");

        webView = new FDLWebView(this);

        AuthorizationClient client = AuthorizationClient.getInstance();
        client.addObserver(this);
        webView.setWebViewClient(client);
        setContentView(webView);
        webView.loadUrl(url);
	}

	/**
	 * This is called when the activity is destroyed. We stop observing the client here
	 */
	@Override
	protected void onDestroy() {
		AuthorizationClient.getInstance().removeObserver(this);
		super.onDestroy();
	}
	
	/**
	 * This is the authorization completion handler.
	 * @param	client	The authorization client
	 * @param 	message	The "message" from the AuthorizeClient
	 * @param	data		Further data related to the message
	 */
	public void handleAuthorizeResult(AuthorizationClient client, AuthorizationClient.AuthorizeMessage message, AuthorizationClient.Response data) {
		switch (message) {
			case SUCCESS:
				Log.main.info("success message");
				break;
			default:
				Log.main.warning("unsupported message");
				break;
		}


		client.removeObserver(this);
		finish();

	}
}
