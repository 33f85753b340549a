/*
 * Menu screen of the load section: tapping a row opens CarichiActivityLoad with the row position
 * as its "menu" extra. Between onResume and onPause, its handler is attached to the active
 * USBCombiManager instance and handles the same link events as the weekly screen. A code change
 * opens the login screen, a disconnect returns to MainActivity, packet 7 drives the download
 * progress dialog, packet 14 shows or hides the chime alert and packet 80 goes to ActivityEx.
 * onResume assigns accessoryManager before the attach, since the READ branch reads it.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class CarichiActivityOpt extends Activity {

ListView listView;

List list;

	/**
	 * True while no chime alert is shown; the packet-14 branch uses it so each alarm creates the
	 * alert once and dismisses it once.
	 */
	boolean chimeBool=true;
	Dialog chimeDialog;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, opens CarichiActivity and closes this screen.
		Intent i = new Intent(CarichiActivityOpt.this, CarichiActivity.class);
		
	 	   
		startActivity(i);
		finish();
	}
	
	void checkLogin(){
		// Asks for the code again when the start code is enabled and more than 900000 ms (15
		// minutes) have passed since lastLogin, or when checkCodeBack is 3.
		if (((USBCombiManager.enableStartCode ) &&(System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000 ))
				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==3 ) {
			// richiedo login
			Intent i = new Intent(CarichiActivityOpt.this,
					InserimentoCodiceInsDisActivity.class);
			i.putExtra("titolo",getString(R.string.insCode) );
			i.putExtra("tipo", "login");
			startActivity(i);
			finish();
		}
	}
	
	private DatiManager accessoryManager;
	
	@Override
	protected void attachBaseContext(Context newBase) {
	 // Routes view inflation through ViewPump by wrapping the base context.
	 super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	/**
	 * Only messages with what 0 are handled, and msg.obj must then be a
	 * USBAccessoryManagerMessage.
	 */
	private Handler handler = new Handler() {
	  /* The handleMessage method has been overridden, to take care of
	   * messages.
	   */
	  
	  @Override
	  public void handleMessage(Message msg) {
		 
	   int scpFound = msg.arg1;
	   if (msg.what == 0) {
		switch ((((USBAccessoryManagerMessage) msg.obj).type)) {
			case code_change:
			Intent i = new Intent(CarichiActivityOpt.this, InserimentoCodiceInsDisActivity.class);
			i.putExtra("titolo",getString(R.string.insCode));
			i.putExtra("descrizione",getString(R.string.codeChangeLogin));
			i.putExtra("tipo", "login");
			startActivity(i);
			finish();
			break;
			
			case DISCONNECTED:
			case OFFLINE:{
				
				// A lost link or offline state returns to MainActivity and ends this screen.
				Intent main = new Intent(CarichiActivityOpt.this, MainActivity.class);
		    	startActivity(main);
		    	finish();
			}
			break;
			 case READ:
				 
					// Packets are ignored once the accessory reports it is disconnected.
					if (!accessoryManager.isConnected()) {
						return;
					}
				 
		 
					byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// Reads the command byte as unsigned, so 128 to 255 stay positive.
					int numcomando=commandPacket[0] & 0xFF;
					switch (numcomando) {
					case 7: {
						// Byte 1 gives the data type and 0 ends the download; bytes 2 and 3 are
						// the current item and the total, so 5 and 20 show the bar at 5 of 20 with
						// "5" and "/20".
						if ((commandPacket[1] & 0xFF) > 0) {
							int tipoDato = commandPacket[1] & 0xFF;
							int datoCorrente = commandPacket[2] & 0xFF;
							int datiTotale = commandPacket[3] & 0xFF;
							progressDialog.setTitle(getString(R.string.update));
							ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							bar.setMax(datiTotale);
							bar.setProgress(datoCorrente);
							ActivityEx.DialogAttesaDatiCentr(CarichiActivityOpt.this, progressDialog, tipoDato);
							((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(datoCorrente));
							((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText("/" + Integer.toString(datiTotale));
							progressDialog.show();
						}
						else {
							progressDialog.dismiss();
							Intent main = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(main);
							finish();
						}
					}
					break;
					
					case 14:{
								// ZonaChime is 1-based: zone 4 reads datiZone[3] and LabelZone[3].
								if ( USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0) {
									int Chime=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
									int index=Chime-1;
									
									// With ZonaChime 0 the zone number shown is 0 and no array is
									// indexed.
									int Zona = Chime>0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[index].ZoneSW : 0;
									String strzona=""; 
									if (Chime>0 && 	USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[index].length()>0) {									
										strzona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[index].trim();
									}
									else
									{
										strzona="";
									}
									
									// An empty or missing label falls back to lblZona followed by
									// the zone number.
									if (strzona.length()==0) {
										strzona=getString(R.string.lblZona)+" "+ Integer.toString(Zona);	
									}
								
									if (chimeBool){
										chimeBool=false;
										AlertDialog.Builder builder = new AlertDialog.Builder(CarichiActivityOpt.this);
										builder.setTitle(getString(R.string.ChimeF));
				
										builder.setMessage(getString(R.string.Allarme)+ " " + strzona+"!");
										builder.setCancelable(true);
	
										chimeDialog = builder.create();
										chimeDialog.show();
									}
									
								}
								else {
									if (chimeBool==false) {
										chimeBool=true;
										chimeDialog.dismiss();
									}
									
								}

						
					}
					break;		
					case 80: {
						// ActivityEx updates the progress dialog from the packet-80 contents.
						ActivityEx.DialogAttesaReadDatiCentr(CarichiActivityOpt.this, commandPacket, progressDialog);
					}
					break;
			
				default:
					break;
				} 
			

			}

				  }//messaggio
	  
	  
	  }
	  
	}; 
	 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carichi_option);
		
		// Created once here and reused by every packet 7 and 80 message.
		progressDialog=new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);		
		progressDialog.setTitle(getString(R.string.update));
		
		// A blank dialog, so the chime-clear path has an object to dismiss before any alert was
		// built.
		chimeDialog=new Dialog(this);
		listView = (ListView) findViewById(R.id.menucarichilist);
		 
		 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 
		@Override
		  public void onItemClick(AdapterView<?> parent, final View view,
		    int position, long id) {
		    // The tapped row's position becomes the "menu" extra, so the third row sends 2.
		    Intent i = new Intent(CarichiActivityOpt.this, CarichiActivityLoad.class);
		 	   i.putExtra("menu", position);
		 	  
		 	   startActivity(i);
		 	   finish();

		  }
		 
		});
		 
	}
	
	
	
	int attesaCentrale=0;
	



	ProgressDialog progressDialog2;
	Dialog progressDialog;
	 
	
	@Override
	public void onResume() {
		super.onResume();
		// With no plant selected (-1), the user goes to plant selection and this screen closes.
		if (USBCombiManager.active_imp==-1){
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this,selezionaImpiantoActivity.class));
			finish();
			return;
		}
		// Set before attaching the handler, because the READ branch calls isConnected on it.
		this.accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();
		 
	}
 
	

	
	@Override
	public void onPause() {
		  super.onPause();
		  if (USBCombiManager.active_imp!=-1){
			  // Undoes the attach from onResume while a plant is selected.
			  USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		  }
		}
 
}
