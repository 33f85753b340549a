/*
 * Reads and writes the DDNS settings of the active system's device and keeps a local copy in the
 * database. onCreate loads the device's network address (myip, myhttps) and any stored settings
 * through CamereService.MiaIstanza.cm, opening dbv before the queries and closing it after. If no
 * stored row exists, it calls leggi to fetch the settings from the device. leggi and programma run
 * the blocking device call through the CamereService.recordiaOption2 entry on a worker thread.
 * They show progressDialog2 through waitGst beforehand and come back with runOnUiThread to hide it
 * and report errors. Between onResume and onPause, a handler attached to the active
 * USBCombiManager instance handles its progress, chime and case-80 messages. Both onCreate and
 * onResume send the user to selezionaImpiantoActivity when no system is active.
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

public class setDDNSSmartActivity extends Activity {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}
	AlertDialog dialog114;
	/**
	 * Shows a message with an empty title and one OK button. The dialog is stored in dialog114 so
	 * the button's listener can dismiss it.
	 */
	public void showErr(String errore){
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setCancelable(false);
		dlgAlert.setTitle("");
		dlgAlert.setMessage(errore);
		dlgAlert.setNeutralButton(getString(R.string.okButtonText),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog114.dismiss();
					}
				});
		dialog114 = dlgAlert.create();
		dialog114.show();
		Button b = dialog114.getButton(DialogInterface.BUTTON_NEUTRAL);
		b.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
	}

	private DatiManager accessoryManager;
	private Button btnRead, btnPrg;
	 Dialog chimeDialog;
	 ProgressDialog progressDialog2;

	@Override
	public void onBackPressed() {
		// Back is ignored while progressDialog2 is showing, so a running read or write cannot be
		// left mid-way.
		if(progressDialog2!=null&&progressDialog2.isShowing())
		{

		}
		else
		{
			Intent mainIntent = new Intent(this, impostazioniDeviceSmart.class);
			startActivity(mainIntent);
			super.onBackPressed();
		}
	}
	/**
	 * True while no chime dialog is up. It keeps the handler from stacking a new chime dialog for
	 * every repeated chime message.
	 */
	private boolean chimeBool = true;

	ProgressDialog progress;
	private String mac = "";
	private String us = "";
	private String pw = "";
	/**
	 * Filled in onCreate from columns 4 and 6 of the network query and passed to both device
	 * calls. Both stay "" when no row is found.
	 */
	String myip = "";
	String myhttps = "";
	 Dialog progressDialog;
	 /**
	  * Requires progressDialog2, which onCreate creates, and must run on the UI thread.
	  */
	 public void waitGst(boolean b)
	{
		if(b)
		{
			progressDialog2.setTitle("");
			progressDialog2.setMessage(this.getString(R.string.PleaseWait2)+"...");
			progressDialog2.setCancelable(false);
			progressDialog2.show();
		}
		else
		{
			progressDialog2.dismiss();
		}
	}

	private void programma()
	{
		waitGst(true);
		// The fields are read on the UI thread before the worker starts, since views must not be
		// touched from another thread. These locals shadow the us and pw fields.
		final String us=((EditText) findViewById(R.id.smtpuser)).getText().toString();
		final String pw = ((EditText) findViewById(R.id.smtppass)).getText().toString();
		final String host = ((EditText) findViewById(R.id.emailMit)).getText().toString();
		// The spinner position itself is sent and stored as the type; leggi and onCreate restore
		// it with setSelection.
		final int type=((Spinner) findViewById(R.id.spinner2)).getSelectedItemPosition();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Blocking call on the worker thread. Code 2 saves the entered values and
					// shows nothing, code 3 shows uspwderrSmart, code 1 shows errorSmartWebV, and
					// any other code or an exception shows noSmartFound.
					final int int1=CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaSetDDNS(myip,myhttps,type,us,pw,host);
					if(int1==3)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
								showErr(getString(R.string.uspwderrSmart));
							}
						});
					}
					else if(int1==2)
					{
						// Only the success code stores the entered values locally, with the
						// database opened and closed around the single update.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.updateDDNSSmart(USBCombiManager.active_imp, type, us, pw, host);
						CamereService.MiaIstanza.dbv.close();
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
							}
						});

					}
					else if(int1==1)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
								showErr(getString(R.string.errorSmartWebV));
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();

					runOnUiThread(new Runnable() {
						public void run()
						{
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
				}


			}
		});
		t.start();
	}

	private void leggi()
	{

		waitGst(true);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Five or more entries are needed. Entries 1 to 3 fill the user, password and
					// emailMit fields, and entry 4 is parsed as the spinner position. A
					// non-numeric entry 4 throws, which lands in the catch and shows noSmartFound.
					final String[] v = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaGetDDNS(myip,myhttps);
					if(v!=null&&v.length>=5) {
						final int type =Integer.valueOf(v[4]);
						final String us = v[1];
						final String pw = v[2];
						final String host = v[3];
						// The stored copy is updated before the fields, so the database matches
						// what the fields are about to show.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.updateDDNSSmart(USBCombiManager.active_imp, type, us, pw, host);
						CamereService.MiaIstanza.dbv.close();
						runOnUiThread(new Runnable() {
							public void run() {
								((EditText) findViewById(R.id.smtpuser)).setText(us);
								((EditText) findViewById(R.id.smtppass)).setText(pw);
								((EditText) findViewById(R.id.emailMit)).setText(host);
								((Spinner) findViewById(R.id.spinner2)).setSelection(type);
								waitGst(false);
							}
						});
					}
					else if(v!=null&&v.length>0&&v[0].toString().toLowerCase().equals("accesserror"))
					{
						// Reached when fewer than five entries come back and the first one equals
						// "accesserror", ignoring case.
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
								showErr(getString(R.string.uspwderrSmart));
							}
						});

					}
					else
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run()
						{
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
				}
			}
		});
		t.start();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ddns_smart);
		// Created before the buttons are wired, because both button actions call waitGst straight
		// away.
		progressDialog2 = new ProgressDialog(this);
		// Dialog with its own layout, used by the handler's case 7 and case 80 to show progress.
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale); //Assign dialog layout
		progressDialog.setTitle(getString(R.string.update));

		chimeDialog = new Dialog(setDDNSSmartActivity.this);

		btnRead = (Button) findViewById(R.id.SetZone_btnLeggi);
		btnRead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leggi();
			}
		});
		btnPrg = (Button) findViewById(R.id.SetZone_btnSalva);
		btnPrg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				programma();
			}
		});
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp=false;
			Intent prf = new Intent(setDDNSSmartActivity.this, selezionaImpiantoActivity.class);
			startActivity(prf);
			setDDNSSmartActivity.this.finish();
			return;
		}
		progress = new ProgressDialog(this);
		// The handler checks this manager's isConnected() before reading any packet.
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		CamereService.MiaIstanza.dbv.open();
		String addr=null;
		Cursor c = CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
		if (c.moveToFirst()){
			// The code relies on the query's column order; these column indices are not checked.
			myip = c.getString(4);
			myhttps=c.getString(6);
		}
		c.close();
		c = CamereService.MiaIstanza.cm.GetDDNSSmartwebVideo(USBCombiManager.active_imp);
		if (c.moveToFirst()){
			// Column 3 also fills emailMit. addr stays null only when no stored row exists, which
			// is what triggers the device read below.
			addr = c.getString(3);
			((EditText) findViewById(R.id.smtpuser)).setText(c.getString(1));
			((EditText) findViewById(R.id.smtppass)).setText(c.getString(2));
			((EditText) findViewById(R.id.emailMit)).setText(c.getString(3));
			((Spinner) findViewById(R.id.spinner2)).setSelection(c.getInt(4));
		}
		c.close();
		CamereService.MiaIstanza.dbv.close();
		// no stored DDNS settings: read them from the device
		if(addr==null)
		{
			leggi();
		}
	}

 	public void onResume() {
		super.onResume();
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp=false;
			Intent prf = new Intent(setDDNSSmartActivity.this, selezionaImpiantoActivity.class);
			startActivity(prf);
			setDDNSSmartActivity.this.finish();
			return;
		}

		// Paired with detach in onPause, so the handler only receives messages while this screen
		// is in the foreground.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final int id = msg.arg1;
			
			// Only what == 0 carries a USBAccessoryManagerMessage; every other value is ignored.
			switch (msg.what) {
			case 0: {
				USBAccessoryManagerMessage mex = (USBAccessoryManagerMessage) msg.obj;
				switch (mex.type) {
				case READ:

					if (!accessoryManager.isConnected())
						break;
					byte[] readBuffer = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// The first byte, masked to 0 to 255, selects the packet kind.
					switch (readBuffer[0] & 255) {

						// progress of the data update
						case 7:
							// A non-zero byte 1 means an update is running. Bytes 2 and 3 give the
							// current step and the total, so macro 3 with tot 10 sets the bar to 3
							// of 10 and shows "3" and "/10". A zero byte 1 closes the dialog and
							// returns to MainActivity.
							if ((readBuffer[1] & 255) > 0) {
								int micro = readBuffer[1] & 255;
								int macro = readBuffer[2] & 255;
								int tot = readBuffer[3] & 255;

								progressDialog.setTitle(getString(R.string.update));
								ProgressBar pg1 = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
								pg1.setMax(tot);
								pg1.setProgress(macro);
								ActivityEx.DialogAttesaDatiCentr(setDDNSSmartActivity.this,progressDialog,micro);
								TextView txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
								txt.setText(Integer.toString(macro));
								String pres = "/"+ Integer.toString(tot);
								txt = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
								txt.setText(pres);
								progressDialog.show();
							} else {
								progressDialog.dismiss();
								Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
								startActivity(mainIntent);
								setDDNSSmartActivity.this.finish();
							}
							break;

						// chime notification
						case 14:
							if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
								int zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
								DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
								// Zones are numbered from 1 and index the arrays at zona - 1. For
								// zone 0 the number shown is 0 and no label lookup is made.
								int zoneSw = zona > 0 ? datiZone[zona - 1].ZoneSW : zona;
								String label;
								if (zona > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona - 1].length() > 0) {
									label = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona - 1].trim();
								} else {
									label = "";
								}
								// The label is checked again after trim() because a label made
								// only of spaces passes the first length check. For zona 2 with
								// ZoneSW 5 and a blank label, the result is "<lblZona> 5".
								if (label.length() == 0) {
									label = getString(R.string.lblZona) + " " + Integer.toString(zoneSw);
								}
								if (chimeBool) {
									chimeBool = false;
									AlertDialog.Builder dlgChime = new AlertDialog.Builder(setDDNSSmartActivity.this);
									dlgChime.setTitle(getString(R.string.ChimeF));
									dlgChime.setMessage(getString(R.string.Allarme) + " " + label + "!");
									dlgChime.setCancelable(true);
									chimeDialog = dlgChime.create();
									chimeDialog.show();
								}
							} else if (!chimeBool) {
								chimeBool = true;
								chimeDialog.dismiss();
							}
							break;

						case 80:
							// The whole packet and progressDialog are handed to ActivityEx, which
							// does the display work.
							ActivityEx.DialogAttesaReadDatiCentr(setDDNSSmartActivity.this, readBuffer, progressDialog);
							break;

						default:
							break;
					}
					break;
				default:
					break;
				}
				return;
			}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Detaches only when a system is active, since getInstance needs a valid id.
		if (USBCombiManager.active_imp != -1) {
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		}
		return;
	}
	
}
