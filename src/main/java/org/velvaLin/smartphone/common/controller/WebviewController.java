package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;

/**
 * This controller is used to open urls in the app
 */
public class WebviewController extends BaseController {

    //region Constants

    /**
     * Tag url
     */
    public static final String kTagExtra_url = "kTagExtra_url";

    //endregion

    //region Fields

    /**
     * Web view used to show the url
     */
    private WebView mWeb;

    /**
     * String with the url to show
     */
    private String mURL;

    //endregion

    //region Private API

    @Override
    protected void init() {

        //Show the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWeb = findViewById(R.id.webview_controller_web);

        //Validate data
        Bundle bundle = getIntent().getExtras();

        // Without a url extra there is nothing to show, so the screen closes at once.
        if(bundle != null && bundle.containsKey(kTagExtra_url)){

            mURL = bundle.getString(kTagExtra_url);

            //Open
            mWeb.getSettings().setJavaScriptEnabled(true);
            mWeb.loadUrl(mURL);
            // The progress overlay stays until onPageFinished hides it.
            showProgress(true);

        } else {
            //Error
            finish();
        }
    }

    //endregion

    //region Static helpers

    /**
     * Default method used to open the web controller
     * @param activity Activity to use as start
     * @param url Url to show
     */
    public final static void startActivity(Activity activity, String url){

        // The extra key must match kTagExtra_url, which init reads back.
        Bundle bundle = new Bundle();
        bundle.putString(WebviewController.kTagExtra_url,url);

        activity.startActivity(
                new Intent(activity, WebviewController.class).putExtras(bundle));
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_controller);

        //Init
        init();

        //Hide the overlay when the url loads
        mWeb.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                showProgress(false);
            }
        });
    }
}
