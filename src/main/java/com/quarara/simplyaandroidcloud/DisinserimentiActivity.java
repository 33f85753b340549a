/*
 * Shows the areas of the active plant as a selectable grid, sends the selected area bits to the
 * control unit and reacts to its replies. Area items come from funzioniUtili into `list`, and
 * `contatore` tracks how many are selected. The OK buttons build a 14-byte packet with an XOR
 * checksum and write it on a background thread. They then set `attesaSetArming` and start a 30 s
 * `TimerComandi`. The `handler`, attached in onResume and detached in onPause, reads reply packets
 * by their first byte. A reply or the timer's end clears the wait and shows a result dialog or
 * returns to MainActivity. The red, yellow and orange warning strings feed the second grid,
 * `gridViewListe`.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ImageDisinserimentiAdapter;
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

public class DisinserimentiActivity extends Activity {
	//testi visualizzati sulla grafica per segnalare anomalie e stati zone
		String rosso = "";
		/**
		 * Rebuilt from the excluded-zone list when message 8 or 0x1D arrives; while empty it adds
		 * no row to gridViewListe.
		 */
		String giallo= "";
		/**
		 * Rebuilt from ListaAnomalieIns in onResume and on message 0x13, prefixed with the warning
		 * string; while empty it adds no row.
		 */
		String arancione="";
	//other vars/objects
		LinearLayout finestra;
		TextView titolo; 
		GridView gridView;
		GridView gridViewListe;//griglia sotto a impegnate e stato zone
		/**
		 * Number of selected items; the item click listener and waitZoneArm raise it, the click
		 * listener lowers it, and annulla sets it back to 0.
		 */
		int contatore=0;
		/**
		 * Holds ItemInsDis entries for currImp; it is replaced by a new LinkedList rather than
		 * cleared, so ApplicaImageDisinserimentiAdapter must run afterwards to hand the new
		 * reference to the adapter.
		 */
		List list = new LinkedList();
		/**
		 * Set once in onCreate from the active plant; the writer threads and the READ check in
		 * handler use it.
		 */
		private DatiManager accessoryManager;
		//tipo è null se il comando proviene da disinserimenti normali,
		//"rapido" se proviene da disinserimento rapido
		String tipo="";
		/**
		 * Created on the first ApplicaImageDisinserimentiAdapter call and reused afterwards.
		 */
		ImageDisinserimentiAdapter adat=null;
		/**
		 * Static, so it is shared by every instance of this activity; ok and okInsForz read its
		 * commandRun to refuse a second send, and onPause cancels it and sets it back to null.
		 */
		public static TimerComandi timersendcomm=null;//l'inizializzo a null
		/**
		 * True from a packet send until a 0xF5 reply, a 0x15 reply with byte 1 equal to 0, or the
		 * timer's onFinish; volatile because the writer logic and handler both touch it.
		 */
		volatile boolean attesaSetArming=false;
		/**
		 * True while no chime dialog is open; it stops a second dialog from opening while
		 * AvvisoChime stays above 0.
		 */
		volatile boolean chimeBool=true;
		List listaZoneEsc; //lista delle zone escluse
		List listaAvvisoAllarme;
		List listaAreeAllarme;
		List listaAnomalie;
		/**
		 * Plant numbers, starting at 1, whose code is enabled for this mode; currImpIndex indexes
		 * it and currImp holds the value found there.
		 */
		List listImpEn;
		/**
		 * Stays 0 when listImpEn is empty, and that value is then passed to the list builders.
		 */
		Integer currImp=0;
		int currImpIndex=0;
		List listaDelleListe;
		/**
		 * A new instance is created for each send; the handler and timer dismiss the latest one.
		 */
		ProgressDialog progressDialog2; //dialog di attesa
		ProgressDialog progressDialog3;
		/**
		 * waitZoneArm threads poll this flag; message 0xF5, or message 0x15 with byte 2 equal to
		 * 47, clears it.
		 */
		volatile boolean attesaZoneArming=false;
		private CheckBox forzaZoneRit;
		private CheckBox forzaZoneResta;
		/**
		 * Download progress dialog, built in onCreate and updated by messages 7 and 80.
		 */
		Dialog progressDialog;
	   	Dialog chimeDialog;
	   	Dialog insForzDialog;
	   	Dialog mancInsDialog;
	   	ProgressBar bar;
	   	Dialog dialogAttesa;
		
		/**
		 * Wraps the base context with ViewPump so that views inflated by this activity go through
		 * its interceptors.
		 */
		protected void attachBaseContext(Context newBase) {
			super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
		}
	   	
	   	/**
	   	 * Opens AntifurtoActivity before the default back handling finishes this activity.
	   	 */
	   	@Override 
		public void onBackPressed () 
		{ 					
			startActivity(new Intent (this, AntifurtoActivity.class));
			super.onBackPressed();		      
		}
	   	/**
	   	 * Sends the user to code entry and finishes this activity in either of two cases. The
	   	 * first is a start code being enabled with more than 15 minutes since lastLogin. For
	   	 * example, 15*60*1000 = 900000 ms, so a login 16 minutes ago (960000 ms) triggers it. The
	   	 * second is checkCodeBack equal to 3.
	   	 */
	   	void checkLogin(){
	   		if((USBCombiManager.enableStartCode
	   				&& (System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 15*60*1000)
	   				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3){
	   			Intent intent = new Intent (DisinserimentiActivity.this, InserimentoCodiceInsDisActivity.class);
	   			intent.putExtra("titolo", getString(R.string.insCode));
	   			intent.putExtra("tipo", "login");
	   			startActivity(intent);
	   			finish();
	   		}
	   	}
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read before anything else because the plant filter and the list builders depend on it. A
		// null value means normal mode and "rapido" means quick mode; any other value leaves list
		// empty.
		tipo = getIntent().getStringExtra("tipo");
		setContentView(R.layout.activity_disinserimenti);
		// In portrait the command buttons are stacked vertically; otherwise they sit in a row.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			LinearLayout temp=(LinearLayout) findViewById(R.id.DisinserimentiComandiLinear);
			temp.setOrientation(LinearLayout.VERTICAL);
		}else{
			LinearLayout temp=(LinearLayout) findViewById(R.id.DisinserimentiComandiLinear);
			temp.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		// With no active plant it goes to plant selection and returns before any getInstance call
		// uses -1.
		if(USBCombiManager.active_imp==-1){
			selezionaImpiantoActivity.changeImp = false; 
			Intent intent = new Intent (this, selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
			// Built once here and reused by the handler for messages 7 and 80.
			progressDialog=new Dialog(this);
		   	progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		   	progressDialog.setTitle(getString(R.string.update));
		   	chimeDialog=new Dialog(this);
		   	
		   	int maxImpProg = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.getMaxImpProg();
			
			listImpEn = new ArrayList<Integer>();
			boolean isRapido=tipo!=null && tipo.equals("rapido");
			// Plant numbers run from 1 to maxImpProg inclusive. For example, maxImpProg 4 with
			// plants 1 and 3 enabled gives listImpEn [1, 3].
			for(int i=1;i<=maxImpProg;i++){
				if(USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.isImpiantoCodiceEnabled(i,isRapido))listImpEn.add(i);
			}
		   	
	    	LinearLayout impiantiLayout = (LinearLayout) findViewById(R.id.labelImpiantilayout);
	        final TextView impiantiText = (TextView) findViewById(R.id.labelImpiantiText);
	        final Button indImp = (Button) findViewById(R.id.labelImpiantibutton1);
	        final Button nextImp = (Button) findViewById(R.id.labelImpiantibutton2);
	        // Moves to the next enabled plant and hides itself on the last index, so this button
	        // never pushes currImpIndex past size-1. The label comes from
	        // LabelImpianti[currImp-1], or "lblImpianto n" when that label is empty. Example: with
	        // listImpEn [1, 3], one press moves from index 0 (plant 1) to index 1 (plant 3) and
	        // hides the button.
	        nextImp.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				currImpIndex++;
    				indImp.setVisibility(View.VISIBLE);
    				currImp = (Integer) listImpEn.get(currImpIndex);
    				String temp = getString(R.string.lblImpianto)+" "+currImp;
			    	String slabel = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1].isEmpty()) ? temp : USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1];
					impiantiText.setText(slabel);
			        
    				if(currImpIndex==listImpEn.size() -1)nextImp.setVisibility(View.INVISIBLE);
    				// The list is rebuilt for the new plant, so any previous selection is dropped
    				// from the grid.
    				list = new LinkedList();
    				if(tipo == null){
    					USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list,currImp);
    				}else if(tipo.equals("rapido")){
    					USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeRapido(list,currImp);
    				}
    				ApplicaImageDisinserimentiAdapter();
    			}
    		});
	        // Mirror of nextImp: it steps back and hides itself at index 0.
	        indImp.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				currImpIndex--;
    				
    				nextImp.setVisibility(View.VISIBLE);
    				currImp = (Integer) listImpEn.get(currImpIndex);
			        String temp = getString(R.string.lblImpianto)+" "+currImp;
			    	String slabel = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1].isEmpty()) ? temp : USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1];
					impiantiText.setText(slabel);
			        
    				if(currImpIndex==0)indImp.setVisibility(View.INVISIBLE);
    				
    				list = new LinkedList();
    				if(tipo == null){
    					USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list,currImp);
    				}else if(tipo.equals("rapido")){
    					USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeRapido(list,currImp);
    				}
    				
    				ApplicaImageDisinserimentiAdapter();
    			}
    		});
	        // With two or more plants the selector starts on the first one with the back button
	        // hidden. With one plant or none, the selector is GONE and currImp is that single
	        // plant or 0.
	        if(listImpEn.size() > 1)//se è abilitato più di un impianto inserisco il testo
	        {
	        	impiantiLayout.setVisibility(View.VISIBLE);
	        	currImp = (Integer) listImpEn.get(0);
		        String temp = getString(R.string.lblImpianto)+" "+currImp;
		    	String slabel = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1].isEmpty()) ? temp : USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelImpianti[(int)currImp-1];
				impiantiText.setText(slabel);
		        indImp.setVisibility(View.INVISIBLE);
	        }
	        else
			{
	        	impiantiLayout.setVisibility(View.GONE);
	        	if(listImpEn.size() > 0)currImp = (Integer) listImpEn.get(0);
	        	else currImp =0;
			}
			
		   	Button button;
		   	button = (Button)findViewById(R.id.Button_annulla_disinserimenti);
		   	button.setOnClickListener(annulla);
		   	button.setText(getString(R.string.cancelButtonText).toUpperCase());
		   	button = (Button)findViewById(R.id.Button_ok_disinserimenti);
		   	button.setText(getString(R.string.okButtonText));
		   	button.setOnClickListener(ok);
		   	
		   	// Starts a waitZoneArm with flag true, which selects every selectable area.
		   	button=(Button)findViewById(R.id.Button_DisinserimentoTotale);
		   	button.setOnClickListener(selezTot);
		   	button.setText(getString(R.string.insAllArea));
			
		   	// Starts a waitZoneArm with flag false, which only updates finestra from contatore.
		   	button=(Button)findViewById(R.id.Button_DisinserimentoConferma);
		   	button.setOnClickListener(ok_conf);
		   	button.setText(getString(R.string.confermaSel));
		   	
		   	gridViewListe=(GridView)findViewById(R.id.GridView_DisinserimentiListe);
		   	
		   	// Both checkboxes start unchecked; their state becomes packet bytes 3 and 5.
		   	forzaZoneRit=(CheckBox)findViewById(R.id.CheckBox_ForzaZoneRitardateDisins);
		   	forzaZoneRit.setChecked(false);
		   	
		   	forzaZoneResta=(CheckBox)findViewById(R.id.CheckBox_ForzaZoneRests);
		   	forzaZoneResta.setChecked(false);
		   	
		   	// For TipoCentrale 48 both checkboxes are hidden; they stay unchecked, so bytes 3 and
		   	// 5 are sent as 0.
		   	if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==48){
		   		forzaZoneRit.setVisibility(View.GONE);
			   	forzaZoneResta.setVisibility(View.GONE);
		   	}
		   	
		   	finestra = (LinearLayout)findViewById(R.id.LinearLayout_sub_dialog_disinserimenti);
		   	finestra.setVisibility(View.GONE);
			titolo = (TextView)findViewById(R.id.TextView_titolo_disinserimenti);
			gridView = (GridView)findViewById(R.id.GridView_Disinserimenti);
			
			
		   	//multiselezione
			 gridView.setOnItemClickListener(listaDisinserimenti);
			 
			// Wait dialog that waitZoneArm shows and dismisses on the UI thread.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(getString(R.string.PleaseWait2)+"..."); 
    	    dialogAttesa = builder.create();

	}
	
	/**
	 * Attaches the handler so reply messages reach this activity, then runs checkLogin, which may
	 * finish the activity. After that it rebuilds list for currImp and sets the title from the
	 * code description.
	 */
	public void onResume ()
	{
		super.onResume();
		if(USBCombiManager.active_imp==-1){
			selezionaImpiantoActivity.changeImp = false;
			Intent intent = new Intent (this, selezionaImpiantoActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();
		boolean isRapido=tipo!=null && tipo.equals("rapido");
		list=new LinkedList();
		if(tipo == null){
			USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeCodice(list,currImp);
		}else if(tipo.equals("rapido")){
					USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAreeRapido(list,currImp);
		}
		ApplicaImageDisinserimentiAdapter();
		titolo.setText(getString(R.string.insFromUser)+" "+USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.DescrizioneCodice(isRapido));
		
		// The anomaly text is rebuilt here, but gridViewListe is refreshed here only when
		// anomalies exist; otherwise it keeps what the handler last set.
		listaAnomalie= new LinkedList();
    	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieIns(listaAnomalie);
    	if(listaAnomalie.isEmpty()){
    		arancione="";
    	}else{
    		arancione=getString(R.string.warning)+"! ";
    		int c=0;
    		// Joins the items with ", " and ends with ".". For example, ["A", "B"] becomes
    		// "warning! A, B.".
    		for(Iterator l=listaAnomalie.iterator();l.hasNext();){
    			String oggi=(String)l.next();
    			if (c == (listaAnomalie.size()-1))
    				arancione+=oggi +".";
    			else arancione+=oggi +", ";
    			c++;
    		}
    		listaDelleListe = new LinkedList();
    		if(!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis (rosso, 0));
    		if(!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis (giallo, 1));
    		if(!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis (arancione, 2));
    		if(listaDelleListe.isEmpty()) gridViewListe.setVisibility(View.INVISIBLE);
    		else gridViewListe.setVisibility(View.VISIBLE);
    		//imposto l'adapter
    		ImageListaAnDisAdapter imadapter = new ImageListaAnDisAdapter(this,listaDelleListe);
    		gridViewListe.setAdapter(imadapter);
    	}
		
	}

	/**
	 * Cancels the timer so onFinish cannot open a dialog after the pause, and clears the static
	 * reference. The detach call is guarded because active_imp may be -1.
	 */
	public void onPause ()
	{
		super.onPause();
		if(timersendcomm!=null){
			timersendcomm.cancel();
			timersendcomm=null;
		}
		if(USBCombiManager.active_imp!=-1){
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		}
	}

	View.OnClickListener ok = new View.OnClickListener()
	{
		public void onClick (View v)
		{
			// When checkCodeBack is 1 or 2, nothing is sent and a centered toast asks the user to
			// wait for the login.
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==1){
    			Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
				return;
			}
			// Blocks a new send while the previous command still waits for a reply or a timeout.
			if(timersendcomm!=null)if(timersendcomm.commandRun)return;
			
			// Starts from the current four StatoAree bytes, then applies SetStatoBit with each
			// selected item's index to sBits.
			byte[] sBits =new byte[4] ;
			for(int i=0;i<sBits.length;i++){
				sBits[i]=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[i];
			}
			for(Iterator i=list.iterator();i.hasNext();){
				ItemInsDis no= (ItemInsDis) i.next();
				if(no.isSelezionato()) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.SetStatoBit(no.getIndice(), sBits);
			}
			
			// Reset before sending; the 0x15 reply handler branches on this flag to choose a
			// failure dialog or a return to MainActivity.
			USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
			
			boolean isRapido=tipo!=null && tipo.equals("rapido");
			// Byte 0 is the length (14) and byte 1 the command 0x2E. Byte 2 is the code number (0
			// in quick mode) and byte 3 is forzaZoneResta. Byte 4 is the forced value (1 in quick
			// mode) and byte 5 is forzaZoneRit. Bytes 6 to 8 are 0, bytes 9 to 12 are sBits and
			// byte 13 is the checksum.
			byte[] packet = new byte[14];  // 1+1+11+1
			packet[0] = (byte)packet.length;
			packet[1] = 0x2E;
			if(isRapido){
				packet[2] = 0;
				if(forzaZoneResta.isChecked()) packet[3] = 1;
				else packet[3] = 0;
				packet[4] = 1;
			}else{
				packet[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
				if(forzaZoneResta.isChecked()) packet[3] = 1;
				else packet[3] = 0;
				packet[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
			}
			if(forzaZoneRit.isChecked()) packet[5] = 1;
			else packet[5] = 0;
			packet[6] = 0;
			
			packet[7] = 0;
			
			packet[8] = 0;
			
			for(int i=0;i<sBits.length;i++){
				packet[i+9]=sBits[i];
			}
			
			// Chk
			int lenpk = packet.length;
			// The checksum is the XOR of bytes 1 to 12; it leaves out the length byte and itself.
			// Example: quick mode, no checkboxes, sBits 03 00 00 00 gives 0x2E^0x01^0x03 = 0x2C.
			packet[lenpk-1] = (byte)0;
			for(int cc = 1; cc < lenpk - 1; cc++) packet[lenpk-1] ^= packet[cc];
			// The write runs off the UI thread. Any pending reqState is cancelled first so it does
			// not run alongside this command.
			Thread thread = new Thread(new Runnable(){
    			public void run() {
    				if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null)USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
    				accessoryManager.write(packet);
    			}
    		});
    		thread.start();
    		attesaSetArming=true;
						// Both arguments are 30000 ms, so onFinish runs 30 s later unless a reply
						// cancels the timer first.
						timersendcomm= new TimerComandi(30000,30000); //considerare 30s
						timersendcomm.start();
						timersendcomm.commandRun=true;
    		// The wait dialog stays open until a reply or the timer's onFinish dismisses it.
    		progressDialog2=new ProgressDialog(DisinserimentiActivity.this);
			progressDialog2.setMessage(DisinserimentiActivity.this.getString(R.string.waitIns));
			progressDialog2.show();
		}
	};
	View.OnClickListener annulla = new View.OnClickListener()
	{
		public void onClick (View v)
		{// Libero le selezioni solite
			// Clears every selection and resets the counter, so finestra is hidden and the grid
			// redraws without highlights.
			for(Iterator i=list.iterator();i.hasNext();){
				ItemInsDis no=(ItemInsDis) i.next();
				if(no.isSelezionato()) no.setSelezionato(false);
			}
			contatore=0;
			if(contatore==0){
		    	finestra.setVisibility(View.GONE);
		    }else{
		    	finestra.setVisibility(View.VISIBLE);
		    }
			ApplicaImageDisinserimentiAdapter();
			
		}
	};
	View.OnClickListener selezTot = new View.OnClickListener()
	{
		public void onClick (View v) {
			waitZoneArm ff=new waitZoneArm(); ff.flag=true;
			Thread t=new Thread(ff);
			t.start();
		}
	};
	View.OnClickListener ok_conf = new View.OnClickListener()
	{
		public void onClick (View v) {
			waitZoneArm ff=new waitZoneArm(); ff.flag=false;
			Thread t=new Thread(ff);
			t.start();
		}
	};
	AdapterView.OnItemClickListener listaDisinserimenti = new AdapterView.OnItemClickListener() {
		// Items are matched to the tapped cell by getIndiceLista. Items whose isStato is true
		// cannot be toggled, and each toggle changes contatore by one to keep it in step.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			for(Iterator i=list.iterator();i.hasNext();){
				ItemInsDis no=(ItemInsDis) i.next();
				if(no.getIndiceLista() == position && !no.isStato()){
					if (no.isSelezionato()){
						no.setSelezionato(false);
						contatore--;
					}else{
						no.setSelezionato(true);
						contatore++;
					}
				}
			}
			ApplicaImageDisinserimentiAdapter();
		}
	};
		 /**
		  * Only messages with what == 0 are handled, and their obj must be a
		  * USBAccessoryManagerMessage. READ messages are dispatched on the first byte of the reply
		  * packet.
		  */
		 private Handler handler = new Handler()  {
	 			public void handleMessage(Message message) {
	 			int arg1 = message.arg1;
	 			if(message.what==0){
	 				switch(((USBAccessoryManagerMessage)message.obj).type) {
		 			case READ:
		 			{

		 				if(!accessoryManager.isConnected())return;
		 				byte[] cmdRec = ((USBAccessoryManagerMessage)message.obj).commandPacket;
		 				// Masking with 0xFF reads the byte as unsigned, so a byte of -11 becomes
		 				// 245 and matches 0xF5.
		 				switch(cmdRec[0]&0x000000FF){
		 					case 0xF5:{
		 						// If a zone wait is pending, the reply only ends it and the break
		 						// leaves the command switch. Otherwise a pending send is stopped
		 						// and the CentraleWait dialog opens.
		 						if(attesaZoneArming){
		 							attesaZoneArming=false;
		 							break;
		 						}
		 						if(attesaSetArming){
		 							if(timersendcomm!=null){
		 								timersendcomm.cancel();
		 								timersendcomm.commandRun=false;
		 							}
		 							attesaSetArming=false;
		 							progressDialog2.dismiss();
		 							mancInsDialog=new Dialog(DisinserimentiActivity.this);
		 							mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);
		 							mancInsDialog.setTitle(getString(R.string.warning)+"!");
		 							TextView riga3=(TextView)mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
		 							riga3.setText(getString(R.string.CentraleWait));
		 							riga3.setSelected(true);
		 							Button button1 = (Button)mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
		 							button1.setText(getString(R.string.okButtonText));
		 							button1.setOnClickListener(okMancatoIns);
		 							mancInsDialog.show();
		 						}
		 				        }
		 						break;
		 					case 80:
		 						// Delegated, together with the download dialog, to ActivityEx.
		 						ActivityEx.DialogAttesaReadDatiCentr(DisinserimentiActivity.this,cmdRec,progressDialog);
		 						break;
		 					case 7:
		 						// A nonzero byte 1 means a data update is in progress: byte 2 is
		 						// the current value and byte 3 the total. For example, bytes 7, 5,
		 						// 10, 40 give a bar at 10 of 40 and the text "10" and "/40". A
		 						// zero byte 1 closes the dialog and returns to MainActivity.
		 						if((cmdRec[1]&0xFF)>0){
		 							int dato=cmdRec[1]&0xFF;
		 							int corrente=cmdRec[2]&0xFF;
		 							int totale=cmdRec[3]&0xFF;
		 							progressDialog.setTitle(getString(R.string.update));
		 							ProgressBar bar=(ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
		 							bar.setMax(totale);
		 							bar.setProgress(corrente);
		 							ActivityEx.DialogAttesaDatiCentr(DisinserimentiActivity.this,progressDialog,dato);
		 							((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(corrente));
		 							String sTotale="/"+Integer.toString(totale);
		 							((TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(sTotale);
		 							progressDialog.show();
		 							break;
		 						}
		 						progressDialog.dismiss();
		 						Intent intentMain = new Intent (getApplicationContext(), MainActivity.class);
		 						startActivity(intentMain);
		 						finish();
		 						break;
		 					case 8:
		 					case 0x1D://avvisi stato/x e STATO/x
		 						// Rebuilds the red text from open zones and the yellow text from
		 						// excluded zones. The second grid then lists the nonempty texts in
		 						// the order red (0), yellow (1), orange (2).
		 						listaAvvisoAllarme= new LinkedList();
		 						USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneAperteIns(listaAvvisoAllarme);
		 						if(listaAvvisoAllarme.isEmpty()){
		 							rosso="";
		 						}else{
		 							rosso=getString(R.string.zoneAllarmRun)+" ";
		 							int c=0;
		 							for(Iterator l=listaAvvisoAllarme.iterator();l.hasNext();){
		 								String oggi=(String)l.next();
		 								if (c == (listaAvvisoAllarme.size()-1))
		 									rosso+=oggi +".";
		 								else rosso+=oggi +", ";
		 								c++;
		 							}
		 						}
		 						//zone escluse
		 						listaZoneEsc= new LinkedList();
				 				USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneEscluseIns(listaZoneEsc);
				 				if(listaZoneEsc.isEmpty()){
				 					giallo="";
				 				}else{
				 					giallo=getString(R.string.zoneEscRun)+" ";
				 					int c=0;
				 					for(Iterator l=listaZoneEsc.iterator();l.hasNext();){
				 						String oggi=(String)l.next();
				 						if (c == (listaZoneEsc.size()-1))
				 							giallo+=oggi +".";
				 						else giallo+=oggi +", ";
				 						c++;
				 					}
				 				}
		 						//creo lista delle liste impegnate/stato/zoneescluse
		 						listaDelleListe = new LinkedList();
		 						if(!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis (rosso, 0));
		 				    	if(!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis (giallo, 1));
		 				    	if(!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis (arancione, 2));
		 				    	if(listaDelleListe.isEmpty()) gridViewListe.setVisibility(View.INVISIBLE);
		 				    	else gridViewListe.setVisibility(View.VISIBLE);
		 				    	//imposto l'adapter
		 						ImageListaAnDisAdapter imadapter = new ImageListaAnDisAdapter(DisinserimentiActivity.this,listaDelleListe);
		 				    	gridViewListe.setAdapter(imadapter);
		 				    	
		 				    	
		 				    	break;
		 					case 0x0E://avvisi Chime/x
		 						// ZonaChime is 1-based into datiZone and LabelZone. An empty label
		 						// falls back to "lblZona" plus ZoneSW, and a zone of 0 gives
		 						// number 0.
		 						if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0){
		 							int zo=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
		 							DatiZone[] dz = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
		 							int sw = (zo>0) ? dz[zo-1].ZoneSW : 0;
		 							String sAvviso="";
		 							if(zo>0){
			 							sAvviso = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zo-1].length()>0) ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zo-1].trim():"";
		 							}
		 							
		 							if(sAvviso.length()==0) sAvviso=getString(R.string.lblZona)+" "+Integer.toString(sw);
		 							
		 							// Opens at most one chime dialog while the notice lasts; when
		 							// AvvisoChime drops to 0 the dialog is dismissed and chimeBool
		 							// is reset.
		 							if(chimeBool){
		 								chimeBool=false;
		 								 AlertDialog.Builder builder = new AlertDialog.Builder(DisinserimentiActivity.this);
		 				                 builder.setTitle(getString(R.string.ChimeF)); 
		 				                 builder.setMessage(getString(R.string.Allarme)+" "+sAvviso+"!"); 
		 				                 builder.setCancelable(true);
		 				                 chimeDialog = builder.create();
		 				                 chimeDialog.show();
		 							}
		 						}else{
		 							if(!chimeBool){
		 								chimeBool=true;
		 				                 chimeDialog.dismiss();
		 							}
		 						}
		 						break;
		 					case 0x13://analisi anomalie
		 						// Rebuilds the orange text, then the second grid in the same order
		 						// as for message 8.
		 						listaAnomalie= new LinkedList();
		 				    	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieIns(listaAnomalie);
		 				    	if(listaAnomalie.isEmpty()){
		 				    		arancione="";
		 				    	}else{
		 				    		arancione=getString(R.string.warning)+"! ";
		 				    		int c=0;
		 				    		for(Iterator l=listaAnomalie.iterator();l.hasNext();){
		 				    			String oggi=(String)l.next();
		 				    			if (c == (listaAnomalie.size()-1))
		 				    				arancione+=oggi +".";
		 				    			else arancione+=oggi +", ";
		 				    			c++;
		 				    		}
		 				    	}
		 						//creo lista delle liste impegnate/stato/zoneescluse
		 						listaDelleListe = new LinkedList();
		 						if(!rosso.equals("")) listaDelleListe.add(new ItemListeInsDis (rosso, 0));
		 				    	if(!giallo.equals("")) listaDelleListe.add(new ItemListeInsDis (giallo, 1));
		 				    	if(!arancione.equals("")) listaDelleListe.add(new ItemListeInsDis (arancione, 2));
		 				    	if(listaDelleListe.isEmpty()) gridViewListe.setVisibility(View.INVISIBLE);
		 				    	else gridViewListe.setVisibility(View.VISIBLE);
		 				    	//imposto l'adapter
		 						ImageListaAnDisAdapter ildadapter = new ImageListaAnDisAdapter(DisinserimentiActivity.this,listaDelleListe);
		 				    	gridViewListe.setAdapter(ildadapter);
		 						break;
		 					case 0x15://disinserimento broadcast
		 						
		 						int w=cmdRec[1]&0x000000FF;
		 						int broadcastLev2 = cmdRec[1]&0xFF;
		 						// Only a byte 1 of 0 is handled. A byte 2 of 47 ends a pending
		 						// zone wait, and a pending send is then resolved.
		 						if(broadcastLev2 == 0){
		 							
		 							int zoneArmed = cmdRec[2]&0xFF;
		 							if((zoneArmed)==47 && attesaZoneArming) attesaZoneArming=false;
		 							
		 							if(attesaSetArming){
		 								
		 								attesaSetArming=false;
		 			 					progressDialog2.dismiss();
		 			 					if(timersendcomm!=null){
		 	    							timersendcomm.cancel();
		 	    							timersendcomm.commandRun=false;
		 	    		    			}
		 			 					
		 			 					
					    				// A failed send opens one of two dialogs: when
					    				// InserimentoForzato is true the user can cancel or force
					    				// the send again, otherwise only acknowledge. Without a
					    				// failure the activity returns to MainActivity.
					    				if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento){
					    					if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.InserimentoForzato==true){
						    					insForzDialog=new Dialog(DisinserimentiActivity.this);
											   	insForzDialog.setContentView(R.layout.dialog_forza_zona);
											   	insForzDialog.setTitle(getString(R.string.warning)+"!");
											   	
											   	TextView riga3=(TextView)insForzDialog.findViewById(R.id.DialogForzaZona_riga3);
											   	listaAreeAllarme=new LinkedList();
											   	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneMancatoIns(listaAreeAllarme);
											   	// The zone names are joined and end with ".", then
											   	// the anomalies follow the same way. For example,
											   	// zones ["Z1", "Z2"] and anomaly ["X"] give "Z1,
											   	// Z2.X.".
											   	String testo="";
											   	List listaAnomalieMancIns=new LinkedList();
											   	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieMancatoIns(listaAnomalieMancIns);
												if(listaAreeAllarme.size()>0){
													testo="";
													int c=0;
													for(Iterator a=listaAreeAllarme.iterator();a.hasNext();){
														testo+=((String)a.next()).toString();
														if(c==(listaAreeAllarme.size()-1)) testo+=".";
														else testo+=", ";
														c++;
													}
												}
												if(listaAnomalieMancIns.size()>0){
													int c=0;
													for(Iterator a=listaAnomalieMancIns.iterator();a.hasNext();){
														testo+=((String)a.next()).toString();
														if(c==(listaAnomalieMancIns.size()-1)) testo+=".";
														else testo+=", ";
														c++;
													}
												}
												
												riga3.setText(testo);
												riga3.setSelected(true);
												Button button2;
												button2 = (Button)insForzDialog.findViewById(R.id.DialogForzaZona_button_annulla);
												button2.setText(getString(R.string.cancelButtonText).toUpperCase());
												button2.setOnClickListener(annullaInsForz);
												Button button1;
												button1 = (Button)insForzDialog.findViewById(R.id.DialogForzaZona_button_ok);
												button1.setText(getString(R.string.okButtonText));
												button1.setOnClickListener(okInsForz);
							
												insForzDialog.show();
					    					}else{
					    						mancInsDialog=new Dialog(DisinserimentiActivity.this);
					    						mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);
					    						mancInsDialog.setTitle(getString(R.string.warning)+"!");
											   	
											   	TextView riga3=(TextView)mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
											   	listaAreeAllarme=new LinkedList();
											   	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneMancatoIns(listaAreeAllarme);
											   	String testo="";
											   	List listaAnomalieMancIns=new LinkedList();
											   	USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieMancatoIns(listaAnomalieMancIns);
												if(listaAreeAllarme.size()>0){
													testo="";
													int c=0;
													for(Iterator a=listaAreeAllarme.iterator();a.hasNext();){
														testo+=((String)a.next()).toString();
														if(c==(listaAreeAllarme.size()-1)) testo+=".";
														else testo+=", ";
														c++;
													}
												}else testo="";
												if(listaAnomalieMancIns.size()>0){
													int c=0;
													for(Iterator a=listaAnomalieMancIns.iterator();a.hasNext();){
														testo+=((String)a.next()).toString();
														if(c==(listaAnomalieMancIns.size()-1)) testo+=".";
														else testo+=", ";
														c++;
													}
												}
												
												riga3.setText(testo);
												riga3.setSelected(true);
					    						
					    						Button button1;
												button1 = (Button)mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
												button1.setText(getString(R.string.okButtonText));
												button1.setOnClickListener(okMancatoIns);
												
												mancInsDialog.show();
					    					}
					    				}else{
											
											startActivity(new Intent (DisinserimentiActivity.this, MainActivity.class));
											finish();
										}
		 							}
		 						}
		 						
		 						break;
		 				} //switch cmd
		 			}break;
		 			// Losing the accessory returns to MainActivity.
		 			case OFFLINE:
		 			case DISCONNECTED:
		 			{
		 				Intent intent = new Intent (DisinserimentiActivity.this, MainActivity.class);
		 				startActivity(intent);
		 				finish();
		 			}
		 			break;
		 			// A code change sends the user back to code entry with an explanatory
		 			// description.
		 			case code_change:
		 			{
		 				Intent intent = new Intent (DisinserimentiActivity.this, InserimentoCodiceInsDisActivity.class);
	 	    			intent.putExtra("titolo", getString(R.string.insCode));
	 	    			intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
	 	    			intent.putExtra("tipo", "login");
	 	    			startActivity(intent);
	 	    			finish();
		 			}
		 			break;
		 			} //switch msg type
	 			}
	    	}	
		 };
		 
		/**
		 * Resends the same packet as ok, with byte 6 set to 1 (01 is an octal literal equal to 1),
		 * after closing the dialog. Unlike ok, it does not check checkCodeBack.
		 */
		View.OnClickListener okInsForz= new View.OnClickListener()
		{
			public void onClick (View v)
			{
				insForzDialog.dismiss();
				if(timersendcomm!=null){
					if(timersendcomm.commandRun){return;}
				}
				
				byte[] sBits =new byte[4] ;
				for(int i=0;i<sBits.length;i++){
					sBits[i]=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[i];
				}
				for(Iterator i=list.iterator();i.hasNext();){
					ItemInsDis no= (ItemInsDis) i.next();
					if(no.isSelezionato()) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.SetStatoBit(no.getIndice(), sBits);
				}
				
				USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;
				
				boolean isRapido=tipo!=null && tipo.equals("rapido");
				byte[] packet = new byte[14];  // 1+1+11+1
				packet[0] = (byte)packet.length;
				packet[1] = 0x2E;
				if(isRapido){
					packet[2] = 0;
					if(forzaZoneResta.isChecked()) packet[3] = 1;
					else packet[3] = 0;
					packet[4] = 1;
				}else{
					packet[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
					if(forzaZoneResta.isChecked()) packet[3] = 1;
					else packet[3] = 0;
					packet[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
				}
				if(forzaZoneRit.isChecked()) packet[5] = 1;
				else packet[5] = 0;
				packet[6] = 01;
				
				packet[7] = 0;
				
				packet[8] = 0;
				
				for(int i=0;i<sBits.length;i++){
					packet[i+9]=sBits[i];
				}
				
				// Chk
				int lenpk = packet.length;
				packet[lenpk-1] = (byte)0;
				for(int cc = 1; cc < lenpk - 1; cc++) packet[lenpk-1] ^= packet[cc];
				Thread thread = new Thread(new Runnable(){
			    			public void run() {
			    				if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null)USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
			    				accessoryManager.write(packet);
			    			}
			    		});
		    	thread.start();
			    attesaSetArming=true;
				timersendcomm= new TimerComandi(30000,30000); //considerare 30s
				timersendcomm.start();
				timersendcomm.commandRun=true;
			    progressDialog2=new ProgressDialog(DisinserimentiActivity.this);
				progressDialog2.setMessage(DisinserimentiActivity.this.getString(R.string.waitIns));
				progressDialog2.show();
			}
		};
		
		View.OnClickListener annullaInsForz= new View.OnClickListener()
		{
			public void onClick (View v)
			{
				// Cancelling the forced send leaves for MainActivity.
				insForzDialog.dismiss();
				Intent intent = new Intent (v.getContext(),MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		
		View.OnClickListener okMancatoIns= new View.OnClickListener()
		{
			public void onClick (View v)
			{
				// Acknowledging the failure or the timeout leaves for MainActivity.
				mancInsDialog.dismiss();
				Intent intent = new Intent (v.getContext(),MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		
	/**
	 * The first call creates the adapter and binds it to gridView. Later calls swap its objects
	 * for the current list and notify it, so the grid keeps one adapter. Any exception is printed
	 * and ignored.
	 */
	void ApplicaImageDisinserimentiAdapter(){
		try{
			if(adat==null){
				adat = new ImageDisinserimentiAdapter(this,list);
				gridView.setAdapter(adat);
			}else{
				adat.objects = list;
				adat.notifyDataSetChanged();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	//classe timer
 		 public class TimerComandi extends CountDownTimer {

 		        /**
 		         * True from a send until the timer ends or a reply cancels it; ok and okInsForz
 		         * refuse to send while it is true.
 		         */
 		        public boolean commandRun=false;

 		        public TimerComandi(long millisInFuture, long countDownInterval) {
 		            super(millisInFuture, countDownInterval);
 		        }

 		        /**
 		         * Runs when no reply cleared attesaSetArming within 30 s. It closes the wait
 		         * dialog and shows the CentraleWait dialog, whose OK goes to MainActivity.
 		         */
 		        @Override
 		        public void onFinish() {
 		        		
 		        	if(attesaSetArming){
							
							attesaSetArming=false;
		 					progressDialog2.dismiss();
			    			mancInsDialog=new Dialog(DisinserimentiActivity.this);
		 					mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);
		 					mancInsDialog.setTitle(getString(R.string.warning)+"!");
						   	
						   	TextView riga3=(TextView)mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
						   	String testo=getString(R.string.CentraleWait);
							riga3.setText(testo);
							riga3.setSelected(true);
		 						
							Button button1 = (Button)mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
		 					button1.setText(getString(R.string.okButtonText));
		 					button1.setOnClickListener(okMancatoIns);
	   				
		 					mancInsDialog.show();
	   				}  
 		        	// Cleared in every case so later sends are allowed again.
 		        	commandRun = false;
 		        }

 		        @Override
 		        public void onTick(long millisUntilFinished) {
 		        }
 		    }
 		 
 		 //classe thread
 	 	private class waitZoneArm implements Runnable {
 	 		/**
 	 		 * True selects all selectable items after the wait; false only updates finestra from
 	 		 * contatore.
 	 		 */
 	 		public boolean flag;
 			 /**
 			  * Runs on a background thread. It shows dialogAttesa on the UI thread, polls
 			  * attesaZoneArming every 10 ms, then applies the result on the UI thread. If the flag
 			  * is already false, the loop ends at once.
 			  */
 			 public void run() {
 				runOnUiThread(new Runnable() {
 	 				public void run() {
 	 					dialogAttesa.show();
 	 				}
 	 			});
 	 				
 	 			while(attesaZoneArming){
 	 				try {
 						Thread.sleep(10);
 					} catch (InterruptedException e) {
 						e.printStackTrace();
 					}
 	 			}
 	 			runOnUiThread(new Runnable() {
 	 				public void run() {
 	 					dialogAttesa.dismiss();
 	 					
 	 					if(flag){
 				 			// Selects each item whose isStato is false and that is not yet
 				 			// selected, adding one to contatore for each.
 				 			for(Iterator i=list.iterator();i.hasNext();){
 								ItemInsDis no=(ItemInsDis) i.next();
 								if(!no.isStato()){
	 		 					if(!no.isSelezionato()){
	 		 						no.setSelezionato(true);
	 		 						contatore++;
	 		 					}
 								}
 							}
 				 		}
 				 			
 				 		if(contatore==0){
 			 				finestra.setVisibility(View.GONE);
 			 			}else{
 			 				finestra.setVisibility(View.VISIBLE);
 			 			}
 			 		
 				 		// Only the flag-true path changes selections, so only it refreshes the
 				 		// grid.
 				 		if(flag)ApplicaImageDisinserimentiAdapter();
 	 				}
 	 			});
 			
 			}
 	 	}
	
}
