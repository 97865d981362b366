/*
 * Shows an in-app web search for the "param" extra of the launching intent. It hides the timer
 * view, wires the back button to close the screen, and picks the search site from the player's
 * SearchEngine setting before loading the built URL.
 */
package com.fenvibex.play;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.singleton.AppManagerSingleton;

public class WebActivity extends BaseActivity{
		WebView webBrowser;
		Button btnBackToGame;
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_web);
			appManager = AppManagerSingleton.getAppManager();
			appManager.activeActivity = this;
	        Intent i = getIntent();
	        // encode the search term so it stays a single query value
	        String param = Uri.encode(i.getStringExtra("param"));

	        TextView txtTimer = (TextView)findViewById(R.id.txtTimer);
	        txtTimer.setVisibility(View.GONE);
	        
	        webBrowser = (WebView)findViewById(R.id.webBrowser);
	        webBrowser.setWebViewClient(new HelloWebViewClient());
	        Button btnBackToGame = (Button)findViewById(R.id.btnBackToGame);
	        btnBackToGame.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				   // Finishing returns to whichever screen launched this one.
				   finish();
				}
	        	
	        });
	        String url;
	        int defSearch = appManager.player.SearchEngine;
	        switch(defSearch){
	            case 1:
	            	url = "http://www.google.com";
	        	    if(param!=null){
	        	    	 url+="/search?q="+param;
	        	    }        	
	            	break;
	            case 2:
	        		url = "http://www.bing.com";
	        	    if(param!=null){
	        	    	 url+="/search?q="+param;
	        	    }        	
	        		break;
	            case 3:
	            	url = "http://search.yahoo.com";
	        	    if(param!=null){
	        	    	 url+="/search?p="+param;
	        	    }        	
	            	break;
	            default:
	            	url = "http://www.google.com";
	        	    if(param!=null){
	        	    	 url+="/search?q="+param;
	        	    }         	
	            	break;
	        }
	        webBrowser.loadUrl(url);
	    }  
}
