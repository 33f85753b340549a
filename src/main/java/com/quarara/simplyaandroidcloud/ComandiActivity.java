/*
 * Shows a grid of the controllable outputs and actuators of one environment of the active plant,
 * and keeps it in step with packets from the control panel. onResume builds the item list through
 * funzioniUtili.CreaListaComandi, attaches the handler to the active USBCombiManager instance and
 * syncs item states. onPause detaches the handler and cancels the static send timer of
 * ListaComandiAdapter. The handler dispatches on the first byte of each read packet. The static
 * posizione and that timer mark a command in flight, and status refreshes leave that item alone
 * while the timer runs.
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
import android.util.Log;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ListaComandiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class ComandiActivity extends Activity {

	/**
	 * Command index of the item awaiting sending; -1 means none, and every reset point in this
	 * class writes -1.
	 */
	public static int posizione;
	public static boolean stopPressed;
	/**
	 * Title written back onto an item and its shutter partner when the wait for a command ends
	 * (packet 0xF5).
	 */
	public static String titoloAttesa;
	private DatiManager accessoryManager;


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that layout inflation for this activity passes through
		// ViewPump's interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	List list;
	 GridView listView;
	 Dialog progressDialog;
	 Dialog chimeDialog;
	boolean clickCondizionatore=true;
	boolean clickTapparelle=true;
	boolean clickIrrigatori=true;
	boolean chimeBool=true;
	ProgressDialog progressDialog2;
	int indiceAmbiente;
	 String titoloAmbiente;

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // The "indietro" extra chosen by the caller decides the back target: "Ambienti" returns to
        // the environment list, and any other value returns to the main screen.
        if(indietroIntent.equals("Ambienti"))
        {
	        startActivity(new Intent(this,AmbientiActivity.class));
        }
        else
        {
	        startActivity(new Intent(this,MainActivity.class));
        }
		finish();
    }
	 String indietroIntent;

	/**
	 * Pending command reported by the panel as index+1, so 0 means nothing is pending. For
	 * example, 20 stands for the item whose getIndice() is 19.
	 */
	int attesaCentrale=0;

	ListaComandiAdapter adapter=null;
	

	void checkLogin() {
		// Because && binds tighter than ||, checkCodeBack == 3 forces the code screen on its own.
		// The 900000 ms (15 minute) expiry of lastLogin applies only when enableStartCode is set.
		if (USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 900000 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
			Intent i = new Intent(this, InserimentoCodiceInsDisActivity.class);
			i.putExtra("titolo", getString(R.string.insCode));
			i.putExtra("tipo", "login");
			startActivity(i);
			finish();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comandi);
		progressDialog=new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog=new Dialog(this);
        TextView titolo=(TextView) findViewById(R.id.TextView_titolo_comandi);  

        final Intent intent=this.getIntent();
        indietroIntent = intent.getStringExtra("indietro");
        // Environment index passed to CreaListaComandi; it defaults to 0 when the extra is absent.
        indiceAmbiente= intent.getIntExtra("id",0);
        titoloAmbiente= intent.getStringExtra("titolo"); 
        // An empty or missing environment title leaves only the generic heading.
        if(titoloAmbiente!=null && !titoloAmbiente.equals(""))
        	titolo.setText(getString(R.string.comandi)+" "+titoloAmbiente);
        else
        	titolo.setText(getString(R.string.comandi));
        listView = (GridView) findViewById(R.id.GridView_Comandi);
    }
	
	@Override
    public void onResume() {
        super.onResume(); 
		// An active_imp of -1 means no plant is selected, so the user is sent to plant selection
		// and nothing else in onResume runs.
		if(USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this,selezionaImpiantoActivity.class));
			finish();
			return;
		}
		accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

		//Lista comandi
		
		list = new LinkedList();
		
		// The list is rebuilt on every resume, so item states come from the plant data and are
		// then corrected by the two update calls below.
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(indiceAmbiente, 
																								list);
				
		   // With an empty list no adapter is created. The update loops then do nothing, because
		   // they iterate over the empty list.
		   if(list.isEmpty()){
	        	Toast.makeText(this, getString(R.string.cmdEmpty), Toast.LENGTH_LONG).show();
	        }
		   else {
			adapter = new ListaComandiAdapter(this, list);
			listView.setAdapter(adapter);
		}

		// Attaching before checkLogin means the handler is already registered, even when
		// checkLogin finishes the activity.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();

		ComandUpdateCommStatus();
		ComandUpdateStatus();

    }
	
	/** Called when the activity is about to be paused. */
    @Override
    public void onPause() {
        super.onPause();
	
		if(USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		// Cancelling the static timer and resetting posizione means a command countdown does not
		// outlive the screen. Incoming status updates then apply to every item again.
		if(ListaComandiAdapter.timersendcomm!=null)
		{
			ListaComandiAdapter.timersendcomm.cancel();
			ListaComandiAdapter.timersendcomm.commandRun=false;
			ListaComandiAdapter.timersendcomm=null;
			posizione=-1;
		}
    }


	
	
	private Handler handler = new Handler() {
	
	    @Override
	    public void handleMessage(Message msg) {
            int valoreRitorno=0;
            valoreRitorno=msg.arg1;
		// Only what == 0 carries a USBAccessoryManagerMessage; other message codes are ignored.
		if(msg.what == 0) {
		switch( ((USBAccessoryManagerMessage)msg.obj).type )
		{
				case OFFLINE:
				case DISCONNECTED:
				Intent j=new Intent(ComandiActivity.this,MainActivity.class);
				startActivity(j);
				finish();
				break;
			case READ:
				// Read packets that arrive after the accessory reports disconnected are dropped.
				if(!accessoryManager.isConnected())
					return;
				final byte[] data= ((USBAccessoryManagerMessage)msg.obj).commandPacket;
				switch(data[0] & 0xFF)
				{
				//ATTESA SINCRONIZZAZIONE
					case 0x07:
						// data[1] is the sync state, and any non-zero value keeps the dialog up.
						// data[2]/data[3] are done/total; for example, 3 and 10 set the bar to 3
						// of 10 and the labels to "3" and "/10".
						if((data[1] & 0xFF)>0)
						{
							/** visualizzo graficamente il progresso della sincronizzazione*/
                            int statoSincronizzazione =(data[1] & 0xFF);
                            int completati = (data[2] & 0xFF);
                            int totali = (data[3] & 0xFF);
							progressDialog.setTitle(getString(R.string.update));
							ProgressBar p=(ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							p.setMax(totali);
							p.setProgress(completati);
							ActivityEx.DialogAttesaDatiCentr(ComandiActivity.this,progressDialog,statoSincronizzazione);
							
							TextView datoCorrente = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							datoCorrente.setText(Integer.toString(completati));
							String totale = "/" + Integer.toString(totali);
							TextView datoTotale = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							datoTotale.setText(totale);
							progressDialog.show();
							break;
						}
						// A state of 0 means synchronisation ended, so the dialog is closed and
						// the app returns to the main screen.
						progressDialog.dismiss();
						Context context = getApplicationContext();
				    	// create the new intent
				    	Intent i = new Intent(context, MainActivity.class);
				    	// start the activity  
				    	ComandiActivity.this.startActivity(i);
				    	ComandiActivity.this.finish();
				    	break;
	//ATTESA COMANDO
					case 0x15:
						// A wait state of 0 after a pending command ends the wait locally: the
						// countdown stops and the pending markers are cleared.
						if((data[1] & 0xFF)==0 && attesaCentrale>0)
						{
							if(ListaComandiAdapter.timersendcomm !=null)
							{
								ListaComandiAdapter.timersendcomm.cancel();
								ListaComandiAdapter.timersendcomm.commandRun=false;
							}
							posizione=-1;
							attesaCentrale=0;
							stopPressed=false;
						}
						if((data[1] & 0xFF)==5)
						{
							/** la centrale indica il comando in attesa (indice+1)*/
							attesaCentrale=(data[2] & 0xFF);
							if(attesaCentrale>0)
							{
								for(int c=0;c<list.size();c++){
									ItemComandi itemc= (ItemComandi) list.get(c);
									// The pending item's local state is flipped at once: a slider
									// takes the adapter's last slider value, and other items
									// toggle between 0 and 7. The state 7 is the value that
									// ComandUpdateStatus uses for a set output bit.
									if(itemc.getIndice()==attesaCentrale-1)
									{
										if(itemc.getSeekBar()==1)
											itemc.setStato(adapter.lastseek);
										else if(itemc.getStato()==0)
										{
											itemc.setStato(7);
											itemc.setStatoU2(0);
										}
										else
											itemc.setStato(0);
										// getChildAt counts only visible children, so the list
										// position is offset by the first visible position. For
										// example, position 6 with first visible 4 passes child 2
										// so the adapter can rebind that row in place.
										int start = listView.getFirstVisiblePosition();
										adapter.getView(c, listView.getChildAt(c-start), listView);
									}
									// A shutter item also covers the command just after its own
									// index. When that following command is pending, the item's
									// second state (statoU2) is toggled instead.
									if(itemc.getIsTapparella() && (itemc.getIndice()+1)==(attesaCentrale-1))
									{
										if(itemc.getStatoU2()==0)
										{
											itemc.setStatoU2(7);
											itemc.setStato(0);
											Log.v("statoU2 inWait","7");
										}
										else
										{
											itemc.setStatoU2(0);
											Log.v("statoU2 inWait","0");
										}
										int start = listView.getFirstVisiblePosition();
										adapter.getView(c, listView.getChildAt(c-start), listView);
									}
								}
							}
						}
						break;

				  
				case 0x50:
                    ActivityEx.DialogAttesaReadDatiCentr(ComandiActivity.this,data,progressDialog);
                    break;
				case 0xF5:
					// A pending command from the panel means the wait ended, so the affected item
					// is reset to the real plant state instead of the locally toggled one.
					if(attesaCentrale>0)
					{
						/** cancello il countdown pre-comandi se attivo*/
						if(ListaComandiAdapter.timersendcomm !=null)
						{
							ListaComandiAdapter.timersendcomm.cancel();
							ListaComandiAdapter.timersendcomm.commandRun=false;
						}
						
						// The cast assumes every list element is an ItemComandoLuce.
						for(int c=0;c<list.size();c++){
							ItemComandoLuce itemc= (ItemComandoLuce) list.get(c); 
							if(itemc.getIndice()==attesaCentrale-1)
							{
								/**cambio del testo in fine attesa comandi*/
								if((attesaCentrale-1)<USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
									itemc.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(attesaCentrale-1,USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)?7:0);
								else
									itemc.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[attesaCentrale-1-USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);

								itemc.setTitolo(titoloAttesa);
								int start = listView.getFirstVisiblePosition();
								adapter.getView(c, listView.getChildAt(c-start), listView);
								}
								/** cambia i testi degli altri oggetti correlati alle tapparelle*/
								if(list.get(c) instanceof ItemComandi)
								{
									ItemComandi itemCorrelati = (ItemComandi)list.get(c);
									if(itemCorrelati.getIsTapparella())
									{
										if((itemCorrelati.getIndice()+1)==(attesaCentrale-1))
										{
											itemCorrelati.setStatoU2(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[attesaCentrale-1-USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
											Log.v("statoU2 inErr",String.valueOf(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[attesaCentrale-1-USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]).toString());
											itemCorrelati.setTitolo(titoloAttesa);
											int start = listView.getFirstVisiblePosition();
											adapter.getView(c, listView.getChildAt(c-start), listView);
										}
									}
								}
							}
					
					attesaCentrale=0;
					posizione=-1;
					break;
					}
					// With no pending command from the panel, only the locally tracked posizione
					// is used, and just the titles are restored.
					if(ListaComandiAdapter.timersendcomm !=null)
					{
						ListaComandiAdapter.timersendcomm.cancel();
						ListaComandiAdapter.timersendcomm.commandRun=false;
					}
					
					if(posizione>-1)
					{
						for(int c=0;c<list.size();c++){
							ItemComandoLuce itemc= (ItemComandoLuce) list.get(c);
							if(itemc.getIndice()==posizione)
							{
								/**cambio del testo in fine attesa comandi*/
								itemc.setTitolo(titoloAttesa);
								int start = listView.getFirstVisiblePosition();
								adapter.getView(c, listView.getChildAt(c-start), listView);
								}
								/** cambia i testi degli altri oggetti correlati alle tapparelle*/
								if(list.get(c) instanceof ItemComandi)
								{
									ItemComandi itemCorrelati = (ItemComandi)list.get(c);
									if(itemCorrelati.getIsTapparella())
									{	if((itemCorrelati.getIndice()+1)==(posizione))
										{
											itemCorrelati.setTitolo(titoloAttesa);
											
											int start = listView.getFirstVisiblePosition();
											adapter.getView(c, listView.getChildAt(c-start), listView);
										}
									}
								}
							}
						attesaCentrale=0;
						posizione=-1;
					}
					break;
					
					

                    
//COMANDI
				case 0x08:
					// 0x08 refreshes the output items and 0x09 the actuator items; each of these
					// two methods touches only its own range of indices.
					ComandUpdateStatus();
					break;
				case 0x09:
					ComandUpdateCommStatus();
					break;
					
//CHIME
				case 0x0E:
					// AvvisoChime above 0 means a chime is active. ZonaChime is 1-based, and 0
					// shows zone number 0 with no label lookup.
					if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
					{
						int indiceZona=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime);
						int numZonaChime=(indiceZona>0)?USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[indiceZona-1].ZoneSW:indiceZona;
						String labelZONA="";
						if(indiceZona>0){
	        		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].length()>0)
				    	labelZONA=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[indiceZona-1].trim();
						}

						// Without a stored label the text falls back to the zone word plus its
						// ZoneSW number.
						if(labelZONA.length()==0)
							labelZONA=getString(R.string.lblZona)+" "+Integer.toString(numZonaChime);
							// chimeBool is true while no chime dialog is shown, so repeated 0x0E
							// packets open only one dialog. The dialog is dismissed once when the
							// chime clears.
							if(chimeBool)
							{
								chimeBool=false;
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(ComandiActivity.this);
							    alertDialog.setTitle(getString(R.string.ChimeF));
							    alertDialog.setMessage(getString(R.string.Allarme)+" "+labelZONA+"!");
			    			    alertDialog.setCancelable(true);
							    chimeDialog=alertDialog.create();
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
					break;
				}
			break;
			// A change of the access code forces a new login, with an explanatory description
			// shown on the code screen.
			case code_change:
				Intent k=new Intent(ComandiActivity.this,InserimentoCodiceInsDisActivity.class);
				k.putExtra("titolo", getString(R.string.insCode));
				k.putExtra("descrizione", getString(R.string.codeChangeLogin));
				k.putExtra("tipo", "login");
				startActivity(k);
				finish();
				break;
			default:
				break;
		}
		}
		}
	};

	boolean ComandUpdateStatus(){
		boolean refreshAdapter=false;
		for(int c=0;c<list.size();c++){
			ItemComandi itemc= (ItemComandi) list.get(c);
			int indiceComando=itemc.getIndice();
			/** fix erroneo comando (è preso come uscita,ma poi è un tipo attuatore in base al numero indice)*/
			if(itemc.getIndice()<USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
			{	if(itemc.getStato()!=(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indiceComando,USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)?7:0))
				{
					// The update is skipped only for the item at posizione while its send timer is
					// running, so a pending local toggle is not overwritten by stale panel state.
					if(posizione!=itemc.getIndice() || (posizione==itemc.getIndice() && (ListaComandiAdapter.timersendcomm==null || !ListaComandiAdapter.timersendcomm.commandRun))){
						itemc.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(indiceComando,USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite)?7:0);
		    			int start = listView.getFirstVisiblePosition();
						adapter.getView(c, listView.getChildAt(c-start), listView);
						refreshAdapter=true;
						continue;
					}
				}
			}
			refreshAdapter=false;
		}
		return refreshAdapter;
	}
	
	boolean ComandUpdateCommStatus(){
		boolean refreshAdapter=false;
		for(int c=0;c<list.size();c++){
			ItemComandi itemc= (ItemComandi) list.get(c);
			int indiceComando=itemc.getIndice();

			/** fix erroneo comando (è preso come uscita,ma poi è un tipo attuatore in base al numero indice)*/
			if((indiceComando)>=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
				if (itemc.getStato() != (int)(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite])
						&& (posizione != itemc.getIndice() || posizione == itemc.getIndice() && (ListaComandiAdapter.timersendcomm == null || !ListaComandiAdapter.timersendcomm.commandRun))) {
						itemc.setStato((int)(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]));
						refreshAdapter = true;
				} else{
					// refreshAdapter is reset at this check for each item, so the redraw below
					// reflects only the current item's changes.
					refreshAdapter=false;
				}

				// A shutter uses two consecutive actuator slots: slot+1 holds its second state.
				// Its level comes from StatoComandiTapparelle[slot/2], so slots 4 and 5 both read
				// level entry 2.
				if(itemc.getIsTapparella())
				{
					if(itemc.getStatoU2() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[(indiceComando-USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)+1]){
						// The in-flight guard here compares posizione with index+1, because the
						// shutter's second command is the one that may be pending.
						if(posizione!=(itemc.getIndice()+1) || (posizione==(itemc.getIndice()+1) && (ListaComandiAdapter.timersendcomm==null || !ListaComandiAdapter.timersendcomm.commandRun))) {
						itemc.setStatoU2((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[(indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) + 1]));
							Log.v("statoU2 inUpdate",String.valueOf(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[(indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) + 1]).toString());
						refreshAdapter = true;
					}
					}
					if(itemc.getLivello() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiTapparelle[(indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)/2]) {
						itemc.setLivello((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiTapparelle[(indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)/2]));
						refreshAdapter = true;
					}
				}
					// The stored power is compared as an unsigned byte (0..255) through & 0xFF.
					if (itemc.getPotenza() != (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PotenzaComandiAttuatori[indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]&0xFF))
					{
						itemc.setPotenza(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.PotenzaComandiAttuatori[indiceComando - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite]);
						refreshAdapter=true;
					}


				/** se ha subito una modifica rinfresco la grafica*/
					if(refreshAdapter){
						int start = listView.getFirstVisiblePosition();
						adapter.getView(c, listView.getChildAt(c - start), listView);
					}
			}
			else
				refreshAdapter=false;
		}
		return refreshAdapter;
	}

}
