/*
 * Shows the weekly load data of one load, chosen by the "idcarico" and "namecarico" extras, as
 * seven 16-byte rows in a grid built from the active plant's carichiLoadSettimana buffer. Between
 * onResume and onPause its handler is attached to the active USBCombiManager instance. The handler
 * leaves the screen on a code change or lost link, drives a progress dialog, shows chime alerts,
 * and rebuilds the grid on packets 9, 17 and 53. accessoryManager is assigned before the attach,
 * so the handler's READ branch always finds it set.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaCarichiWeekAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CarichiActivityLoadWeek extends Activity {

	/**
	 * Index of the load being shown, taken from the "idcarico" extra (0 when missing) and handed
	 * to the adapter and to the plot screen.
	 */
	int idxcarico=0;
	String namecarico="";
	GridView listView;
	TextView title; 
 public static String 	titoloAttesa;
	
	/**
	 * True while no chime alert is on screen; the packet-14 branch flips it so each alarm builds
	 * the alert once and dismisses it once when the alarm clears.
	 */
	boolean chimeBool=true;
	Dialog chimeDialog;
	List list;
	Button btn2;
	public static int posizione;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, reopens CarichiActivityLoad with menu 4 and closes this
		// screen.
		Intent i = new Intent(CarichiActivityLoadWeek.this, CarichiActivityLoad.class);
	 	   i.putExtra("menu", 4);
	 	  
		startActivity(i);
		finish();
		 
	}
	
	void checkLogin(){
		// Asks for the code again when the start code is enabled and more than 15*60*1000 = 900000
		// ms have passed since lastLogin, or when checkCodeBack is 3; a lastLogin 16 minutes old
		// gives 960000 ms, which is over the limit.
		if (((USBCombiManager.enableStartCode ) &&(System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000 ))
				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==3 ) {
			// richiedo login
			Intent i = new Intent(CarichiActivityLoadWeek.this,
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
	 // Wraps the base context so view inflation in this activity goes through ViewPump.
	 super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	/**
	 * Bound to the looper of the thread that creates the activity; only messages with what 0 are
	 * handled, and msg.obj must then be a USBAccessoryManagerMessage.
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
			Intent i = new Intent(CarichiActivityLoadWeek.this, InserimentoCodiceInsDisActivity.class);
			i.putExtra("titolo",getString(R.string.insCode));
			i.putExtra("descrizione",getString(R.string.codeChangeLogin));
			i.putExtra("tipo", "login");
			startActivity(i);
			finish();			
			break;
			
			case DISCONNECTED:
			case OFFLINE:{
				// Both dialogs exist from onCreate, so they can be dismissed here even if they
				// were never shown.
				progressDialog.dismiss();
				chimeDialog.dismiss();
				Intent main = new Intent(CarichiActivityLoadWeek.this, MainActivity.class);
		    	startActivity(main);
		    	finish();
			}
			break;
			 case READ:
				 
					// Packets are dropped once the accessory reports it is no longer connected.
					if (!accessoryManager.isConnected()) {
						return;
					}
				 
		 
					byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// Masking with 0xFF reads the command byte as unsigned, so codes 128 to 255 do
					// not turn negative.
					int numcomando=commandPacket[0] & 0xFF;
					switch (numcomando) {
					case 7: {
						// Byte 1 is the type of data being downloaded, and 0 ends the download and
						// returns to MainActivity. Bytes 2 and 3 are the current item and the
						// total, so 3 and 10 set the bar to 3 of 10 and show "3" and "/10".
						if ((commandPacket[1] & 0xFF) > 0) {
							int tipoDato = commandPacket[1] & 0xFF;
							int datoCorrente = commandPacket[2] & 0xFF;
							int datiTotale = commandPacket[3] & 0xFF;
							progressDialog.setTitle(getString(R.string.update));
							ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							bar.setMax(datiTotale);
							bar.setProgress(datoCorrente);
							ActivityEx.DialogAttesaDatiCentr(CarichiActivityLoadWeek.this, progressDialog, tipoDato);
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
					case 9:
					case 17:
					case 53: { 
						
					// Rebuilds the grid from the latest weekly buffer.
					CreaLista();
						
						}
					break;
					
					case 14:{
								// AvvisoChime above 0 means an alarm is active; ZonaChime is
								// 1-based, so zone 3 reads datiZone[2] and LabelZone[2].
								if ( USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0) {
									int Chime=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
									int index=Chime-1;
									
									int Zona = Chime>0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[index].ZoneSW : Chime;
									String strzona=""; 
									if (Chime>0 && 	USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[index].length()>0) {									
										strzona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[index].trim();
									}
									else
									{
										strzona="";
									}
									
									// Without a label, the text falls back to lblZona plus the
									// zone's ZoneSW number, or plus 0 when ZonaChime is 0.
									if (strzona.length()==0) {
										strzona=getString(R.string.lblZona)+" "+ Integer.toString(Zona);	
									}
								
									if (chimeBool){
										chimeBool=false;
										AlertDialog.Builder builder = new AlertDialog.Builder(CarichiActivityLoadWeek.this);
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
					case 21: {
						int column = commandPacket[1] & 0xFF;
						int relayChanged = commandPacket[1] & 0xFF;
											
						}

						break;
					case 80: {
						// Packet 80 progress display is handled by ActivityEx with this dialog.
						ActivityEx.DialogAttesaReadDatiCentr(CarichiActivityLoadWeek.this, commandPacket, progressDialog);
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
		setContentView(R.layout.activity_carichi_load_week);
		btn2 = (Button) findViewById(R.id.button3); 
	// Uses the custom layout whose progress bar and counters packet 7 updates.
	progressDialog=new Dialog(this);
	progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);		
	progressDialog.setTitle(getString(R.string.update));
		
		chimeDialog=new Dialog(this);
		  title=(TextView)	    		 this.findViewById(R.id.textView2);
		
		listView = (GridView) findViewById(R.id.GridView_Comandi);
		
		
		
		Intent i = getIntent(); 
	    idxcarico =i.getIntExtra("idcarico", 0); 
	    namecarico=i.getStringExtra("namecarico");
	    title.setText(R.string.loadCaricoWeek);
	    // The title becomes the loadCaricoWeek text, then ": ", then the load name.
	    title.setText(title.getText()+": "+this.namecarico);
		
		list= new LinkedList<byte[]>();
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the plot view of the same load, passing its index and name along.
				Intent i = new Intent(CarichiActivityLoadWeek.this, CarichiActivityLoadPlot.class);
				i.putExtra("menu", 4);
				i.putExtra("idcarico", idxcarico);
				i.putExtra("namecarico", namecarico);
				
				
				startActivity(i);
				finish();
				
			}
		});
	}
	ListaCarichiWeekAdapter adapter=null;
	
	/**
	 * Slices k=0..5 copy bytes (k+1)*16 up to (k+1)*16+16, so k=2 copies 48..63, and k=6 copies
	 * 0..15, which puts the buffer's first block last. Arrays.copyOfRange pads with zeros past the
	 * buffer end and throws when a start lies beyond it; any exception is only printed.
	 */
	void CreaLista(){ 
		try{
			list.clear();
		// giorni 1..6 dalla posizione (k+1)*16, il settimo dall'inizio del buffer
		for (int k=0; k<7;k++) {
			

	         if (k<6) {
					byte[] arr=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.carichiLoadSettimana;
					byte []arr2= Arrays.copyOfRange(arr, (k+1)*8*2, ((k+1)*8*2)+16);
					list.add(arr2);	
	         }
	         if (k==6) {
					byte[] arr=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.carichiLoadSettimana;
					byte []arr2= Arrays.copyOfRange(arr,0, 16);
					list.add(arr2);	
	         }
					 
			
		}
		
				// The adapter is created on the first build; later builds hand it the list and
				// call notifyDataSetChanged.
				if (adapter==null){
					
				adapter=new ListaCarichiWeekAdapter( this, list  ,idxcarico);
				listView.setAdapter(adapter);
				}
				else {
					adapter.objects=list;
					adapter.notifyDataSetChanged();
				}
		
		
		}catch (Exception e) { 
			e.printStackTrace();
		}
		
	}
	int attesaCentrale=0;
	



	ProgressDialog progressDialog2;
	Dialog progressDialog;
	 
	
	@Override
	public void onResume() {
		super.onResume();
		// With no plant selected (-1), the user is sent to plant selection instead.
		if (USBCombiManager.active_imp==-1){
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this,selezionaImpiantoActivity.class));
			finish();
			return;
		}
		// Set before attach so READ messages can use it; the list is then built from current data
		// without waiting for a packet.
		this.accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();
		CreaLista();
	}
 
	

	
	@Override
	public void onPause() {
		  super.onPause();
		  if (USBCombiManager.active_imp!=-1){
			  // Undoes the attach made in onResume.
			  USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		  }
		}
 
}
