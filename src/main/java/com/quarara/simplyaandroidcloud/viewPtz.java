/*
 * Turns presses on a panel of camera buttons into pan, tilt, zoom, home and preset commands. Each
 * of the eleven move and zoom buttons sends a move when pressed and a stop when released; the home
 * button and the preset button act only when released. The isrecordia flag picks the command path:
 * either an HTTPS POST to a cams.php endpoint built from address and curcamrecordia, or
 * WiresharkOnvif calls that take and return the profile string. Every command is handed to one
 * shared single-thread executor, so commands run off the UI thread and in the order they were
 * issued. The owner must set the public connection fields before the buttons are used.
 */
package com.quarara.simplyaandroidcloud;

import android.content.Context;
import android.graphics.Color;
import android.net.SSLCertificateSocketFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import quarara.app.combipad.CamereService;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.WiresharkOnvif;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * The view is the touch listener for all twelve buttons, and onTouch tells them apart by comparing
 * object references, so any new button must be registered in both constructors and given a branch
 * in onTouch.
 */
public class viewPtz extends LinearLayout implements View.OnTouchListener{

	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	Button btn6;
	Button btn7;
	Button btn8;
	Button btn9;
	Button btn10;
	Button btn11;
	public Button btnpreset;
	public LinearLayout ptzmovepnl;
	public ListView listpreset;
	public RelativeLayout ptzRelative;
	
    /**
     * When true, every button uses the HTTP cams.php commands; when false, the move and home
     * buttons use WiresharkOnvif and the preset button does nothing except change its alpha.
     */
    public boolean isrecordia = false;
    /**
     * Serves as the camera id in each cams.php URL and as the index into the preset-string list,
     * so it must be a valid index for the active entry before the preset list is opened.
     */
    public int curcamrecordia = 0;
	/**
	 * Inserted as-is as the host part of each HTTPS URL, so a value such as host:port also carries
	 * the port. It is also passed to WiresharkOnvif. If it is left empty, the URL has no host and
	 * the request fails inside the empty catch.
	 */
	public String address ="";
	public String us ="";
	public String pw ="";
	/**
	 * Starts empty and is replaced by the return value of each WiresharkOnvif call, then passed
	 * into the next call. It is only written on the executor's single worker thread, so each call
	 * sees the value the previous call returned.
	 */
	public String profile = "";

	/**
	 * Static, so every viewPtz instance shares one worker thread and one queue, and commands from
	 * different panels are serialised together.
	 */
	private static final ExecutorService ptzQueue = Executors.newSingleThreadExecutor();

	// Runs PTZ commands one at a time, in the order they were issued
	private static class Thread {
		/**
		 * Because this nested class is named Thread, every "new Thread(...).start()" in this class
		 * resolves to it and not to java.lang.Thread. No new thread is created per command; start
		 * only enqueues the runnable on ptzQueue.
		 */
		private final Runnable task;
		Thread(Runnable task) { this.task = task; }
		/**
		 * A slow request blocks every command queued behind it. With 20-second connect and read
		 * timeouts, one unreachable host can delay a later stop by up to about 40 seconds.
		 */
		void start() { ptzQueue.execute(task); }
	}
	
