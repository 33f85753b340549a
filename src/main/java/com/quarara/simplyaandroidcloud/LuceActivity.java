/*
 * Shows the lights of one room as a grid and keeps each tile in step with the state reported by
 * the active plant manager. onCreate builds the item list through CreaListaLuci and binds it with
 * ListaLuceAdapter. The handler then reacts to packets read from the plant, refreshing outputs
 * through CommandUpdateStatus and actuators through CommandUpdateCommStatus. A command in progress
 * is tracked by posizione, attesaCentrale and the adapter's static timersendcomm. onResume
 * attaches the handler, checks the login and refreshes; onPause detaches the handler and cancels
 * the command timer.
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaLuceAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;
import com.quarara.simplyaandroidcloud.item.ItemLuci;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class LuceActivity extends Activity {

	GridView gridView;
	// Array con dati tutte le Luci 
	List list;

	int indiceAmbiente;
	// Titolo ambiente
	String titoloAmbiente;

	// Titolo della schermata Attesa Spegnimento 
	public static String titoloAttesa;
	
	/**
	 * Index of the item whose command is in progress, or -1 when there is none; the refresh
	 * methods do not overwrite that item while timersendcomm is running.
	 */
	public static int posizione=-1;
	// Set adapter 
	ListaLuceAdapter adat= null;
	
	ProgressDialog progressDialog2;
	
	private DatiManager accessoryManager = null;
	
	Dialog progressDialog;
	
	
	/**
	 * One-based index of the item the plant reports as being commanded, taken from r[2] of packet
	 * 0x15 when r[1] is 5; 0 means nothing is awaited.
	 */
	int attesaCentrale;
	
	/**
	 * True while no chime dialog is open, so each alarm shows one dialog, which is dismissed when
	 * the alarm clears.
	 */
	boolean chimeBool=true;
	Dialog chimeDialog;


	//  indirizzo precedente al quale si torna indietro
	String indietroIntent="";

    @Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
    
	void checkLogin(){
		// Returns without action when checkCodeBack is not 3 and either the start code is disabled
		// or the last login is at most 900 * 1000 ms (15 minutes) old. Otherwise it opens code
		// entry as a login and finishes. Example: with the start code enabled and a login 16
		// minutes ago, 960000 ms exceeds 900000, so the prompt appears.
		if ((!USBCombiManager.enableStartCode || System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin <= 900 * 1000) && USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack != 3) return;
		Intent inserimentoCodiceIntent = new Intent(LuceActivity.this, InserimentoCodiceInsDisActivity.class);
		inserimentoCodiceIntent.putExtra("titolo", getString(R.string.insCode));
		inserimentoCodiceIntent.putExtra("tipo", "login");
		startActivity(inserimentoCodiceIntent);
		finish();
	}
    
	/** Indietro */
    public void onBackPressed() {  
        
        super.onBackPressed();
        //  indietroIntent per visualizzare la pagina precedente 
        if(indietroIntent.equals("Ambienti")){
        	startActivity(new Intent(this, AmbientiActivity.class));
        }
        else{
	        // carica la pagina Home (MainActivity)
	        Intent  myIntent = new Intent(this, MainActivity.class);
	     	startActivity(myIntent);
        }
        finish();
      }  

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.arg1;

			switch (msg.what) {
			case 0:
				USBAccessoryManagerMessage m = (USBAccessoryManagerMessage) msg.obj;
				switch (m.type) {
				case code_change:
					Intent inserimentoCodiceIntent = new Intent(LuceActivity.this, InserimentoCodiceInsDisActivity.class);
					inserimentoCodiceIntent.putExtra("titolo", getString(R.string.insCode));
					inserimentoCodiceIntent.putExtra("descrizione", getString(R.string.codeChangeLogin));
					inserimentoCodiceIntent.putExtra("tipo", "login");
					LuceActivity.this.startActivity(inserimentoCodiceIntent);
					LuceActivity.this.finish();
					break;
				case DISCONNECTED:
				    // Both a disconnection and going offline return to the home screen and close
				    // this one.
				    startActivity(new Intent(LuceActivity.this,MainActivity.class));
					LuceActivity.this.finish();
					
					break;
				case OFFLINE:
				    startActivity(new Intent(LuceActivity.this,MainActivity.class));
					LuceActivity.this.finish();					
					break;
				case READ:
					// Packets are ignored unless the accessory is connected; the first byte, read
					// unsigned, selects the command.
					if(!accessoryManager.isConnected())return;
					
					byte[] r=m.commandPacket;
					
					switch (r[0] & 0xFF) {
					
					case 0x07:
						// Download progress: r[1] is the stage, r[2] the current item and r[3] the
						// total. Example: {0x07, 2, 10, 40} sets the bar to 10 of 40 and shows
						// "10" and "/40". A stage of 0 closes the dialog and goes to the home
						// screen.
						if((r[1] & 0xFF)>0){
							
							int stage=r[1] & 0xFF;
							int dato=r[2] & 0xFF;
							int tot=r[3] & 0xFF;
							progressDialog.setTitle(getString(R.string.update));
							ProgressBar progress =(ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							progress.setMax(tot);
							progress.setProgress(dato);
							ActivityEx.DialogAttesaDatiCentr(LuceActivity.this, progressDialog,stage);
							TextView dDato=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							dDato.setText(Integer.toString(dato));
							TextView dTot=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							dTot.setText("/"+Integer.toString(tot));
							
							
							progressDialog.show();
						}
							
						else
						{
							progressDialog.dismiss();
							
							final Context context = getApplicationContext();
							Intent startApp = new Intent(
										context,
										com.quarara.simplyaandroidcloud.MainActivity.class);
							LuceActivity.this
									.startActivity(startApp);

						  LuceActivity.this.finish();
						}
						break;
					case 0x08:
						
						CommandUpdateStatus();
						
						break;
					case 0x09:
						CommandUpdateCommStatus();
						break;
					case 0x0e:
					
						// ZonaChime is one-based, so zone 3 reads datiZone[2] and LabelZone[2]. A
						// non-empty label is used trimmed; otherwise the zone string is followed
						// by ZoneSW, which is 0 when ZonaChime is 0.
						if( USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0){
							
							int m_n_zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							int zone_SW = m_n_zona > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[m_n_zona - 1].ZoneSW : 0;
							String m_descrizione = "";
							if (m_n_zona > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[m_n_zona - 1].length() > 0) {
								m_descrizione = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[m_n_zona - 1].trim();
							}
							if (m_descrizione.length() == 0) m_descrizione += (getString(R.string.lblZona) + " " + Integer.toString(zone_SW));
							// chimeBool stops repeated 0x0e packets from stacking dialogs; the
							// open dialog is dismissed only once AvvisoChime drops to 0.
							if(chimeBool){
								chimeBool=false;
								AlertDialog.Builder dialogbox = new AlertDialog.Builder(LuceActivity.this);
								dialogbox.setTitle(getString(R.string.ChimeF));
								dialogbox.setMessage(getString(R.string.Allarme)+" "+m_descrizione+"!");
								dialogbox.setCancelable(true);
								chimeDialog=dialogbox.create();
								chimeDialog.show();
							}
							
						}else{
							if(!chimeBool){
								chimeBool=true;
								chimeDialog.dismiss();
							}
						}
						
						break;
					case (byte) 0x50:
						ActivityEx.DialogAttesaReadDatiCentr(LuceActivity.this, r,progressDialog);
						break;
					case (byte) 0x15:
						// Status 0 while a command is awaited cancels the resend timer and clears
						// posizione and attesaCentrale.
						if(((r[1] & 0xFF))==0){
							if(attesaCentrale>0){
								if (ListaLuceAdapter.timersendcomm!=null)
						    	  {
						    		  ListaLuceAdapter.timersendcomm.cancel();
						    		  ListaLuceAdapter.timersendcomm.commandRun=false;
						    	  }
								
								posizione=-1;
								
								attesaCentrale=0;
							}
						}
							
						
						// Status 5 names the commanded item in r[2], one-based, and its tile
						// changes at once: a slider item takes the adapter's last slider value,
						// and any other item flips between 0 and 7. Example: r[2] = 4 updates the
						// item with index 3.
						if((r[1] & 0xFF)==5)
						{
							attesaCentrale=r[2] & 0xFF;
							
							if(attesaCentrale>0)
							{
								
								for(int i=0;i<list.size();i++){
									
									ItemLuci luce = (ItemLuci) list.get(i);
									int indice = luce.getIndice();
					
										if(luce.getIndice()==attesaCentrale-1 )
										{
											
											if(luce.getSeekBar()==1)
											{
												luce.setStato(adat.lastseek);
												
											}
											else{
												if(luce.getStato()==0)
												{
													luce.setStato(7);
												}
												else
													 luce.setStato(0);
											}
											// Only tile i is redrawn, reusing the child view found
											// by offsetting i with the first visible position.
											int first = gridView.getFirstVisiblePosition();
											adat.getView(i, gridView.getChildAt(i - first),
													gridView);
										}
									
								}
							}
							
						}
						break;
					case 0xF5:
						// With an item awaited, its state is reloaded from the plant data and its
						// title restored; without one, only the title of the item at posizione is
						// restored. Both paths stop the resend timer and reset the tracking
						// fields.
						if(attesaCentrale>0)
						{
							if (ListaLuceAdapter.timersendcomm!=null)
					    	  {
					    		  ListaLuceAdapter.timersendcomm.cancel();
					    		  ListaLuceAdapter.timersendcomm.commandRun=false;
					    	  }
							
							for(int i=0;i<list.size();i++){
								
								ItemComandoLuce luce = (ItemComandoLuce) list.get(i);
								
								if(luce.getIndice()==attesaCentrale-1)
								{
									// Uscita o attuatore: aggiorna lo stato dalla centrale
									if(attesaCentrale-1<USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
									{
										luce.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(attesaCentrale-1, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)? 7 : 0);
									}
									else
									{
										luce.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[attesaCentrale-1 - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
									}
									luce.setTitolo(titoloAttesa);
									int first = gridView.getFirstVisiblePosition();
									adat.getView(i, gridView.getChildAt(i - first),
											gridView);
								}
							}
							attesaCentrale=0;
							posizione=-1;
						}
						else
						{
							if (ListaLuceAdapter.timersendcomm!=null)
					    	  {
					    		  ListaLuceAdapter.timersendcomm.cancel();
					    		  ListaLuceAdapter.timersendcomm.commandRun=false;
					    	  }
							attesaCentrale=0;
							
							for(int i=0;i<list.size();i++){
								
								ItemComandoLuce luce = (ItemComandoLuce) list.get(i);
								
								if(luce.getIndice()==posizione)
								{
									luce.setTitolo(titoloAttesa);
									int first = gridView.getFirstVisiblePosition();
									adat.getView(i, gridView.getChildAt(i - first),
											gridView);
								}
							}
							posizione=-1;
						}
						break;
					default:
					}
					
					break;
				default:
				}
				break;
			default:
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luce);

		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		
		
		chimeDialog = new Dialog(this);
		
		
		TextView titolo = (TextView) findViewById(R.id.TextView_titolo_luce);
		
		  Intent t = this.getIntent();
		  indiceAmbiente =  t.getIntExtra("id",69);
		  
		  //  indietroIntent indica se è stata raggiunta la schermata da Ambienti o dalla Home (MainActivity)
		  indietroIntent = t.getStringExtra("indietro");
		  // titolo = nome ambiente
		  titoloAmbiente = t.getStringExtra("titolo");
		  if(titoloAmbiente.equals("")){
				titolo.setText(getString(R.string.luci) + "");
			}
			  else
			  {
				  titolo.setText(getString(R.string.luci) + " " + titoloAmbiente);
			  }
		  
		  //Controlla se è stato inizializzato
    	if (USBCombiManager.active_imp == -1)
          {
           // With no active plant, the plant selection screen opens, and onCreate returns before
           // the list or the grid is set up.
           selezionaImpiantoActivity.changeImp=false;
           startActivity(new Intent(LuceActivity.this, selezionaImpiantoActivity.class) );
           finish();
           return;
          }
    	else
    	{
    		// Creazione gestore
          accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    	}  
          
          
		// Grid view 
		gridView = (GridView) findViewById(R.id.GridView_Luci);

		// Array con dati delle Luci
		list = new LinkedList();
		// Costruisce array list
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(indiceAmbiente, list);

		// Se la lista è vuota visualizza messaggio
		if (list.isEmpty()) {
			// With an empty list the adapter is never created; the refresh loops then have no
			// items, so they never touch adat.
			Toast.makeText(this, getString(R.string.luciEmpty), 1).show();
		    
		} else {
			ApplicaListaLuceAdapter();
		}
	}

	// Set adapter
	void ApplicaListaLuceAdapter(){
		try{
		// The adapter is created once; later calls swap in the current list and notify the grid.
		if (adat == null) {
			adat = new ListaLuceAdapter(this, list);
			gridView.setAdapter(adat);
		} else {
			adat.objects = list;
			adat.notifyDataSetChanged();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	//Controlla se è stato inizializzato
    	if (USBCombiManager.active_imp == -1)
          {
           selezionaImpiantoActivity.changeImp=false;
           startActivity(new Intent(LuceActivity.this, selezionaImpiantoActivity.class) );
           finish();
           return;
          }

    	// The handler is attached before checkLogin and the refreshes, so changes made while the
    	// screen was paused show on return; the refreshes run even when checkLogin has called
    	// finish.
    	USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
    	
    	checkLogin();

    	CommandUpdateStatus();
        CommandUpdateCommStatus();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (USBCombiManager.active_imp != -1)USBCombiManager.getInstance(USBCombiManager.active_imp).detach();


    	// Stopping and releasing the timer here keeps it from running for a paused screen and
    	// leaves no item marked as in progress.
    	if (ListaLuceAdapter.timersendcomm!=null)
   	  {
      		  ListaLuceAdapter.timersendcomm.cancel();
      		  ListaLuceAdapter.timersendcomm.commandRun=false;
      		  ListaLuceAdapter.timersendcomm = null;
      		posizione=-1;
   	  }

        
    }

    
    /**
     * Sets each output item (index below Max_Uscite) to 7 or 0 from its StatoUscite bit when the
     * two differ. The item at posizione is skipped while timersendcomm is running. Returns true if
     * any tile changed.
     */
    boolean CommandUpdateStatus(){
    	boolean fatto=false;
		for (int i = 0; i < list.size(); i ++) {
			ItemLuci luce = (ItemLuci) list.get(i);
			int indice = luce.getIndice();
			if(luce.getIndice()<USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite){
			
				int stato=luce.getStato();
				int statouscita=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)? 7 : 0);
				if(stato!=statouscita && (!(posizione==luce.getIndice())||(posizione==luce.getIndice()) && (ListaLuceAdapter.timersendcomm==null || !ListaLuceAdapter.timersendcomm.commandRun) ))
				{
					int costante=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)? 7 : 0);
					luce.setStato(costante);
					int first = gridView.getFirstVisiblePosition();
					adat.getView(i, gridView.getChildAt(i - first),
							gridView);
					fatto= true;
				}
			}
			
		}
    	
    	return fatto;
    }
    
    
    boolean CommandUpdateCommStatus(){
    	boolean fatto=false;
    	for(int i=0;i<list.size();i++){
			ItemLuci luce = (ItemLuci) list.get(i);
			int indice = luce.getIndice();
			// Actuator items index StatoComandiAttuatori and PotenzaComandiAttuatori at their
			// index minus Max_Uscite. State and power are each copied when they differ, and state
			// uses the same running-command skip as CommandUpdateStatus.
			if(luce.getIndice()>=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite){
				//Attuatore
				if (luce.getStato()!=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite] && (!(posizione==luce.getIndice())||(posizione==luce.getIndice()) && (ListaLuceAdapter.timersendcomm==null || !ListaLuceAdapter.timersendcomm.commandRun) ))
				{
					luce.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
					fatto = true;
				}
				
				final int amp=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PotenzaComandiAttuatori[indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite] & 0xFF;
				final int ampLig=luce.getPotenza();
				
				if (ampLig!=amp)
				{
					luce.setPotenza(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PotenzaComandiAttuatori[indice - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
					fatto = true;
				}
				// fatto is not reset for each item, so after the first change every later actuator
				// tile in the loop is also redrawn.
				if(fatto)
				{
					int first = gridView.getFirstVisiblePosition();
					adat.getView(i, gridView.getChildAt(i - first),
							gridView);
				}
			}

		}  
    	return fatto;
    }
}
