/*
 * Shows a privacy notice in a WebView. When the user confirms with the OK button, it records
 * acceptance in the default shared preferences and opens the next screen. The intent extra backp,
 * read in onCreate, picks that next screen for both the OK button and the back key. A progress
 * dialog appears while a page loads and is dismissed when the page finishes or fails. While the
 * activity is in the foreground, its handler is attached to the active plant manager, but only
 * when a plant index has been selected.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InfoPrivacyActivity extends Activity {
	
	Button okbtn;
	WebView web;
	private ProgressDialog pr;
	
	private DatiManager accessoryManager = null;
	
	/**
	 * Copied from the backp extra in onCreate. True sends both OK and back to the plant selection
	 * screen; false, which is also the default when the extra is absent, sends them to the
	 * configuration screen.
	 */
	private boolean backp = false;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.arg1;

			switch (msg.what) {
			case 0:
				USBAccessoryManagerMessage m = (USBAccessoryManagerMessage) msg.obj;
				switch (m.type) {
			
				case DISCONNECTED:
					break;
				case OFFLINE:
					break;
				case READ:
							
					break;
				default:
				}
				break;
			default:
			}
		}
	};
	
    @Override
	protected void attachBaseContext(Context newBase) {
	    // Wrapping the base context lets ViewPump intercept view inflation for this activity.
	    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
    
    public void onBackPressed() {
        
        // Starts the screen chosen by backp, then lets the default back handling finish this
        // activity; unlike the OK button, this path does not record acceptance.
        if(backp){
	            Intent web = new Intent(InfoPrivacyActivity.this, selezionaImpiantoActivity.class);
	            startActivity(web);
        }else{
        	 Intent web = new Intent(InfoPrivacyActivity.this, ConfiguraActivity.class);
        	 startActivity(web);
        }
        
        InfoPrivacyActivity.super.onBackPressed();
	}
    
    public void savePreferencesData() {
           SharedPreferences sharedPreferences = PreferenceManager.
                  getDefaultSharedPreferences(this);
           android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
               try {
			        // Stores the privacy flag as true; commit writes synchronously, so the flag is
			        // saved before the OK handler goes on to start the next activity.
			        editor.putBoolean("privacy",true);
               	 editor.commit();
               } catch (Exception e) {
            	   e.printStackTrace();
               }
          
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        
        pr = new ProgressDialog(this,R.style.MyProgressTheme);
		pr.setProgressStyle(R.style.MyDialogStyle);
		
        web=(WebView)findViewById(R.id.webp);
        web.getSettings().setJavaScriptEnabled(true);
        
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps followed links inside
                // this WebView instead of handing them to another app.
                view. loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	super.onPageStarted(view, url, favicon);
            	
            	// The isShowing check avoids calling show again when a redirect or a followed link
            	// starts a new page while the dialog is already up.
            	if(!pr.isShowing()){
            		pr.show();
            	}
            }
            
            @Override
        	public void onPageFinished(WebView view, String url) {
            	if(pr.isShowing()){
        			 pr.dismiss(); 
        		 }
            	
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
            		String description, String failingUrl) {
            	// Dismissed on error too; otherwise a failed load would leave the dialog covering
            	// the screen.
            	if(pr.isShowing()){
        			 pr.dismiss(); 
        		 }
            }
            
        });
        
        web.loadUrl("https://privacy.example/informativa-sulla-privacy");
        
        
        Intent t = this.getIntent();
		backp = t.getBooleanExtra("backp", false);
	
        
        okbtn = (Button) findViewById(R.id.InfoPrivacyOk);


		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Acceptance is saved before navigating, and finish removes this screen so the
					// back key from the next screen does not return to the notice.
					savePreferencesData();
					if(backp){
							Intent myIntent = new Intent(v.getContext(), selezionaImpiantoActivity.class);
							startActivity(myIntent);
							InfoPrivacyActivity.this.finish();	
					}else{
						Intent myIntent = new Intent(v.getContext(), ConfiguraActivity.class);
						startActivity(myIntent);
						InfoPrivacyActivity.this.finish();
					}
					
			}
		});
		
		//Controlla se è stato inizializzato
    	if (USBCombiManager.active_imp != -1)
          {
          accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
          }
       
    }
    
    


    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Attached here and detached in onPause, so plant messages reach the handler only while
    	// the screen is visible; an index of -1 means no plant is selected.
    	if (USBCombiManager.active_imp != -1)USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (USBCombiManager.active_imp != -1)USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending load and dismisses a still-showing dialog so it is not left attached
        // to a destroyed activity.
        web.stopLoading();
        if (pr != null && pr.isShowing()) {
            pr.dismiss();
        }
    }

}
