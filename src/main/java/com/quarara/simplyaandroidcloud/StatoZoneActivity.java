/*
 * Shows the zones of the active system as a colored grid and keeps it current from control-unit
 * messages. onCreate picks the active system from the intent, or sends the user to system
 * selection, and prepares the dialogs, filter button and grid. onResume attaches the handler,
 * checks the login timeout and fills the shared list for the current filter. The handler and the
 * filter popup then rebuild that list through ZoneUpdateStatus before handing it to the grid
 * adapter. onPause detaches the handler. The filter key statZon is shared by all of these paths.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ImageStatoZoneAdapter;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class StatoZoneActivity extends Activity{

	private DatiManager accessoryManager;
	/**
	 * Several fields hold the same kind of state; here are the rules they keep. list is created in
	 * onResume, so ZoneUpdateStatus and the adapter need onResume to have run first. statZon is
	 * the filter key and is always one of Tutte, Regolare, Allarme, Manomissione or Esclusa.
	 * chimeBool is true while no chime dialog is showing.
	 */
	ProgressDialog progressDialog2;
	Dialog progressDialog, chimeDialog;
	List<ItemStatoZone> list;
	ImageStatoZoneAdapter adapter = null;
	GridView gridView;
	Button statoZoneBtn;
	Class classeRit;
	String classePrecedente, statZon;
	String[] menuStatoZone;
	boolean chimeBool = true;
	


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context routes view inflation for this activity through the ViewPump
		// library.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	

	@Override
	public void onBackPressed() {
		try {
			// The name in classePrecedente comes from the intent extra "classeRit". If loading
			// that class fails, the catch block falls back to AntifurtoActivity.
			classeRit=getClass().getClassLoader().loadClass(classePrecedente);
		} catch (Exception e) {
			e.printStackTrace();
			classeRit=AntifurtoActivity.class;
		}
		startActivity(new Intent(this, classeRit));
		// The super call finishes this activity after the previous screen has been started.
		super.onBackPressed();
	}
	
	void checkLogin()
	{	
		// Sends the user to the code screen in two cases. The first is when a start code is
		// enabled and more than 900000 ms (15 minutes) have passed since lastLogin. The second is
		// when checkCodeBack equals 3.
		if ((USBCombiManager.enableStartCode && System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin
				> 1000*60*15) ||
			USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==3)
		{
			Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
			intent.putExtra("titolo", getString(R.string.insCode));
			intent.putExtra("tipo", "login");
			startActivity(intent);	
			finish();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stato_zone);
		
		menuStatoZone=getResources().getStringArray(R.array.menuStatoZn);
		
		Intent i = getIntent();
		int idTmp =i.getIntExtra("id_imp", -1);
		// An id of -1 means the extra was missing, so the active system stays as it was.
		if(idTmp!=-1)
			USBCombiManager.setActiveImp(idTmp);
		classePrecedente = i.getStringExtra("classeRit");
		// Without an active system nothing below can be looked up, so the activity hands over to
		// system selection and returns early.
		if (USBCombiManager.active_imp==-1 )
		{
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(this);
		
		
		statoZoneBtn = (Button) findViewById(R.id.Button_tipologia_area_stato_zone);
		// The button starts on the first menu entry, which matches the filter key "Tutte".
		statoZoneBtn.setText(getResources().getStringArray(R.array.menuStatoZn)[0]);
		statZon="Tutte";
		
		statoZoneBtn.setOnClickListener(statoZone);
		
		gridView = (GridView) findViewById(R.id.GridView_StatoZone);
		
		// Control units of type 48 show inputs rather than zones. They hide two selector rows and
		// lose the last two filter entries.
		if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==48)
		{
			((TextView)findViewById(R.id.TextView_titolo_stzone)).setText(getString(R.string.stIngressi));
			((TextView)findViewById(R.id.text_select_zone_type)).setText(getString(R.string.selIngressiType));
			findViewById(R.id.linearSelType2).setVisibility(View.GONE);
			findViewById(R.id.linearSelType3).setVisibility(View.GONE);
			
			// Index 4 is removed before index 3, so the second removal still targets the original
			// entry 3. A five-entry menu becomes entries 0 to 2.
			menuStatoZone=ArrayUtils.remove(menuStatoZone, 4);
			menuStatoZone=ArrayUtils.remove(menuStatoZone, 3);

		}
		
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			boolean aggGriglia=false;
			int result = msg.arg1;
			// Only messages with what == 0 are handled. For READ messages, the first packet byte
			// picks the kind of update.
			if (msg.what == 0) {
				switch (((USBAccessoryManagerMessage) msg.obj).type) {
				case READ:
					// Returning here skips the grid refresh when the accessory is no longer
					// connected.
					if (!accessoryManager.isConnected())
						return;

					byte[] msgByte= ((USBAccessoryManagerMessage) msg.obj).commandPacket;

					switch(msgByte[0]&0xFF){
					// zone status updates
					case 8:
					case 15:
					case 19:
						aggGriglia = ZoneUpdateStatus();
						break;
					// system notices (chime)
					case 14:{
						// ZonaChime is a 1-based zone number, and 0 means no zone. The label falls
						// back to the zone word plus ZoneSW when the stored label is missing or
						// blank after trimming.
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
						{
							
							int ZoneNumberChime =USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							int ZoneNumberChimeSW =ZoneNumberChime>0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[ZoneNumberChime-1].ZoneSW : 0;
							
							String  descrizione="";
							if(ZoneNumberChime>0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[ZoneNumberChime-1].length()>0)
								descrizione = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[ZoneNumberChime-1].trim();
							if(descrizione.length()== 0)
								descrizione=getString(R.string.lblZona)	+ " " + Integer.toString(ZoneNumberChimeSW);
							
							// chimeBool lets only one chime dialog open per notice. A later notice
							// with AvvisoChime at 0 dismisses it and re-arms the flag.
							if (chimeBool) {
								chimeBool=false;
								AlertDialog.Builder builder = new AlertDialog.Builder(StatoZoneActivity.this);
								builder.setTitle(getString(R.string.ChimeF)); 
								builder.setMessage(getString(R.string.Allarme)+" "+descrizione+"!");
								builder.setCancelable(true);
								chimeDialog = builder.create();
								chimeDialog.show();
							}
							
						}
						else
						{
							if (!chimeBool)
							{
								chimeBool=true;
								chimeDialog.dismiss();
							}
						}
						break;
					}
					// progress of the data download from the control unit
					case 7:
						// Byte 1 is the data type, byte 2 the current item and byte 3 the total.
						// For example, bytes 7, 2, 5, 20 give a bar at 5 of 20 with the text "5"
						// and "/20". A data type of 0 ends the download and returns to
						// MainActivity.
						if ((msgByte[1]&0xFF) >0)
						{
							int tipDat=(msgByte[1]&0xFF);
							int corr=(msgByte[2]&0xFF);
							int ttl=(msgByte[3]&0xFF);
							
							progressDialog.setTitle(getString(R.string.update));
							ProgressBar pb = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							pb.setMax(ttl);
							pb.setProgress(corr);
							ActivityEx.DialogAttesaDatiCentr(StatoZoneActivity.this, progressDialog, tipDat);
							
							TextView tv = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							tv.setText(Integer.toString(corr));
							tv = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							tv.setText("/"+ Integer.toString(ttl));
							progressDialog.show();
							
						}
						else
						{
							
							progressDialog.dismiss();
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(intent);	
							finish();
						}
						break;
					case 80:
						ActivityEx.DialogAttesaReadDatiCentr(StatoZoneActivity.this,msgByte, progressDialog);
					}
					// A refresh is requested only by the zone status cases, 8, 15 and 19.
					if (aggGriglia)
						ApplicaImageStatoZoneAdapter();

					break;
					// When the link is lost or the unit goes offline, the activity returns to
					// MainActivity.
					case DISCONNECTED:
					case OFFLINE:
						Intent intent = new Intent(StatoZoneActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
						break;
					// A code change forces a new login, and the activity finishes.
					case code_change:
						intent = new Intent(StatoZoneActivity.this, InserimentoCodiceInsDisActivity.class);
						intent.putExtra("titolo", getString(R.string.insCode));
						intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
						intent.putExtra("tipo", "login");
						startActivity(intent);
						finish();
						return;
					default:
						break;
				}
			}
		}

	};


	View.OnClickListener statoZone = new View.OnClickListener() {
		public void onClick(final View v) {
			showBtnStatoZone(v);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		if (USBCombiManager.active_imp==-1 )
		{
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		// The handler is attached before checkLogin, so messages are received even if the code
		// screen is about to replace this activity.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		checkLogin();
		// On resume the grid lists the zones of the current filter (statZon).
		list= new LinkedList<ItemStatoZone>();
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZone(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree,0,list,statZon);
		ApplicaImageStatoZoneAdapter();
	}
	
	
	
	void ApplicaImageStatoZoneAdapter()
	{
	try
	{
		// The first call builds the adapter and binds it to the grid. Later calls swap in the
		// current list and notify the grid, so the grid always shows whichever list object is
		// current.
		if (adapter == null) {
			adapter = new ImageStatoZoneAdapter(StatoZoneActivity.this, list);
			gridView.setAdapter(adapter);
		} else {
			adapter.objects = list;
			adapter.notifyDataSetChanged();
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
		
	}


	@Override
	public void onPause() {
		super.onPause();
		// Detaching is skipped when no system is active, because getInstance needs a valid index.
		if (USBCombiManager.active_imp!=-1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	
	
	
	boolean ZoneUpdateStatus()
	{
		// res starts as true and is only ever set to true, so every call reports that the grid
		// needs refreshing.
		boolean res=true;
		String visArea=statZon;
		// The list is refilled for the current filter, then each item is recolored. Priority order
		// is: excluded is gray, tamper is yellow, alarm is red, otherwise green.
		list.clear();
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZone(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree,0,list,visArea);
		int ZoneSW;
		for (ItemStatoZone itemStatoZone : list) {
			// getIndice is 1-based, hence the -1 when indexing datiZone. The tamper check uses
			// ZoneSW, while the inclusion and alarm checks use the index.
			ZoneSW=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[itemStatoZone.getIndice()-1].ZoneSW;
			if (!USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaInclusa(itemStatoZone.getIndice()))
			{
				// A color is applied only when the filter is Tutte or the category that matches
				// that color.
				if ((itemStatoZone.getColore()!=Color.GRAY) && ((visArea.equals("Esclusa"))||(visArea.equals("Tutte"))))
				{
					itemStatoZone.setColore(Color.GRAY);
					res=true;
				}
			}
			else
			{
				if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaManomissione(ZoneSW))
				{
					if ((itemStatoZone.getColore()!=Color.YELLOW) && ((visArea.equals("Manomissione"))||(visArea.equals("Tutte"))))
					{
						itemStatoZone.setColore(Color.YELLOW);
						res=true;
					}
				}
				else
				{
					if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoZona(itemStatoZone.getIndice()))
					{
						if ((itemStatoZone.getColore()!=Color.RED) && ((visArea.equals("Allarme"))||(visArea.equals("Tutte"))))
						{
							itemStatoZone.setColore(Color.RED);
							res=true;
						}
					}
						
					else
					{
						if (itemStatoZone.getColore()!=Color.GREEN)
							if ((visArea.equals("Regolare"))||(visArea.equals("Tutte")))
							{
								itemStatoZone.setColore(Color.GREEN);
								res=true;
							}
					}
					
				}
				
			}
		}
		return res;
	
	}

	private void showBtnStatoZone(View v) {
		PopupMenu popup = new PopupMenu(this, v);

		// Items come from menuStatoZone, which may have been shortened for type 48.
		for(int i=0;i<menuStatoZone.length;i++) {
			popup.getMenu().add(menuStatoZone[i]);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String btnTxt = (String) item.getTitle();
				Boolean AggOk = false;

					// Titles are compared with the full resource array, not the shortened copy.
					// Each entry maps to a fixed filter key; for example, entry 2 selects
					// "Allarme".
					if(btnTxt.equals(getResources().getStringArray(R.array.menuStatoZn)[0])) {
						statZon = "Tutte";
						statoZoneBtn.setText(btnTxt);
						AggOk = ZoneUpdateStatus();
					}
					else if (btnTxt.equals(getResources().getStringArray(R.array.menuStatoZn)[1])) {
						statZon = "Regolare";
						statoZoneBtn.setText(btnTxt);
						AggOk = ZoneUpdateStatus();
					}
					else if (btnTxt.equals(getResources().getStringArray(R.array.menuStatoZn)[2])) {
						statZon = "Allarme";
						statoZoneBtn.setText(btnTxt);
						AggOk = ZoneUpdateStatus();
					}
					else if (btnTxt.equals(getResources().getStringArray(R.array.menuStatoZn)[3])) {
						statZon = "Manomissione";
						statoZoneBtn.setText(btnTxt);
						AggOk = ZoneUpdateStatus();
					}
					else if (btnTxt.equals(getResources().getStringArray(R.array.menuStatoZn)[4])) {
						statZon = "Esclusa";
						statoZoneBtn.setText(btnTxt);
						AggOk = ZoneUpdateStatus();
					}
					// The grid is refreshed only when a known entry was chosen and
					// ZoneUpdateStatus reported a change.
					if (AggOk)
					ApplicaImageStatoZoneAdapter();
		    return true;
			}
		});



		popup.show();
	}

}