	/**
	 * Inflating view_ptz with this as the root attaches the layout's children directly to this
	 * LinearLayout. The panel starts with the move buttons shown and the preset list hidden; the
	 * preset branch of onTouch relies on that starting state.
	 */
	public viewPtz(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = inflate(context, R.layout.view_ptz, this);
		
	    btn1  = (Button)view.findViewById(R.id.btn1);
		btn1.setOnTouchListener(this);

		btn2  = (Button)view.findViewById(R.id.btn2);
		btn2.setOnTouchListener(this);
		
		btn3  = (Button)view.findViewById(R.id.btn3);
		btn3.setOnTouchListener(this);
		
		btn4  = (Button)view.findViewById(R.id.btn4);
		btn4.setOnTouchListener(this);
		
		btn5  = (Button)view.findViewById(R.id.btn5);
		btn5.setOnTouchListener(this);
		
		btn6  = (Button)view.findViewById(R.id.btn6);
		btn6.setOnTouchListener(this);
		
		btn7  = (Button)view.findViewById(R.id.btn7);
		btn7.setOnTouchListener(this);
		
		btn8  = (Button)view.findViewById(R.id.btn8);
		btn8.setOnTouchListener(this);
		
		btn9  = (Button)view.findViewById(R.id.btn9);
		btn9.setOnTouchListener(this);
		
		btn10  = (Button)view.findViewById(R.id.btn10);
		btn10.setOnTouchListener(this);
		
		btn11  = (Button)view.findViewById(R.id.btn11);
		btn11.setOnTouchListener(this);
		
		btnpreset  = (Button)view.findViewById(R.id.btnpreset);
		btnpreset.setOnTouchListener(this);

		ptzmovepnl = (LinearLayout)view.findViewById(R.id.ptzmobepnl);
		ptzmovepnl.setVisibility(View.VISIBLE);
		
		listpreset = (ListView)view.findViewById(R.id.listView1);
		listpreset.setVisibility(View.GONE);
		
		ptzRelative = (RelativeLayout) view.findViewById(R.id.masterLayout);		
	}
	
	
	/**
	 * Does the same setup as the attribute constructor, for views created in code; any change to
	 * the view lookups has to be made in both constructors.
	 */
	public viewPtz(Context context) {
		super(context);
		
		View view = inflate(context, R.layout.view_ptz, this);
	
	    btn1  = (Button)view.findViewById(R.id.btn1);
		btn1.setOnTouchListener(this);
		
		btn2  = (Button)view.findViewById(R.id.btn2);
		btn2.setOnTouchListener(this);
		
		btn3  = (Button)view.findViewById(R.id.btn3);
		btn3.setOnTouchListener(this);
		
		btn4  = (Button)view.findViewById(R.id.btn4);
		btn4.setOnTouchListener(this);
		
		btn5  = (Button)view.findViewById(R.id.btn5);
		btn5.setOnTouchListener(this);
		
		btn6  = (Button)view.findViewById(R.id.btn6);
		btn6.setOnTouchListener(this);
		
		btn7  = (Button)view.findViewById(R.id.btn7);
		btn7.setOnTouchListener(this);
		
		btn8  = (Button)view.findViewById(R.id.btn8);
		btn8.setOnTouchListener(this);
		
		btn9  = (Button)view.findViewById(R.id.btn9);
		btn9.setOnTouchListener(this);
		
		btn10  = (Button)view.findViewById(R.id.btn10);
		btn10.setOnTouchListener(this);
		
		btn11  = (Button)view.findViewById(R.id.btn11);
		btn11.setOnTouchListener(this);
		
		btnpreset  = (Button)view.findViewById(R.id.btnpreset);
		btnpreset.setOnTouchListener(this);
		
		ptzmovepnl = (LinearLayout)view.findViewById(R.id.ptzmobepnl);
		ptzmovepnl.setVisibility(View.VISIBLE);		
		
		listpreset = (ListView)view.findViewById(R.id.listView1);
		listpreset.setVisibility(View.GONE);
		
		ptzRelative = (RelativeLayout) view.findViewById(R.id.masterLayout);
	}

	
	/**
	 * Asks the cams.php endpoint to move camera curcamrecordia to a preset; dir goes into param2
	 * unchanged. The preset list supplies dir as its 1-based row number.
	 */
	public void Recordia2sendPtzPreset(int dir){
	 		 
			// Query parameters are joined without URL encoding. That works because the values are
			// an int and a host string; a value containing '&' or a space would break the query.
			String linkurl = "https://"+address+"/cams/cams.php?action=preset"+"&id="+curcamrecordia+"&param=goto&param2="+dir;
			
			URL url;
			try{
				url = new URL(linkurl);
		
				
				URLConnection conn = url.openConnection();
				
				if (conn instanceof HttpsURLConnection) {
					  HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
					  SSLSocketFactory factory = SSLCertificateSocketFactory.getInsecure(0, null);
					  httpsConnection.setSSLSocketFactory(factory);
					  httpsConnection.setHostnameVerifier(allowAllhostnameVerifier);
				}
				
				// Both timeouts are in milliseconds: 20 seconds to connect and 20 seconds for each
				// read.
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(20000);
	
				// Credentials go in the request body, not the query. Each value is Base64-encoded
				// with the DEFAULT flag, which on Android ends the encoded text with a newline.
				// The server receives exactly this form, so changing the flag changes the bytes it
				// gets.
				String data = "usr="
						+ Base64.encodeToString(us.getBytes(), Base64.DEFAULT)+ "&pwd="
						+ Base64.encodeToString(pw.getBytes(), Base64.DEFAULT);
				// On an HttpsURLConnection, enabling output before getOutputStream turns the
				// request into a POST; without it, getOutputStream would throw and the command
				// would be lost in the empty catch.
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				
				// Opening the input stream makes the connection finish the request and read the
				// response status; the body is discarded at once, because only the side effect on
				// the camera matters.
				new BufferedReader(new InputStreamReader(
							conn.getInputStream())).close();
		
			}catch (final Exception e) {
			} 		 	 

	}
		  	  	  
