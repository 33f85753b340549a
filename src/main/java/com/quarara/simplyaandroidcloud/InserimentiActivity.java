/*
 * Lets the user choose areas of the active system and sends the panel a 14-byte command 46 that
 * carries the four area-state bytes with each selected area's bit cleared, then waits up to 30
 * seconds for an answer. USB messages reach the handler, which is attached in onResume and
 * detached in onPause. Packet codes 7, 80, 19, 29, 14, 21 and 245 drive the progress dialog, the
 * warning grid, the chime alert and the end of that wait. The click listeners, the handler and
 * TimerComandi share the item list, the selection counter and the waiting flag. When more than one
 * system number is enabled, arrow buttons step between them and rebuild the area grid.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ImageInserimentiAdapter;
import com.quarara.simplyaandroidcloud.adapter.ImageListaAnDisAdapter;
import com.quarara.simplyaandroidcloud.item.ItemInsDis;
import com.quarara.simplyaandroidcloud.item.ItemListeInsDis;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity riservata alle operazioni di inserimento/disinserimento
 *
 */
public class InserimentiActivity extends Activity {
	/**
	 * Taken from USBCombiManager in onCreate. READ packets are dropped while it reports not
	 * connected, and the ok listener writes the command through it.
	 */
	private DatiManager accessoryManager;
	Dialog progressDialog;
	Dialog chimeDialog;
	ProgressBar bar;
	/**
	 * Static, so one pending command is shared by every instance. The ok listener refuses a second
	 * send while commandRun is true, and onPause cancels the timer and clears the field.
	 */
	public static TimerComandi timersendcomm;
	ProgressDialog progressDialog2;
	ProgressDialog progressDialog3;
	Dialog mancInsDialog;
	GridView gridView;
	GridView gridViewListe;
	/**
	 * Ascending system numbers from 1 to getMaxImpProg for which isImpiantoCodiceEnabled is true;
	 * currImpIndex points into it.
	 */
	List listImpEn;
	/**
	 * These three sentence strings are built from the alarm-zone, excluded-zone and anomaly lists,
	 * and an empty string means nothing to show. They outlive a single packet, so a code-19 packet
	 * rebuilds the grid with the last rosso and giallo, and a code-29 packet with the last
	 * arancione.
	 */
	String rosso="";
	String giallo="";
	String arancione="";
	List listaZoneEsc;
	List listaAvvisoAllarme;
    List listaAnomalie;
    List listaDelleListe;
    /**
     * Stays 0 when no system number is enabled, and that 0 is passed to CreaListaAreeCodice.
     */
    Integer currImp=0;
	int currImpIndex=0;
	/**
	 * Number of items currently selected. The click listeners raise and lower it, and it is reset
	 * to 0 whenever list is rebuilt or cleared.
	 */
	int contatore=0;
	//dichiaro le variabili relative al sotto dialog
	LinearLayout finestra;
	TextView titolo;
	/**
	 * Items shown in gridView. A rebuild replaces the list rather than emptying it, and
	 * ApplicaImageInserimentiAdapter then hands the new list to the adapter.
	 */
	List list = new LinkedList();
	ImageInserimentiAdapter adat=null;
	/**
	 * True from the ok click until the first of three events: a code-21 reply with a zero second
	 * byte, a code-245 reply, or the timer finishing. Each of these checks the flag, so only the
	 * first one ends the wait.
	 */
	boolean attesaSetArming=false;
	/**
	 * True while no chime alert is open, so repeated code-14 packets open at most one alert.
	 */
	boolean chimeBool=true;
	/**
	 * Closes the warning dialog and returns to MainActivity, finishing this screen.
	 */
	View.OnClickListener okMancatoIns=new View.OnClickListener() {

		public void onClick(View view) {
			mancInsDialog.dismiss();
			Intent newActivity = new Intent(view.getContext(), MainActivity.class);
			startActivity(newActivity);
			finish();

		}
	};



