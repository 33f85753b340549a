/*
 * Screen with three buttons that restart (normal or fast) or reset through
 * CamereService.recordiaOption2 for USBCombiManager.active_imp, using the myip and myhttps values
 * read from the local database in onCreate. Each action shows a blocking wait dialog and calls on
 * a background thread. The integer result then goes back to the UI thread, where it closes the
 * wait dialog and may show an error. Between onResume and onPause the handler is attached to the
 * active manager and handles USB READ packets for transfer progress, chime alerts and read
 * progress. If active_imp is -1, the screen opens selezionaImpiantoActivity and finishes.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class StrumentiSmartActivity extends Activity {
	Dialog chimeDialog; 
	AlertDialog dialog114;
	ProgressDialog progress, progressDialog2; 
	Dialog progressDialog;

	private DatiManager accessoryManager;
	
	/**
	 * True while no chime dialog is up. A chime turns it false so repeated chime packets show only
	 * one dialog, and clearing the chime sets it true again.
	 */
	private boolean chimeBool = true;
	private Button btnRestart,btnRestartFast, btnReset;
	
	private String mac = "", us = "", pw="";
	/**
	 * Filled from columns 4 and 6 of the first row in onCreate; both stay empty when the query
	 * returns no row.
	 */
	String myip = "", myhttps = "";

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through its
     * interceptors.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    /**
     * The dialog is kept in dialog114 so the neutral button can dismiss it; each call replaces the
     * field. The button is looked up only after show(), because AlertDialog creates its buttons at
     * that point.
     */
    public void showErr(String res) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setCancelable(false);
		bld.setTitle("");
		bld.setMessage(res);
		bld.setNeutralButton(this.getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog114.dismiss();
				}});
		dialog114 = bld.create(); dialog114.show();
		dialog114.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

    /**
     * Back is ignored while the restart/reset wait dialog is showing, so the screen cannot be left
     * mid-operation. Otherwise impostazioniDeviceSmart is started before the normal back handling
     * finishes this activity.
     */
    public void onBackPressed() {
    	if(progressDialog2 != null) {
    		if(progressDialog2.isShowing()) 
    			return;
    	}
    	Intent i = new Intent(this, impostazioniDeviceSmart.class);
    	startActivity(i);
    	super.onBackPressed();
    }

    /**
     * Must run on the UI thread and needs progressDialog2, which onCreate creates.
     */
    public void waitGst(boolean show) {
	    if(show) {
	    	progressDialog2.setTitle(""); progressDialog2.setMessage(getString(R.string.PleaseWait2) + "...");
			progressDialog2.setCancelable(false); progressDialog2.show();
	    } 
	    else progressDialog2.dismiss();
    }

	/**
	 * The call runs on a new thread, not the UI thread. Result 3 shows uspwderrSmart, 2 only
	 * closes the wait dialog, and 1 shows errorSmartWebV. Any other value, or any exception, shows
	 * noSmartFound.
	 */
	private void restart(boolean isfast){
        StrumentiSmartActivity.this.waitGst(true);
        new Thread(new Runnable() {
			public void run() {

				try {
					int ris = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaRestart(myip, myhttps, isfast);

					if (ris == 3) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.uspwderrSmart));
							}
						});
					} else if (ris == 2) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
							}
						});

					} else if (ris == 1) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.errorSmartWebV));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.noSmartFound));
							}
						});
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							StrumentiSmartActivity.this.waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
				}
            }
        }).start();
	}

	/**
	 * Same result handling as restart: 3, 2 and 1 map to the same messages, and anything else or
	 * an exception shows noSmartFound.
	 */
	private void reset(){
		StrumentiSmartActivity.this.waitGst(true);
		new Thread(new Runnable() {
			public void run() {

				try {
					int ris = CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaReset(myip, myhttps);

					if (ris == 3) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.uspwderrSmart));
							}
						});
					} else if (ris == 2) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
							}
						});

					} else if (ris == 1) {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.errorSmartWebV));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								StrumentiSmartActivity.this.waitGst(false);
								StrumentiSmartActivity.this.showErr(getString(R.string.noSmartFound));
							}
						});
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							StrumentiSmartActivity.this.waitGst(false);
							showErr(getString(R.string.noSmartFound));
						}
					});
				}
			}
		}).start();
	}
	
	
	/**
	 * Only messages with what 0 and type READ are handled, and only while accessoryManager reports
	 * a connection.
	 */
	private Handler handler = new Handler() {  
		public void handleMessage(Message msg) { 
			int arg1 = msg.arg1;

			if(msg.what == 0) {
				switch (((USBAccessoryManagerMessage)msg.obj).type) {
					case READ:
						
						if(!accessoryManager.isConnected()) return;
						
						byte[] data = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
		    			// The first byte, read as unsigned, selects the packet kind; the kinds not
		    			// listed are ignored.
		    			switch (data[0]&0xff) {
				    		case 0x07:// transfer progress; when finished go back to the main screen
				    			// A nonzero data[1] means the transfer is still running: data[1]
				    			// goes to DialogAttesaDatiCentr, data[2] is the current packet and
				    			// data[3] the total. For example {0x07, 5, 12, 40} gives bar max
				    			// 40, progress 12 and the texts "12" and "/40". A zero data[1]
				    			// closes the dialog and opens MainActivity, then finishes this
				    			// screen.
				    			if((data[1]&0xff) > 0) {
				    				int nPkt = (data[1]&0xff);
				    				int pktCorr = (data[2]&0xff);
				    				int totPkt = (data[3]&0xff);
				    				progressDialog.setTitle(getString(R.string.update));
					        		ProgressBar pb = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
					        		pb.setMax(totPkt); pb.setProgress(pktCorr);
					        		ActivityEx.DialogAttesaDatiCentr(StrumentiSmartActivity.this, progressDialog, nPkt);
					        		((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(pktCorr));
									String dtot = "/"+Integer.toString(totPkt);
									((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(dtot);
					    			progressDialog.show();
				    			}
				    			else {
				    				progressDialog.dismiss();
				        			Intent i = new Intent(getApplicationContext(), MainActivity.class); 
									startActivity(i); finish();
				    			}
				    			break;
				    			
				    		// Packets 0x08 and 0x09 are consumed with no action.
				    		case 0x08:

				    			break;
				    			
				    		case 0x09:
				    			
				    			break;
				    			
				    		// ZonaChime is a 1-based index into datiZone and LabelZone, and 0
				    		// yields id 0 with no label. The length check comes before trim, so a
				    		// label of only spaces trims to empty and still falls back to lblZona
				    		// plus the ZoneSW id.
				    		case 0x0e:// chime notification
				    			if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
				    				int zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
				    				DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
				    				int idZone = zona > 0 ? datiZone[zona - 1].ZoneSW : 0;
				    				String nome = "";
				    				if(zona > 0) {
				    					if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[(zona - 1)].length() > 0) {
				    						nome = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[(zona - 1)].trim();
					    				}
				    				}
				    				if(nome.length() == 0) { nome = getString(R.string.lblZona) + " " + Integer.toString(idZone); }
				    				if(chimeBool) {
				    					chimeBool = false;
				    					AlertDialog.Builder builder = new AlertDialog.Builder(StrumentiSmartActivity.this);
				    					builder.setTitle(getString(R.string.ChimeF));
										builder.setMessage(getString(R.string.Allarme) + " " + nome + "!");
										builder.setCancelable(true);
										chimeDialog = builder.create();
										chimeDialog.show();
				    				}
				    			} else {
				    				// When AvvisoChime drops to 0 the open chime dialog is closed
				    				// once and the flag re-armed.
				    				if(!chimeBool) { chimeBool = true; chimeDialog.dismiss(); }
				    			}
				    			break;

				    		// The raw packet is handed to ActivityEx, which updates
				    		// progressDialog.
				    		case 0x50:
				    			ActivityEx.DialogAttesaReadDatiCentr(StrumentiSmartActivity.this, data, progressDialog);
				    			break;
		    			}
		    			break;
					default:
						break;
					}
				}
			}
		};
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
        setContentView(R.layout.strumenti_smart);

		// The dialogs are built before the active_imp check, so waitGst and onBackPressed find
		// non-null fields even on the redirect path.
		progressDialog2 = new ProgressDialog(StrumentiSmartActivity.this);

		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		
    	chimeDialog = new Dialog(this);
        
        btnRestart = (Button) findViewById(R.id.button1);
		btnRestartFast = (Button) findViewById(R.id.Button02);
        btnReset = (Button) findViewById(R.id.Button01);
        btnRestart.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View view) {
				restart(false);
			}
		});
		btnRestartFast.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				restart(true);
			}
		});
		btnReset.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				reset();
			}
		});

		// With no active_imp the user is sent to selezionaImpiantoActivity with changeImp false,
		// and the rest of setup is skipped.
		if(USBCombiManager.active_imp == -1) {
        	selezionaImpiantoActivity.changeImp = false;
			Intent intent = new Intent(this, selezionaImpiantoActivity.class);
		    startActivity(intent); finish();    		
    		return;
    	}
		
		progress = new ProgressDialog(StrumentiSmartActivity.this);
		
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		{

			// The database is opened before querying. Only the first row is read, and the cursor
			// is closed either way.
			CamereService.MiaIstanza.dbv.open(); Cursor cursor;
			cursor = CamereService.MiaIstanza.cm.GetNetSmartwebVideo(USBCombiManager.active_imp);
			if(cursor.moveToFirst()) {
				myip = cursor.getString(4);
				myhttps = cursor.getString(6);
			}
			cursor.close();
		}
	}

	@Override 
	public void onResume() {
	 	super.onResume();
	 	
	 	if(USBCombiManager.active_imp == -1) {
        	selezionaImpiantoActivity.changeImp = false;
			Intent intent = new Intent(this, selezionaImpiantoActivity.class);
		    startActivity(intent); finish();    		
    		return;
    	}
		
        // Attaching the handler routes the active manager's messages to this screen until onPause
        // detaches it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}
	@Override 
	public void onPause() {  	
    	super.onPause();
    	// Uses the same -1 guard as onResume, so getInstance is only reached with a selected
    	// active_imp.
    	if(USBCombiManager.active_imp != -1) USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}
}
