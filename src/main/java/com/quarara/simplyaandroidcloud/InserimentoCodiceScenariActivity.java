/*
 * Keypad screen that collects a numeric user code and sends it to the active central unit for
 * checking; once the unit accepts it, the screen asks the unit to run the scenario chosen on the
 * previous screen. The digit listeners fill buffer and call InviaComandoMacro, which writes a
 * checksummed code packet on a background thread and starts a 30-second TimerComandi. Replies
 * arrive as USB messages on handler, which moves from the code-check phase (attesaSc) to the
 * execution phase (attesa10). The flags attesaSc, attesaGenerale and attesa10 and the static
 * timersendcomm are shared by these paths, and whichever comes first (a reply, a busy packet or
 * the timeout) ends the current phase. onResume attaches handler so replies can reach it, and
 * onPause cancels the timer and detaches it.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Lifecycle: onCreate reads the extras and wires the keypad, onResume binds to the selected
 * plant's manager, and onPause releases it. The handler, listeners and timer callbacks run on the
 * main thread, while packet writes run on short-lived background threads.
 */
public class InserimentoCodiceScenariActivity extends Activity {
	
	/**
	 * Reused for the download progress shown on 0x07 packets and handed to ActivityEx for 0x50
	 * packets. It is built once in onCreate from the dialog_attesa_dati_centrale layout, so its
	 * ProgressBar and TextViews can be found by id.
	 */
	Dialog progressDialog;
	private DatiManager accessoryManager;
	TextView descrizione;
	/**
	 * Static, so every instance of this activity shares it. Its commandRun flag is the guard that
	 * stops a second command from being sent while one is still awaiting an answer. onPause
	 * cancels and clears it.
	 */
	public static TimerComandi timersendcomm;
	/**
	 * True from the moment the macro is written until an execution reply, a busy packet or the
	 * timer ends the wait. It selects the execution branch in handler and in
	 * TimerComandi.onFinish.
	 */
	boolean attesa10;
	ProgressDialog progressDialog2;
	/**
	 * Created on the first 15/0F packet and not recreated while it is non-null, so it appears only
	 * once per screen. It is dismissed when execution ends.
	 */
	ProgressDialog progressDialog3;
	/**
	 * buffer holds the digits typed so far, and asterisco holds one star per digit for the
	 * display. The two are always appended and reset together.
	 */
	String buffer = "", asterisco = "";
	String titolo = "";
	TextView title,display;
	/**
	 * Resolved from classePrecedente at the moment of leaving. It falls back to MainActivity when
	 * that name cannot be loaded.
	 */
	Class classeRit;
	String classePrecedente,titoloAmbiente;
	/**
	 * Which of these fields get filled depends on classePrecedente. Defaults such as 69 or 20
	 * apply only when the caller omits the matching extra.
	 */
	int idAmbiente,indiceOr,idTerm,idAmb,idProg;
	String titoloOr,titoloAmb,titoloIns,tipoIns,descrIns;
	boolean bloccoTastIns;
	String tipo = "";
	/**
	 * True after the code packet is written, until the code-check answer, a busy packet or the
	 * timer ends the wait.
	 */
	boolean attesaSc = false;
	/**
	 * While this is true, the digit listeners ignore presses. It is set when the unit reports the
	 * check under way (15/15) and cleared on a wrong code, a busy reply, a timeout or CLR.
	 */
	boolean attesaGenerale = false;
	/**
	 * True while no chime alert is shown. It flips to false when the dialog opens, so repeated
	 * 0x0E packets do not stack dialogs.
	 */
	boolean chimeBool = true;
	Dialog chimeDialog;
	/**
	 * Zero-based scenario index from the caller. The unit is addressed with idScenario+1, so index
	 * 4 is sent as 5.
	 */
	private int idScenario;
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump intercept the inflation of this activity's
		// views. This must happen here, before any view is inflated.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	@Override
	public void onBackPressed() {
		// Back starts the caller again by class name, without the extras that the success and
		// failure paths pass back. The default handling then finishes this screen.
		try {
			classeRit = getClass().getClassLoader().loadClass(classePrecedente);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A class name that does not load falls back to MainActivity instead of stopping
			// navigation.
			classeRit = MainActivity.class;
		}
		Intent i = new Intent(this,classeRit);
		startActivity(i);
		super.onBackPressed();
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Applies the same rule as onCreate to the display row: stacked vertically in portrait,
	    // side by side in landscape.
	    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	LinearLayout lay = (LinearLayout)findViewById(R.id.InserimentoCodice_display_scenari_linear);
	    	lay.setOrientation(LinearLayout.VERTICAL);
	    }else{
	    	LinearLayout lay = (LinearLayout)findViewById(R.id.InserimentoCodice_display_scenari_linear);
	    	lay.setOrientation(LinearLayout.HORIZONTAL);
	    } 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inserimento_codice_scenari);
		
		// Applies the orientation rule once for the starting orientation; onConfigurationChanged
		// handles later rotations.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	LinearLayout lay = (LinearLayout)findViewById(R.id.InserimentoCodice_display_scenari_linear);
	    	lay.setOrientation(LinearLayout.VERTICAL);
	    }else{
	    	LinearLayout lay = (LinearLayout)findViewById(R.id.InserimentoCodice_display_scenari_linear);
	    	lay.setOrientation(LinearLayout.HORIZONTAL);
	    } 
		
		// The dialog is built here but shown only by handler when progress packets arrive.
		progressDialog = new Dialog(InserimentoCodiceScenariActivity.this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
        
        // Gives chimeDialog a non-null value before any chime. The first 0x0E alert replaces it
        // with an AlertDialog.
        chimeDialog = new Dialog(InserimentoCodiceScenariActivity.this);
		
		title = (TextView) findViewById(R.id.TextView_titolo_inserimento_codice_scenari);
		descrizione = (TextView) findViewById(R.id.TextView_descrizione_scenari);
		Intent i2 = getIntent();
		titolo = i2.getStringExtra("titolo");
		// The tipo and classeRit extras must be present: equals is called on both, so a missing
		// extra throws here.
		tipo = i2.getStringExtra("tipo");
		if (tipo.equals("scenario")) {
			// Only scenario screens read an index. 300 is used when the extra is absent.
			idScenario = i2.getIntExtra("idScenario", 300);
		}
		String descActSc = i2.getStringExtra("descrizione");
		descrizione.setText(descActSc);
		title.setText(titolo);
		// classePrecedente decides which caller-specific extras are read below and, later, which
		// are written back when returning.
		classePrecedente = i2.getStringExtra("classeRit");
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ClimaActivity")) {
			titoloAmbiente = i2.getStringExtra("titoloAm");
			idAmbiente = i2.getIntExtra("idAm", 69);
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ComandiActivity")) {
			titoloAmbiente = i2.getStringExtra("titoloAm");
			idAmbiente = i2.getIntExtra("idAm", 0);
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.LuceActivity")) {
			titoloAmbiente = i2.getStringExtra("titoloAm");
			idAmbiente = i2.getIntExtra("idAm", 69);
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ModificaFasciaOrarActivity")) {
			titoloOr = i2.getStringExtra("titoloOr");
			indiceOr = i2.getIntExtra("indiceOr", 20);
		}
		// The three intrusion screens send their values under different keys (for example
		// titoloIns, titoloEsc, titoloAll) but share the same three fields here. Only one caller
		// applies at a time.
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity")) {
			titoloIns = i2.getStringExtra("titoloIns");
			tipoIns = i2.getStringExtra("tipoIns");
			descrIns = i2.getStringExtra("descrIns");
			bloccoTastIns = i2.getBooleanExtra("bloccoTast", false);
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceEsclZoneActivity")) {
			titoloIns = i2.getStringExtra("titoloEsc");
			tipoIns = i2.getStringExtra("tipoEsc");
			descrIns = i2.getStringExtra("descrEsc");
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceAllarmiActivity")) {
			titoloIns = i2.getStringExtra("titoloAll");
			tipoIns = i2.getStringExtra("tipoAll");
			descrIns = i2.getStringExtra("descrAll");
		}
		
		// The two programming screens use different keys for the thermostat id. Only
		// ImpostaProgClimaActivity also passes a program id.
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpProgClimaActivity")) {
			titoloAmb = i2.getStringExtra("titoloAmb");
			idAmb = i2.getIntExtra("idAmb",69);
			idTerm = i2.getIntExtra("idTerm",69);
		}
		if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpostaProgClimaActivity")) {
			titoloAmb = i2.getStringExtra("titoloAmb");
			idAmb = i2.getIntExtra("idAmb",69);
			idTerm = i2.getIntExtra("idTermostato",69);
			idProg = i2.getIntExtra("idProgramma",69);
		}
		// Each key gets its own listener. All ten digit listeners share the same logic and differ
		// only in the digit appended.
		Button btn1 = (Button) findViewById(R.id.InserimentoCodice_uno_scenari);
		btn1.setOnClickListener(uno);
		Button btn2 = (Button) findViewById(R.id.InserimentoCodice_due_scenari);
		btn2.setOnClickListener(due);
		Button btn3 = (Button) findViewById(R.id.InserimentoCodice_tre_scenari);
		btn3.setOnClickListener(tre);
		Button btn4 = (Button) findViewById(R.id.InserimentoCodice_quattro_scenari);
		btn4.setOnClickListener(quattro);
		Button btn5 = (Button) findViewById(R.id.InserimentoCodice_cinque_scenari);
		btn5.setOnClickListener(cinque);
		Button btn6 = (Button) findViewById(R.id.InserimentoCodice_sei_scenari);
		btn6.setOnClickListener(sei);
		Button btn7 = (Button) findViewById(R.id.InserimentoCodice_sette_scenari);
		btn7.setOnClickListener(sette);
		Button btn8 = (Button) findViewById(R.id.InserimentoCodice_otto_scenari);
		btn8.setOnClickListener(otto);
		Button btn9 = (Button) findViewById(R.id.InserimentoCodice_nove_scenari);
		btn9.setOnClickListener(nove);
		Button btn0 = (Button) findViewById(R.id.InserimentoCodice_zero_scenari);
		btn0.setOnClickListener(zero);
		Button btnClr = (Button) findViewById(R.id.InserimentoCodice_clr_scenari);
		btnClr.setOnClickListener(clr);
		
		btn1.setText("1");
		btn2.setText("2");
		btn3.setText("3");
		btn4.setText("4");
		btn5.setText("5");
		btn6.setText("6");
		btn7.setText("7");
		btn8.setText("8");
		btn9.setText("9");
		btn0.setText("0");
		btnClr.setText("CLR");
		display = (TextView) findViewById(R.id.InserimentoCodice_display_scenari);


		// One typeface is loaded from assets and shared by all eleven keys.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/nevis.ttf");

		btn1.setTypeface(myTypeface);
		btn2.setTypeface(myTypeface);
		btn3.setTypeface(myTypeface);
		btn4.setTypeface(myTypeface);
		btn5.setTypeface(myTypeface);
		btn6.setTypeface(myTypeface);
		btn7.setTypeface(myTypeface);
		btn8.setTypeface(myTypeface);
		btn9.setTypeface(myTypeface);
		btn0.setTypeface(myTypeface);
		btnClr.setTypeface(myTypeface);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// An active_imp of -1 means no plant is selected. The user is sent to the selection
		// screen, and this one finishes before any manager is touched.
		if (USBCombiManager.active_imp == -1 ){
    		selezionaImpiantoActivity.changeImp = false;
        	startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
    	}
		// accessoryManager is cached for the listeners and handler. The attach call routes this
		// plant's incoming messages to handler until onPause detaches it.
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the static timer stops onFinish from firing into a paused screen. Clearing it
		// also lets a later InviaComandoMacro pass its guard.
		if(timersendcomm!=null) { // a timer is running
			timersendcomm.cancel();
        	timersendcomm=null;
		}
		
		// Detaches only when a plant is active, matching the attach done in onResume.
		if (USBCombiManager.active_imp != -1 ){
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		}          
	}
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's looper and may touch views. Only what==0 messages carrying a READ
	 * USBAccessoryManagerMessage are handled, and the first packet byte selects the case.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int j = msg.arg1;

			if (msg.what == 0) {

				final USBAccessoryManagerMessage usbMsg = (USBAccessoryManagerMessage) msg.obj;
					switch (usbMsg.type) {
					case READ:
						// Packets that arrive after the link has dropped are ignored.
						if (!accessoryManager.isConnected())
							return;
						// Masking with 0xFF turns the signed byte into a value from 0 to 255. For
						// example, byte -11 becomes 245, so it matches case 0xF5.
						int packetType = usbMsg.commandPacket[0] & 0xFF;
					switch (packetType) {
						// Download progress. Byte 1 is the command being fetched (non-zero while
						// the download runs), byte 2 is the current item and byte 3 is the total.
						// For example, 12 and 40 set the bar to 12 of 40 and show "12" and "/40".
						case 0x07:
							if((usbMsg.commandPacket[1] & 0xFF) > 0){
								int command = usbMsg.commandPacket[1] & 0xFF;
								int nCurrent = usbMsg.commandPacket[2] & 0xFF;
								int nTotal = usbMsg.commandPacket[3] & 0xFF;
								
								progressDialog.setTitle(getString(R.string.update));
								ProgressBar progressBar = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
								progressBar.setMax(nTotal);
								progressBar.setProgress(nCurrent);

					            ActivityEx.DialogAttesaDatiCentr(InserimentoCodiceScenariActivity.this,progressDialog,command);
								
								TextView dato = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
					            dato.setText(Integer.toString(nCurrent));
					            
					            String temp = "/"+Integer.toString(nTotal);
					            dato = (TextView)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
					            dato.setText(temp);
								progressDialog.show();
							}else{
								// A zero command byte ends the download: the dialog closes and the
								// app restarts from MainActivity, finishing this screen.
								progressDialog.dismiss();
								
								Intent i4 = new Intent(getApplicationContext(),MainActivity.class);
		                  		startActivity(i4);
		                  		finish();
							}

							break;
						// This screen takes no action for these two packet types.
						case 0x08:
						case 0x09:
							 
							break;
			
			
						// Chime alert. While AvvisoChime is positive, the zone is announced once;
						// when it returns to zero, the dialog is closed and rearmed for the next
						// chime.
						case 0x0E:
							if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0){
								int zonachime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
								// ZonaChime is 1-based, so zone 3 reads datiZone[2]. Zone 0 skips
								// the array and keeps x at 0.
								int x = zonachime > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zonachime-1].ZoneSW : zonachime;

								String s = "";
								if(zonachime > 0)
									if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonachime-1].length() > 0)
										s = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonachime-1].trim();

								// Without a non-blank label, the generic zone word plus x is used.
								// A label made only of spaces trims to empty and also falls back.
								if (s.length() == 0)
									s = getString(R.string.lblZona) + " " + Integer.toString(x);
								
								if(chimeBool)
								{
									chimeBool = false;
									AlertDialog.Builder adb=new AlertDialog.Builder(InserimentoCodiceScenariActivity.this);
									adb.setTitle(getString(R.string.ChimeF));
									adb.setMessage(getString(R.string.Allarme) +" "+ s +"!");
									adb.setCancelable(true);
									chimeDialog = adb.create();
									chimeDialog.show();
								}
							}else
							{
								if(!chimeBool)
								{
									chimeBool = true;
									chimeDialog.dismiss();
								}
							}
							break;
						// Status packets, where byte 1 is the function code. 21 marks the code
						// check as under way, 0x0F shows the scenario executing, and 0 ends
						// whichever phase is open.
						case 0x15: 
							int func = usbMsg.commandPacket[1] & 0xff;
							if(func == 21)
							{
								// The display changes only when a code was sent. Setting
								// attesaGenerale here is what lets the following 0 reply be taken
								// as the check result.
								if(attesaSc)
								{
									display.setText(getString(R.string.PleaseWait2).toUpperCase()+"...");
									attesaGenerale = true;
								}
							}
	
							if(func == 0x0F){
								// Shown once; later 0x0F packets find progressDialog3 non-null and
								// do nothing.
								if(progressDialog3==null)
			    				{
			    					progressDialog3 = new ProgressDialog(InserimentoCodiceScenariActivity.this);
									progressDialog3.setTitle(titolo);
									progressDialog3.setMessage(getString(R.string.scenarioWaitExec));
									progressDialog3.show();	
			    				}
							}
							else if(func==0)
							{
								// attesaSc is true while the code check sent to the central unit has no answer yet
								if(attesaSc && attesaGenerale)
								{
									attesaSc = false;
									attesaGenerale = true;
									if(timersendcomm!=null) { // a timer is running
										timersendcomm.cancel();
			        		    		timersendcomm.commandRun=false;
									}
									// A NumeroCodice of 0 is treated as a rejected code: the error
									// text is shown and the keypad is unlocked for another try.
									if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == 0)
									{
										display.setText(getString(R.string.codeErrTast));
										attesaGenerale = false;
									}else if(tipo.equals("scenario"))
									{
										
										// The code's number must also be allowed for this
										// scenario. The scenario is passed 1-based, so index 4 is
										// checked as 5.
										boolean trueC = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.VerificaCodiceMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice, idScenario+1);
										
										if(!trueC)
										{
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										}else
										{
											// If either link is down, the branch returns here,
											// leaving attesaGenerale set and the buffer uncleared.
											if(!accessoryManager.isConnected()) return;
											
											// If the server is connected then the command is sent
											if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
											
							        	    // The timer was cancelled just above with commandRun
							        	    // cleared, so this test normally passes and the
							        	    // execution phase starts.
							        	    if(timersendcomm==null || timersendcomm.commandRun==false){
												new Thread(new Runnable() {
						                		public void run() {
						                			
						                			// The write runs off the main thread, and any
						                			// pending state request is cancelled first. The
						                			// macro number and code number are each cast to a
						                			// byte, which keeps their low 8 bits.
						                			if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
						                			accessoryManager.writeMacro((byte)(idScenario+1), (byte)(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice));
						                		}
												}).start();
								        	    
								        	    	// attesa10 sends later 15/00, F5 and timeout events
								        	    	// to the execution branch. A fresh 30-second timer
								        	    	// covers the wait.
								        	    	attesa10 = true;
								        	    	timersendcomm = new TimerComandi(30000,30000); 
								        	    	timersendcomm.start();
								        	    	timersendcomm.commandRun = true; //the check will depend on the answer
							        	    }
										}
									}
									// The typed digits are discarded in every outcome of the check
									// that reaches this point.
									buffer = "";
									asterisco = "";
									
								}else if(attesa10)
								{
									// This 15/00 arrives after the macro write, meaning the
									// scenario ran. The screen confirms with a toast and returns
									// to the caller.
									attesa10 = false;
									if (progressDialog3 != null) progressDialog3.dismiss();
									Toast toast = Toast.makeText(InserimentoCodiceScenariActivity.this, titolo +" "+getString(R.string.exec), Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER,0, 0);
									toast.show();
									try {
										classeRit = getClass().getClassLoader().loadClass(classePrecedente);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										classeRit = MainActivity.class;
									}
									// Stopping the timer keeps its onFinish from reporting a
									// failure after this success.
									if(timersendcomm!=null){
										timersendcomm.cancel();
										timersendcomm.commandRun = false;
									}
									// Each caller gets back the extras it opened this screen with.
									// The same mapping appears in the F5 branch and in
									// TimerComandi.onFinish.
									Intent i3 = new Intent(InserimentoCodiceScenariActivity.this,classeRit);
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ClimaActivity")){
										// Only the three room screens receive indietro set to
										// Ambienti, with the room id and title.
										i3.putExtra("indietro","Ambienti");
										i3.putExtra("id",idAmbiente);
										i3.putExtra("titolo",titoloAmbiente);
									}
									if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ComandiActivity")) {
										i3.putExtra("indietro","Ambienti");
										i3.putExtra("id",idAmbiente);
										i3.putExtra("titolo",titoloAmbiente);
									}
									if (classePrecedente.equals("com.quarara.simplyaandroidcloud.LuceActivity")) {
										i3.putExtra("indietro","Ambienti");
										i3.putExtra("id",idAmbiente);
										i3.putExtra("titolo",titoloAmbiente);
									}
									if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ModificaFasciaOrarActivity")) {
										i3.putExtra("indice",indiceOr);
										i3.putExtra("titolo",titoloOr);
									}
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity")){
										i3.putExtra("titolo",titoloIns);
										i3.putExtra("tipo",tipoIns);
										i3.putExtra("descrizione",descrIns);
										i3.putExtra("bloccoTast",bloccoTastIns);
									}
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceEsclZoneActivity")){
										i3.putExtra("titolo",titoloIns);
										i3.putExtra("tipo",tipoIns);
										i3.putExtra("descrizione",descrIns);
									}
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceAllarmiActivity")){
										i3.putExtra("titolo",titoloIns);
										i3.putExtra("tipo",tipoIns);
										i3.putExtra("descrizione",descrIns);
									}
									
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpProgClimaActivity")){
										i3.putExtra("titolo",titoloAmb);
										i3.putExtra("id",idAmb);
										i3.putExtra("idTermostato",idTerm);
									}
									if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpostaProgClimaActivity")){
										// This caller gets its values back under the keys it used
										// to open this screen. ImpProgClimaActivity above receives
										// them as titolo, id and idTermostato instead.
										i3.putExtra("titoloAmb",titoloAmb);
										i3.putExtra("idAmb",idAmb);
										i3.putExtra("idTermostato",idTerm);
										i3.putExtra("idProgramma",idProg);
									}
									startActivity(i3);
									finish();
								}
							}
							break;
						case 0x50:
							// 0x50 packets are handled entirely by ActivityEx, using the shared
							// progress dialog.
							ActivityEx.DialogAttesaReadDatiCentr(InserimentoCodiceScenariActivity.this,usbMsg.commandPacket, progressDialog);
							break;
						case 0xF5:
							// Busy reply. During the code check it resets the keypad with the busy
							// message. During execution it reports the scenario as not run and
							// returns to the caller.
							if(attesaSc)
							{
								attesaSc = false;
								if(timersendcomm!=null){
									timersendcomm.cancel();
									timersendcomm.commandRun = false;
								}
								display.setText(getString(R.string.netErrorBusy));
								attesaGenerale = false;
								buffer = "";
								asterisco = "";
							}else if(attesa10)
							{
								attesa10 = false;
								if (progressDialog3 != null) progressDialog3.dismiss(); // made only by a "running" reply (15/0F)
								Toast toast = Toast.makeText(InserimentoCodiceScenariActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER,0, 0);
								toast.show();
								if(timersendcomm!=null){
									timersendcomm.cancel();
									timersendcomm.commandRun = false;
								}
								try {
									classeRit = getClass().getClassLoader().loadClass(classePrecedente);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
									classeRit = MainActivity.class;
								}
								Intent i3 = new Intent(InserimentoCodiceScenariActivity.this,classeRit);
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ClimaActivity")){
									i3.putExtra("indietro","Ambienti");
									i3.putExtra("id",idAmbiente);
									i3.putExtra("titolo",titoloAmbiente);
								}
								if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ComandiActivity")) {
									i3.putExtra("indietro","Ambienti");
									i3.putExtra("id",idAmbiente);
									i3.putExtra("titolo",titoloAmbiente);
								}
								if (classePrecedente.equals("com.quarara.simplyaandroidcloud.LuceActivity")) {
									i3.putExtra("indietro","Ambienti");
									i3.putExtra("id",idAmbiente);
									i3.putExtra("titolo",titoloAmbiente);
								}
								if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ModificaFasciaOrarActivity")) {
									i3.putExtra("indice",indiceOr);
									i3.putExtra("titolo",titoloOr);
								}
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity")){
									i3.putExtra("titolo",titoloIns);
									i3.putExtra("tipo",tipoIns);
									i3.putExtra("descrizione",descrIns);
									i3.putExtra("bloccoTast",bloccoTastIns);
								}
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceEsclZoneActivity")){
									i3.putExtra("titolo",titoloIns);
									i3.putExtra("tipo",tipoIns);
									i3.putExtra("descrizione",descrIns);
								}
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceAllarmiActivity")){
									i3.putExtra("titolo",titoloIns);
									i3.putExtra("tipo",tipoIns);
									i3.putExtra("descrizione",descrIns);
								}
								
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpProgClimaActivity")){
									i3.putExtra("titolo",titoloAmb);
									i3.putExtra("id",idAmb);
									i3.putExtra("idTermostato",idTerm);
								}
								if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpostaProgClimaActivity")){
									i3.putExtra("titoloAmb",titoloAmb);
									i3.putExtra("idAmb",idAmb);
									i3.putExtra("idTermostato",idTerm);
									i3.putExtra("idProgramma",idProg);
								}
								startActivity(i3);
								finish();
							}
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	};

	
	
	
	/**
	 * Digit 1. Presses are ignored while attesaGenerale is set or either link is down. codSize is
	 * read from the plant data on each press, so a 4-digit plant sends after the fourth digit. For
	 * example, typing 1 four times shows ****, then the wait text, then sends "1111".
	 */
	View.OnClickListener uno = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
			if(!accessoryManager.isConnected()) return;
			
			// If the server is connected then the command is sent
			if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
			int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
			if (buffer.length() < codSize) {
				buffer += "1";
				asterisco = asterisco + "*";
				display.setText(asterisco);
				// Only the press that fills the buffer sends. Later presses fail the length check
				// until CLR or a reply clears the buffer. When tipo is not "scenario", the wait
				// text is shown but nothing is sent.
				if (buffer.length() == codSize) {
					display.setText(getString(R.string.PleaseWait2).toUpperCase());
					if(tipo.equals("scenario"))
					{
						InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
					}
				}
			}
			}
		}
	};
	/**
	 * Same as uno, appending 2.
	 */
	View.OnClickListener due = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
			if(!accessoryManager.isConnected()) return;
			
			// If the server is connected then the command is sent
			if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
			int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
			if (buffer.length() < codSize) {
				buffer += "2";
				asterisco = asterisco + "*";
				display.setText(asterisco);
				if (buffer.length() == codSize) {
					display.setText(getString(R.string.PleaseWait2).toUpperCase());
					if(tipo.equals("scenario"))
					{
						InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
					}
				}
			}
		}
		}
	};
	/**
	 * Same as uno, appending 3.
	 */
	View.OnClickListener tre = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "3";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 4.
	 */
	View.OnClickListener quattro = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "4";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 5.
	 */
	View.OnClickListener cinque = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "5";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 6.
	 */
	View.OnClickListener sei = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "6";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 7.
	 */
	View.OnClickListener sette = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "7";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 8.
	 */
	View.OnClickListener otto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "8";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 9.
	 */
	View.OnClickListener nove = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "9";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * Same as uno, appending 0.
	 */
	View.OnClickListener zero = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!attesaGenerale){
				if(!accessoryManager.isConnected()) return;
				
				// If the server is connected then the command is sent
				if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;
				int codSize = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
				if (buffer.length() < codSize) {
					buffer += "0";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codSize) {
						display.setText(getString(R.string.PleaseWait2).toUpperCase());
						if(tipo.equals("scenario"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}
					}
				}
			}
		}
	};
	/**
	 * CLR also unlocks the keypad by clearing attesaGenerale, even while a reply is awaited.
	 * attesaSc and the timer are left as they are.
	 */
	View.OnClickListener clr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			attesaGenerale = false;
			buffer = "";
			asterisco = "";
			display.setText(asterisco);
		}
	};

	
	
	/**
	 * Sends the typed code for checking. codiceCentrale must hold at least 4 digits, and 6 when
	 * cifreCodice is not 4, because those indexes are read. The packet is built and written on a
	 * new thread, while the flags and timer are set at once on the calling thread.
	 */
	void InviaComandoMacro(final int cifreCodice, final String codiceCentrale){
		
		// A running timer means a command is still awaiting its answer, so nothing is sent.
		if(timersendcomm!=null) {
		if(timersendcomm.commandRun==true) // the timer is already running send no command
		return;
		}
		new Thread(new Runnable() {
		public void run() {
		// getBytes gives one byte per digit, so "1234" becomes 0x31 0x32 0x33 0x34.
		byte[] indice = codiceCentrale.getBytes();
	 	  byte finalPkt[] = null;
	 	  // Layout: a length byte equal to the whole packet size (9 or 11), then 0x2A, the digit
	 	  // count, the digits, a 0x00 pad, and a checksum in the last byte.
	 	  if(cifreCodice == 4){
	 		   finalPkt = new byte[9];
	 	       finalPkt[0] = 0x09;
	 	      }else{
	 		   finalPkt = new byte[11];
	 		   finalPkt[0] = 0x0B;
	 	      }
	 	      finalPkt[1] = 0x2A;
	 	      finalPkt[2] = (byte) cifreCodice;
	 	      finalPkt[3] = indice[0];
	 	      finalPkt[4] = indice[1];
	 	      finalPkt[5] = indice[2];
	 	      finalPkt[6] = indice[3];
	 	      if(cifreCodice == 4){
	 		   finalPkt[7] = 0x00;
	 	    	}else{
	 		   finalPkt[7] = indice[4];
	 		   finalPkt[8] = indice[5];
	 		   finalPkt[9] = 0x00;
	 	      }
	 	      // The checksum slot starts at zero, so the XOR loop accumulates into it. For "1234",
	 	      // 0x2A^0x04^0x31^0x32^0x33^0x34^0x00 gives 0x2A.
	 	      finalPkt[finalPkt.length-1] = 0x0;
	 	      
	 	      // XOR checksum of the bytes after the length
	 	      for(int u=1; u < finalPkt.length-1; u++)
	 	        finalPkt[finalPkt.length-1] = (byte) (finalPkt[finalPkt.length-1] ^ finalPkt[u]);
	 	      
	 	   // The busy-wait blocks only the sender thread, polling every 10 ms. An interrupt is
	 	   // logged and the loop continues.
	 	   while(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2) // wait while checkCodeBack is 2
			 {
	 		   try {
	 	           Thread.sleep(10);
	 	       } catch (InterruptedException e) {
	 	           e.printStackTrace();
	 	       }
	     	}
	 	 // As before the macro write, any pending reqState is cancelled before the packet goes
	 	 // out.
	 	 if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState!=null) USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
	      accessoryManager.write(finalPkt);
		}
		}).start();
		// These run immediately on the caller's thread, so attesaSc is already true when any reply
		// arrives. Setting commandRun right after start closes the guard above to further calls.
		attesaSc = true;
		timersendcomm = new TimerComandi(30000,30000); 
		timersendcomm.start();
		timersendcomm.commandRun = true; //the check will depend on the answer
	}
	
	/**
	 * One-shot 30-second timeout: the interval equals the total and onTick does nothing, so only
	 * onFinish matters. As an inner class, it reads and resets the activity's flags and views
	 * directly.
	 */
	public class TimerComandi extends CountDownTimer {
		 
	    /**
	     * Set by whoever starts the timer. It is cleared when a reply cancels the timer and again
	     * in onFinish; onPause drops the whole timer instead. InviaComandoMacro and the macro send
	     * test it.
	     */
	    public boolean commandRun = false;

		public TimerComandi(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);       
	    }

	    @Override
	    public void onFinish() {
	    		
	    	if(attesa10){
	    		attesa10 = false;
				
				if (progressDialog3 != null) progressDialog3.dismiss();
				Toast toast = Toast.makeText(InserimentoCodiceScenariActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0, 0);
				toast.show();
				try {
					classeRit = getClass().getClassLoader().loadClass(classePrecedente);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					classeRit = MainActivity.class;
				}
				Intent i3 = new Intent(InserimentoCodiceScenariActivity.this,classeRit);
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ClimaActivity")){
					i3.putExtra("indietro","Ambienti");
					i3.putExtra("id",idAmbiente);
					i3.putExtra("titolo",titoloAmbiente);
				}
				if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ComandiActivity")) {
					i3.putExtra("indietro","Ambienti");
					i3.putExtra("id",idAmbiente);
					i3.putExtra("titolo",titoloAmbiente);
				}
				if (classePrecedente.equals("com.quarara.simplyaandroidcloud.LuceActivity")) {
					i3.putExtra("indietro","Ambienti");
					i3.putExtra("id",idAmbiente);
					i3.putExtra("titolo",titoloAmbiente);
				}
				if (classePrecedente.equals("com.quarara.simplyaandroidcloud.ModificaFasciaOrarActivity")) {
					i3.putExtra("indice",indiceOr);
					i3.putExtra("titolo",titoloOr);
				}
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceInsDisActivity")){
					i3.putExtra("titolo",titoloIns);
					i3.putExtra("tipo",tipoIns);
					i3.putExtra("descrizione",descrIns);
					i3.putExtra("bloccoTast",bloccoTastIns);
				}
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceEsclZoneActivity")){
					i3.putExtra("titolo",titoloIns);
					i3.putExtra("tipo",tipoIns);
					i3.putExtra("descrizione",descrIns);
				}
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.InserimentoCodiceAllarmiActivity")){
					i3.putExtra("titolo",titoloIns);
					i3.putExtra("tipo",tipoIns);
					i3.putExtra("descrizione",descrIns);
				}
				
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpProgClimaActivity")){
					i3.putExtra("titolo",titoloAmb);
					i3.putExtra("id",idAmb);
					i3.putExtra("idTermostato",idTerm);
				}
				if(classePrecedente.equals("com.quarara.simplyaandroidcloud.ImpostaProgClimaActivity")){
					i3.putExtra("titoloAmb",titoloAmb);
					i3.putExtra("idAmb",idAmb);
					i3.putExtra("idTermostato",idTerm);
					i3.putExtra("idProgramma",idProg);
				}
				startActivity(i3);
				finish();
	    	}else
	    	{
	    		attesaSc = false;
	    		
	        	display.setText(getString(R.string.netErrorBusy));
	        	attesaGenerale = false;
				buffer = "";
				asterisco = "";
	        	
	    	}
	    	// Clearing commandRun lets the next full code be sent, even though timersendcomm still
	    	// refers to this finished timer.
	    	commandRun = false;
	    }

	    @Override
	    public void onTick(long millisUntilFinished) {
	        
	    }
	}
	
}
