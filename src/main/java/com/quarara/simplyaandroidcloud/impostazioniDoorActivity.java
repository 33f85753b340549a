/*
 * Edits the door-intercom settings of the active installation and stores them in the default
 * SharedPreferences. These are a lock-screen flag, a four-bit mask of enabled intercoms under
 * "byteInd" plus the index, an account string (user, password, domain) under "SipAccount", and a
 * list of intercom records under "ListCit" plus the index. Stored strings put char 2 between
 * fields and char 3 after each record, and the static getters split them the same way, so other
 * screens can read them without this activity. onCreate binds views and listeners, or redirects to
 * the installation selector when active_imp is -1. onResume fills the four command spinners and
 * attaches the handler, which onPause detaches, so USB accessory messages reach the handler only
 * while the screen is in front.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class impostazioniDoorActivity extends Activity{

	private Button salva;
	private Button setCit;
	
	private Switch mLockscreenMode;
	
	/**
	 * Starts as an empty Dialog so the dismiss in the chime-cleared branch always has an object;
	 * it is replaced by the alert built when a chime arrives.
	 */
	Dialog chimeDialog;
	Dialog impostaCitofoni;
	/**
	 * True while no chime alert is showing; set false when the alert opens so repeated 0x0E
	 * messages with the chime still active do not stack dialogs, and back to true when the chime
	 * clears.
	 */
	private boolean chimeBool = true;

	/**
	 * Commands followed by lights, as built in onResume; spinner position p refers to element p-1
	 * because position 0 is the placeholder.
	 */
	List list;
	Spinner commandSpin1;
	TextView textSpinner1;
	EditText cit1;
	TextView nameCit1;
	
	Spinner commandSpin2;
	TextView textSpinner2;
	EditText cit2;
	TextView nameCit2;
	
	Spinner commandSpin3;
	TextView textSpinner3;
	EditText cit3;
	TextView nameCit3;
	
	Spinner commandSpin4;
	TextView textSpinner4;
	EditText cit4;
	TextView nameCit4;
	
	private ArrayAdapter<String> adapter;
	
	EditText setUser;
	EditText setPw;
	EditText setDom;
	
	public static Boolean check=false;


	/**
	 * Set at the end of onCreate; the handler checks its connection before decoding READ packets.
	 */
	private DatiManager accessoryManager;

	ProgressDialog progress;
	/**
	 * Custom-layout dialog that shows central-data update progress for the 0x07 and 0x50 messages.
	 */
	Dialog progressDialog;
	ProgressDialog progressDialog2;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Going back opens ConfiguraActivity explicitly and finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(this, ConfiguraActivity.class));
		finish();

	}
	//modifica la stringa inserita nelle shared preference per settare la lista dei citofoni
	private void setSharedListAddress(int Imp,ArrayList<String> listAddress, ArrayList<String> listDoor, Integer[] listLight)
	{
		// Writes one record per index up to the shorter of the two lists: door entry, char 2,
		// address, char 2, command index, char 3. Readers take the address from field 2 and the
		// command from field 3, which lines up only when each door entry itself holds one char 2.
		// Example: four addresses and a two-entry door list give two records; listLight must have
		// at least that many elements.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder DoorList=new StringBuilder();
		
		for(int i=0; i<listAddress.size() && i<listDoor.size();i++)
		{
			DoorList.append(listDoor.get(i));
			DoorList.append((char)2);
			DoorList.append(listAddress.get(i));
			DoorList.append((char)2);
			DoorList.append(listLight[i]);
			DoorList.append((char)3);
		}
		// commit() writes synchronously, so a reader called right after this method already sees
		// the new string.
		try {
		editor.putString("ListCit" + Imp, DoorList.toString());
		
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAccountShared(String Id, String pw, String Domain)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// getAccountShared splits this with limit -1, so user "a", an empty password and domain
		// "d" come back as three elements with an empty middle one.
		String account=Id+(char)2+pw+(char)2+Domain;
		
		try {
			editor.putString("SipAccount", account);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	//Lock screen mode shared
	public static Boolean getLockscreenMode(Context context)
	{
		// Defaults to false when the key is missing; onCreate stores true the first time it finds
		// no key.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LockscreenMode", false);
	}
	public void setLockscreenMode(Boolean lockscreen)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			editor.putBoolean("LockscreenMode", lockscreen);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//byte per indirzzo citofoni
	public void setByteInd(int Imp,int byteInd)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Committed synchronously because the save job and ListDoorThread read the mask back with
		// getByteInd right after calling this.
		try {
			editor.putInt("byteInd"+Imp, byteInd);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getByteInd(int Imp, Context context)
	{
		// Returns 255 when nothing is stored, so all four low bits are set and every intercom
		// checkbox starts ticked. Bit 0 is intercom 1 through bit 3 for intercom 4; for example 5
		// enables intercoms 1 and 3.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("byteInd"+Imp,255);
	}
	
	public static Integer[] getCommandFromShared (String allAddress)
	{
		// Splitting on char 3 drops the trailing empty piece, so there is one slot per stored
		// record. Records with fewer than four char-2 fields get command 0, the spinner
		// placeholder.
		String lineSplit=Character.toString((char)3);
		String[] listLine=allAddress.split(lineSplit);
		Integer[] indArray=new Integer[listLine.length];
		for(int i=0; i<listLine.length;i++)
		{
			if(listLine[i].split(Character.toString((char)2)).length>3)
			indArray[i]=Integer.parseInt(listLine[i].split(Character.toString((char)2))[3]);
			else
			indArray[i]=0;
		}
		return indArray;
	}


	//determina lo stato del bottone in base al citofono
	public static boolean[] getUnlockDoorFromShared (String allAddress)
	{
		String lineSplit=Character.toString((char)3);
		String[] listLine=allAddress.split(lineSplit);
		boolean[] indArray=new boolean[listLine.length];
		for(int i=0; i<listLine.length;i++)
		{
			// Field 1 must parse as an integer; only the value 1 yields true.
			if(Integer.parseInt(listLine[i].split(Character.toString((char)2))[1])==1)
				indArray[i]=true;
			else
				indArray[i]=false;
		}
		return indArray;
	}

	public static String[] getDoorFromShared (String allAddress)
	{
		String lineSplit=Character.toString((char)3);
		String[] listLine=allAddress.split(lineSplit);
		String[] indArray=new String[listLine.length];
		for(int i=0; i<listLine.length;i++)
		{
			// Field 0 is the name part of the door entry; a record with no char 2 yields the whole
			// record.
			indArray[i]=listLine[i].split(Character.toString((char)2))[0];
		}
		return indArray;
	}
	
	//indirizzi dei citofoni
	public static String[] getAddressFromShared (String allAddress)
	{
		String lineSplit=Character.toString((char)3);
		String[] listLine=allAddress.split(lineSplit);
		String[] indArray=new String[listLine.length];
		for(int i=0; i<listLine.length;i++)
		{
			// Records with fewer than three fields leave a null address in that slot.
			if(listLine[i].split(Character.toString((char)2)).length>2)
				indArray[i]=listLine[i].split(Character.toString((char)2))[2];
			else
				indArray[i]=null;
		}
		return indArray;
	}
	
	public static String getSharedCitAddress(int Imp, Context ctx)
	{
		// Logs only whether a context was supplied; the lookup returns null when no list was saved
		// for this installation index.
		if(ctx==null)
			Log.e("Message: ctx null","");
		else
			Log.e("Message: ctx","");
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ListCit" + Imp, null);
	}
	
	public static int getSharedIdSize(Context ctx)
	{
		SharedPreferences sharePref=PreferenceManager.getDefaultSharedPreferences(ctx);
		// Counts keys ListCit1, ListCit2 and so on, stopping at the first missing one, so a gap
		// cuts the count short: keys 1, 2 and 4 give 2. Index 0 is never checked.
		int i=1;
		int size=0;
		while (sharePref.getString("ListCit"+i, null)!=null)
		{
			size=size+1;
			i=i+1;
		}
		return size;
	}

	public static String[] getAccountShared(Context ctx)
	{
		String stringAccount = PreferenceManager.getDefaultSharedPreferences(ctx).getString("SipAccount", null);
		if (stringAccount!=null) {
			String accountSplit = Character.toString((char) 2);
			// Limit -1 keeps empty and trailing fields, so an account with an empty domain still
			// yields three elements for onCreate to read at indexes 0 to 2.
			return stringAccount.split(accountSplit, -1);
		} else {
			return null;
		}
	}
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			int arg1 = msg.arg1;
			if(msg.what == 0)
			{

				// Only what == 0 carries a USBAccessoryManagerMessage; READ packets are dropped
				// once the accessory is disconnected.
				USBAccessoryManagerMessage conMsg = (USBAccessoryManagerMessage)msg.obj;
				switch(conMsg.type)
				{
					case READ:
						if(!accessoryManager.isConnected())
						{
							return;
						}
						byte dataread[]=conMsg.commandPacket;
						int datareadint[] = new int[dataread.length];
						// Java bytes are signed, so negatives are shifted into 0..255: byte -1
						// becomes 255 and -128 becomes 128.
						for (int i = 0; i<dataread.length;i++)
						{
							if(dataread[i]>=0)
								datareadint[i]=dataread[i];
							else
								datareadint[i]=256+dataread[i];

						}
						// Byte 0 selects the message type; 0x08 and 0x09 are accepted and ignored,
						// and any other value is not handled.
						switch (datareadint[0])
						{
							case 0x09:
							case 0x08:
								break;
							case 0x07://MESSAGGIO DI AGGIORNAMENTO DATI CENTRALE
								// Byte 1 above zero means an update is in progress: bytes 2 and 3
								// are the current and total counts shown on the bar and as text,
								// so 12 and 40 show "12" and "/40". Byte 1 equal to zero ends the
								// update, closes the dialog and restarts at MainActivity.
								if((datareadint[1])>0)
								{
									String textInt;
									int ind=(datareadint[1]);
									int totDati=datareadint[2];
									int totLoop=datareadint[3];

									progressDialog.setTitle(getString(R.string.update));
									final ProgressBar progressBar=(ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
									progressBar.setMax(totLoop);
									progressBar.setProgress(totDati);
									ActivityEx.DialogAttesaDatiCentr(impostazioniDoorActivity.this, progressDialog,ind);

									((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(totDati));
									textInt = "/"+Integer.toString(totLoop);
									((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(textInt);

									progressDialog.show();
								}else{
									//0x00 = operazione terminata
									progressDialog.dismiss();
									Intent intent = new Intent(impostazioniDoorActivity.this.getApplicationContext(), com.quarara.simplyaandroidcloud.MainActivity.class);
									startActivity(intent);
									finish();

								}
								break;
							case 0x0E://MESSAGGIO
								if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime>0)
								{
									// ZonaChime is 1-based and 0 means no zone: zone 3 reads
									// datiZone[2] and LabelZone[2], while zone 0 gives switch
									// number 0. A blank label falls back to the zone string, a
									// space and the switch number.
									int zoneTmp=USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
									DatiZone datizoneTmp[]=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
									int zoneSw=(zoneTmp>0)?datizoneTmp[zoneTmp-1].ZoneSW:0;
									String labelTmp="";
									if ((zoneTmp>0) &&(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneTmp-1].length()>0))
									{labelTmp=USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zoneTmp-1].trim();}
									if(labelTmp.length()==0)
									{labelTmp=getString(R.string.lblZona)+" "+ Integer.toString(zoneSw);
									}

									if(chimeBool==true)
									{
										chimeBool=false;
										AlertDialog.Builder builder = new AlertDialog.Builder(impostazioniDoorActivity.this);
										builder.setTitle(getString(R.string.ChimeF));
										builder.setMessage(getString(R.string.Allarme)+ " " +labelTmp + "!");
										builder.setCancelable(true);
										chimeDialog=builder.create();
										chimeDialog.show();
									}

								}else{

									// The chime has cleared, so the open alert is closed and a
									// later chime can raise a new one.
									if (chimeBool==false)
									{
										chimeBool=true;
										chimeDialog.dismiss();
									}
								}
								break;
							case 0x50://MESSAGGIO CON CUI LA CENTRALE INVIA I DATI
								// The raw signed bytes go to the shared helper together with the
								// progress dialog it updates.
								ActivityEx.DialogAttesaReadDatiCentr(impostazioniDoorActivity.this,dataread,progressDialog);
								break;
						}
						break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impostazioni_door);
		
		// Dialogs are built once here and reused by the handler and buttons; impostaCitofoni is
		// not cancelable, so only its save button closes it.
		progressDialog = new Dialog(this);
	    progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);//dialog_attesa_dati_centrale.xml
	    progressDialog.setTitle(getString(R.string.update));

		chimeDialog=new Dialog(this);
		impostaCitofoni = new Dialog(this);
		impostaCitofoni.setContentView(R.layout.dialog_set_citofoni);
		impostaCitofoni.setTitle(this.getResources().getString(R.string.impostaCitofoni));
		impostaCitofoni.setCancelable(false);
		impostaCitofoni.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		//-------------------------mode lock screen------------------------//
		mLockscreenMode=(Switch) findViewById(R.id.toggleButton);
		// The switch defaults to on; a stored value overrides it, and a missing key is written as
		// true so getLockscreenMode agrees with the switch.
		mLockscreenMode.setChecked(true);
		
		if(PreferenceManager.getDefaultSharedPreferences(this).contains("LockscreenMode")) {
			
			if(getLockscreenMode(this)) {
				
				mLockscreenMode.setChecked(true);
			}else{
				
				mLockscreenMode.setChecked(false);
			}
		}else{
			setLockscreenMode(true);
		}
		
		// The listener is added after the initial setChecked calls so those calls do not write the
		// stored value back.
		mLockscreenMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	setLockscreenMode(isChecked);
            };
        });
		
		//-----------------------------------------------------------------//
		
		if (USBCombiManager.active_imp == -1) {
	    	// active_imp of -1 means no installation is selected: open the selector and stop
	    	// before any code below uses -1 as an installation index.
	    	selezionaImpiantoActivity.changeImp = false;
	        Intent intent = new Intent( this, selezionaImpiantoActivity.class );
	        startActivity(intent);
	        finish();

	        return;
	    }
		
		progress=new ProgressDialog(this);

		// Each checkbox mirrors one bit of the saved mask, bit 0 for checkBox1 through bit 3 for
		// checkBox4.
		int byteInd=getByteInd(USBCombiManager.active_imp,getApplicationContext());
		CheckBox citofono1=(CheckBox)findViewById(R.id.checkBox1);
		if((byteInd&1)==1)
			citofono1.setChecked(true);
		else
			citofono1.setChecked(false);

		CheckBox citofono2=(CheckBox)findViewById(R.id.checkBox2);
		if((byteInd&2)==2)
			citofono2.setChecked(true);
		else
			citofono2.setChecked(false);

		CheckBox citofono3=(CheckBox)findViewById(R.id.checkBo3);
		if((byteInd&4)==4)
			citofono3.setChecked(true);
		else
			citofono3.setChecked(false);

		CheckBox citofono4=(CheckBox)findViewById(R.id.checkBox4);
		if((byteInd&8)==8)
			citofono4.setChecked(true);
		else
			citofono4.setChecked(false);
		
		salva=(Button) findViewById(R.id.button4);
		setCit=(Button) findViewById(R.id.citSetUpButton);
		
		// These views belong to the intercom dialog, so they are looked up in impostaCitofoni
		// rather than in the activity layout.
		Button save=(Button) impostaCitofoni.findViewById(R.id.button1);
		cit1=(EditText) impostaCitofoni.findViewById(R.id.editaddr1);
		cit2=(EditText) impostaCitofoni.findViewById(R.id.editaddr2);
		cit3=(EditText) impostaCitofoni.findViewById(R.id.editaddr3);
		cit4=(EditText) impostaCitofoni.findViewById(R.id.editaddr4);
		
		commandSpin1=(Spinner) impostaCitofoni.findViewById(R.id.CommandSpinner1);
		commandSpin2=(Spinner) impostaCitofoni.findViewById(R.id.CommandSpinner2);
		commandSpin3=(Spinner) impostaCitofoni.findViewById(R.id.CommandSpinner3);
		commandSpin4=(Spinner) impostaCitofoni.findViewById(R.id.CommandSpinner4);
		
		nameCit1=(TextView) impostaCitofoni.findViewById(R.id.nameCit1);
		nameCit2=(TextView) impostaCitofoni.findViewById(R.id.nameCit2);
		nameCit3=(TextView) impostaCitofoni.findViewById(R.id.nameCit3);
		nameCit4=(TextView) impostaCitofoni.findViewById(R.id.nameCit4);
		
		textSpinner1=(TextView) impostaCitofoni.findViewById(R.id.textSpinner1);
		textSpinner2=(TextView) impostaCitofoni.findViewById(R.id.textSpinner2);
		textSpinner3=(TextView) impostaCitofoni.findViewById(R.id.textSpinner3);
		textSpinner4=(TextView) impostaCitofoni.findViewById(R.id.textSpinner4);
		
		// Default row labels replace @num@ with the row number; ListDoorThread overwrites them
		// with door names when it has them.
		nameCit1.setText(getString(R.string.numdoorLive).replace("@num@", "1"));
		nameCit2.setText(getString(R.string.numdoorLive).replace("@num@", "2"));
		nameCit3.setText(getString(R.string.numdoorLive).replace("@num@", "3"));
		nameCit4.setText(getString(R.string.numdoorLive).replace("@num@", "4"));


		setUser=(EditText)findViewById(R.id.editTextUser);
		setPw=(EditText)findViewById(R.id.editTextPassword);
		setDom=(EditText)findViewById(R.id.editTextDomain);
		
		
		final ArrayList<String> ListAddress=new ArrayList<String>();
		// A saved account fills the three fields; with none saved they stay empty.
		String[] account=getAccountShared(this);

			if (account!=null){
				setUser.setText(account[0]);
				setPw.setText(account[1]);
				setDom.setText(account[2]);
			}
	
		
		save.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The list is rebuilt on each save so repeated saves do not accumulate entries;
				// spinner position 0, the placeholder, is stored as command 0.
				ListAddress.clear();
				ListAddress.add(0, cit1.getText().toString().trim());
				ListAddress.add(1, cit2.getText().toString().trim());
				ListAddress.add(2, cit3.getText().toString().trim());
				ListAddress.add(3, cit4.getText().toString().trim());
				Integer[] commSpinner = {commandSpin1.getSelectedItemPosition(),commandSpin2.getSelectedItemPosition(),
						commandSpin3.getSelectedItemPosition(),commandSpin4.getSelectedItemPosition()};

				// Records are built against the door list the camera service currently holds for
				// this installation, so a row is saved only if that list has an entry at its
				// index.
				setSharedListAddress(USBCombiManager.active_imp,ListAddress,CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor,commSpinner);
		
				impostaCitofoni.dismiss();
			}

		
		});
		
		setCit.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The door query runs off the UI thread; the thread opens the dialog itself when
				// it is done.
				new ListDoorThread(v).start();
			}
		
		});
		
		salva.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(final View v) {
				// Builds the mask from the four checkboxes, e.g. boxes 1 and 4 ticked give 0x01 +
				// 0x08 = 9, and stores it before the background job reads it back.
				int byteInd = 0;                             
				CheckBox chTmp=(CheckBox)findViewById(R.id.checkBox1);
				if (chTmp.isChecked()) 
				{
					byteInd += 0x01;
				}
				chTmp=(CheckBox)findViewById(R.id.checkBox2);
				if (chTmp.isChecked()) 	
				{
					byteInd += 0x02;
				}
				chTmp=(CheckBox)findViewById(R.id.checkBo3);
				if (chTmp.isChecked()) 
				{
					byteInd += 0x04;
				}
				chTmp=(CheckBox)findViewById(R.id.checkBox4);
				if (chTmp.isChecked()) 
				{
					byteInd += 0x08;
				}
				setByteInd(USBCombiManager.active_imp,byteInd);
				
				// Restarting the accessory connection runs off the UI thread; only the
				// confirmation toast goes back to it.
				Thread job=new Thread(new Runnable() {

					@Override
				    public void run() {

					    CamereService.recordiaOption2.get(USBCombiManager.active_imp)
								.startTHRecordiaVdoor(getByteInd(USBCombiManager.active_imp, impostazioniDoorActivity.this.getApplicationContext()));

					    int tmpInd=USBCombiManager.active_imp;

						// lastLogin is read before the manager is re-initialised and written back
						// afterwards, so the instance used after initInstance carries the same
						// value.
						long lastLogin = USBCombiManager.getInstance(tmpInd).mImpostazioni.lastLogin;


					    // Order matters: ids are dropped and the accessory disabled before
					    // initInstance, then the foreground flag, the ids and the active
					    // installation are set again after it.
					    RimaniAttivo.delIds();
					    USBCombiManager.getInstance(tmpInd).accessoryManager().disable(v.getContext());
						
						USBCombiManager.initInstance(getBaseContext());
						USBCombiManager.getInstance(tmpInd).isAppForeground = true;
						RimaniAttivo.reloadIds();
					    USBCombiManager.setActiveImp(tmpInd);
						USBCombiManager.getInstance(tmpInd).mImpostazioni.lastLogin = lastLogin;

						// The account is stored only at the end of the job, after the connection
						// restart.
						setAccountShared(setUser.getText().toString().trim(), setPw.getText().toString().trim(), setDom.getText().toString().trim());

					    runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(impostazioniDoorActivity.this,getString(R.string.saveAlert),Toast.LENGTH_LONG).show();
							}
					    });
					}
			    });

				job.start();
			}
		
		});

			// Assigned last; the handler that reads it is attached only in onResume, which runs
			// after onCreate.
			accessoryManager = USBCombiManager.getInstance( USBCombiManager.active_imp ).accessoryManager();

	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Same guard as in onCreate, so nothing below calls getInstance with -1.
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
		    Intent intent = new Intent( this, selezionaImpiantoActivity.class );
		    startActivity(intent);
		    finish();

		    return;
		}

		// Commands and then lights go into one list behind a placeholder, so with 3 commands and 2
		// lights the spinners have 6 entries and position 4 is the first light.
		list = new LinkedList();
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, list);
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, list);
		
		
		String  [] testi = new String[list.size() + 1];
		testi[0] = "--------";
		
		for(int i = 1; i < testi.length; i++)
		{
			testi[i] = ((ItemComandoLuce)list.get(i - 1)).getTitolo();
		}
		
		adapter=new ArrayAdapter<String>(this,
               android.R.layout.simple_spinner_item, testi);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// One adapter serves all four spinners; it is rebuilt on every resume so the titles follow
		// the current installation.
		commandSpin1.setAdapter(adapter);
		commandSpin2.setAdapter(adapter);
		commandSpin3.setAdapter(adapter);
		commandSpin4.setAdapter(adapter);

		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Detach is skipped when no installation is active, matching the early return in onResume
		// that never attached.
		if (USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	private class ListDoorThread extends Thread{
		View v;
		
		ListDoorThread(View view)
		{
			v=view;
		}
		
		@Override
		public void run()
		{
			// Saves the same mask as the save button so the door query below uses the current
			// checkbox state.
			int byteInd = 0;                             
			CheckBox chTmp=(CheckBox)findViewById(R.id.checkBox1);                             
			if (chTmp.isChecked()) 	byteInd += 0x01;
			chTmp=(CheckBox)findViewById(R.id.checkBox2);
			if (chTmp.isChecked()) 	byteInd += 0x02;
			chTmp=(CheckBox)findViewById(R.id.checkBo3);
			if (chTmp.isChecked()) 	byteInd += 0x04;
			chTmp=(CheckBox)findViewById(R.id.checkBox4);
			if (chTmp.isChecked()) 	byteInd += 0x08;
			setByteInd(USBCombiManager.active_imp,byteInd);
			
			// The door list for this installation is read right after this call, on the UI thread.
			CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaVdoor(getByteInd(USBCombiManager.active_imp, impostazioniDoorActivity.this.getApplicationContext()));
	
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String tmpDataDoor;
					// Without a door list the dialog is not opened and an alert is shown instead.
					if(CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor!=null && !CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.isEmpty())
					{
						for(int i=0;i<CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.size();i++)
						{
							tmpDataDoor=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i);
							String[] split=tmpDataDoor.split(Character.toString((char)2));

							// Only the first four entries map to rows; a blank name in field 0
							// disables that row's address and spinner and dims it to half opacity,
							// otherwise the row is enabled and labelled with the name.
							switch(i)
							{
								case 0:
									if(split[0].equals("")) {
										cit1.setEnabled(false);
										commandSpin1.setEnabled(false);
										textSpinner1.setAlpha((float) 0.5);
										cit1.setAlpha((float) 0.5);
										nameCit1.setAlpha((float) 0.5);
									} else {
										cit1.setEnabled(true);
										cit1.setAlpha((float) 1.0);
										nameCit1.setAlpha((float) 1.0);
										nameCit1.setText(split[0]);
										commandSpin1.setEnabled(true);
										textSpinner1.setAlpha((float) 1.0);
									}
									break;
								case 1:
									if(split[0].equals("")) {
										cit2.setEnabled(false);
										cit2.setAlpha((float)0.5);
										nameCit2.setAlpha((float)0.5);
										commandSpin2.setEnabled(false);
										textSpinner2.setAlpha((float)0.5);
									} else {
										cit2.setEnabled(true);
										cit2.setAlpha((float)1.0);
										nameCit2.setAlpha((float)1.0);
										nameCit2.setText(split[0]);
										commandSpin2.setEnabled(true);
										textSpinner2.setAlpha((float)1.0);
									}
									break;
								case 2:
									if(split[0].equals("")) {
										cit3.setEnabled(false);
										cit3.setAlpha((float)0.5);
										nameCit3.setAlpha((float)0.5);
										commandSpin3.setEnabled(false);
										textSpinner3.setAlpha((float)0.5);
									} else {
										cit3.setEnabled(true);
										cit3.setAlpha((float)1.0);
										nameCit3.setAlpha((float)1.0);
										nameCit3.setText(split[0]);
										commandSpin3.setEnabled(true);
										textSpinner3.setAlpha((float)1.0);
									}
									break;
								case 3:
									if(split[0].equals("")) {
										cit4.setEnabled(false);
										cit4.setAlpha((float)0.5);
										nameCit4.setAlpha((float)0.5);
										commandSpin4.setEnabled(false);
										textSpinner4.setAlpha((float)0.5);
									} else {
										cit4.setEnabled(true);
										cit4.setAlpha((float)1.0);
										nameCit4.setAlpha((float)1.0);
										nameCit4.setText(split[0]);
										commandSpin4.setEnabled(true);
										textSpinner4.setAlpha((float)1.0);
									}
									break;
							}
						}

						// Saved records fill the address from field 2 and the spinner from field
						// 3, the same fields the static getters read; missing fields give empty
						// text and the placeholder selection.
						String savedImpAddress=getSharedCitAddress(USBCombiManager.active_imp,impostazioniDoorActivity.this);
						if(savedImpAddress!=null)
						{
				
							String[] address=savedImpAddress.split(Character.toString((char)3));
							for(int i=0;i<address.length;i++)
							{
								String[] split=address[i].split(Character.toString((char)2));
								String getAddress;
								int comboBox;
								if(split.length>2)
									getAddress=split[2];
								else
									getAddress=null;
								if(split.length>3)
									comboBox=Integer.parseInt(split[3]);
								else
									comboBox=0;
								switch(i)
								{
									case 0:
										cit1.setText(getAddress);
										commandSpin1.setSelection(comboBox);
										break;
									case 1:
										cit2.setText(getAddress);
										commandSpin2.setSelection(comboBox);
										break;
									case 2:
										cit3.setText(getAddress);
										commandSpin3.setSelection(comboBox);
										break;
									case 3:
										commandSpin4.setSelection(comboBox);
										cit4.setText(getAddress);
										break;
								}
							}
						}else{
							// With nothing saved, names are set only when the door list has at
							// least four entries.
							if(CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor!=null&&CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.size()>3)
							{
								String[] citnomi=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(0).split(Character.toString((char)2));//nome del citofono 0
								nameCit1.setText(citnomi[0]);
								citnomi=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(1).split(Character.toString((char)2));
								nameCit2.setText(citnomi[0]);
								citnomi=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(2).split(Character.toString((char)2));
								nameCit3.setText(citnomi[0]);
								citnomi=CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(3).split(Character.toString((char)2));
								nameCit4.setText(citnomi[0]);
							}
						}
						// Shown only after every row has been filled.
						impostaCitofoni.show();
					} else {
						// The alert's button does nothing beyond closing it.
						new AlertDialog.Builder(impostazioniDoorActivity.this)
					    .setTitle(getString(R.string.impostazioniCitAlertTitle))
					    .setMessage(getString(R.string.impostazioniCitAlertMessage))
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {

					           
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .show();
					}
				}
			});
		}
	}
	
}
