/*
 * Runs a numeric keypad for entering a technician code, shown only as asterisks, and checks it in
 * one of three ways chosen by the edit and editCam intent extras. With neither flag set, the OK
 * key accepts a 4- or 6-digit entry and passes it to configuraImpianto. In edit modes with the
 * central connected, reaching the panel's digit count sends a checksummed packet on a worker
 * thread and starts a 30-second TimerComandi. The Handler, attached in onResume and detached in
 * onPause, reads the reply packets; on acceptance it saves the code to preferences and opens the
 * next screen. Offline, edit mode instead compares the entry with the code last saved for the
 * active installation, and the flags attesa4 and attesaGenerale, shared by keys, timer and
 * handler, lock input and route replies while a request is pending.
 */
package com.quarara.simplyaandroidcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InserimentoCodiceTecnicoActivity extends Activity
{
	/**
	 * Fetched in onResume only in edit or editCam mode. InviaComandoMacro writes through it, and
	 * the handler checks isConnected on it; both run only in those modes.
	 */
	private DatiManager accessoryManager;
	/**
	 * Read from the intent in onCreate. edit checks the code against the panel or the stored copy,
	 * and editCam checks it against the panel before leading to camera settings. Both false means
	 * plain entry confirmed with OK.
	 */
	boolean edit = false, editCam = false;
	TextView title, display, descrizione;
	/**
	 * buffer holds the typed digits and asterisco one '*' per digit for the display; they are
	 * always cleared together. titolo and tipo are set in onResume and gate sending, and cod_tech
	 * is the stored code loaded in onCreate.
	 */
	String buffer = "", asterisco = "", titolo = "", tipo = "", cod_tech = "";

	/**
	 * Dismissed in onResume and onDestroy.
	 */
	ProgressDialog progressDialog2;
	/**
	 * Reused by the handler for data-transfer packets; its layout supplies the progress bar and
	 * the current and total text views.
	 */
	Dialog progressDialog;

	/**
	 * attesa4 is true from sending a code until the reply, a busy answer or the timeout.
	 * attesaGenerale locks the digit keys once a wait packet arrives, and the handler needs both
	 * flags true before it judges the result.
	 */
	boolean attesa4, attesaGenerale = false;

	/**
	 * Static, so one pending request is tracked across instances; its commandRun stops
	 * InviaComandoMacro from sending again until a reply or the timeout. onPause cancels it and
	 * sets it to null.
	 */
	public static TimerComandi timersendcomm;

    Dialog chimeDialog;

	/**
	 * Single-shot timeout: the interval equals the duration, so all the work happens in onFinish,
	 * not onTick.
	 */
	public class TimerComandi extends CountDownTimer
    {
        /**
         * True while a code request awaits an answer. InviaComandoMacro sets it right after start,
         * and it is cleared on finish or when the handler cancels the timer.
         */
        public boolean commandRun = false;


        public TimerComandi(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        /**
         * If no reply has cleared attesa4 by now, shows the busy error and resets the entry so the
         * user can type again.
         */
        public void onFinish()
        {
            if (attesa4)
            {

                display.setText(getString(R.string.netErrorBusy));
                attesaGenerale = false;
                buffer = "";
                asterisco = "";
                attesa4 = false;
            }
            commandRun = false;
        }

        public void onTick(long millisUntilFinished)
        {

        }
    }

	@Override
	protected void attachBaseContext(Context newBase)
    {
		// Wraps the base context so ViewPump can intercept view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Stores the code for the active installation as the Base64 of its UTF-8 bytes, under a key
	 * ending in the installation index; for example, active_imp 2 gives codimp2. The handler calls
	 * it once the panel accepts a code, and getCod reads it back.
	 */
	public void savePreferencesData(String cod)
	{
	    String codiceTecnico = cod;

		String codicever = "";

		SharedPreferences.Editor editor = (PreferenceManager.getDefaultSharedPreferences(this)).edit();

		try
		{
			byte[] data = codiceTecnico.getBytes("UTF-8");
			codicever = Base64.encodeToString(data, Base64.DEFAULT);

			editor.putString("codimp" + USBCombiManager.active_imp, codicever);
			// commit writes synchronously, so the value is saved before the handler starts the
			// next activity.
			editor.commit();
		}
		catch (Exception e)
		{
			// An encoding failure is only logged, and nothing is stored.
			e.printStackTrace();
		}

	}

	/**
	 * Inverse of savePreferencesData for the active installation. A missing key yields the empty
	 * default, which gives an empty code. If the stored text is not valid Base64, the exception is
	 * logged and the undecoded string is returned.
	 */
	public String getCod()
    {
		String codiceTecnico = "";

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		codiceTecnico = sharedPref.getString("codimp" + USBCombiManager.active_imp, "");

		try
		{
			byte[] data = Base64.decode(codiceTecnico, Base64.DEFAULT);
			codiceTecnico = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return codiceTecnico;
	}

	@Override
	public void onBackPressed()
	{
		// Plain entry goes back to installation selection, with changeImp set before the start.
		// Edit modes return to ConfiguraActivity.
		if ((edit == false) && (editCam == false))
		{
			selezionaImpiantoActivity.changeImp = true;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));

			this.finish();
		}
		else
		{
			startActivity(new Intent(this, ConfiguraActivity.class));
		}

		// Runs after both branches, so the default back handling also finishes this activity in
		// the edit branch.
		super.onBackPressed();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Reads the activity's current configuration. The keypad row is vertical in portrait and
		// horizontal otherwise, as in onCreate.
		Configuration config = getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			((LinearLayout) findViewById(R.id.InserimentoCodice_display_instec_linear)).setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			((LinearLayout) findViewById(R.id.InserimentoCodice_display_instec_linear)).setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Loaded once, before the layout; the offline edit check compares against this copy.
		cod_tech = this.getCod();
		this.setContentView(R.layout.activity_inserimento_codice_tecnico);

		// Both default to false, which selects plain entry with the OK key.
		this.edit = this.getIntent().getBooleanExtra("edit", false);
		this.editCam = this.getIntent().getBooleanExtra("editCam", false);

		Configuration config = getResources().getConfiguration();

		// Same orientation rule as onConfigurationChanged, applied once at creation.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			((LinearLayout) findViewById(R.id.InserimentoCodice_display_instec_linear)).setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			((LinearLayout) findViewById(R.id.InserimentoCodice_display_instec_linear)).setOrientation(LinearLayout.HORIZONTAL);
		}

		progressDialog2 = new ProgressDialog(InserimentoCodiceTecnicoActivity.this);

		// Its content views are looked up by the handler's 0x07 case, so this layout must contain
		// the progress bar and both text views.
		this.progressDialog = new Dialog(InserimentoCodiceTecnicoActivity.this);
		this.progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		this.progressDialog.setTitle(this.getString(R.string.update));

        this.chimeDialog = new Dialog(InserimentoCodiceTecnicoActivity.this);

		title = (TextView) this.findViewById(R.id.TextView_titolo_inserimento_codice_tecnico);
		descrizione = (TextView) this.findViewById(R.id.TextView_descrizione_tecnico);

		// Each digit key has its own listener; all ten follow the same rules and differ only in
		// the digit appended.
		Button codice_inst1_uno = (Button) this.findViewById(R.id.InserimentoCodice_uno_tecnico);
		codice_inst1_uno.setOnClickListener(uno);

		Button codice_inst1_due = (Button) this.findViewById(R.id.InserimentoCodice_due_tecnico);
		codice_inst1_due.setOnClickListener(due);

		Button codice_inst1_tre = (Button) this.findViewById(R.id.InserimentoCodice_tre_tecnico);
		codice_inst1_tre.setOnClickListener(tre);

		Button codice_inst1_quattro = (Button) this.findViewById(R.id.InserimentoCodice_quattro_tecnico);
		codice_inst1_quattro.setOnClickListener(quattro);

		Button codice_inst1_cinque = (Button) this.findViewById(R.id.InserimentoCodice_cinque_tecnico);
		codice_inst1_cinque.setOnClickListener(cinque);

		Button codice_inst1_sei = (Button) this.findViewById(R.id.InserimentoCodice_sei_tecnico);
		codice_inst1_sei.setOnClickListener(sei);

		Button codice_inst1_sette = (Button) this.findViewById(R.id.InserimentoCodice_sette_tecnico);
		codice_inst1_sette.setOnClickListener(sette);

		Button codice_inst1_otto = (Button) this.findViewById(R.id.InserimentoCodice_otto_tecnico);
		codice_inst1_otto.setOnClickListener(otto);

		Button codice_inst1_nove = (Button) this.findViewById(R.id.InserimentoCodice_nove_tecnico);
		codice_inst1_nove.setOnClickListener(nove);

		Button codice_inst1_zero = (Button) this.findViewById(R.id.InserimentoCodice_zero_tecnico);
		codice_inst1_zero.setOnClickListener(zero);

		Button codice_inst1_clr = (Button) this.findViewById(R.id.InserimentoCodice_clr_tecnico);
		codice_inst1_clr.setOnClickListener(clr);

		Button codice_inst1_ok = (Button) this.findViewById(R.id.InserimentoCodice_ok_tecnico);
		codice_inst1_ok.setOnClickListener(ok);

		codice_inst1_uno.setText("1");
		codice_inst1_due.setText("2");
		codice_inst1_tre.setText("3");
		codice_inst1_quattro.setText("4");
		codice_inst1_cinque.setText("5");
		codice_inst1_sei.setText("6");
		codice_inst1_sette.setText("7");
		codice_inst1_otto.setText("8");
		codice_inst1_nove.setText("9");
		codice_inst1_zero.setText("0");
		codice_inst1_clr.setText("CLR");

        codice_inst1_ok.setText(getString(R.string.okButtonText));

		// OK is forced visible only in plain mode, the one mode whose digit path has no automatic
		// check.
		if ((edit == false) && (editCam == false))
        {
            codice_inst1_ok.setVisibility(View.VISIBLE);
        }

		display = (TextView) this.findViewById(R.id.InserimentoCodice_display_tecnico);


        // Loaded from assets on each create and applied to every keypad button.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nevis.ttf");

		codice_inst1_uno.setTypeface(font);
		codice_inst1_due.setTypeface(font);
		codice_inst1_tre.setTypeface(font);
		codice_inst1_quattro.setTypeface(font);

		codice_inst1_cinque.setTypeface(font);
		codice_inst1_sei.setTypeface(font);
		codice_inst1_sette.setTypeface(font);
		codice_inst1_otto.setTypeface(font);

		codice_inst1_nove.setTypeface(font);
		codice_inst1_zero.setTypeface(font);
		codice_inst1_clr.setTypeface(font);

		codice_inst1_ok.setTypeface(font);
	}

	/**
	 * Bound to the thread that creates the activity, the main thread. It receives reply packets
	 * only after onResume attaches it, which happens only in edit modes.
	 */
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			int command = msg.arg1;

			if (msg.what == 0)
			{
				switch (((USBAccessoryManagerMessage) msg.obj).type)
				{
				case READ:
					// Packets that arrive after the link drops are ignored.
					if (accessoryManager.isConnected() == false)
					{
						return;
					}

					byte[] commPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// The first byte, masked to 0..255, selects the reply kind; the second byte
					// carries a status or phase.
					switch (commPacket[0] & 255)
					{
                    case 0x15:

						// A second byte of 0x15 while a code is pending shows the wait text and
						// sets attesaGenerale, which locks the keys and arms the check below.
						if ((commPacket[1] & 255) == 0x15)
						{
							if (attesa4 == true)
							{
								display.setText(getString(R.string.PleaseWait2).toUpperCase() + "...");
								attesaGenerale = true;
							}
						}

						// A second byte of 0x00 is acted on only after that wait packet. It stops
						// the timeout and judges the code by CodiceInseritoTemp.NumeroCodice of
						// the active installation.
						if (((commPacket[1] & 255) == 0x00) && (attesa4 == true) && (attesaGenerale == true))
						{
							if (timersendcomm != null)
							{
								timersendcomm.cancel();
								timersendcomm.commandRun = false;
							}

							attesa4 = false;
							attesaGenerale = true;

							// Zero is treated as a rejection: the error is shown and the entry
							// reset.
							if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == 0)
							{
								display.setText(getString(R.string.codeErrTast));
								attesaGenerale = false;
								buffer = "";
								asterisco = "";
							}
							else if (titolo.equals(getResources().getStringArray(R.array.menuConf)[7]))
							{
								// Only code number Max_Codici + 2 is accepted; for example, with
								// Max_Codici 32, NumeroCodice 34 passes and 33 shows the error.
								// onResume sets titolo to this same menu entry, so this check runs
								// whenever NumeroCodice is nonzero.
								if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 2)
								{
									// Camera mode opens camera settings without saving. Plain edit
									// first saves the typed code, so the offline check can use it
									// later, then opens configuration with the edit flag.
									if (editCam == true)
									{
										Intent conf02 = new Intent(InserimentoCodiceTecnicoActivity.this, impostazioniTelecamereActivity.class);
										startActivity(conf02);

										InserimentoCodiceTecnicoActivity.this.finish();
									}
									else
									{
									    // Must run before buffer is cleared below.
									    savePreferencesData(buffer);

										Intent conf02 = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
										conf02.putExtra("edit", edit);
								        startActivity(conf02);

									    InserimentoCodiceTecnicoActivity.this.finish();
									}
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									attesaGenerale = false;
								}

								// Cleared in both outcomes; on the error path attesaGenerale is
								// false, so typing resumes.
								buffer = "";
								asterisco = "";
							}

						}
						break;
					// Busy answer: while a code is pending, it stops the timeout and resets the
					// entry with the busy message. It is ignored otherwise.
					case 0xF5:
						if (attesa4 == true)
						{
							if (timersendcomm != null)
							{
								timersendcomm.cancel();
								timersendcomm.commandRun = false;
							}

							display.setText(getString(R.string.netErrorBusy));
							attesaGenerale = false;
							buffer = "";
							asterisco = "";

							attesa4 = false;
						}

						break;
					// The cast keeps the value 80; handling is delegated to ActivityEx together
					// with the shared progress dialog.
					case (byte) 80:
                        ActivityEx.DialogAttesaReadDatiCentr(InserimentoCodiceTecnicoActivity.this, commPacket, progressDialog);
                        break;

					// Transfer progress. For example, packet 07 02 05 0A sets the bar to 5 of 10,
					// shows 5 and /10, and passes phase 2 to ActivityEx. Phase 0 ends the
					// transfer: the dialog closes and MainActivity opens.
					case (byte) 0x07:
						if ((commPacket[1] & 255) > 0x00)
						{
							int fase = commPacket[1] & 255;

							int indice = commPacket[2] & 255;
							int totale = commPacket[3] & 255;

							progressDialog.setTitle(getString(R.string.update));
							final ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							progressBar.setMax(totale);
							progressBar.setProgress(indice);

							ActivityEx.DialogAttesaDatiCentr(InserimentoCodiceTecnicoActivity.this, progressDialog, fase);

							final TextView datoCorrente = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							datoCorrente.setText(Integer.toString(indice));

							String txt = "/" + Integer.toString(totale);
							final TextView datiTotale = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							datiTotale.setText(txt);

							progressDialog.show();

						}
						else
						{

							progressDialog.dismiss();

							final Context context = getApplicationContext();

							final Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);
							finish();
						}

						break;

					// Accepted with no action, like unknown kinds.
					case (byte) 0x08:
					case (byte) 0x09:


						break;

					default:
						break;
					}


					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Digit 1. Up to six digits are taken while the keys are not locked. In edit modes with both
	 * links up, reaching CifreCodice digits sends the code; with CifreCodice 4, the fourth press
	 * sends. attesaGenerale is still false then, so the keys stay enabled until the wait packet
	 * arrives.
	 */
	View.OnClickListener uno = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "1";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					// The accessory manager is cast to NetworkManager to read connectedCent; both
					// the link and the central must be connected for the online path.
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							// onResume always sets titolo to menuConf[7] and tipo to empty, so
							// this test holds once the activity is resumed.
							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}

					}
					else
					{
						// Offline, only edit mode checks, and it checks against the stored code;
						// editCam offline just masks digits. With nothing stored, cod_tech is
						// empty, its length never matches, and entry stops at six digits until
						// CLR.
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									// A match opens configuration in edit mode and closes the
									// keypad.
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									// A mismatch is detected at the stored length, so a wrong try
									// against a 4-digit code clears after the fourth key.
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 2. The six-character cap also bounds the packet built in InviaComandoMacro, which
	 * reads at most six characters.
	 */
	View.OnClickListener due = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "2";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}


					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 3. Its logic is identical to digit 1, so any rule change must be made in all ten digit
	 * listeners.
	 */
	View.OnClickListener tre = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "3";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 4. The display only ever shows asterisks, never the digit typed.
	 */
	View.OnClickListener quattro = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "4";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}

					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 5. The digit count compared online is read from the active installation on each press.
	 */
	View.OnClickListener cinque = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "5";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
                            {
	                            InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
                            }
                        }
                    }
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 6. In plain mode nothing beyond masking happens until OK.
	 */
	View.OnClickListener sei = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "6";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 7. Input is ignored while attesaGenerale is set; the wait packet sets it, and CLR,
	 * errors and the timeout clear it.
	 */
	View.OnClickListener sette = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "7";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 8. A send happens only when the length equals CifreCodice exactly, so further digits
	 * after a send do not resend.
	 */
	View.OnClickListener otto = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "8";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}

				}
			}
		}
	};
	/**
	 * Digit 9. A code is sent at most once per pending request, because InviaComandoMacro checks
	 * commandRun.
	 */
	View.OnClickListener nove = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "9";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Digit 0. It is appended as the character '0', so leading zeros are kept and sent exactly as
	 * typed.
	 */
	View.OnClickListener zero = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((attesaGenerale == false) && (buffer.length() < 6))
			{
				buffer += "0";

				asterisco += "*";
				display.setText(asterisco);

				if ((edit == true) || (editCam == true))
				{
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() == true) && ((((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent == true)))
					{
						int numcifre = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

						if (buffer.length() == numcifre)
						{
							display.setText(getString(R.string.PleaseWait2).toUpperCase());

							if ((titolo.equals(getResources().getStringArray(R.array.menuConf)[7]) == true) && (tipo.equals("")))
							{
								InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
							}
						}
					}
					else
					{
						if (edit == true)
						{
							if (buffer.length() == cod_tech.length())
							{
								if (cod_tech.equals(buffer) == true)
								{
									Intent conf = new Intent(InserimentoCodiceTecnicoActivity.this, configuraImpianto.class);
									conf.putExtra("edit", edit);
									startActivity(conf);

									InserimentoCodiceTecnicoActivity.this.finish();
								}
								else
								{
									display.setText(getString(R.string.codeErrTast));
									buffer = "";
									asterisco = "";
									attesaGenerale = false;
								}
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Resets the entry and unlocks the keys. A pending request keeps its attesa4 and timer, so its
	 * reply is still handled.
	 */
	View.OnClickListener clr = new View.OnClickListener() {
		public void onClick(View v)
		{
			buffer = "";
			asterisco = "";
			display.setText(asterisco);
			attesaGenerale = false;
		}
	};
	/**
	 * Plain-mode confirm: 4 or 6 digits pass the code as cod_tec to configuraImpianto with edit
	 * false. Any other length, for example 5, shows the error and clears the entry. No comparison
	 * is made here.
	 */
	View.OnClickListener ok = new View.OnClickListener() {
		public void onClick(View v)
		{
			if ((buffer.length() == 4) || (buffer.length() == 6))
			{
				attesaGenerale = false;

				Intent intent = new Intent(v.getContext(), configuraImpianto.class);
				intent.putExtra("cod_tec", buffer);
				intent.putExtra("edit", false);
				startActivity(intent);

				finish();
			}
			else
			{
				display.setText(getString(R.string.codeErrTast));
				buffer = "";
				asterisco = "";
				attesaGenerale = false;
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		// In edit modes, no selected installation (active_imp -1) sends the user to selection with
		// changeImp false; otherwise the handler is attached so replies reach this screen.
		if ((edit == true) || (editCam == true))
        {
            if (USBCombiManager.active_imp == -1)
            {
                selezionaImpiantoActivity.changeImp = false;
                startActivity(new Intent(this, selezionaImpiantoActivity.class));

                finish();

                return;
            }

            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
            // Paired with detach in onPause.
            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        }

		// The handler and the digit keys compare against this entry, so titolo must be set before
		// any code is sent.
		titolo = getResources().getStringArray(R.array.menuConf)[7];
		tipo = "";

		title.setText(titolo);

		String str = "";

		str = getString(R.string.codeTeckMenu);

		descrizione.setText(str);

		progressDialog2.dismiss();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		progressDialog.dismiss();
		progressDialog2.dismiss();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Dropping the static timer removes any pending timeout. A reply that arrives later still
		// takes the rest of the 0x15 or 0xF5 path if attesa4 is set.
		if (timersendcomm != null)
		{
			timersendcomm.cancel();
			timersendcomm = null;
		}

		if ((edit == true) || (editCam == true))
        {
            // Same guard as onResume: with no installation, nothing was attached.
            if (USBCombiManager.active_imp == -1)
            {
                return;
            }


            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
        }
	}

	/**
	 * Builds and sends the code packet on a worker thread: length byte, 0x2A, digit count, the
	 * digit characters, a zero byte and an XOR checksum. The timer and flags are set on the
	 * calling thread right after the start. Nothing is sent while a previous request has
	 * commandRun set.
	 */
	void InviaComandoMacro(final int cifreCodice, final String codiceCentrale)
	{
		if ((timersendcomm == null) || (timersendcomm.commandRun == false))
		{
			Thread connectionThread = new Thread(new Runnable() {
				@Override
				public void run()
				{

					// Each digit character gives one byte under an ASCII-compatible charset.
					byte ID_Macro[] = codiceCentrale.getBytes();

					byte pay3[];
					// Four digits give a 9-byte packet; any other count gives 11 bytes and reads
					// six characters, so the code must then have six digits. The first byte equals
					// the array length.
					if (cifreCodice == 4)
					{
						pay3 = new byte[9];

						pay3[0] = (byte) 0x09;
						pay3[1] = (byte) 0x2A;
						pay3[2] = (byte) cifreCodice;

						pay3[3] = ID_Macro[0];
						pay3[4] = ID_Macro[1];
						pay3[5] = ID_Macro[2];
						pay3[6] = ID_Macro[3];

						pay3[7] = (byte) 0x00;
					}
					else
					{
						pay3 = new byte[11];

						pay3[0] = (byte) 0x0B;
						pay3[1] = (byte) 0x2A;
						pay3[2] = (byte) cifreCodice;

						pay3[3] = ID_Macro[0];
						pay3[4] = ID_Macro[1];
						pay3[5] = ID_Macro[2];
						pay3[6] = ID_Macro[3];
						pay3[7] = ID_Macro[4];
						pay3[8] = ID_Macro[5];

						pay3[9] = (byte) 0x00;
					}

					// The checksum is the XOR of every byte except the first (length) byte and the
					// last (checksum) byte. For 1234: 2A^04^31^32^33^34^00 = 2A, so the last byte
					// is 0x2A.
					pay3[pay3.length - 1] = 0;

					for (int w = 1; w < pay3.length - 1; w++)
					{
						pay3[pay3.length - 1] ^= pay3[w];
					}

					// Polls every 10 ms while checkCodeBack on the active installation is 2; an
					// interruption is logged and polling continues.
					while (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2)
					{

						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					// Any reqState on the installation is cancelled before the write.
					if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
					{
						USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
					}

					// Written from the worker thread through the field set in onResume.
					accessoryManager.write(pay3);

				}
			});

			connectionThread.start();

			// Duration and interval are both 30 s, so only onFinish matters.
			timersendcomm = new TimerComandi(30 * 1000, 30 * 1000);
			timersendcomm.start();
			timersendcomm.commandRun = true;

			// From here, the handler treats 0x15 and 0xF5 packets as answers to this code.
			attesa4 = true;
		}
	}
}
