/*
 * Lets the user set how the video devices of the active installation are reached, and keeps that
 * setting in step with the local database and the shared CamereService. onCreate loads the stored
 * address, port and mode. It wires the spinner and buttons, then calls updateUI, which shows the
 * field groups for the current mode and saves the mode again each time it runs. While the screen
 * is resumed, the handler is attached to the installation's USB manager and receives accessory
 * packets: progress of a data read, which on completion jumps to MainActivity, and chime alarms
 * shown in a dialog. onPause detaches it.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.util.MyDatabase;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.apache.commons.lang3.ArrayUtils;

public class impostazioniTelecamereActivity extends Activity {

	private EditText ipRecordia;
	private EditText ipDNS;
	private EditText ipRecordiaLoc;
	private TextView textipRecordiaLoc;
	private EditText userRec;
	private EditText pwdRec;
	private TextView usRec;
	private TextView pwRec;
	/**
	 * Credentials start empty so the isEmpty checks in updateUI and on save still work when no
	 * credentials row is found.
	 */
	private String usp = "";
	private String pwd = "";
	private String iprloc;
	private EditText portRecordia;
	Spinner spinner;
	private String ipr;
	private String portr;
	private Button   salva;
	private Button   prgD;
	/**
	 * Mode index handled in updateUI as 0 to 4; with TipoCentrale 48 the spinner has two entries,
	 * position 1 mapping to mode 4 and any other position to mode 0.
	 */
	private int modalita;
	LinearLayout progRecordia;
	LinearLayout progCams;
	LinearLayout progCams2;

	/**
	 * True while no chime alert is on screen; set to false when one is shown so repeated chime
	 * packets do not stack more dialogs.
	 */
	private boolean chimeBool = true;
	Dialog chimeDialog;
	
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with ViewPump so views inflated by this activity pass through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}
	
	@Override
	public void onBackPressed() {

		// Opens the configuration screen before super finishes this activity.
		startActivity(new Intent(this, ConfiguraActivity.class));
		super.onBackPressed();

	}

	ProgressDialog progress;

	private DatiManager accessoryManager;
	Dialog progressDialog;
	ProgressDialog progressDialog2;
	/**
	 * Receives the messages posted by the installation's manager once attached in onResume; only
	 * what == 0 carries a USBAccessoryManagerMessage, other codes fall through.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int arg1 = msg.arg1;

			switch (msg.what) {
				// ----- messaggio dall'accessorio ------------------------------------------
				case 0: {
			
					switch (((USBAccessoryManagerMessage)msg.obj).type) {
					case READ: {
	
						// ----- check connessione ------------------------------------------
	
						if(!accessoryManager.isConnected())	 {
							return;
						}
	
						byte [] buffer = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
		
						// The first byte, read unsigned, is the command code.
						switch (buffer[0] & 0xff) {
						// ----- inizio - fine leggiDatiCentrale() ------------------------------------------------
						case 7:
	
							// A nonzero second byte is the phase of a read in progress, and zero
							// marks its end. Example: packet 7,2,5,20 sets the bar max to 20 and
							// progress to 5, and shows "5" and "/20" for phase 2.
							if ((buffer[1] & 0xff) > 0) {
		
							//updateProgressDialog
								int fase = buffer[1] & 0xff;
								String test = "";
		
								int progr = buffer[2] & 0xff;
								int tot = buffer[3] & 0xff;
		
								progressDialog.setTitle(getString(R.string.update));
								ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
		
								pb.setMax(tot);
								pb.setProgress(progr);
								ActivityEx.DialogAttesaDatiCentr(impostazioniTelecamereActivity.this,progressDialog, fase);
		
								((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(progr));
								test = "/" +  Integer.toString(tot);
								((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(test);
		
								progressDialog.show();
							}
							else {
								// When the read has finished, the dialog is closed and the app
								// returns to MainActivity, finishing this screen.
								progressDialog.dismiss();
									
								Intent intent = new Intent(getApplicationContext(),MainActivity.class);
								startActivity(intent);
								finish();
							}
		
							break;
				
						// ----- lettura dati Centrale -------------------------------------------------------------------------
						case 80: {
		
							// Packet 80 is handed whole to ActivityEx together with the same wait
							// dialog.
							ActivityEx.DialogAttesaReadDatiCentr(impostazioniTelecamereActivity.this,buffer,progressDialog);
							break;
						}
		
						// ----- avviso chime ---------------------------------
						case 14: {
								if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
									int zonaC = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
		
									DatiZone datiZ[] = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
									// ZonaChime counts from 1, and 0 means no zone: zone 3 reads
									// datiZone[2].ZoneSW, while 0 stays 0.
									int zonaSWC = (zonaC > 0) ? datiZ[zonaC-1].ZoneSW : zonaC;
		
									String descr = "";
									if ((zonaC) > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaC-1].length() > 0)
										descr = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaC-1].trim();
		
									// Without a stored label, the text falls back to the zone
									// label resource plus the switch number.
									if (descr.length() == 0)
										descr = getString(R.string.lblZona) + " "
												+ Integer.toString(zonaSWC);
		
									if(chimeBool) {
										chimeBool = false;
										AlertDialog.Builder builder = new AlertDialog.Builder(impostazioniTelecamereActivity.this);
										builder.setTitle(getString(R.string.ChimeF));
										builder.setMessage(getString(R.string.Allarme) + " "
												+ descr + "!");
										builder.setCancelable(true);
										chimeDialog = builder.create();
										chimeDialog.show();
									}
								}
								else {
									// When the alarm clears, the dialog is dismissed only if an
									// alert was shown.
									if(!chimeBool) {
										chimeBool = true;
										chimeDialog.dismiss();
									}
								}
		
								break;
						}
		
						}
		
						break;
					}
					default:
						break;
				}
					
			}
			break;
		}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_impostazioni_cam);

		// Built once here with the wait layout; the handler reuses this dialog for packets 7 and
		// 80.
		progressDialog = new Dialog(impostazioniTelecamereActivity.this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(impostazioniTelecamereActivity.this);
		progRecordia = (LinearLayout)findViewById(R.id.progRecordia);
		progCams  = (LinearLayout)findViewById(R.id.progCams);
		progCams2 = (LinearLayout)findViewById(R.id.progCams2);
		ipRecordia = (EditText)findViewById(R.id.EditTextipRecordia);
		ipRecordiaLoc= (EditText)findViewById(R.id.EditTextipRecordiaLoc);
		textipRecordiaLoc= (TextView)findViewById(R.id.TextipRecordiaLoc);

		ipDNS = (EditText)findViewById(R.id.EditTextipCam);

		portRecordia = (EditText)findViewById(R.id.EditTextportRecordia);
		userRec = (EditText)findViewById(R.id.editTextportRecordia4);
		pwdRec = (EditText)findViewById(R.id.editTextportRecordia5);
		usRec = (TextView)findViewById(R.id.textView13);
		pwRec = (TextView)findViewById(R.id.textView14);

		prgD = (Button)findViewById(R.id.button7);
		spinner = (Spinner)findViewById(R.id.spinnerVideoDispositivo);
		// For TipoCentrale 48, indexes 3, 2 and 1 are removed in descending order so each index
		// still points at the intended item; a five-entry array a,b,c,d,e becomes a,e.
		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 48) {
			Resources res = getResources();
			String[] videoDisp = res.getStringArray(R.array.VideoDisp);
			String[] newVideo = ArrayUtils.remove(videoDisp,3);
			newVideo = ArrayUtils.remove(newVideo,2);
			newVideo = ArrayUtils.remove(newVideo,1);
			videoDisp = newVideo;

			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, videoDisp);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		// With no installation selected, the user is sent to the selection screen and onCreate
		// stops here.
		if(USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		
		progress = new ProgressDialog(impostazioniTelecamereActivity.this);
	

		// Passes the current DNS field text as the "dns" extra to SetCameraActivity, then closes
		// this screen.
		progCams2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipr = ipDNS.getText().toString();

				Intent intent = new Intent(v.getContext(), SetCameraActivity.class);
				intent.putExtra("dns", ipr);
				v.getContext().startActivity(intent);
				finish();
			}
		});

		MyDatabase dbv = new MyDatabase(this);
		dbv.open();
		// Columns 6, 13 and 14 of the installation's row give address, port and mode; if no row
		// exists, ipr and portr stay null and modalita stays 0.
		Cursor cm = dbv.getImpTecn(USBCombiManager.active_imp);
		
		
		if (cm.moveToFirst()) {
			ipr = cm.getString(6);
			portr = cm.getString(13);
			modalita = cm.getInt(14);
		
		}
		
		cm.close();
		dbv.close();
		// Modes 1 and 2 also read the user and password (columns 8 and 9) from the service
		// database and the local address from recordiaOption2, keyed by installation.
		if((modalita == 1 || modalita == 2)) {
			CamereService service = CamereService.MiaIstanza;
			CamereService.dbv.open();
			Cursor cmm = CamereService.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);


			if (cmm.moveToFirst()) {
				usp = cmm.getString(8);
				pwd = cmm.getString(9);
			}

			cmm.close();
			CamereService.dbv.close();
			iprloc =  CamereService.recordiaOption2.get(USBCombiManager.active_imp).getIpLoc();
			ipRecordiaLoc.setText(iprloc);

		}
		// updateUI runs before the listener is set, so this first pass already saves the loaded
		// values and reloads the service.
		updateUI();	        
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {
				// updateUI runs only when the mode really changes, so a selection event matching
				// the current mode, such as the one caused by setSelection in updateUI, does not
				// save again.
				if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 48) {
					if (pos == 1) {
						if (modalita != 4) {
							modalita = 4;
							updateUI();
						}

					} else {
						if (modalita != 0) {
							modalita = 0;
							updateUI();
						}
					}
				}
				else
				{
					if (modalita != pos) {
						modalita = pos;
						updateUI();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		salva = (Button)findViewById(R.id.button4);
		prgD = (Button)findViewById(R.id.button7);

		prgD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), impostazioniDeviceSmart.class);
				startActivity(intent);
				finish();

			}
		});

		salva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The fields read depend on the mode: 1 and 2 take address, port and credentials;
				// 3 takes address and port; 4 takes the DNS field with port "0"; mode 0 keeps the
				// loaded values.
				if(modalita == 1 || modalita == 2) {
					ipr = ipRecordia.getText().toString();
					portr = portRecordia.getText().toString();
					usp = userRec.getText().toString();
					pwd = pwdRec.getText().toString();

				}
				if(modalita == 3) {
					ipr = ipRecordia.getText().toString();
					portr = portRecordia.getText().toString();
				}
				if(modalita == 4) {
					ipr = ipDNS.getText().toString();
					portr = "0";
				}
				MyDatabase dbv = new MyDatabase(v.getContext());
				dbv.open();      
				dbv.updateImpRecordia(USBCombiManager.active_imp, ipr, portr, modalita);

			
				dbv.close();   
				// The cached mode in the installation settings is updated so code reading
				// mImpostazioni sees the new mode.
				USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam = modalita;
				if((modalita == 1 || modalita == 2)) {

					CamereService service = CamereService.MiaIstanza;
					CamereService.dbv.open();
					CamereService.cm.insertNetSmartwebVideoUsPWD(USBCombiManager.active_imp,modalita,usp,pwd);
					CamereService.dbv.close();
					// The programming button is enabled once both credentials are non-empty;
					// nothing here disables it again.
					if(!usp.isEmpty() && !pwd.isEmpty()){
						prgD.setEnabled(true);

					}
					iprloc = ipRecordiaLoc.getText().toString();
					CamereService.recordiaOption2.get(USBCombiManager.active_imp).setIpLoc(iprloc);
				}
				CamereService mm = CamereService.MiaIstanza;
				// The service reloads this installation's data after the save.
				mm.CaricaTutti(USBCombiManager.active_imp);

			}
		});


		// The address fills both the address and DNS fields, since both modes store it in the same
		// ipr value.
		portRecordia.setText(portr);
		ipRecordia.setText(ipr);
		ipDNS.setText(ipr);

		// Kept so the handler can check the connection before reading packets.
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();




	}	
	
	@Override
	public void onResume() {
		super.onResume();

		
		// ----- chiudi se nessun impianto selezionato------------------------------------------------
		if(USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		
		// Packets reach this screen only between this attach and the detach in onPause.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
			
	}
	@Override
	public void onPause() {
		super.onPause();
		if(USBCombiManager.active_imp != -1) {
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		}
	}
	/**
	 * Each call first hides the optional credential fields and button, then shows the groups for
	 * the current mode. It syncs the spinner and text fields, writes address, port and mode to the
	 * database, and reloads the service.
	 */
	private  void updateUI(){
		usRec.setVisibility(View.GONE);
 		pwRec.setVisibility(View.GONE);
 		userRec.setVisibility(View.GONE);
 		pwdRec.setVisibility(View.GONE);
 		prgD.setVisibility(View.GONE);

		TextView tv = ((TextView) findViewById(R.id.TextportRecordia));
		String str = tv.getText().toString();
		// Any " HTTPS:" suffix is first turned back into ":" so repeated calls in modes 1 and 2 do
		// not add it twice; for example "Port:" becomes "Port HTTPS:" and then back again.
		str = str.replace(" HTTPS:",":");

		tv.setText(str);




		// The spinner position follows the mode, using the same two-entry mapping for TipoCentrale
		// 48 as the listener.
		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale == 48) {
			if (modalita == 4) {
				spinner.setSelection(1);
			} else {
				spinner.setSelection(0);
			}
		}
		else {
			spinner.setSelection(modalita);
		}
		ipRecordia.setText(ipr);
		ipDNS.setText(ipr);
		portRecordia.setText(portr);

		if(modalita == 0) {
			progRecordia.setVisibility(View.GONE);
			progCams.setVisibility(View.GONE);
		}
		// Modes 1 and 2 initialise email, DDNS and time settings in the service database between
		// its open and close.
		if(modalita == 1 || modalita == 2) {
			CamereService service = CamereService.MiaIstanza;
			CamereService.dbv.open();
			CamereService.cm.InitEmailSmart(USBCombiManager.active_imp);
			CamereService.cm.InitEmailBit(USBCombiManager.active_imp);
			CamereService.cm.InitDDNSSmart(USBCombiManager.active_imp);
			CamereService.cm.InitTimeSmart(USBCombiManager.active_imp);
			CamereService.dbv.close();


			 tv = ((TextView) findViewById(R.id.TextportRecordia));
			 str = tv.getText().toString();
			 str = str.replace(":"," HTTPS:");

			tv.setText(str);


			progRecordia.setVisibility(View.VISIBLE);
			ipRecordiaLoc.setVisibility(View.VISIBLE);
			textipRecordiaLoc.setVisibility(View.VISIBLE);
			progCams.setVisibility(View.GONE);

			userRec.setVisibility(View.VISIBLE);
			pwdRec.setVisibility(View.VISIBLE);
			usRec.setVisibility(View.VISIBLE);
			pwRec.setVisibility(View.VISIBLE);
			prgD.setVisibility(View.VISIBLE);

			if(!usp.isEmpty() && !pwd.isEmpty()){
				prgD.setEnabled(true);

			}

			userRec.setText(usp);
			pwdRec.setText(pwd);
			ipRecordiaLoc.setText(iprloc);

		}
		if(modalita == 3) {
			progRecordia.setVisibility(View.VISIBLE);
			
				progCams.setVisibility(View.GONE);
			ipRecordiaLoc.setVisibility(View.GONE);
			textipRecordiaLoc.setVisibility(View.GONE);
		}
		if(modalita == 4) {
			// In mode 4 the recordia state is set to -1 if this installation has an entry, and the
			// camera list is initialised.
			if (CamereService.recordiaOption.containsKey(USBCombiManager.active_imp))
				CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia = -1;
			progRecordia.setVisibility(View.GONE);

			progCams.setVisibility(View.VISIBLE);
			CamereService service = CamereService.MiaIstanza;
			CamereService.dbv.open();

			CamereService.cm.InitCams(USBCombiManager.active_imp);
			CamereService.dbv.close();
		}	        

		// Saving here means each mode change from the spinner is stored at once, without pressing
		// save.
		MyDatabase dbv = new MyDatabase(this);
		dbv.open();
		dbv.updateImpRecordia(USBCombiManager.active_imp, ipr, portr, modalita);

		dbv.close();   
		USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam = modalita;
		CamereService mm = CamereService.MiaIstanza;
		mm.CaricaTutti(USBCombiManager.active_imp);

	}

}