	/**
	 * Only messages whose what is 0 are handled; arg1 is read but not used.
	 */
	private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int param1 = msg.arg1;
				if (msg.what != 0)
					return;
				switch (((USBAccessoryManagerMessage)msg.obj).type) {
				// On a code change the user is sent to code entry in login mode and this screen is
				// finished.
				case code_change:
					Intent changePage = new Intent(InserimentiActivity.this, InserimentoCodiceInsDisActivity.class);
					changePage.putExtra("titolo", getString(R.string.insCode));
					changePage.putExtra("descrizione", getString(R.string.codeChangeLogin));
					changePage.putExtra("tipo", "login");
					startActivity(changePage);
					finish();

					break;
				case DISCONNECTED:
				case OFFLINE:
					changePage = new Intent(InserimentiActivity.this, MainActivity.class);
					startActivity(changePage);
					finish();
					break;
				// The first packet byte, taken as unsigned, selects the branch.
				case READ:
					if(!accessoryManager.isConnected())return;
					byte[] buffer = ((USBAccessoryManagerMessage)msg.obj).commandPacket;
					int command = buffer[0] & 0xff;


					switch (command){
						// A nonzero second byte shows progress. For example, the bytes 7, 2, 5, 10
						// set the bar to 5 of 10 and show "5" and "/10". A zero second byte closes
						// the dialog and returns to MainActivity.
						case 7:
							if ((buffer[1] & 0xff) > 0) {
								int index = buffer[1] & 0xff;
								int axStatus = buffer[2] & 0xff;
								int axMax = buffer[3] & 0xff;

								progressDialog.setTitle(getString(R.string.update));
								// This replaces the placeholder bar from onCreate, so case 14
								// later reads this dialog's progress.
								bar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
								bar.setMax(axMax);
								bar.setProgress(axStatus);
								ActivityEx.DialogAttesaDatiCentr(InserimentiActivity.this, progressDialog, index);
								TextView datoCorrente=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
								datoCorrente.setText(Integer.toString(axStatus));
								TextView datiTotale=(TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
								String slash="/".concat(Integer.toString(axMax));
								datiTotale.setText(slash);
								progressDialog.show();
							} else {

								progressDialog.dismiss();
								Context context=getApplicationContext();
								Intent intent = new Intent(context, MainActivity.class);
								startActivity(intent);
								finish();
							}

							break;

						// Codes 8 and 9 are received but deliberately ignored.
						case 8:
						case 9:

							break;
						// Only a zero second byte during a pending command ends the wait: the
						// timer is stopped and the user returns to MainActivity. A nonzero value
						// leaves the wait running until a code-245 reply or the timer ends it.
						case 21:
							Log.i("CombiPadRecv","ok");
							byte mancatoIns = buffer[1];

							if ((buffer[1] & 0xff)==0){
								if(attesaSetArming) {
									attesaSetArming=false;
									progressDialog2.dismiss();
									if (timersendcomm!=null) {
										timersendcomm.cancel();
										timersendcomm.commandRun=false;
									}
									Intent returnIntent = new Intent(InserimentiActivity.this,MainActivity.class);
									startActivity(returnIntent);
									finish();
								}
							}
							break;
						// Parsing and display for code 80 are handed entirely to ActivityEx using
						// the shared progressDialog.
						case 80:
							ActivityEx.DialogAttesaReadDatiCentr(InserimentiActivity.this, buffer, progressDialog);
							break;
						// During a pending command this stops the timer and shows the warning
						// dialog. Its first line has the insRepl text replaced by disRepl, and its
						// OK button returns to MainActivity.
						case 245:
							if(attesaSetArming) {
								if (timersendcomm!=null) {
									timersendcomm.cancel();
									timersendcomm.commandRun=false;
								}
								attesaSetArming=false;
								progressDialog2.dismiss();
								mancInsDialog= new Dialog(InserimentiActivity.this);
								mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);

								mancInsDialog.setTitle(getString(R.string.warning)+"!");

								TextView textRiga1 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga1);
								String textR1=textRiga1.getText().toString();
								textR1 = textR1.replace(getString(R.string.insRepl), getString(R.string.disRepl));
								textRiga1.setText(textR1);
								TextView textRiga3 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
								textRiga3.setText(getString(R.string.CentraleWait));
								textRiga3.setSelected(true);
								Button okManc=(Button) mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
								okManc.setText(getString(R.string.okButtonText));
								okManc.setOnClickListener(okMancatoIns);
								mancInsDialog.show();
							}
							break;
						// Anomaly strings are joined with ", " and end with a period. For example,
						// ["A","B"] gives the warning prefix plus "A, B.". An empty list clears
						// arancione, which drops its grid row.
						case 19:
						//Creo la lista delle Anomalie
							listaAnomalie= new LinkedList();
							USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieIns(listaAnomalie);
							if(listaAnomalie.isEmpty()) {
								arancione = "";
							}else {
								arancione = getString(R.string.warning)+"! ";
							   	int indice=0;
							   	for (Iterator it = listaAnomalie.iterator(); it.hasNext(); ) {
							   		String s = (String) it.next();
							   		if (indice==listaAnomalie.size()-1) {
							   			arancione=arancione+s+".";
							   		} else {
										arancione=arancione+s+", ";
							   		}
							   		indice ++;
							   	}
							}


							// Rows are always in the order alarm (type 0), excluded (type 1),
							// anomaly (type 2), and only non-empty strings get a row.
							listaDelleListe = new LinkedList();
							if (!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis(rosso,0)); // zona in allarme
							if (!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis(giallo,1)); // zona esclusa
							if (!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis(arancione,2)); // anomalia


							ImageListaAnDisAdapter arrayAdapterListe = new ImageListaAnDisAdapter(InserimentiActivity.this,listaDelleListe);
							gridViewListe.setAdapter(arrayAdapterListe);
							//Fine lista delle Anomalie
							break;
						// Rebuilds both the open-zone sentence and the excluded-zone sentence with
						// the same join rule as the anomalies, then refreshes the grid.
						case 29:
							Log.i("CombiPadRecv","ok2");

							//Creo la lista delle zone in allarme
							listaAvvisoAllarme = new LinkedList();
							USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneAperteIns(listaAvvisoAllarme);
							if(listaAvvisoAllarme.isEmpty()) {
								rosso = "";
							}else {
								rosso = getString(R.string.zoneAllarmRun)+" ";
								int indice=0;
								for (Iterator it = listaAvvisoAllarme.iterator(); it.hasNext(); ) {
									String s = (String) it.next();
									if (indice ==listaAvvisoAllarme.size()-1) {
										rosso=rosso+s+".";
									} else {
										rosso=rosso+s+", ";
									}
									indice ++;
								}
							}

							//Creo la lista delle zone Escluse
							listaZoneEsc= new LinkedList();
							USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneEscluseIns(listaZoneEsc);
							if(listaZoneEsc.isEmpty()) {
								giallo = "";
							}else {
								giallo = getString(R.string.zoneEscRun)+ " ";
								int indice=0;
								for (Iterator it = listaZoneEsc.iterator(); it.hasNext(); ) {
									String s = (String) it.next();
									if (indice==listaZoneEsc.size()-1) {
										giallo=giallo+s+".";
									} else {
										giallo=giallo+s+", ";
									}
									indice ++;
								}
							}

							listaDelleListe = new LinkedList();
							if (!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis(rosso,0)); // zona in allarme
							if (!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis(giallo,1)); // zona esclusa
							if (!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis(arancione,2)); // anomalia


							ImageListaAnDisAdapter arrayAdapterLista = new ImageListaAnDisAdapter(InserimentiActivity.this,listaDelleListe);
							gridViewListe.setAdapter(arrayAdapterLista);
							//Fine lista delle zone in allarme e delle zone escluse
							break;
						// Chime changes are handled only while the progress bar reads 0, meaning
						// no update is in progress, or no code-7 packet has arrived yet.
						case 14:
							int zona=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							if(bar.getProgress()==0) {
								int avvisoChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime;

								if (avvisoChime > 0) {
									// Zone numbers are 1-based, so index zona-1 is used. When zona
									// is 0 there is no zone entry, and the number shown falls back
									// to zona itself.
									DatiZone zone1 = zona > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zona - 1] : null;

									int zoneNum = zone1 != null ? zone1.ZoneSW : zona;
									String lblZona = "";
									// A non-empty programmed zone label is used after trimming. If
									// it trims to nothing, or no label exists, the text falls back
									// to the generic label plus the zone number.
									if (zona > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona - 1].length() > 0)
										lblZona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zona - 1].trim();
									if (lblZona.length() == 0)
										lblZona = getString(R.string.lblZona) + " " + Integer.toString(zoneNum);

