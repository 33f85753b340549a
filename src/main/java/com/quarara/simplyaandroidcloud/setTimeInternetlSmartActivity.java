/*
 * Reads and writes a remote device's time settings for the active installation: a time-enable
 * flag, a spinner index and a solar-time flag. It also caches them in the local database through
 * CamereService.cm. onCreate loads the stored address and settings and calls leggi when nothing is
 * stored. The read and save buttons run leggi and programma on worker threads; their results come
 * back via runOnUiThread, where waitGst hides the wait dialog and showErr reports failures. While
 * resumed, the handler receives USB packets for chime alerts and panel-download progress.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class setTimeInternetlSmartActivity extends Activity {

	
	private Button btnRead;
	private Button btnPrg;
	private DatiManager accessoryManager;
	ProgressDialog progress;
	/**
	 * True while no chime dialog is open; the handler sets it false when it shows one and back to
	 * true when it dismisses it, so repeated packets open only one dialog.
	 */
	private boolean chimeBool=true;
	Dialog chimeDialog;
	
	private String mac="";
	private String us="";
	private String pw="";
	
	
	/**
	 * Holds the dialog built by the latest showErr call so its OK button can dismiss it; each call
	 * replaces the reference.
	 */
	AlertDialog dialog114;

	/**
	 * Must run on the UI thread; worker threads reach it only through runOnUiThread. The dialog is
	 * not cancelable, so the neutral button is the only way to close it, and the button's text
	 * size is set after show because AlertDialog.getButton returns the button only once the dialog
	 * exists.
	 */
	public void showErr(String err)
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  		  
		 	          
		  builder.setCancelable(false);
		  builder.setTitle("");
		  builder.setMessage(err);
		  
		  
		  	  
		  builder.setNeutralButton(getString(R.string.okButtonText),new DialogInterface.OnClickListener() {                          
              @Override
              public void onClick(DialogInterface arg0, int arg1) 
              {
            	  dialog114.dismiss();
              }
          });
    	
    
		   
		  dialog114 = builder.create();  
		  dialog114.show();
		  dialog114.getButton(Dialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
	}
	
	
	@Override
	public void onBackPressed() {
    	// Opens impostazioniDeviceSmart before the default back handling finishes this screen.
    	startActivity(new Intent(this,impostazioniDeviceSmart.class));
		super.onBackPressed();
	}
	
	ProgressDialog progressDialog2;
	/**
	 * Relies on progressDialog2 being created in onCreate before any read or save can start.
	 */
	public void waitGst(boolean show) {
		
		if(show)
		{
	        progressDialog2.setTitle("");
	        progressDialog2.setMessage(getString(R.string.PleaseWait2)+"...");
	        progressDialog2.show();
		}
		else
			progressDialog2.dismiss();
	}
	
	/**
	 * Filled in onCreate from columns 4 and 6 of the stored network row; both stay empty when no
	 * row exists.
	 */
	String myip="";
	String myhttps="";	
	/**
	 * Sends the settings to the device. Return code 2 means success and updates the local cache.
	 * Code 3 shows the credentials error and 1 shows the errorSmartWebV message. Any other code or
	 * an exception shows noSmartFound.
	 */
	private void programma()
	{
		waitGst(true);

	// Control values are read here on the UI thread and captured as finals so the worker thread
	// never touches views.
	final boolean enTime = ((CheckBox)findViewById(R.id.CheckBox01)).isChecked();
	final boolean enSolar = ((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
	final int fuse = ((Spinner) findViewById(R.id.spinner2)).getSelectedItemPosition();
		new Thread(new Runnable()
        {
			public void run() {
				
			try{
				int ret = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaSetTime(myip, myhttps, enTime, fuse, enSolar);
				if(ret == 3)
				{
					runOnUiThread(new Runnable()
					{
						public void run() {
							waitGst(false);
							showErr(getString(R.string.uspwderrSmart));
						}});
				}
				else
				if(ret == 2)
				{
					// The cache is written only after the device accepted the values, so it
					// matches what the device holds.
					CamereService.dbv.open();
					CamereService.cm.updateTimeSmart(USBCombiManager.active_imp, enTime, fuse, enSolar);
					CamereService.dbv.close();
					
					runOnUiThread(new Runnable()
					{
						public void run() {
							waitGst(false);
						}});
				}
				else
				if(ret == 1)
				{
					runOnUiThread(new Runnable()
					{
						public void run() {
							waitGst(false);
							showErr(getString(R.string.errorSmartWebV));
						}});
				}
				else
				{
					
					
						
						runOnUiThread(new Runnable()
						{
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}});
					
				}
				
				
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				runOnUiThread(new Runnable()
				{
					public void run() {
						waitGst(false);
						showErr(getString(R.string.noSmartFound));
					}});
			}
			
			}}).start();
	}
	
	/**
	 * Reads the settings from the device. A reply of at least two strings carries the spinner
	 * index in ret[0] and flag bits in ret[1]. The reply is cached and then shown in the controls.
	 */
	private void leggi()
	{
		waitGst(true);
		
		new Thread(new Runnable()
        {
			public void run() {
				
			try{
				
				
		 		String[] ret=CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetTime(myip, myhttps);
		 		if(ret!=null && ret.length>=2)
				{
		 			// A non-numeric element makes Integer.valueOf throw, which the catch below
		 			// turns into the noSmartFound message.
		 			int fuse = Integer.valueOf(ret[0]);
		 			// bit 0: time enabled, bit 1: solar time enabled
		 			final boolean enTime = (Integer.valueOf(ret[1])&1)==1;
		 			// Example: ret[1] "3" gives enTime and enSolar both true; "2" gives enTime
		 			// false and enSolar true.
		 			final boolean enSolar = (Integer.valueOf(ret[1])&2)==2;
		 			
		 			CamereService.dbv.open();
					CamereService.cm.updateTimeSmart(USBCombiManager.active_imp, enTime, fuse, enSolar);
					CamereService.dbv.close();
					// Copied into a final so the UI runnable can read it.
					final int fuses=fuse;
					runOnUiThread(new Runnable()
					{
						public void run() {
							((CheckBox)findViewById(R.id.CheckBox01)).setChecked(enTime);
							((CheckBox)findViewById(R.id.CheckBox02)).setChecked(enSolar);
							((Spinner) findViewById(R.id.spinner2)).setSelection(fuses);
							waitGst(false);
						}});
		 			
				}
		 		else
		 			if(ret!=null && ret.length>0 && ret[0].toString().toLowerCase().equals("accesserror"))
		 			{
		 				runOnUiThread(new Runnable()
						{
							public void run() {
								waitGst(false);
								showErr(getString(R.string.uspwderrSmart));
							}});
		 			}
   		 		else
		 			{
		 				runOnUiThread(new Runnable()
						{
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}});
					
		 			}
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				runOnUiThread(new Runnable()
				{
					public void run() {
						waitGst(false);
						showErr(getString(R.string.noSmartFound));
					}});
			}
			
			}}).start();
	}
	
	/**
	 * Handles only messages with what 0 whose object is a READ-type USBAccessoryManagerMessage;
	 * the first byte of commandPacket selects the packet kind. msg.arg1 is read but not used.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {

			int unused = msg.arg1;
			
			if (msg.what == 0)
			{
			switch (((USBAccessoryManagerMessage) msg.obj).type)
			{
			case READ:
				// Packets arriving after the accessory disconnects are dropped.
				if(!accessoryManager.isConnected())
   		  			return;
				
				byte[] buffer = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
		  		if((buffer[0] & 0xFF) == 0xE)
		  		{
		  			// A positive AvvisoChime shows the chime dialog once. When it returns to zero,
		  			// an open chime dialog is dismissed.
		  			if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
		  			{
		  				
		  				int tmp = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
		  				DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
		  				// ZonaChime is one-based, and 0 means no zone: then ZoneSW stays 0 and the
		  				// label lookup is skipped. Example: ZonaChime 3 reads datiZone[2].ZoneSW
		  				// and LabelZone[2].
		  				int ZoneSW = tmp>0 ? datiZone[tmp-1].ZoneSW : tmp;
		  				String desc = "";
		  				
		  				if(tmp>0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[tmp-1].length()>0)
							desc = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[tmp-1].trim();
		  				
		  				// Without a zone label the text falls back to the lblZona string plus the
		  				// zone's ZoneSW number.
		  				if(desc.length()==0)
		  					desc = getString(R.string.lblZona) +" "+ Integer.toString(ZoneSW);
		  				
		  				if(chimeBool){
		  					
		  					
		  					chimeBool=false;
		  					AlertDialog.Builder builder = new AlertDialog.Builder(setTimeInternetlSmartActivity.this);
		  					builder.setTitle(getString(R.string.ChimeF));
		  					builder.setMessage(getString(R.string.Allarme)+" "+desc+"!");
		  					builder.setCancelable(true);
		  					chimeDialog = builder.create();
		  					chimeDialog.show();
		  				}
		  			}
		  			else
		  			{
		  				if(!chimeBool)
		  				{
		  					chimeBool=true;
		  					chimeDialog.dismiss();
		  				}
		  			}
		  		}
		  		else
		  		if((buffer[0] & 0xFF) == 0x7)
		  		{
		  			// progress of the data download from the panel; zero means done
		  			int leftTime = buffer[1] & 0xFF;

		  			// A nonzero buffer[1] updates the progress dialog, with buffer[2] as the
		  			// current position and buffer[3] as the total. Example: packet 7,5,10,40 sets
		  			// the bar max to 40 and progress to 10, and shows "10" and "/40".
		  			if(leftTime>0)
		  			{
		  			  int stato = buffer[1] & 0xFF;
			  		  int posPartizioneF = buffer[2] & 0xFF;
			  		  int nP = buffer[3] & 0xFF;
			  		  
		  			  progressDialog.setTitle(getString(R.string.update));
		  			  ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
		  			  pb.setMax(nP);
		  			  pb.setProgress(posPartizioneF);
		  			  ActivityEx.DialogAttesaDatiCentr(setTimeInternetlSmartActivity.this,progressDialog, stato);
		  			  TextView txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
		  			  txt.setText(Integer.toString(posPartizioneF));
		  			  String st = "/" + Integer.toString(nP);
		  			  txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
		  			  txt.setText(st);
		  			  progressDialog.show();
		  			}
		  			else
					 {
		  				 // A zero counter ends the download: the dialog closes, MainActivity opens
		  				 // and this screen finishes.
		  				 progressDialog.dismiss();
		  				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		  				startActivity(intent);
		  				finish();
					 }
		  				
		  		}
		  		else
		  		if((buffer[0] & 0xFF) == 0x50)
		  		{
		  			// The whole packet goes to ActivityEx.DialogAttesaReadDatiCentr, which updates
		  			// the same progress dialog.
		  			ActivityEx.DialogAttesaReadDatiCentr(setTimeInternetlSmartActivity.this,buffer,progressDialog);
		  		}
		  		
				break;
				
			default:
				break;
			}
			}
		}
	};
	/**
	 * Uses the dialog_attesa_dati_centrale layout, whose progress bar and text views the handler
	 * looks up by id.
	 */
	Dialog progressDialog;  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.set_time_smart); 
		
		
		// Created before the installation check and before leggi can run, because waitGst uses it.
		progressDialog2 = new ProgressDialog(this);
		
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(this);
		
		btnRead = (Button) findViewById(R.id.SetZone_btnLeggi);
		btnRead.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {
			leggi();
		}});
		
		btnPrg = (Button) findViewById(R.id.SetZone_btnSalva);
		btnPrg.setOnClickListener(new Button.OnClickListener() { public void onClick(View v) {			
            programma();
		}});
		
		// Without an active installation the selection screen opens and this one finishes; the
		// return keeps later code from using index -1.
		if(USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
	    	Intent intent = new Intent(this,selezionaImpiantoActivity.class);
	    	startActivity(intent);
	    	finish();
	    	return;
		}

		progress = new ProgressDialog(this);	
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		
	

		// The dependent controls start disabled. The CheckBox01 listener below toggles them, and
		// because it is registered before the stored values are applied, setChecked(true) there
		// enables them too.
		findViewById(R.id.setFuseInternettext).setEnabled(false);
		findViewById(R.id.spinner2).setEnabled(false);
		findViewById(R.id.enameTimeSolartext).setEnabled(false);
		findViewById(R.id.CheckBox02).setEnabled(false);
		 ((CheckBox)findViewById(R.id.CheckBox01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
					{
						findViewById(R.id.setFuseInternettext).setEnabled(true);
						findViewById(R.id.spinner2).setEnabled(true);
						findViewById(R.id.enameTimeSolartext).setEnabled(true);
						findViewById(R.id.CheckBox02).setEnabled(true);
					}
					else 
					{
						findViewById(R.id.setFuseInternettext).setEnabled(false);
						findViewById(R.id.spinner2).setEnabled(false);
						findViewById(R.id.enameTimeSolartext).setEnabled(false);
						findViewById(R.id.CheckBox02).setEnabled(false);
					}
					
				}
			});
		 
		 // The database stays open across both cursor reads and is closed afterwards.
		 CamereService.dbv.open();  
	        Cursor cu = CamereService.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
	        if(cu.moveToFirst())
	        {
	        		myip=cu.getString(4);
	        		myhttps=cu.getString(6);
	        }
		 
			cu.close();
		 
		 cu = CamereService.cm.GetTimeSmartwebVideo(USBCombiManager.active_imp);
			// Stays -1 when no time row exists, which later triggers a read from the device.
			int fuse=-1;
			if(cu.moveToFirst())
	        {
				fuse=cu.getInt(2);
				// The stored values are applied to the controls whenever an index is stored
				// (-1 means nothing stored yet).
				if(fuse>-1)
				{
					((CheckBox)findViewById(R.id.CheckBox01)).setChecked(cu.getInt(1)==1?true:false);
					((CheckBox)findViewById(R.id.CheckBox02)).setChecked(cu.getInt(3)==1?true:false);
					((Spinner) findViewById(R.id.spinner2)).setSelection(fuse);
				}
	        }
			
			cu.close();
			
			
			CamereService.dbv.close();
			
			// nothing stored yet: read the settings from the device
			if(fuse==-1)
				leggi();
			
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its view inflation hooks apply to this screen.
		super.attachBaseContext( ViewPumpContextWrapper.wrap( newBase));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The same check as in onCreate is repeated on every resume, so the handler is never
		// attached for index -1.
		if(USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
	    	Intent intent = new Intent(this,selezionaImpiantoActivity.class);
	    	startActivity(intent);
	    	finish();
	    	return;
		}
		// USB packets reach this screen's handler only between resume and pause; onPause detaches
		// it.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Skips the detach when no installation is active, avoiding getInstance(-1).
		if(USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		
	}
	
	
}