	/**
	 * Sends the cams.php preset action with param=goto1 and no second parameter. It is wired to
	 * the release of btn5 in Recordia mode. The request body and connection setup are the same as
	 * in the preset method.
	 */
	public void Recordia2sendPtzHome(){
	 		 
			// The id is curcamrecordia at the moment the queued task runs, not at the moment of
			// the press, because the field is read inside the method.
			String linkurl = "https://"+address+"/cams/cams.php?action=preset"+"&id="+curcamrecordia+"&param=goto1";
			
			URL url;
			try{
				url = new URL(linkurl);
		
				
				URLConnection conn = url.openConnection();
				
				if (conn instanceof HttpsURLConnection) {
					  HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
					  SSLSocketFactory factory = SSLCertificateSocketFactory.getInsecure(0, null);
					  httpsConnection.setSSLSocketFactory(factory);
					  httpsConnection.setHostnameVerifier(allowAllhostnameVerifier);
				}
				
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(20000);
	
				String data = "usr="
						+ Base64.encodeToString(us.getBytes(), Base64.DEFAULT)+ "&pwd="
						+ Base64.encodeToString(pw.getBytes(), Base64.DEFAULT);
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				
				new BufferedReader(new InputStreamReader(
							conn.getInputStream())).close();
		
			}catch (final Exception e) {
			} 		 	 

	}
				  	  
	/**
	 * Sends the cams.php move action with a direction word taken from onTouch. The pressed-button
	 * words are upleft, up, upright, left, right, downleft, down, downright, zoomin and zoomout,
	 * and every release sends "stop". Any exception, including a bad address or a timeout, is
	 * swallowed, so the UI gets no sign of failure.
	 */
	public void Recordia2sendPtz(String dir){
		  		 
			String linkurl = "https://"+address+"/cams/cams.php?action=move"+"&id="+curcamrecordia+"&dir="+dir;
			
			URL url;
			try{
				url = new URL(linkurl);
		
				
				URLConnection conn = url.openConnection();
				
				if (conn instanceof HttpsURLConnection) {
					  HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
					  SSLSocketFactory factory = SSLCertificateSocketFactory.getInsecure(0, null);
					  httpsConnection.setSSLSocketFactory(factory);
					  httpsConnection.setHostnameVerifier(allowAllhostnameVerifier);
				}
				
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(20000);
	 
				String data = "usr="
						+ Base64.encodeToString(us.getBytes(), Base64.DEFAULT)+ "&pwd="
						+ Base64.encodeToString(pw.getBytes(), Base64.DEFAULT);
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				
				new BufferedReader(new InputStreamReader(
							conn.getInputStream())).close();

			}catch (final Exception e) {
			} 		 	 
		}
		
