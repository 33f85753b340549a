/*
 * Screen that reads and writes the network settings of the device picked by
 * USBCombiManager.active_imp, through that entry of CamereService.recordiaOption2. onCreate loads
 * the stored login (mac, us, pw) and settings from the local database, and starts a device read if
 * none are stored. leggi and programma each run the network call on a worker thread, keep
 * progressDialog2 up through waitGst, and post results back with runOnUiThread. Accepted results
 * are also saved with updateIpSmartwebVideo, bracketed by dbv.open/close. A Handler attached in
 * onResume and detached in onPause reacts to USB accessory packets with a progress dialog, a chime
 * alert and navigation.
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
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class setNetSmartActivity extends Activity {
	private Button btnRead      = null;
	private Button btnPrg       = null;

	private quarara.app.combipad.DatiManager accessoryManager;
	ProgressDialog progress;
	Dialog progressDialog=null;
	Dialog chimeDialog=null;
	ProgressDialog progressDialog2=null;
	/**
	 * True while no chime alert is showing; handler case 14 flips it so the alert opens once and
	 * is dismissed only when the condition clears.
	 */
	private boolean chimeBool=true;

	/**
	 * Login values loaded from the database row in onCreate and passed to every getIp/setIp call;
	 * they stay empty strings when no row exists.
	 */
	private String mac="";
	private String us="";
	private String pw="";
	/**
	 * Not editable on screen: set from database columns 14/15 or from read indices 11/12, and sent
	 * back unchanged by programma.
	 */
	String ipc="";
	String portc="";

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context with ViewPump so view inflation passes through its interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	AlertDialog dialog114;
	/**
	 * Non-cancelable message box; the field keeps the latest dialog so the button listener can
	 * dismiss it, and a second call before dismissal overwrites the reference.
	 */
	public void showErr(String msg)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage(msg);
		builder.setNeutralButton(getString(R.string.okButtonText),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dialog114.dismiss();
					}
				});

		dialog114 = builder.create();
		dialog114.show();
		// The button is fetched after show(), once the dialog has created its views, to set the
		// text size.
		Button b1 = dialog114.getButton(AlertDialog.BUTTON_NEUTRAL);
		b1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

	}

	@Override
	public void onBackPressed() {

		// Back is ignored while the wait dialog is up, so the screen cannot close during a pending
		// read or write; otherwise it opens impostazioniDeviceSmart and then finishes.
		if(progressDialog2!=null && progressDialog2.isShowing()) return;
		Intent intent = new Intent(this, impostazioniDeviceSmart.class);
		this.startActivity(intent);
		super.onBackPressed();
	}

	/**
	 * Depends on progressDialog2 having been created in onCreate; the dialog is non-cancelable so
	 * only the worker's result can close it.
	 */
	public void waitGst(boolean v)
	{
		if(v) {
			progressDialog2.setTitle("");
			progressDialog2.setMessage(getString(R.string.PleaseWait2)+"...");
			progressDialog2.setCancelable(false);
			progressDialog2.show();

		}else
			progressDialog2.dismiss();

	}

	private void programma() //write to smartweb
	{
		waitGst(true);

		// Fields are read on the UI thread into finals because the worker thread must not touch
		// views.
		final String ip=((EditText)this.findViewById(R.id.ImpCamIp_EDIT)).getText().toString();
		final String netmask=((EditText)this.findViewById(R.id.ImpCamMask_EDIT)).getText().toString();
		final String gateway=((EditText)this.findViewById(R.id.ImpCamGate_EDIT)).getText().toString();
		final String dns1=((EditText)this.findViewById(R.id.ImpCamDNS1_EDIT)).getText().toString();
		final String dns2=((EditText)this.findViewById(R.id.ImpCamDNS2_EDIT)).getText().toString();
		final String http=((EditText)this.findViewById(R.id.ImpCamHTTP_PORT)).getText().toString();
		final String https=((EditText)this.findViewById(R.id.ImpCamHTTPS_EDIT)).getText().toString();
		final String rtsp=((EditText)this.findViewById(R.id.ImpCamRTSP_PORT)).getText().toString();
		final String nome=((EditText)this.findViewById(R.id.ImpCamCAMERA_NAME)).getText().toString();
		final String portapp=((EditText)this.findViewById(R.id.ImpCamPortApp_EDIT)).getText().toString();
		final String porttcp=((EditText)this.findViewById(R.id.ImpCamTCP_PORT)).getText().toString();
		// The spinner position is sent as the language index; the read path restores it with
		// setSelection using the same index.
		final int lingua=((Spinner) findViewById(R.id.spinner2)).getSelectedItemPosition();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Result code decides the outcome: 3 shows the credential error, 2 saves
					// locally and just closes the wait, 1 shows errorSmartWebV, any other value or
					// exception shows noSmartFound.
					int res=CamereService.recordiaOption2.get(USBCombiManager.active_imp).setIp(mac,us,pw,ip,netmask,gateway,dns1,dns2,http,https,rtsp,nome,ipc,portc,lingua,portapp,porttcp);
					if(res==3)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.uspwderrSmart));
							}
						});
					}else if(res==2)
					{
						// The local copy is only updated on code 2, so the database follows what
						// the device accepted.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.updateIpSmartwebVideo(USBCombiManager.active_imp,ip,netmask,gateway,dns1,dns2,http,https,rtsp,nome,ipc,portc,lingua,portapp,porttcp);
						CamereService.MiaIstanza.dbv.close();
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
							}
						});
					}else if(res == 1)
					{
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.errorSmartWebV));
							}
						});

					}else{
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}

				}catch (Exception e)
				{
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});

				}
			}
		};
		Thread mythread = new Thread(runnable);
		mythread.start();


	}


	private void leggi() //read from smartweb
	{
		waitGst(true);

		Thread mythread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A result with at least 16 elements counts as success; indices 0 and 8 are
					// not used. The local array shadows the ipc field, hence the qualified
					// assignments below.
					String[] ipc=CamereService.recordiaOption2.get(USBCombiManager.active_imp).getIp(mac,us,pw);
					if(ipc!=null && ipc.length>=16){
						final String ip=ipc[1];
						final String netmask=ipc[2];
						final String gateway=ipc[3];
						final String dns1=ipc[4];
						final String dns2=ipc[5];
						final String http=ipc[6];
						final String https=ipc[7];
						final String rtsp=ipc[9];
						final String nome=ipc[10];
						setNetSmartActivity.this.ipc=ipc[11];
						setNetSmartActivity.this.portc=ipc[12];
						// A non-numeric index 13 throws and is reported as noSmartFound by the
						// catch, after the ipc/portc fields were already overwritten.
						final int lingua=Integer.parseInt(ipc[13]);
						final String portapp=ipc[14];
						final String porttcp=ipc[15];

						// Saved to the database on the worker thread before the fields are updated
						// on screen.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.updateIpSmartwebVideo(USBCombiManager.active_imp,ip,netmask,gateway,dns1,dns2,http,https,rtsp,nome,setNetSmartActivity.this.ipc,setNetSmartActivity.this.portc,lingua,portapp,porttcp);
						CamereService.MiaIstanza.dbv.close();

						runOnUiThread(new Runnable() {
							public void run() {
								((EditText)findViewById(R.id.ImpCamCAMERA_NAME)).setText(nome);
								((EditText)findViewById(R.id.ImpCamIp_EDIT)).setText(ip);
								((EditText)findViewById(R.id.ImpCamMask_EDIT)).setText(netmask);
								((EditText)findViewById(R.id.ImpCamGate_EDIT)).setText(gateway);
								((EditText)findViewById(R.id.ImpCamDNS1_EDIT)).setText(dns1);
								((EditText)findViewById(R.id.ImpCamDNS2_EDIT)).setText(dns2);
								((EditText)findViewById(R.id.ImpCamHTTP_PORT)).setText(http);
								((EditText)findViewById(R.id.ImpCamHTTPS_EDIT)).setText(https);
								((EditText)findViewById(R.id.ImpCamRTSP_PORT)).setText(rtsp);
								((EditText)findViewById(R.id.ImpCamPortApp_EDIT)).setText(portapp);
								((EditText)findViewById(R.id.ImpCamTCP_PORT)).setText(porttcp);
								((Spinner) findViewById(R.id.spinner2)).setSelection(lingua);

								waitGst(false);
							}
						});
					}else{
						// For a short, empty or null result: a first element equal to
						// "accesserror" when lowercased gives the credential error, anything else
						// gives noSmartFound.
						if(ipc!=null && ipc.length>0 && ipc[0].toString().toLowerCase().equals("accesserror"))
						{
							runOnUiThread(new Runnable() {
								public void run() {
									waitGst(false);
									showErr(getString(R.string.uspwderrSmart));
								}
							});
						}else
						runOnUiThread(new Runnable() {
							public void run() {
								waitGst(false);
								showErr(getString(R.string.noSmartFound));
							}
						});
					}

				}catch (Exception e)
				{
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});

				}
			}
		});
		mythread.start();


						}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ip_smart);
		// Created first because waitGst, onBackPressed and the leggi call at the end of onCreate
		// all use it.
		progressDialog2 = new ProgressDialog(this);

		// Custom-layout dialog reused by the handler for opcode 7 progress and opcode 80.
		progressDialog=new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog=new Dialog(this);


		btnRead = (Button) findViewById(R.id.SetZone_btnLeggi);
		btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leggi();
			}
		});
		btnPrg = (Button) findViewById(R.id.SetZone_btnSalva);
		btnPrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				programma();
			}
		});


		// With no device selected (-1), go to the selection screen and return before any database
		// access uses the invalid index.
		if(quarara.app.combipad.USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			Intent intent;
			intent = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		progress = new ProgressDialog(this);
		// Kept for the handler, which drops READ packets when it reports not connected.
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

		CamereService.MiaIstanza.dbv.open();
		String fv=null;
		// Only the first row is used: column 2 is mac, 8 user, 9 password, 10 is tested for null.
		Cursor res= CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
		if (res.moveToFirst()) {
			fv = res.getString(10);
			us=res.getString(8);
			pw=res.getString(9);
			mac=res.getString(2);
			// Fields are filled only when column 10 is not null; otherwise the screen fetches the
			// values from the device below.
			if(fv!=null) {
				((EditText) findViewById(R.id.ImpCamCAMERA_NAME)).setText(res.getString(1));
				((EditText) findViewById(R.id.ImpCamIp_EDIT)).setText(res.getString(4));
				((EditText) findViewById(R.id.ImpCamMask_EDIT)).setText(res.getString(11));
				((EditText) findViewById(R.id.ImpCamGate_EDIT)).setText(res.getString(10));
				((EditText) findViewById(R.id.ImpCamDNS1_EDIT)).setText(res.getString(12));
				((EditText) findViewById(R.id.ImpCamDNS2_EDIT)).setText(res.getString(13));
				((EditText) findViewById(R.id.ImpCamHTTP_PORT)).setText(res.getString(5));
				((EditText) findViewById(R.id.ImpCamHTTPS_EDIT)).setText(res.getString(6));
				((EditText) findViewById(R.id.ImpCamRTSP_PORT)).setText(res.getString(7));
				ipc=res.getString(14);
				portc=res.getString(15);
				((Spinner) findViewById(R.id.spinner2)).setSelection(res.getInt(16));
				((EditText) findViewById(R.id.ImpCamPortApp_EDIT)).setText(res.getString(17));
				((EditText)findViewById(R.id.ImpCamTCP_PORT)).setText(res.getString(18));
			}

		}
		res.close();
		CamereService.MiaIstanza.dbv.close();
		// Runs after the cursor and database are closed, so leggi's worker can open the database
		// itself.
		if(fv==null) leggi();

					}


	@Override
	public void onResume(){
		super.onResume();
		// Same guard as onCreate; the handler is attached only when a valid selection exists.
		if(quarara.app.combipad.USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			Intent intent;
			intent = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}
	@Override
	public void onPause(){
		super.onPause();
		// Skips detach when nothing was attached in onResume.
		if(quarara.app.combipad.USBCombiManager.active_imp==-1) return;
		USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	/**
	 * Only msg.what 0 carrying a READ USBAccessoryManagerMessage is handled; the first packet
	 * byte, read unsigned, selects the action.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					USBAccessoryManagerMessage m = (USBAccessoryManagerMessage)msg.obj;
					switch(m.type){

						case READ:
							if(!accessoryManager.isConnected())
							{
								return;
							}

							byte[] cmd =m.commandPacket;
							int op= cmd[0] & 0xFF;

							switch (op)
							{
								case 7: {
									// A nonzero cmd[1] shows progress: for cmd {7,1,3,10} the bar
									// gets max 10 and progress 3, with texts "3" and "/10". Zero
									// closes the dialog, opens MainActivity and finishes this
									// screen.
									int numerocomando=cmd[1] & 0xFF;
									if(numerocomando>0)
									{
										int step=cmd[1] & 0xFF;
										int numerodipartenza=cmd[2] & 0xFF;
										int numerototale=cmd[3] & 0xFF;
										progressDialog.setTitle(getString(R.string.update));
										ProgressBar p=(ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
										p.setMax(numerototale);
										p.setProgress(numerodipartenza);
										ActivityEx.DialogAttesaDatiCentr(setNetSmartActivity.this,progressDialog,step);
										TextView te=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
										te.setText(Integer.toString(numerodipartenza));
										String st="/" + Integer.toString(numerototale);
										TextView te2=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
										te2.setText(st);
										progressDialog.show();
									}else
									{
										progressDialog.dismiss();
										Intent intent = new Intent( getApplicationContext(), MainActivity.class);
										startActivity(intent);                                        // START NEXT ACTIVITY
										finish();

									}

								}break;


								// Opcodes 8 and 9 are accepted but do nothing here.
								case 8:
								case 9: { // letture


								}
								break;
								case 14:{

									// When AvvisoChime is positive the alert names zone v from
									// LabelZone[v-1], trimmed; with an empty label it falls back
									// to lblZona plus ZoneSW of datiZone[v-1], or 0 when v is 0.
									// For example v=3 with no label uses datiZone[2].ZoneSW.
									if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
									{
										int v=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
										int z=v>0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[v-1].ZoneSW : 0;

										String zo = "";
										if (v > 0&& USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[v - 1].length() > 0) {
											zo = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[v - 1].trim();
										}
										if (zo.length() == 0)
											zo = getString(R.string.lblZona)
													+ " " + Integer.toString(z);

										if(chimeBool) {
											chimeBool=false;


											AlertDialog.Builder builder = new AlertDialog.Builder(setNetSmartActivity.this);
											builder.setTitle(getString(R.string.ChimeF));
											builder.setMessage(getString(R.string.Allarme)+" "+zo+"!");
											builder.setCancelable(true);
											chimeDialog =builder.create();
											chimeDialog.show();
										}

									}else if(!chimeBool)
									{
										chimeBool=true;
										chimeDialog.dismiss();
									}
									break;
								}
								case 80:{
									// The whole packet is handed to ActivityEx together with the
									// shared progress dialog.
									ActivityEx.DialogAttesaReadDatiCentr(setNetSmartActivity.this,cmd,progressDialog);
								}
								break;

								// Opcode 82 is recognised and deliberately ignored.
								case 82:
									break;

							}
							break;

					}
					break;
			}
		}
	};

	}
