/*
 * Shows the GSM status of the active installation (network label, SIM label, registration state,
 * signal bars, remaining credit, PIN state and SIM expiry date) and lets the user send a new
 * expiry date with its enable flag. onResume attaches the handler to the active USBCombiManager
 * instance, checks the login and then either shows the GSM-excluded dialog or fills the views
 * through DatiGSM, and onPause cancels the command timer and detaches. Sending a date writes a
 * 7-byte packet on a background thread, shows a wait dialog and starts a 30 s TimerComandi. A 0x15
 * reply with zero in byte 1, a 0xF5 reply while the command is pending, or the timer's end each
 * dismiss the wait and refresh the views. Other handled replies drive a chime alert and a
 * data-reading progress dialog, and disconnection or a code change navigates away.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;

public class InfoGsmActivity extends Activity {
	//Dialog
	Dialog progressDialog;
	/**
	 * Replaced by a new AlertDialog each time a chime alert is shown; chimeBool false means that
	 * alert is up, and the handler dismisses it once AvvisoChime drops to zero.
	 */
	Dialog chimeDialog;
	ProgressDialog progressDialog2;
	ProgressDialog progressDialogGS;
	//TextView
	TextView reteTw;
	TextView statoReteTw;
	TextView simTw;
	TextView creditoResiduoTw;
	TextView dataScadenzaSimTw;
	TextView pinSim;
	TextView scadenzaSimTw;
	//logo segnale
	ImageView segnaleIw;

	DatePicker picker;

	CheckBox abilScadSim;

	private DatiManager accessoryManager;

	/**
	 * Toggle state for the date layout button: true means the layout is hidden and the next click
	 * shows it.
	 */
	private boolean checkBtn = true;
	boolean chimeBool = true;

	/**
	 * Id passed to showDialog from onResume and matched in onCreateDialog.
	 */
	private static final int CONFIRM_DIALOG = 0;
	/**
	 * Static, so it is shared by every instance of this activity; null or commandRun false means
	 * no expiry-date command is pending, which the send button requires before sending again.
	 */
	public static TimerComandi timersendcomm;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so that view inflation passes through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		// Back explicitly starts ConfiguraActivity before the default handling finishes this
		// activity.
		startActivity(new Intent(this, ConfiguraActivity.class));
		super.onBackPressed();
	}

	/**
	 * Forces a new login when the start code is enabled and more than 900000 ms (15 * 60 * 1000)
	 * have passed since lastLogin, or whenever checkCodeBack is 3. Example: a lastLogin 16 minutes
	 * ago gives 960000 > 900000, so the code screen opens with tipo "login" and this activity
	 * finishes.
	 */
	void checkLogin()
	{
		//controlla se è necessario il richiedere nuovamente il login
		if((USBCombiManager.enableStartCode
				&& (System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 15 * 60 * 1000)
				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3)
		{
			//15 minuti passati o login resettato: chiedo di reinserire il login
			Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
			intent.putExtra("titolo", getString(R.string.insCode));
			intent.putExtra("tipo", "login");

			InfoGsmActivity.this.startActivity(intent);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than CONFIRM_DIALOG returns null.
		Dialog dialog = null;
		switch (id) {
		case CONFIRM_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(InfoGsmActivity.this) ;
			TextView tw = new TextView(this);
			tw.setGravity(Gravity.CENTER);
			tw.setText(getString(R.string.simEsclusa)+"\n\n("+getString(R.string.confExecBody)+")");
			tw.setTextSize(18);

			builder.setView(tw);

			// Not cancelable, so OK is the only way out; it opens ConfiguraActivity and finishes
			// this activity.
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent localIntent = new Intent(getApplicationContext(), ConfiguraActivity.class);
					startActivity(localIntent);

					finish();
				}
			});

			dialog = builder.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_gsm);	    

		// Custom dialog reused by the handler for both 0x50 and 0x07 replies; its layout supplies
		// the progress bar and the counters looked up there.
		progressDialog = new Dialog(InfoGsmActivity.this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));

		progressDialogGS = new ProgressDialog(this);
		progressDialogGS.setMessage(getString(R.string.waitOp));
		progressDialogGS.setTitle("");

		chimeDialog = new Dialog(InfoGsmActivity.this);

		reteTw = (TextView) findViewById(R.id.InfoGsm_Rete);
		simTw = (TextView) findViewById(R.id.InfoGsm_SIM);
		statoReteTw = (TextView) findViewById(R.id.InfoGsm_StatoRete);
		creditoResiduoTw = (TextView) findViewById(R.id.InfoGsm_CreditoResiduo);
		dataScadenzaSimTw = (TextView) findViewById(R.id.InfoGsm_DataScadenzaSim);
		pinSim = (TextView) findViewById(R.id.InfoGsm_pinSim);

		abilScadSim = (CheckBox) findViewById(R.id.InfoGsm_CheckBox);

		segnaleIw = (ImageView) findViewById(R.id.InfoGsm_segnale);



		// No installation selected: open the selection screen with changeImp false and return
		// before accessoryManager is assigned, so none of the listeners below are set up.
		if(USBCombiManager.active_imp == -1)
		{
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}

		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

		picker = (DatePicker) findViewById(R.id.InfoGsm_DataPicker);
		// Here the checkbox still holds its layout state; DatiGSM later sets both the checkbox and
		// the picker visibility from the stored expiry data.
		if(!abilScadSim.isChecked())
		{
			picker.setVisibility(View.INVISIBLE);
		}
		else 
			picker.setVisibility(View.VISIBLE);



		final LinearLayout layout = (LinearLayout)findViewById(R.id.InfoGsm_DataLayout);
		// Starts hidden, matching checkBtn's initial true.
		layout.setVisibility(View.INVISIBLE);
		Button btnVisData = (Button) findViewById(R.id.InfoGsm_Button);
		btnVisData.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(checkBtn)
				{
					layout.setVisibility(View.VISIBLE);
					checkBtn = false;
				}
				else
				{
					layout.setVisibility(View.INVISIBLE);
					checkBtn = true;
				}
			}
		});


		abilScadSim.setOnClickListener(chechBox);


		//invio data scadenza SIM
		Button btnSetData = (Button) findViewById(R.id.InfoGsm_ButtonData);
		btnSetData.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Sending needs a connected accessory, connectedCent on the manager and no pending
				// command; otherwise the click does nothing. The cast requires the accessory
				// manager to be a NetworkManager.
				if(accessoryManager.isConnected())
				{
					byte enabled;
					byte giorno;
					byte mese;
					byte anno;

					if(((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent
							&& (timersendcomm == null || timersendcomm.commandRun == false))
					{
						if(abilScadSim.isChecked())
						{
							enabled = (byte)1;
						}
						else
						{
							enabled = (byte)0;
						}

						// The picker month is zero-based, hence the +1, and the year travels as an
						// offset from 2000. Example: 15 March 2026 gives giorno 15, mese 3, anno
						// 26.
						giorno = (byte)picker.getDayOfMonth();
						mese = (byte)(picker.getMonth() + 1);
						anno = (byte)(picker.getYear() - 2000);

						InvioDataScedenza(enabled, giorno, mese, anno);
					}
				}
			}
		});
	}

	/**
	 * Keeps the picker visible only while the expiry checkbox is ticked; DatiGSM applies the same
	 * rule itself, since setChecked does not fire click listeners.
	 */
	View.OnClickListener chechBox = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(!abilScadSim.isChecked())
			{
				picker.setVisibility(View.INVISIBLE);
			}
			else
			{
				picker.setVisibility(View.VISIBLE);
			}
		}
	};



	/**
	 * The packet is built and written off the UI thread, while the calling thread marks the
	 * command pending, starts the 30 s timeout and shows the wait dialog.
	 */
	void InvioDataScedenza(final byte isAbility, final byte giorno, final byte mese, final byte anno)
	{
		Thread accThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Layout: [0] length 7, [1] command 33, [2] enable flag, [3] month, [4] day, [5]
				// year offset, [6] checksum. Month precedes day here, unlike the parameter order.
				byte sendDataTime[] = new byte[7];
				sendDataTime[0] = (byte)(0x07);//lunghezza a 7 byte
				sendDataTime[1] = 33;//codice per l'azione

				sendDataTime[2] = isAbility;//abilita o disabilita
				sendDataTime[3] = mese;
				sendDataTime[4] = giorno;
				sendDataTime[5] = anno;

				// The checksum is the XOR of bytes 1 to 5. Example for 33, 1, 3, 15, 26:
				// 0x21^0x01=0x20, ^0x03=0x23, ^0x0F=0x2C, ^0x1A=0x36.
				sendDataTime[6] = 0x00;
				for(int i = 1; i < 6; i++)
				{
					sendDataTime[6] ^= sendDataTime[i];
				}

				// Any reqState of the active installation is cancelled before the write.
				if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
					USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

				accessoryManager.write(sendDataTime);
			}            	
		});	
		accThread.start();

		// Total time and interval are both 30000 ms, and onTick is empty, so the only effect is
		// onFinish after 30 s unless a reply cancels it first.
		timersendcomm = new TimerComandi(30000, 30000);
		timersendcomm.start();
		// This runs on the UI thread, as does the handler, so no reply is processed before
		// commandRun is set.
		timersendcomm.commandRun = true;

		dataScadenzaSimTw.setText(getString(R.string.simWait));
		if(progressDialogGS != null)
			progressDialogGS.show();
	}

	/**
	 * Reads the active installation's datiImpianto and refreshes every view; it is called from
	 * onResume, the timer's onFinish and the 0x10, 0x15 and 0xF5 replies. Each call registers the
	 * voice button listener again.
	 */
	public void DatiGSM()
	{
		byte rete = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.TipoRete;
		String credito = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CreditoResiduo;
		Date scadenza = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.scadenzaSim.Data;
		byte segnale = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Segnale;

		final Button btnVoce = (Button)findViewById(R.id.InfoGsm_ButtonVoce);
		btnVoce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InfoGsmActivity.this, freeCloudActivity.class).putExtra("classeRit", "com.quarara.simplyaandroidcloud.InfoGsmActivity").putExtra("type", 2));
				finish();
			}
		});


		// Values 1 to 5 pick the matching bar drawable; anything else, including 0 or a negative
		// byte, shows segnale0.
		switch(segnale)
		{
		case 1:
			segnaleIw.setImageResource(R.drawable.segnale1);
			break;
		case 2:
			segnaleIw.setImageResource(R.drawable.segnale2);
			break;
		case 3:
			segnaleIw.setImageResource(R.drawable.segnale3);
			break;
		case 4:
			segnaleIw.setImageResource(R.drawable.segnale4);
			break;
		case 5:
			segnaleIw.setImageResource(R.drawable.segnale5);
			break;
		default:
			segnaleIw.setImageResource(R.drawable.segnale0);
			break;
		}


		// Deprecated Date getters: getDate is the day of month, getMonth a zero-based index into
		// mesiAnno and getYear an offset from 1900. Example: 15 March 2026 gives getMonth 2 and
		// getYear 126, so "15 " + mesiAnno[2] + " 2026". scadenzaSim.Data must be non-null here.
		String scadenzaSim = Integer.toString(scadenza.getDate()) + " " + getResources().getStringArray(R.array.mesiAnno)[(scadenza.getMonth())] + " " +Integer.toString(scadenza.getYear()+1900);

		// Every branch sets reteTw to labelGSM; only the SIM text differs. Case 4 also shows the
		// voice button and appends a credit note when cloudWarnScadVoce is 1 or 2, and -1 shows
		// simND.
		switch(rete)
		{
		case 1:
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText("I VODAFONE");
			break;
		case 2:
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText("I TIM");
			break;
		case 3:
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText("I WIND");
			break;
		case 4:
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText("I QUARARA");
			btnVoce.setVisibility(View.VISIBLE);

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScadVoce == 1)
				credito += " " + getString(R.string.cloudCreditoInEs);
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.cloudWarnScadVoce == 2)
				credito += " " + getString(R.string.cloudCreditoEs);

			break;
		case -1:
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText(getString(R.string.simND));
			break;
		default :
			reteTw.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.labelGSM);
			simTw.setText(getString(R.string.simAltro));
			break;
		}


		// StatoRete is passed to GetStatoBit as a one-byte array; bits are tried in the order 0,
		// 2, 5, 4, 3, and the first true one picks the text, so a state with both 0 and 5 true
		// shows simErr. With none true, the plain registered text is shown.
		byte[] stato = new byte[1];
		stato[0] = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoRete;
		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(0, stato))
		{
			statoReteTw.setText(getString(R.string.simErr));
		}
		else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(2, stato))
		{
			statoReteTw.setText(getString(R.string.simFind));
		}
		else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(5,  stato))
		{
			statoReteTw.setText(getString(R.string.simRegistrato) + " (3G)");
		}
		else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(4,  stato))
		{
			statoReteTw.setText(getString(R.string.simRegistrato) + " (4G)");
		}
		else if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(3,  stato))
		{
			statoReteTw.setText(getString(R.string.simRegistrato) + " (2G)");
		}
		else
		{
			statoReteTw.setText(getString(R.string.simRegistrato));
		}

		creditoResiduoTw.setText(credito);
		// The picker is moved to the stored date even when expiry is disabled, so ticking the box
		// later opens it there.
		picker.updateDate(1900+scadenza.getYear(), scadenza.getMonth(),scadenza.getDate());
		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.scadenzaSim.Abilitata)
		{
			dataScadenzaSimTw.setText(scadenzaSim);
			abilScadSim.setChecked(true);
			picker.setVisibility(View.VISIBLE);
		}
		else
		{
			dataScadenzaSimTw.setText(getString(R.string.simND));
			abilScadSim.setChecked(false);
			picker.setVisibility(View.INVISIBLE);
		}

		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.getPinSim())
		{
			pinSim.setText(getString(R.string.enable));
		}
		else
		{
			pinSim.setText(getString(R.string.disable));
		}
	}


	
    /**
     * Attached in onResume and detached in onPause, so it only gets messages while resumed; only
     * what == 0 is handled, and obj must then be a USBAccessoryManagerMessage.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            int percent = msg.arg1;
            if(msg.what == 0)
            {
                USBAccessoryManagerMessage message = (USBAccessoryManagerMessage)msg.obj;

                switch (message.type)
                {
					case READ:
						if(!accessoryManager.isConnected())
							break;
						byte[] data = message.commandPacket;
						// The mask avoids sign extension: 0xF5 is -11 as a signed byte, and only
						// the masked 245 matches case 0xF5.
						int tipoRis = ((int)data[0] & 0xFF);
						switch(tipoRis) 
						{
							case 0x08:
							case 0x09:
								break;
							case 0x0E:
								// The alert is shown only while chimeBool is true, so repeated
								// 0x0E replies don't stack dialogs. nZona is a 1-based index into
								// datiZone and LabelZone, and 0 means no zone.
								if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0)
								{
									String nomeZona = "";
									int nZona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
									int zonaSW = nZona > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[nZona-1].ZoneSW : 0;

									if(nZona > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nZona-1].length() > 0)
									{
										nomeZona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nZona-1].trim();
									}

									// A missing label, or one that trims to empty, falls back to
									// lblZona plus ZoneSW; with nZona 0 that number is 0.
									if(nomeZona.length() == 0)
									{
										nomeZona = getString(R.string.lblZona)+" " + Integer.toString(zonaSW);
									}

									if(chimeBool)
									{
										chimeBool = false;

										String alertTxt = getString(R.string.Allarme) + " " + nomeZona	+ "!";

										AlertDialog.Builder builder = new AlertDialog.Builder(InfoGsmActivity.this);
										builder.setTitle(getString(R.string.ChimeF));
										builder.setMessage(alertTxt);
										builder.setCancelable(true);
										chimeDialog = builder.create();
										chimeDialog.show();
									}
								}
								else
								{
									if(chimeBool == false)
									{
										chimeBool = true;
										chimeDialog.dismiss();
									}
								}
								break;
							case 0x15:
								// Only a zero in data[1] cancels the timer, hides the wait and
								// refreshes; a non-zero value leaves the timer running, so the
								// wait ends at onFinish.
								if((((int)data[1]) & 0xFF) == 0)
								{
									if(timersendcomm != null)
									{
										//annulla il timer per il comando e nasconde il progress dialog dell' invio del comando
										timersendcomm.cancel();
										timersendcomm.commandRun = false;
									}
									if(progressDialogGS != null && progressDialogGS.isShowing())
									{
										progressDialogGS.dismiss();
									}
									DatiGSM();
								}
								int errore = data[1];
								break;
							case 0x10:
								DatiGSM();
								break;
							case 0x50:
								// Handling of 0x50 is delegated to ActivityEx with the shared
								// progressDialog.
								ActivityEx.DialogAttesaReadDatiCentr(InfoGsmActivity.this, data, progressDialog);
								break;
							case 0x07:
								// Bytes 1 to 3 are read unsigned as state, current count and
								// total. Example: stato 1, 40 and 120 sets the bar to 40 of 120
								// and shows "40" and "/120"; stato 0 closes the dialog and opens
								// MainActivity.
								int stato = (((int)data[1]) & 0xFF);
								int percentual = (((int)data[2]) & 0xFF);
								int total = (((int)data[3]) & 0xFF);
								if(stato > 0)//lo stato può essere letto anche ad operazione finita di lettura della centrale ma la progress bar deve comparire solo in fase di lettura
								{
									progressDialog.setTitle(getString(R.string.update));

									ProgressBar progressBar = (ProgressBar)progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
									progressBar.setMax(total);
									progressBar.setProgress(percentual);
									ActivityEx.DialogAttesaDatiCentr(InfoGsmActivity.this, progressDialog, stato);

									TextView percenTw = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
									percenTw.setText(Integer.toString(percentual));
									String percentstr = "/" + Integer.toString(total);
									TextView totalTw = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
									totalTw.setText(percentstr);
									progressDialog.show();
								}
								//caricamento finito: nasconde il progress dialog e torna alla MainActivity
								else
								{
									progressDialog.dismiss();

									Context mContext = getApplicationContext();
									Intent mIntent = new Intent(mContext, MainActivity.class);
									startActivity(mIntent);
									finish();
								}

								break;
							case 0xF5:
								// Acts only while a command is pending, so a 0xF5 that arrives
								// with no command outstanding is ignored.
								if(timersendcomm != null && timersendcomm.commandRun == true)
								{
									timersendcomm.cancel();
									timersendcomm.commandRun = false;

									if(progressDialogGS != null && progressDialogGS.isShowing())
									{
										progressDialogGS.dismiss();
									}

									DatiGSM();
								}
								break;
                        default:
                            break;
                        }
                        break;
    
                    // the device has been disconnected
                    case DISCONNECTED:
                    // Disconnected or offline: go back to MainActivity and close this screen.
                    case OFFLINE:
                        // reset interface
						Intent mIntent = new Intent(InfoGsmActivity.this, MainActivity.class);
						startActivity(mIntent);

						finish();
                        break;

                    case code_change:
						// A code change forces a new login, with codeChangeLogin as the
						// description.
						Intent mcodeIntent = new Intent(InfoGsmActivity.this, InserimentoCodiceInsDisActivity.class);

						mcodeIntent.putExtra("titolo", getString(R.string.insCode));
						mcodeIntent.putExtra("descrizione", getString(R.string.codeChangeLogin));
						mcodeIntent.putExtra("tipo", "login");

						InfoGsmActivity.this.startActivity(mcodeIntent);
						finish();
						break;

                default:
                    break;
            }
            }
        }
    };


	/**
	 * Inner, not static, so onFinish can reach the wait dialog and DatiGSM. On timeout it hides
	 * the wait, refreshes from whatever data is stored and clears commandRun.
	 */
	public class TimerComandi extends CountDownTimer
	{
		public boolean commandRun = false;

		public TimerComandi(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() 
		{
			if(progressDialogGS != null && progressDialogGS.isShowing())
			{
				progressDialogGS.dismiss();
			}

			DatiGSM();
			this.commandRun = false;
		}
	}


	/**
	 * Same installation guard as onCreate. The handler is attached before checkLogin, and the GSM
	 * check still runs after checkLogin starts the login screen.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();

		if(USBCombiManager.active_imp == -1)
		{
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}

		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

		checkLogin();

		// When GSM is excluded, the views are not filled and the confirm dialog leads back to
		// ConfiguraActivity.
		if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GsmEscluso())
		{
			showDialog(CONFIRM_DIALOG);
		}
		else
		{
			DatiGSM();
		}
	}


	@Override
	public void onPause() 
	{
		super.onPause();

		// Cancelling and nulling the timer stops onFinish from firing after the screen is left,
		// and stops a pending command from blocking the send button on return.
		if(timersendcomm != null)
		{
			timersendcomm.cancel();//fermo il timer
			timersendcomm = null;
		}

		// Detach only with a valid installation, mirroring the guard in onResume.
		if(USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();

	}



}