	  	  // Accepts every host name except a single placeholder one
	  	  HostnameVerifier allowAllhostnameVerifier = new HostnameVerifier() {
	  	  	 @Override
	  	  	 public boolean verify(String hostname, SSLSession session) {
	  	  	 HostnameVerifier hv =
	  	  	 HttpsURLConnection.getDefaultHostnameVerifier();
	  	  	 if (hostname.equalsIgnoreCase("www.asdasdad.com"))
	  	  	 return false;
	  	  	 else
	  	  	 return true;
	  	  	}
	  	  };
		
		/**
		 * Fades the touched button while it is held, then sends at most one command for that
		 * event. Every path returns false, so the button's own touch handling still runs after
		 * this listener.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{		         
	        // ACTION_CANCEL restores the alpha just as ACTION_UP does, but only ACTION_UP sends a
	        // stop. A cancelled gesture, for example one taken over by a parent view, therefore
	        // leaves the last move command running.
	        switch(event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	            // PRESSED
	            view.setAlpha((float) 0.5);
	            break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	            // RELEASED
	            view.setAlpha((float) 1);
	            
				break;  
	        }
		 
	
		    // The eight direction buttons and the two zoom buttons all follow the same pattern: on
		    // press, queue a move; on release, queue a stop. For example, btn1 sends "upleft" in
		    // Recordia mode and x "-0.5", y "0.5", zoom "0" in ONVIF mode.
		    if(view == btn1){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    // Recordia mode returns early, so exactly one of the two paths runs for each
				    // event.
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("upleft");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							// Runs on the executor, so this write to profile does not race with
							// the other ONVIF calls in this view, all of which are queued on the
							// same worker.
							profile = WiresharkOnvif.ptzMove(address,us,pw,"-0.5","0.5","0", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							// The release always sends all three values as "0", whichever
							// direction was pressed, so one stop call covers both movement and
							// zoom.
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }
		    
		    if(view == btn2){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("up");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0.5","0", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }
		    
		    if(view == btn3){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							   Recordia2sendPtz("upright"); 
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0.5","0.5","0", profile); 
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }    
		    
		    if(view == btn4){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							   Recordia2sendPtz("left");
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"-0.5","0","0", profile); 
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }    
		    
		    // The home button reacts only to release, so holding it does nothing until the finger
		    // is lifted. It calls the cams.php home request or WiresharkOnvif.ptzHome, and the
		    // latter stores the returned profile.
		    if(view == btn5){
		        if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtzHome(); 
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzHome(address,us,pw,profile); 
 		 
						} 
					}).start();	
		        }
		    }    
		    
		    if(view == btn6){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("right");  
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
				    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0.5","0","0", profile);  
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }      
		    
		    if(view == btn7){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("downleft");
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;				        
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"-0.5","-0.5","0", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile); 		            
 		 
						} 
					}).start();	
		        }
		    }    
		    
		    if(view == btn8){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("down"); 
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","-0.5","0", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    } 
		    
		    if(view == btn9){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("downright");
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;				        
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0.5","-0.5","0", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }   
		    
		    // Zoom uses the third value: btn10 sends "0.5" and btn11 sends "-0.5", with pan and
		    // tilt at "0". In Recordia mode they send "zoomin" and "zoomout".
		    if(view == btn10){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("zoomin"); 
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;				        
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0.5", profile); 
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }      
		    
		    if(view == btn11){
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("zoomout");	
		 
							}                                                                                                                                                                              
						}).start();	
				        return false;				        
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","-0.5", profile);
 		 
						} 
					}).start();	
		        }
		        else if(event.getAction() == MotionEvent.ACTION_UP) {
		        	//select action on key release event
				    if(isrecordia == true){
				        new Thread(new Runnable() { 
							public void run() { 			    	
							  Recordia2sendPtz("stop");
		 		 
							}                                                                                                                                                                              
						}).start();	
				        return false;
				    }
			    
		            new Thread(new Runnable() { 
						public void run() { 			    	
							profile = WiresharkOnvif.ptzMove(address,us,pw,"0","0","0", profile);
 		 
						} 
					}).start();	
		        }
		    }      
		    
		    // The preset button acts only on release and only in Recordia mode. It toggles the
		    // preset list and changes the button's own background to show which state the panel is
		    // in.
		    if(view == btnpreset){
		    	if(event.getAction() == MotionEvent.ACTION_UP) {
		    			    		
				    if(isrecordia == true){
				    	// Treats content that is narrower than it is tall as portrait. In portrait
				    	// the list replaces the move panel; in landscape the list is shown over
				    	// the panel with a translucent background and the move buttons stay
				    	// visible.
				    	if(CamereService.contentW < CamereService.contentH){
				    		//portrait
				    		if(ptzmovepnl.getVisibility() == View.GONE){
				    			ptzmovepnl.setVisibility(View.VISIBLE);
				    			listpreset.setVisibility(View.GONE);
				    			btnpreset.setBackgroundResource(R.drawable.ptz_preset_btn);
				    		}
				    		else{
				    		    ptzmovepnl.setVisibility(View.GONE);
				    		    listpreset.setVisibility(View.VISIBLE);
				    		    listpreset.setBackgroundColor(Color.TRANSPARENT);
				    		    
				    		    // The active entry's preset string for this camera is split on
				    		    // '@', one row per piece. For example, "Door@Gate@Yard" gives
				    		    // three rows. The adapter and click listener are rebuilt each time
				    		    // the list opens, so it reflects the current camera and active
				    		    // entry.
				    		    String[] listmid = CamereService.recordiaOption2.get(USBCombiManager.active_imp).listpreset.get(curcamrecordia).split("@");
					    		listpreset.setAdapter(new ArrayAdapter<String>(btnpreset.getContext(),R.layout.row_menu_imp,listmid));
					            listpreset.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
					              	@Override
					              	 public void onItemClick(AdapterView<?> a, View v, int i, long id) {								              		
					              		// Turns the 0-based row position into a 1-based preset
					              		// number. Tapping "Gate" in the example above gives i = 1,
					              		// so the request carries param2=2.
					              		final int preset = i + 1;
					              		new Thread(new Runnable() {
					              			public void run() {
					              				Recordia2sendPtzPreset(preset);
					              			}
					              		}).start();
					              	}
					            });	
					            btnpreset.setBackgroundResource(R.drawable.ptz_preset_btn_back);
				    		}
				    		
				    	}
				    	else{
				    		
				    	    // In landscape the move panel is never hidden, so this branch only has
				    	    // to toggle the list itself.
				    	    if(listpreset.getVisibility() == View.VISIBLE){
					    		listpreset.setVisibility(View.GONE);
					    		btnpreset.setBackgroundResource(R.drawable.ptz_preset_btn_black);
					    	}
				    	    else{
				    	    	listpreset.setVisibility(View.VISIBLE);
				    	    	
				    	    	String[] listmid = CamereService.recordiaOption2.get(USBCombiManager.active_imp).listpreset.get(curcamrecordia).split("@");
					    		listpreset.setAdapter(new ArrayAdapter<String>(btnpreset.getContext(),R.layout.row_menu_imp,listmid));
					            listpreset.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
					              	@Override
					              	 public void onItemClick(AdapterView<?> a, View v, int i, long id) {								              		
					              		final int preset = i + 1;
					              		new Thread(new Runnable() {
					              			public void run() {
					              				Recordia2sendPtzPreset(preset);
					              			}
					              		}).start();
					              	}
					            });	
					            
					            // In landscape the list gets the translucent gray background,
					            // while in portrait it gets a transparent one, because here the
					            // move controls stay visible underneath it.
					            listpreset.setBackgroundColor(getContext().getResources().getColor(R.color.main_gray_trasparent));
					            btnpreset.setBackgroundResource(R.drawable.ptz_preset_btn_back_black);
				    	    }
					    	
				    	}
				    }
		        }
		    }      
			 
	        // Returning false lets the Button's own touch handling, such as its pressed state and
	        // click handling, process the event as well.
	        return false;
		}
		
}