									if (chimeBool) {
										chimeBool = false;
										AlertDialog.Builder builder = new AlertDialog.Builder(InserimentiActivity.this);
										// Set a title for alert dialog
										builder.setTitle(getString(R.string.ChimeF));
										builder.setMessage(getString(R.string.Allarme)+ " " + lblZona+"!");
										builder.setCancelable(true);

										chimeDialog = builder.create();

										chimeDialog.show();
									}

								} else {
									// When AvvisoChime returns to 0, an open chime alert is closed
									// and the next chime can open a new one.
									if (!chimeBool) {
										chimeBool = true;
										chimeDialog.dismiss();
									}
								}
							}
							break;

					}//switch command
				}//switch msg.type
			}//handleMessage(Message msg)
	};//handler

/*********************************************************************************************************/
	void checkLogin() {
		// Requires a new login when start codes are enabled and more than 900000 ms (15 minutes)
		// have passed since lastLogin, or when checkCodeBack equals 3 regardless of time.
		if ((USBCombiManager.enableStartCode && (System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 300000 * 3)) || (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3)) {
			Intent areaChooseAC = new Intent(this, InserimentoCodiceInsDisActivity.class);
			areaChooseAC.putExtra("titolo", getString(R.string.insCode));
			areaChooseAC.putExtra("tipo", "login");
			startActivity(areaChooseAC);
			finish();
		}
	}
	/********************************************************************************************************/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inserimenti);

		// With no active system, an index of -1 would reach getInstance, so the user is sent to
		// system selection and onCreate stops here.
		if (USBCombiManager.active_imp==-1) {
			selezionaImpiantoActivity.changeImp = false;
			Intent newActivity = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(newActivity);
			finish();
			return;
		}

        accessoryManager= USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();


	    // Built once and reused by the code-7 and code-80 packets; it is not shown here.
	    progressDialog = new Dialog(this);
	    progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
	    progressDialog.setTitle(getString(R.string.update));


        chimeDialog = new Dialog(this);

	    // A placeholder with progress 0, so the code-14 check works before any code-7 packet
	    // replaces it.
	    bar = new ProgressBar(this);
	    bar.setProgress(0);

	    //MODIFICHE PER ROTELLINA---------------------

		int mImp = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getMaxImpProg();
		listImpEn = new ArrayList();
		for(int i = 1; i <= mImp; i++) {
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.isImpiantoCodiceEnabled(i,false)) listImpEn.add(i);
		}

		//contenitore degli oggetti
		LinearLayout label2=(LinearLayout) findViewById(R.id.labelImpiantilayout);
		//testo dell'impianto
	    final TextView label2text=(TextView) findViewById(R.id.labelImpiantiText);
	    //button sinistra
		final Button bt1=(Button) findViewById(R.id.labelImpiantibutton1);
		//button destra
		final Button bt2=(Button) findViewById(R.id.labelImpiantibutton2);
		// "Next" arrow. Because bt2 is hidden once the last index is reached and only shown again
		// by bt1, currImpIndex stays within listImpEn while it is clicked. The area list and
		// selection count are rebuilt for the new system.
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				currImpIndex++;
				bt1.setVisibility(View.VISIBLE);

				currImp = (Integer) listImpEn.get(currImpIndex);
				String lbl = getString(R.string.lblImpianto) +" "+currImp;
				// System numbers are 1-based, so the label array is indexed with currImp-1. An
				// empty label falls back to the generic name plus the number.
				if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1].isEmpty()) {
					lbl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1];
				}
				label2text.setText(lbl);

				if ( currImpIndex == listImpEn.size()-1) {
					bt2.setVisibility(View.INVISIBLE);
				}
				list = new LinkedList();
				contatore=0;
				USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list,currImp);
				ApplicaImageInserimentiAdapter();
			}
		});
		// "Previous" arrow, mirroring the next arrow: it hides itself at index 0 and re-shows the
		// next arrow.
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				currImpIndex--;
				bt2.setVisibility(View.VISIBLE);

				currImp = (Integer) listImpEn.get(currImpIndex);
				String lbl = getString(R.string.lblImpianto) +" "+currImp;
				if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1].isEmpty()) {
					lbl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1];
				}
				label2text.setText(lbl);

				if ( currImpIndex == 0){
					bt1.setVisibility(View.INVISIBLE);
				}
				list = new LinkedList();
				contatore=0;
				USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list, currImp);
				ApplicaImageInserimentiAdapter();

			}
		});
		// With two or more enabled systems the selector starts on the first one, with the previous
		// arrow hidden. With one or none the selector is hidden, and currImp is that single number
		// or 0.
		if(listImpEn.size() > 1) {
			label2.setVisibility(View.VISIBLE);
			currImp = (Integer) listImpEn.get(0);
			String lbl = getString(R.string.lblImpianto) +" "+currImp;
			if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1].isEmpty()) {
				lbl = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[currImp-1];
			}
			label2text.setText(lbl);
			bt1.setVisibility(View.INVISIBLE);
		}
		else {
			label2.setVisibility(View.GONE);
			if (listImpEn.size() > 0)
				currImp = (Integer) listImpEn.get(0);
			else currImp = 0;
		}
		//----------------



		Button objButton=(Button)findViewById(R.id.Button_annulla_inserimenti);
        objButton.setText(getString(R.string.cancelButtonText).toUpperCase());
        objButton.setOnClickListener(annulla);
        objButton=(Button)findViewById(R.id.Button_ok_inserimenti);
        objButton.setText(getString(R.string.okButtonText));
        objButton.setOnClickListener(ok);

        objButton =(Button) findViewById(R.id.Button_InserimentoTotale);
        // This button selects all areas; its click listener is selezTot.
        objButton.setOnClickListener(selezTot);
        objButton.setText(getString(R.string.disAllArea));
		objButton =(Button) findViewById(R.id.Button_ConfermaInserimento);
		objButton.setOnClickListener(ok_conf);
		objButton.setText(getString(R.string.confermaSel));

		gridViewListe = (GridView)findViewById(R.id.GridView_InserimentiListe);
        //inizializzo la variabile relativa al sotto dialog
		finestra = (LinearLayout) findViewById(R.id.LinearLayout_sub_dialog_inserimenti);
		// The confirmation panel stays hidden until the user confirms or selects everything with
		// at least one area selected.
		finestra.setVisibility(View.GONE);
        
        titolo=(TextView) findViewById(R.id.TextView_titolo_inserimenti);
        gridView=(GridView)findViewById(R.id.GridView_Inserimenti);
        gridView.setOnItemClickListener(listaInserimenti);
    }



	@Override
	public void onResume() {
		// perform activity resuming
		super.onResume();
		//se non ce impianto lo seleziono e torno al main
		if (USBCombiManager.active_imp==-1) {
			selezionaImpiantoActivity.changeImp = false;
			Intent newActivity = new Intent(this, selezionaImpiantoActivity.class);
			startActivity(newActivity);
			finish();
			return;
		}
		// Registers for panel messages only while the screen is in front; onPause detaches.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

		// checkLogin may start the login screen and finish this one, but the rest of onResume
		// still runs.
		checkLogin();
		// Any earlier selection is discarded on every resume, because list is rebuilt for currImp
		// and contatore goes back to 0.
		list = new LinkedList();
		contatore=0;
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list, currImp);
		ApplicaImageInserimentiAdapter();


		String tit;
		tit = getString(R.string.disFromUser) +" "+ USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.DescrizioneCodice(false);
		titolo.setText(tit);
		//Creo la lista delle Anomalie
		listaAnomalie= new LinkedList();
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieIns(listaAnomalie);

		// The warning grid is refreshed here only when anomalies exist. With none, arancione
		// becomes empty but the grid keeps its previous adapter until a code-19 or code-29 packet
		// arrives.
		if(listaAnomalie.isEmpty()) {
			arancione = "";
		}else {
			arancione = getString(R.string.warning)+ "! ";
		   	int indice=0;
		   	for (Iterator it = listaAnomalie.iterator(); it.hasNext(); ) {
		   		String s = (String) it.next();
		   		if (indice==listaAnomalie.size()-1) {
		   			arancione=arancione+s+".";
		   		} else {
					arancione=arancione+s+", ";
		   		}
		   		indice ++;
		   	}
		   	listaDelleListe = new LinkedList();
			if (!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis(rosso,0)); // zona in allarme
			if (!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis(giallo,1)); // zona esclusa
			if (!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis(arancione,2)); // anomalia


	   		ImageListaAnDisAdapter arrayAdapterListe = new ImageListaAnDisAdapter(InserimentiActivity.this,listaDelleListe);
	   		gridViewListe.setAdapter(arrayAdapterListe);
		}
		//Fine lista delle Anomalie
    }
	/**
	 * The first call creates the adapter and binds it to gridView. Later calls point the same
	 * adapter at the current list and ask it to redraw. Any exception is printed and otherwise
	 * ignored.
	 */
	void ApplicaImageInserimentiAdapter() {
		try {
			if(adat ==null) {
				adat = new ImageInserimentiAdapter(this, list);
				gridView.setAdapter(adat);
			} else {
				adat.objects =list;
				adat.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump before the activity uses it.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onPause() {
		// calls the super method
		super.onPause();
		// Cancelling the timer and clearing the static field keeps onFinish from firing while the
		// screen is paused; detaching stops message delivery to the handler.
		if (timersendcomm!=null) {
			timersendcomm.cancel();
			timersendcomm=null;
		}
		if (USBCombiManager.active_imp!=-1) USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}
	View.OnClickListener ok_conf=new View.OnClickListener() {
		public void onClick(View view) {
			// Confirmation shows the sub-panel only when at least one area is selected.
			if(contatore==0) {
				finestra.setVisibility(View.GONE);
			} else {
				finestra.setVisibility(View.VISIBLE);
			}
		}
	};
	AdapterView.OnItemClickListener listaInserimenti=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int posizione, long l) {
			// Toggles only items whose list index equals the tapped position and whose isStato is
			// true. contatore follows each toggle, so for example two taps on the same area leave
			// it unchanged.
			for (Iterator it = list.iterator(); it.hasNext(); ) {
			    ItemInsDis s = (ItemInsDis) it.next();
			    if (s.getIndiceLista()==posizione) {
			    	if (s.isStato()) {
			    		if(s.isSelezionato()) {
			    			s.setSelezionato(false);
			    			contatore--;
						} else {
			    			s.setSelezionato(true);
			    			contatore++;
			    		}

			    	}

			    }

			}

		ApplicaImageInserimentiAdapter();
		}
	};
	
    View.OnClickListener selezTot=new View.OnClickListener() {
        public void onClick(View view) {

    		
			// Selects every item with isStato true. Items that were already selected are not
			// counted again, so contatore stays equal to the number selected.
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				ItemInsDis s = (ItemInsDis) it.next();
			    if (s.isStato()) {
			    	if (!s.isSelezionato()) {
			    		s.setSelezionato(true);
			    		contatore++;
			    	}
			    	
			    } 
			    	
			}
			
			if(contatore==0) {
				finestra.setVisibility(View.GONE);
			} else {
				finestra.setVisibility(View.VISIBLE);
			}
		ApplicaImageInserimentiAdapter();
	    }

    };
    View.OnClickListener ok=new View.OnClickListener() {
        public void onClick(View view) {
        	// A second tap while a command is pending does nothing.
        	if ( timersendcomm!=null && timersendcomm.commandRun) return;
	    	byte[] newAreeAtt=new byte[4];

	    	// Starts from a copy of the four current area-state bytes and clears the bit given by
	    	// getIndice for each selected item, so unselected areas keep their present state.
	    	for (int i=0;i < newAreeAtt.length;i++) newAreeAtt[i]=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[i];

		    for (int j=0; j < list.size(); j++) {
		    	ItemInsDis appo = (ItemInsDis) list.get(j);
		    	if (appo.isSelezionato()) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ClrStatoBit(appo.getIndice(),newAreeAtt);
		    }
	    	USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento=false;
			// Layout: byte 0 holds the total length of 14, byte 1 the command 46, byte 2 the code
			// number and byte 4 InserimentoForzato. Byte 7 is 1 under Autocoercizione, byte 8 is 1
			// when getStatoAllarme is true, bytes 9 to 12 hold the area bytes and byte 13 the
			// checksum.
			final byte[] commandPacket2=new byte[14];//1 command -1 compagginofinale
			commandPacket2[0]=(byte)commandPacket2.length;//Dimensione pacchetto
			commandPacket2[1]=46;
			commandPacket2[2]=(byte)USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
			commandPacket2[3]=(byte)0;
			commandPacket2[4]=(byte)USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
			commandPacket2[5]=(byte)0;
			commandPacket2[6]=(byte)0;
			commandPacket2[7]=(byte)0;
			commandPacket2[8]=(byte)(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getStatoAllarme()?1:0);
			if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Autocoercizione) commandPacket2[7] = 1;
			for (int i=0; i < newAreeAtt.length; i++)
				commandPacket2[9+i]=newAreeAtt[i];
			commandPacket2[commandPacket2.length-1]=0;
			
			// checksum: XOR dei byte dal comando fino al penultimo
			for(int i2=1;i2 < commandPacket2.length-1; i2++) {
				commandPacket2[commandPacket2.length-1]^=commandPacket2[i2];
			}
			// The write runs off the main thread, and any pending reqState request is cancelled
			// just before it.
			Thread messenger = new Thread(new Runnable() {
			    public void run() {
			        // Execute your code that can be run not in the main thread
					if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) {
						USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
					}
					accessoryManager.write(commandPacket2);
			    }
			});
			messenger.start();

			// A 30000 ms timer whose interval equals its length, so effectively only onFinish
			// acts. It ends the wait if no reply has arrived by then.
			attesaSetArming=true;
			timersendcomm=new TimerComandi(30000, 30000);
			timersendcomm.start();
			timersendcomm.commandRun=true;
			// The wait dialog is closed by the code-21 or code-245 handling, or by the timer.
			progressDialog2 = new ProgressDialog(InserimentiActivity.this);
			progressDialog2.setMessage(getString(R.string.disWait));
			progressDialog2.show();

        }

    };
    
    /**
     * Deselects every item, resets the counter and hides the confirmation panel, then redraws the
     * grid.
     */
    View.OnClickListener annulla=new View.OnClickListener() {
        public void onClick(View view) {

			for (Iterator it = list.iterator(); it.hasNext(); ) {
				ItemInsDis s = (ItemInsDis) it.next();
			    if (s.isSelezionato()) {
			    	s.setSelezionato(false);
			    }
			    
			}
			contatore=0;
			if(contatore==0) {
				finestra.setVisibility(View.GONE);
			} else {
				finestra.setVisibility(View.VISIBLE);
			}
		ApplicaImageInserimentiAdapter();
        }
    };

	@Override
	public void onBackPressed() {
		// Opens AntifurtoActivity before the default back handling finishes this screen.
		startActivity(new Intent(this, AntifurtoActivity.class));
		super.onBackPressed();
	}


	/**
	 * Counts down the reply wait for a sent command. If the flag is still set when the time runs
	 * out, it shows the same warning dialog as a code-245 reply. In every case it ends by clearing
	 * commandRun, so the ok button accepts a new send.
	 */
	public class TimerComandi extends CountDownTimer
	{

		public boolean commandRun = false;
		public TimerComandi(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if(attesaSetArming) {
				attesaSetArming = false;
				progressDialog2.dismiss();
				mancInsDialog= new Dialog(InserimentiActivity.this);
				mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);

				mancInsDialog.setTitle(getString(R.string.warning)+"!");

				TextView textRiga1 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga1);
				String textR1=textRiga1.getText().toString();
				textR1 = textR1.replace(getString(R.string.insRepl), getString(R.string.disRepl));
				textRiga1.setText(textR1);
				TextView textRiga3 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
				textRiga3.setText(getString(R.string.CentraleWait));
				textRiga3.setSelected(true);
				Button okManc=(Button) mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
				okManc.setText(getString(R.string.okButtonText));
				okManc.setOnClickListener(okMancatoIns);
				mancInsDialog.show();

				}
			commandRun = false;

		}

		/**
		 * Nothing is done per tick, because only the expiry matters.
		 */
		@Override
		public void onTick(long millisUntilFinished) {

			}
	}
}//class
