/*
 * Lets the user read and save the SMTP email settings of the device that belongs to the active
 * installation. onCreate loads the device's network address and https values and any stored SMTP
 * values from the local database. If no SMTP record is stored, or its column 6 is null, it reads
 * the settings from the device right away. The Read and Save buttons run leggi and programma on
 * worker threads, which call the device through the recordiaOption2 entry for active_imp, write
 * successful results back to the database and post UI changes with runOnUiThread. While the screen
 * is resumed, a Handler attached to the USB manager shows transfer progress and chime alarms.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class setEmailSmartActivity extends Activity {

	private DatiManager accessoryManager;
	private Button btnRead;
	private Button btnPrg;
	ProgressDialog progress;
	/**
	 * Blocking wait dialog driven by waitGst; while it is showing, the back button is ignored.
	 */
	ProgressDialog progressDialog2;
	/**
	 * Custom-layout dialog that the handler fills with transfer progress from packets of type 7
	 * and 80.
	 */
	Dialog progressDialog;
	Dialog chimeDialog;
	/**
	 * True while no chime dialog is open; the handler clears it when it opens one, so repeated
	 * chime packets do not stack dialogs.
	 */
	private boolean chimeBool=true;

	private String mac = "";
	private String us = "";
	private String pw = "";
	/**
	 * Set in onCreate from columns 4 and 6 of the network record and passed to every device call;
	 * they stay empty when no record exists.
	 */
	String myip = "";
	String myhttps = "";
	
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its view inflation interceptors apply to this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
            
    AlertDialog dialog114;
	/**
	 * The OK listener dismisses whatever dialog dialog114 refers to when the button is clicked,
	 * not the dialog captured at build time.
	 */
	public void showErr(String msg) {
		AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
		myBuild.setCancelable(false);
		myBuild.setTitle("");
		myBuild.setMessage(msg);
		myBuild.setNeutralButton(getString(R.string.okButtonText),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog114.dismiss();
					}

				});

		dialog114 = myBuild.create();
		dialog114.show();
		// getButton returns the button only after show() has built the dialog, so the text size is
		// set last.
		dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

	}
	
	
	@Override
	public void onBackPressed() {
		// A pending read or save keeps the user on this screen until its result is posted.
		if(progressDialog2!=null&&progressDialog2.isShowing())
			return;		
		// Opens the device settings screen explicitly before this activity finishes.
		Intent login = new Intent(setEmailSmartActivity.this, impostazioniDeviceSmart.class);
		startActivity(login);
		super.onBackPressed();	
	}


	/**
	 * Touches a dialog, so it must run on the UI thread, and only after onCreate has created
	 * progressDialog2.
	 */
	public void waitGst(boolean show){
		if(show){
			progressDialog2.setTitle("");
			progressDialog2.setMessage(getString(R.string.PleaseWait2) + "...");
			progressDialog2.setCancelable(false);
			progressDialog2.show();
		}else{
			progressDialog2.dismiss();			
		}
	}
	
	/**
	 * All field values are read here on the UI thread; the worker thread only receives copies,
	 * because views must not be touched off the main thread.
	 */
	private void programma() {
		waitGst(true);						
		Spinner enablesecuresp = ((Spinner)findViewById(R.id.enablesecure));
		final int secure = enablesecuresp.getSelectedItemPosition();
		final String ip = ((EditText)findViewById(R.id.SMTPIP)).getText().toString();
		final String port = ((EditText)findViewById(R.id.SMTPPORT)).getText().toString();
		final String us = ((EditText)findViewById(R.id.smtpuser)).getText().toString();
		final String pw = ((EditText)findViewById(R.id.smtppass)).getText().toString();
		final String mit = ((EditText)findViewById(R.id.emailMit)).getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Result code 2 means the device accepted the settings and they are saved
					// locally. Code 1 shows errorSmartWebV, and any other code shows noSmartFound.
					int command =CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaSetEmail(myip,myhttps,ip,port,us,pw,mit,secure);
					if(command==2){
						// Each database call is bracketed by open and close on dbv.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.updateEmailSmart(USBCombiManager.active_imp,ip, port, us, pw, mit, secure);
						CamereService.MiaIstanza.dbv.close();
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);								

							}
						});						
					}else if(command==1)
					{
						runOnUiThread(new Runnable() {
							public void run() {								
								waitGst(false);
								showErr(getString(R.string.errorSmartWebV));
								
							}
						});						
					}
					else {
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
					
				}
			}
		}).start();
	}	
	
	private void leggi() {	
		waitGst(true);						
		new Thread(new Runnable() {
			@Override
			public void run() {									
				try {
					 // A valid reply has at least 7 entries: index 1 is the security code and
					 // indexes 2 to 6 are server, port, user, password and sender.
					 final String[] dati = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetEmail(myip,myhttps);
					if(dati!=null&&dati.length>=7){
						// Stays 0 for any security code other than 8, 12 or 4. For example, code
						// 12 selects spinner position 2, and code 0 selects position 0.
						int secureA = 0;
						// A non-numeric code throws NumberFormatException, which ends in the catch
						// block with the noSmartFound message.
						final int secure = Integer.parseInt(dati[1]);
						
						// map the device's security code to the spinner position
						if(secure==8)
							secureA =1;
						if(secure==12)
							secureA =2;
						if(secure==4)
							secureA =3;
						
						final String ip = dati[2];
						final String port = dati[3];
						final String us = dati[4];
						final String pw = dati[5];
						final String mit = dati[6];	
						CamereService.MiaIstanza.dbv.open();
						// Stores the spinner position, not the raw code, which matches what
						// programma stores and what onCreate reads back from column 8.
						CamereService.MiaIstanza.cm.updateEmailSmart(USBCombiManager.active_imp,ip, port, us, pw, mit,secureA);
						CamereService.MiaIstanza.dbv.close();
						// An effectively final copy is needed so the anonymous Runnable can
						// capture the mapped value.
						final int secureA_ = secureA;
						runOnUiThread(new Runnable() {
							public void run() {								
								((EditText)findViewById(R.id.SMTPIP)).setText(ip);
								((EditText)findViewById(R.id.SMTPPORT)).setText(port);	
								((Spinner)findViewById(R.id.enablesecure)).setSelection(secureA_);									
								((EditText)findViewById(R.id.smtpuser)).setText(us);
								((EditText)findViewById(R.id.smtppass)).setText(pw);
								((EditText)findViewById(R.id.emailMit)).setText(mit);							
								waitGst(false);								

							}
						});						
					}else if(dati!=null&&dati.length>0&&dati[0].toString().toLowerCase().equals("accesserror")){
						runOnUiThread(new Runnable() {
							public void run() {								
								waitGst(false);
								showErr(getString(R.string.uspwderrSmart));
							}
						});						
					}					
					else {
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
					
				}
			}
		}).start();
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_email_smart);
        // Created before the active_imp check so that onBackPressed can safely test it even when
        // onCreate leaves early.
        progressDialog2 = new ProgressDialog(this);
		
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
				
		chimeDialog = new Dialog(this);
				
		btnRead			= (Button)findViewById(R.id.SetZone_btnLeggi);
		btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {								
				leggi();				
			}
		});
		
		btnPrg			= (Button)findViewById(R.id.SetZone_btnSalva);
		btnPrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {								
				programma();				
			}
		});
				
    	
    	// With no active installation, the installation picker opens and this screen closes. The
    	// return skips the lookups below that are indexed by active_imp.
    	if(USBCombiManager.active_imp==-1){
    		selezionaImpiantoActivity.changeImp=false;
    		Intent intent = new Intent(this, selezionaImpiantoActivity.class);
    		startActivity(intent);
    		
    		finish();
    		return;    		
    	}
    	
    	progress			= new ProgressDialog(this); 
		
		// Kept for the handler, which drops READ messages while the accessory is disconnected.
		accessoryManager 	= USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
				
		String mynetsmart =null;
		Cursor netsmart;
		CamereService.MiaIstanza.dbv.open();
		// Column 4 holds the address and column 6 the https value; with no row, both fields keep
		// their empty defaults.
		netsmart = CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
		if (netsmart.moveToFirst()) { 
			myip = netsmart.getString(4);
			myhttps = netsmart.getString(6);
			
		}
		
		
		netsmart.close();
		Cursor smtpCursor;
		// Uses the same open database connection as the query above; it is closed only after both
		// cursors are done.
		smtpCursor = CamereService.MiaIstanza.cm.GetEmailSmartwebVideo(USBCombiManager.active_imp);
		if (smtpCursor .moveToFirst()) {
			// Column 6 is both the sender field and the marker for whether a stored record exists.
			mynetsmart = smtpCursor.getString(6);
			((EditText)findViewById(R.id.SMTPIP)).setText(smtpCursor.getString(1));
			((EditText)findViewById(R.id.SMTPPORT)).setText(smtpCursor.getString(2));
			((Spinner)findViewById(R.id.enablesecure)).setSelection(smtpCursor.getInt(8));			
			((EditText)findViewById(R.id.smtpuser)).setText(smtpCursor.getString(3));
			((EditText)findViewById(R.id.smtppass)).setText(smtpCursor.getString(4));
			((EditText)findViewById(R.id.emailMit)).setText(smtpCursor.getString(6));

		}
		
		smtpCursor .close();

		CamereService.MiaIstanza.dbv.close();
		// Reads from the device automatically when nothing is stored locally.
		if(mynetsmart==null){
			leggi();	
		}
	}  
  
	
	@Override
	public void onResume(){
		super.onResume();
		
		if(USBCombiManager.active_imp==-1){
    		selezionaImpiantoActivity.changeImp=false;
    		Intent intent = new Intent(this, selezionaImpiantoActivity.class);
    		startActivity(intent);
    		
    		finish();
    		return;    		
    	}
		
		// Incoming packets reach this handler only between onResume and onPause.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);		
		
	}												
	
	@Override
	public void onPause(){
		super.onPause();
		// Skips the detach when onResume redirected because no installation was active, which
		// avoids getInstance(-1).
		if(USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may update
	 * dialogs directly.
	 */
	private Handler handler = new Handler(){
  		@Override
  			public void handleMessage(Message msg) {
  				int 	total;
  				int 	counter;

  				// Only messages with what 0 carry a USBAccessoryManagerMessage; all others are
  				// ignored.
  				if(msg.what == 0){

  					switch (((USBAccessoryManagerMessage)msg.obj).type) {
						case READ :
							
							if(accessoryManager.isConnected()==false)
								return;

							final byte[] readData = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
							
							// The first byte, read as unsigned, selects the packet type.
							switch(readData[0] & 0xFF){
								case 7:{
	
									final byte[] mrd = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
									byte statoDaMrd = mrd[1];
									byte statoNSEDaMrd = mrd[2];
									// A nonzero mrd[1] means a transfer is in progress, with
									// mrd[2] as the current count and mrd[3] as the total. For
									// example, 5 and 20 show "5" and "/20". A zero value closes
									// the dialog and returns to MainActivity.
									if((statoDaMrd & 0xFF) > 0 ){
										counter = statoNSEDaMrd & 0xFF;
										total = (mrd[3] & 0xFF);
										progressDialog.setTitle(getString(R.string.update));
										ProgressBar progressBar = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
										progressBar.setMax(total);
										progressBar.setProgress(counter);										
										ActivityEx.DialogAttesaDatiCentr( setEmailSmartActivity.this, progressDialog, statoDaMrd & 0xFF );
										TextView progressText = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
										progressText.setText(Integer.toString(counter));
										String temp = "/" + Integer.toString(total);
										TextView progressText2 = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
										progressText2.setText(temp);
										progressDialog.show();
									}else{
										progressDialog.dismiss();
										Intent login = new Intent(getApplicationContext(), MainActivity.class);
										startActivity(login);
										finish();
									}
									break;								
								}
								
								// Packet types 8 and 9 are accepted but need no action on this
								// screen.
								case 8:								
								case 9:{
									break;
								}
								
								case 80:{
									
									final byte[] dProgramma = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
									
									// Type 80 packets are handed to ActivityEx, which updates
									// progressDialog from the packet data.
									ActivityEx.DialogAttesaReadDatiCentr( setEmailSmartActivity.this, dProgramma, progressDialog );
									break;
								}
								case 14:
								{
									// ZonaChime is 1-based, so it is reduced by one to index the
									// zone arrays. A value of 0 gives -1, which skips both array
									// lookups and uses zone number 0.
									if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
									{
										String s = "";
										int num = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;	
										num=num-1;
										DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
										int nsezone = num>=0 ? datiZone[num].ZoneSW : 0;
										if(num>=0&& USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[num].length() > 0)
											s = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[num].trim();
										// Without a label, the text falls back to lblZona plus the
										// zone's ZoneSW number. For example, ZonaChime 3 with an
										// empty label uses datiZone[2].ZoneSW.
										if(s.length() == 0)
											s = getString(R.string.lblZona)+" "+Integer.toString(nsezone);
										
										if(chimeBool==true)
										{
											chimeBool=false;
											AlertDialog.Builder builder = new AlertDialog.Builder(setEmailSmartActivity.this);
											builder.setTitle(getString(R.string.ChimeF));
											builder.setMessage(getString(R.string.Allarme) + " " +s + "!");			
											builder.setCancelable(true);
											chimeDialog = builder.create();
											chimeDialog.show();			
										}
										
									}
									else  
									{
										// When the chime warning clears, the open dialog is
										// dismissed and the flag is reset so the next chime can
										// show a new dialog.
										if(chimeBool==false)
										{
											chimeBool = true;
											chimeDialog.dismiss();
										}		
									}
									break;
								}
								default:{
								}
							}
				
						
							break;
						default : 
							break;
  					}
	
  				}
  		}
  	};
  	
  

}
