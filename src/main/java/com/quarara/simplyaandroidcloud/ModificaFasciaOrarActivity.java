/*
 * Edits one hourly program of the active plant, the entry progOrario[indice], and sends it to the
 * central unit. The program has up to two time bands, each with start and end pickers and enable
 * checkboxes, plus a seven-day grid. The confirm buttons appear only when what is on screen
 * differs from the values loaded from the model. A confirm writes everything into the shared
 * model, serializes it, and sends the buffer in packets of at most 48 bytes; the next packet goes
 * out only when the handler receives a case 48 reply. timerSaveProg resends a pending packet up to
 * three times. The handler is attached in onResume and detached in onPause, and it also reacts to
 * startup progress, chime alerts, light and command states, and scenario waits.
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
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ImageSettimanaAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaComandiAdapter;
import com.quarara.simplyaandroidcloud.adapter.ListaLuceAdapter;
import com.quarara.simplyaandroidcloud.item.ItemComandi;
import com.quarara.simplyaandroidcloud.item.ItemLuci;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps editing and protocol state in instance fields that the lifecycle callbacks, the listeners
 * and the handler share. The handler only receives packets between attach in onResume and detach
 * in onPause.
 */
public class ModificaFasciaOrarActivity extends Activity {

	/**
	 * Static command timer. restart replaces it and onPause cancels it and sets it to null, so
	 * every use outside TimerComandi checks for null before touching it.
	 */
	public static TimerComandi timersendcomm;

	/**
	 * Taken from the active plant in onCreate. The save path writes packets through it and stops
	 * when isConnected reports false.
	 */
	private DatiManager accessoryManager;

	/**
	 * Set when a 21 packet with subtype 15 arrives. It is cleared when the scenario closes through
	 * a 21/0 packet, a 245 denial, or the TimerComandi onFinish wait branch.
	 */
	boolean attesa10 = false;
	/**
	 * True while no chime alert is on screen. It turns false when the alert is created, so
	 * repeated 14 packets do not stack dialogs, and returns to true when AvvisoChime drops to
	 * zero.
	 */
	boolean chimeBool = true;

	TabHost mTabhost;
	TextView data_ora;
	LinearLayout tab1, tab2, att1, att2;
	TextView descrizione1, descrizione2;
	TimePicker tp1, tp2, tp3, tp4;
	CheckBox cb1Inizio, cb1Fine, cb2Inizio, cb2Fine;
	/**
	 * Baseline times loaded from band 0 in onCreate. The listeners compare picker values with them
	 * to decide whether a confirm button is needed. They stay 0 when the band does not exist.
	 */
	int oraInizio1, minutoInizio1, oraFine1, minutoFine1;
	int oraInizio2, minutoInizio2, oraFine2, minutoFine2;
	Button conf1, conf2, conf3;
	/**
	 * Serialized program taken from datiProgOrario.buffer at confirm time. indiceBuffer is the
	 * offset of the next unsent byte and lun is the payload length of the last packet built.
	 */
	private byte[] buffer;
	/**
	 * Last packet built; it is copied into dataSaveProg so timerSaveProg can resend it.
	 */
	private byte[] commandPacketI;
	/**
	 * Each day flag holds the negation of getGiornoAbilitato for its day index 1..7, so true means
	 * not enabled. confClick writes the negation back, and every visibility check compares the
	 * flags with the model in this inverted form.
	 */
	private boolean checkLunedi;
	private boolean checkMartedi;
	private boolean checkMercoledi;
	private boolean checkGiovedi;
	private boolean checkVenerdi;
	private boolean checkSabato;
	private boolean checkDomenica;

	Dialog chimeDialog;
	Dialog progressDialog;
	Dialog luciDialog;
	ProgressDialog progressDialog2;
	Dialog cmdDialog;

	/**
	 * Item index plus one of the command waiting for the central unit, or 0 when none is waiting.
	 * attesaCentrale plays the same role for lights.
	 */
	int attesa1;
	String attesaLuciComandi;
	String titoloAttesa;
	int attesaCentrale;
	int lun;
	/**
	 * Byte offset into buffer of the next chunk. It advances by lun after each packet is built.
	 */
	int indiceBuffer;
	/**
	 * Packet counter for the save. It is set to 1 at confirm, incremented for each chunk built in
	 * case 48, shown as progress out of 25, and placed in byte 2 of the closing packet.
	 */
	int attesa14;
	boolean attesa14Bool;
	int indice;

	/**
	 * Raw lists rebuilt in onResume; their elements are cast to ItemComandi and ItemLuci wherever
	 * they are read.
	 */
	List listaComandi;
	List listaLuci;

	/**
	 * gridView shows the weekday toggles. The other two grids are only touched by the handler's
	 * refresh step, inside try/catch.
	 */
	GridView gridView;
	GridView luciGridView;
	GridView cmdGrid;

	int contConf1 = 0, contConf2 = 0;
	String scenarioInEsecuzione;
	boolean attesaSc;
	boolean attesaComando = false;
	boolean attesaLuce = false;
	List listaScenari;
	ProgressDialog progressDialog3;
	int posizione;

	String titolo;

	/**
	 * Day labels from the giorniWeek array, passed to ImageSettimanaAdapter together with the
	 * program index.
	 */
	static String[] ICONE_GRIGLIA;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump before the activity uses it, so later layout
		// inflation goes through ViewPump's interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled; only a short toast appears.
		Toast.makeText(this,"Back disattivato.",Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the user to the code-entry screen in login mode when start codes are enabled and more
	 * than 15 minutes have passed since lastLogin (1000*60*15 = 900000 ms), or when checkCodeBack
	 * equals 3. For example, a lastLogin 16 minutes ago gives 960000 ms, which is above the limit.
	 */
	void checkLogin() {
		if ((USBCombiManager.enableStartCode == true && (System
				.currentTimeMillis() - USBCombiManager
				.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 1000 * 60 * 15)
				|| USBCombiManager
						.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
			Intent i1 = new Intent(this, InserimentoCodiceInsDisActivity.class);
			i1.putExtra("titolo", getString(R.string.insCode));
			i1.putExtra("tipo", "login");
			startActivity(i1);
			// finish only schedules closing, so onCreate keeps running after checkLogin returns,
			// even when the login screen was opened.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifica_fascia_orar);
		
		// Runs before any widget is wired. The rest of onCreate still executes when this finishes
		// the activity.
		checkLogin();
		
		// Dialog reused by the case 7 and case 80 handler branches to show progress while data is
		// read from the central unit.
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(this);
		luciDialog = new Dialog(this);
		// Horizontal progress dialog for the chunked save; case 48 configures it on first use.
		progressDialog2 = new ProgressDialog(this);
		cmdDialog = new Dialog(this);

		TextView titoloFascia = (TextView) findViewById(R.id.TextView_TitoloModificaFasciaOraria);
		Intent i1 = getIntent();
		titolo = i1.getStringExtra("titolo");
		// indice selects the entry in progOrario that this screen edits. 20 is used when the extra
		// is absent.
		indice = i1.getIntExtra("indice", 20);
		titolo = getString(R.string.modificaPrg) + " " + titolo;
		titoloFascia.setText(titolo);

		// Without an active plant there is nothing to edit. The code opens plant selection with
		// changeImp false and returns before any model access.
		if (USBCombiManager.active_imp == -1) {
			Intent i2 = new Intent(this, selezionaImpiantoActivity.class);
			selezionaImpiantoActivity.changeImp = false;
			startActivity(i2);
			finish();
			return;
		}
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		data_ora = (TextView) findViewById(R.id.TextView_data_ora_modifica_fascia_orario);
		// Creazione tab delle fasce orarie
		mTabhost = (TabHost) findViewById(R.id.TabHost_ModificaFasciaOraria);
		// setup must be called before addTab when the TabHost is found by id rather than hosted by
		// a TabActivity.
		mTabhost.setup();
		tab1 = (LinearLayout) findViewById(R.id.Tab_ModificaFasciaOraria1);
		tab2 = (LinearLayout) findViewById(R.id.Tab_ModificaFasciaOraria2);

		descrizione2 = (TextView) findViewById(R.id.ModFasciaOrario_descrizione2);
		descrizione1 = (TextView) findViewById(R.id.ModFasciaOrario_descrizione1);

		// tp1 and tp2 are the start and end of band 0; tp3 and tp4 are the start and end of band
		// 1.
		tp1 = (TimePicker) findViewById(R.id.timePicker1);
		tp2 = (TimePicker) findViewById(R.id.timePicker2);

		tp3 = (TimePicker) findViewById(R.id.timePicker3);
		tp4 = (TimePicker) findViewById(R.id.timePicker4);

		// Check if an event has occurred on the TimePicker
		tp1.setOnTimeChangedListener(tp1Click);
		// The time listeners are registered before the setCurrentHour and setCurrentMinute calls
		// below, so those programmatic changes can run them too.
		tp2.setOnTimeChangedListener(tp2Click);
		tp3.setOnTimeChangedListener(tp3Click);
		tp4.setOnTimeChangedListener(tp4Click);

		// Shows the pickers in 24-hour format. getCurrentHour returns 0..23 in either mode, so the
		// comparisons with the stored hours are not affected.
		tp1.setIs24HourView(true);
		tp2.setIs24HourView(true);
		tp3.setIs24HourView(true);
		tp4.setIs24HourView(true);

		cb1Inizio = (CheckBox) findViewById(R.id.ModFasciaOrario_checkBox1);
		cb1Fine = (CheckBox) findViewById(R.id.ModFasciaOrario_checkBox2);
		cb2Inizio = (CheckBox) findViewById(R.id.ModFasciaOrario_checkBox3);
		cb2Fine = (CheckBox) findViewById(R.id.ModFasciaOrario_checkBox4);

		conf1 = (Button) findViewById(R.id.ModFasciaOraria_BtnConferma1);
		conf2 = (Button) findViewById(R.id.ModFasciaOraria_BtnConferma2);
		conf3 = (Button) findViewById(R.id.ModFasciaOraria_BtnConferma3);

		att1 = (LinearLayout) findViewById(R.id.ModFasciaOraria_attivita61);
		att2 = (LinearLayout) findViewById(R.id.ModFasciaOraria_attivita62);

		// Band 0 gets a tab and loaded values only when the model says it exists. Otherwise its
		// widgets are hidden and the baseline fields stay 0.
		if (USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0]
				.getExist()) {
			mTabhost.addTab(mTabhost.newTabSpec(getString(R.string.modFasciaOr1))
					.setContent(R.id.Tab_ModificaFasciaOraria1).setIndicator(
							getString(R.string.modFasciaOr1)));
			oraInizio1 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizio
					.getHours();
			minutoInizio1 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizio
					.getMinutes();
			oraFine1 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFine
					.getHours();
			minutoFine1 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFine
					.getMinutes();

			// The description text comes from funzioniUtili for program indice, band 0.
			descrizione1
					.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.DescrizioneAzioneProgOrario(indice, 0));
			cb1Inizio
					.setChecked(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizioAbilitato);
			// Each picker is visible only while its enable checkbox is checked; the checkbox
			// listeners keep this rule afterwards.
			if (cb1Inizio.isChecked())
				tp1.setVisibility(android.view.View.VISIBLE);
			else
				tp1.setVisibility(android.view.View.INVISIBLE);
			cb1Fine.setChecked(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFineAbilitato);
			if (cb1Fine.isChecked())
				tp2.setVisibility(android.view.View.VISIBLE);
			else
				tp2.setVisibility(android.view.View.INVISIBLE);
			tp1.setCurrentHour(oraInizio1);
			tp1.setCurrentMinute(minutoInizio1);
			tp2.setCurrentHour(oraFine1);
			tp2.setCurrentMinute(minutoFine1);

			// The baseline fields and the picker are both zeroed, so later comparisons treat an
			// end time of 00:00 as unchanged for this band.
			if (USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].Attivita == 6) { // se attività=6 oraFine=0
				att1.setVisibility(android.view.View.INVISIBLE);
				oraFine1 = 0;
				minutoFine1 = 0;
				tp2.setCurrentHour(oraFine1);
				tp2.setCurrentMinute(minutoFine1);
			}
		} else {
			tab1.setVisibility(android.view.View.INVISIBLE);
			descrizione1.setVisibility(android.view.View.INVISIBLE);
			cb1Fine.setVisibility(android.view.View.INVISIBLE);
			cb1Inizio.setVisibility(android.view.View.INVISIBLE);
			tp1.setVisibility(android.view.View.INVISIBLE);
			tp2.setVisibility(android.view.View.INVISIBLE);
			conf1.setVisibility(android.view.View.INVISIBLE);
		}
		// Same loading as band 0, but for fasciaOraria[1] with tp3, tp4, cb2Inizio and cb2Fine.
		if (USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1]
				.getExist()) {
			mTabhost.addTab(mTabhost.newTabSpec(getString(R.string.modFasciaOr2))
					.setContent(R.id.Tab_ModificaFasciaOraria2).setIndicator(
							getString(R.string.modFasciaOr2)));
			cb2Inizio
					.setChecked(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizioAbilitato);
			oraInizio2 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizio
					.getHours();
			minutoInizio2 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizio
					.getMinutes();
			oraFine2 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFine
					.getHours();
			minutoFine2 = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFine
					.getMinutes();

			descrizione2
					.setText(USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.DescrizioneAzioneProgOrario(indice, 1));
			if (cb2Inizio.isChecked())
				tp3.setVisibility(android.view.View.VISIBLE);
			else
				tp3.setVisibility(android.view.View.INVISIBLE);
			cb2Fine.setChecked(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFineAbilitato);
			if (cb2Fine.isChecked())
				tp4.setVisibility(android.view.View.VISIBLE);
			else
				tp4.setVisibility(android.view.View.INVISIBLE);
			tp3.setCurrentHour(oraInizio2);
			tp3.setCurrentMinute(minutoInizio2);
			tp4.setCurrentHour(oraFine2);
			tp4.setCurrentMinute(minutoFine2);

			// Same zeroing as band 0: both oraFine2/minutoFine2 and tp4 go to 00:00 and att2 is
			// hidden.
			if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].Attivita == 6) { // se attività=6 oraFine=0
				att2.setVisibility(android.view.View.INVISIBLE);
				oraFine2 = 0;
				minutoFine2 = 0;
				tp4.setCurrentHour(oraFine2);
				tp4.setCurrentMinute(minutoFine2);
			}
		} else {
			tab2.setVisibility(android.view.View.INVISIBLE);
			descrizione2.setVisibility(android.view.View.INVISIBLE);
			cb2Fine.setVisibility(android.view.View.INVISIBLE);
			cb2Inizio.setVisibility(android.view.View.INVISIBLE);
			tp3.setVisibility(android.view.View.INVISIBLE);
			tp4.setVisibility(android.view.View.INVISIBLE);
			conf2.setVisibility(android.view.View.INVISIBLE);
		}
		// The days tab is always added last, so its position depends on how many bands exist
		// before it (0, 1 or 2).
		mTabhost.addTab(mTabhost.newTabSpec(getString(R.string.enableDays))
				.setContent(R.id.Tab_AbilitaGiorniSettimanali).setIndicator(
						getString(R.string.enableDays)));
		// Hides all three buttons after loading, because the programmatic picker changes above may
		// already have made them visible through the time listeners.
		conf1.setVisibility(android.view.View.INVISIBLE);
		conf2.setVisibility(android.view.View.INVISIBLE);
		conf3.setVisibility(android.view.View.INVISIBLE);

		// All three buttons share confClick, which saves both bands and the days in one transfer.
		conf1.setOnClickListener(confClick);
		conf2.setOnClickListener(confClick);
		conf3.setOnClickListener(confClick);

		cb1Inizio.setOnClickListener(cb1In);
		cb1Fine.setOnClickListener(cb1Fi);
		cb2Inizio.setOnClickListener(cb2In);
		cb2Fine.setOnClickListener(cb2Fi);

		gridView = (GridView) findViewById(R.id.GridView_AbilitaGiorniSettimanali);

		ICONE_GRIGLIA = getResources().getStringArray(R.array.giorniWeek);
		// The adapter receives indice so it can draw the current day state; settimane toggles the
		// flags on click.
		gridView.setAdapter(new ImageSettimanaAdapter(this, ICONE_GRIGLIA,
				indice));
		gridView.setOnItemClickListener(settimane);

	}

	/**
	 * Receives messages posted by USBCombiManager after attach. Only what 0 does work here; the
	 * type of the payload selects between READ packets and code_change.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String s = "";
			boolean refreshlist = false;
			boolean refreshlist2 = false;

			switch (msg.what) {
			case 0:
				switch (((USBAccessoryManagerMessage) msg.obj).type) {
				case READ: {

					// Packets that arrive after disconnection are dropped before any parsing.
					if (accessoryManager.isConnected() == false)
						return;

					final byte[] commandPacket = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					// Byte 0 selects the packet kind. The 0xFF mask makes values above 127, such
					// as 245, match as unsigned.
					switch (commandPacket[0] & 0xFF) {
					// Byte 1 is the subtype. With 5 and a command or light wait active, byte 2
					// names the item as index plus one. 15 starts a scenario wait, and 0 ends
					// whatever wait is pending.
					case 21:
						if (((commandPacket[1] & 0xff) == 5)
								&& (attesaComando)) {
							// For example, byte 2 equal to 3 targets the list item whose getIndice
							// is 2, and that item's title is replaced by the wait text.
							attesa1 = commandPacket[2];

							if (attesa1 > 0) {
								// cancel followed by start restarts the adapter's timer countdown
								// from this packet.
								if (ListaComandiAdapter.timersendcomm != null) {
									ListaComandiAdapter.timersendcomm.cancel();
									ListaComandiAdapter.timersendcomm.commandRun = false;
									ListaComandiAdapter.timersendcomm.start();
									ListaComandiAdapter.timersendcomm.commandRun = true;
								}
								for (Object item : listaComandi) {
									if (((ItemComandi) item).getIndice() == attesa1 - 1) {
										// The original title is saved only if the item does not
										// already show the wait text. A repeated 5 packet
										// therefore cannot overwrite titoloAttesa with the wait
										// text.
										if (!(getString(R.string.PleaseWait2) + "...")
												.equals(((ItemComandi) item).getTitolo()))
											titoloAttesa = (((ItemComandi) item)
													.getTitolo());
										posizione = ((ItemComandi) item)
												.getIndice();

										(((ItemComandi) item))
												.setTitolo(getString(R.string.PleaseWait2)
														+ "...");
									}
								}
							}
							// refreshlist is set even when attesa1 is 0, so the command grid is
							// rebuilt in that case too.
							refreshlist = true;
						}
						if (((commandPacket[1] & 0xff) == 5) && (attesaLuce)) {
							// Unlike attesa1, this value is masked, so a byte of 200 reads as 200
							// rather than a negative number.
							attesaCentrale = commandPacket[2] & 0xff;

							if (attesaCentrale > 0) {
								for (Object item : listaLuci) {
									if (((ItemLuci) item).getIndice() == attesaCentrale - 1) {
										if (!(getString(R.string.PleaseWait2) + "...")
												.equals(((ItemLuci) item).getTitolo()))
											titoloAttesa = (((ItemLuci) item)
													.getTitolo());
										posizione = ((ItemLuci) item)
												.getIndice();
										(((ItemLuci) item))
												.setTitolo(getString(R.string.PleaseWait2)
														+ "...");
									}
								}
							}

							refreshlist2 = true;
						}
						if ((commandPacket[1] & 0xff) == 15) {
							// The shared timer is restarted with wait set to true. Its onFinish
							// then closes the scenario as not executed instead of resending the
							// macro.
							attesa10 = true;
							if (timersendcomm != null) {
								timersendcomm.cancel();
								timersendcomm.commandRun = false;
								timersendcomm.start();
								timersendcomm.wait = true;
								timersendcomm.commandRun = true;
							}
							// A new dialog is created on each 15 packet, titled with
							// scenarioInEsecuzione.
							progressDialog3 = new ProgressDialog(ModificaFasciaOrarActivity.this);
							progressDialog3.setTitle(scenarioInEsecuzione);
							progressDialog3
									.setMessage(ModificaFasciaOrarActivity.this
											.getString(R.string.scenarioWaitExec));
							progressDialog3.show();
						}
						if ((commandPacket[1] & 0xff) == 0) {
							// Cancels the save retry timer on any 21/0 packet, whether or not a
							// save is running. Cancelling a CountDownTimer that is not running has
							// no effect.
							timerSaveProg.cancel();
							// Restores the title saved in titoloAttesa on the pending command and
							// stops the adapter's timer. attesa1 is reset to 0 so a later packet
							// does not restore it again.
							if ((attesaComando) && (attesa1 > 0)) {
								for (Object item : listaComandi) {
									if (((ItemComandi) item).getIndice() == attesa1 - 1) {
										posizione = ((ItemComandi) item)
												.getIndice();
										(((ItemComandi) item))
												.setTitolo(titoloAttesa);
										refreshlist = true;
									}
								}
								if (ListaComandiAdapter.timersendcomm != null) {
									ListaComandiAdapter.timersendcomm.cancel();
									ListaComandiAdapter.timersendcomm.commandRun = false;
								}
								attesa1 = 0;
							}
							// The light branch restores the title but leaves attesaCentrale
							// unchanged.
							if ((attesaLuce) && (attesaCentrale > 0)) {
								for (Object item : listaLuci) {
									if (((ItemLuci) item).getIndice() == attesaCentrale - 1) {
										posizione = ((ItemLuci) item)
												.getIndice();
										(((ItemLuci) item))
												.setTitolo(titoloAttesa);
										refreshlist2 = true;
									}
								}
							}

							// Closes a pending scenario with a success toast and clears both
							// scenario flags, then stops the shared timer.
							if (attesa10 == true) { // chiudi scenario
								attesa10 = false;
								progressDialog3.dismiss();
								Toast toast = Toast.makeText(
										ModificaFasciaOrarActivity.this,
										scenarioInEsecuzione + " "
												+ getString(R.string.exec),
										Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								scenarioInEsecuzione = "";
								attesaSc = false;
								if (timersendcomm != null) {
									timersendcomm.cancel();
									timersendcomm.commandRun = false;
								}
							}
						}
						break;
					// Case 8 refreshes output states from the StatoUscite bits, and case 9
					// refreshes command-actuator states. The command list is checked only while
					// attesaComando is set.
					case 8:
						refreshlist2 = CommandUpdateStatusLuci();
						if (attesaComando)
							refreshlist = ComandUpdateStatusComandi();
						break;
					case 9:
						refreshlist2 = CommandUpdateCommStatusLuci();
						if (attesaComando)
							refreshlist = ComandUpdateCommStatusComandi();
						break;
					case 7:

						// Messaggio Centrale in avviamento
						if ((commandPacket[1] & 0xff) > 0) {
							int tipo = commandPacket[1] & 0xff;
							int stepNumber = commandPacket[2] & 0xff;
							int totalSteps = commandPacket[3] & 0xff;
							progressDialog
									.setTitle(getString(R.string.update));
							ProgressBar progressBar = (ProgressBar) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							progressBar.setMax(totalSteps);
							progressBar.setProgress(stepNumber);
							// ActivityEx fills the dialog for the given tipo before the step texts
							// are set below.
							ActivityEx.DialogAttesaDatiCentr(ModificaFasciaOrarActivity.this,
									progressDialog, tipo);
							TextView datoCorrente = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							datoCorrente.setText(Integer.toString(stepNumber));
							TextView datiTotale = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							String str = "/" + Integer.toString(totalSteps);
							datiTotale.setText(str);
							progressDialog.show();
						} else {
							progressDialog.dismiss();
							Intent i = new Intent(getApplicationContext(),
									MainActivity.class);
							startActivity(i);
							finish();
						}
						break;
					case 245:
						// A byte 1 of 0x30 refers to the save packet. Setting retrySaveProg to 0
						// makes the next timerSaveProg expiry take the give-up branch, unless a
						// normal 48 reply resets it to 3 first.
						if ((commandPacket[1] & 0xff) == 0x30) {
							retrySaveProg = 0;
							break;
						}
						// Permessi negati per il cambio comandi
						if (attesa1 > 0) {
							if (ListaComandiAdapter.timersendcomm != null) {
								ListaComandiAdapter.timersendcomm.cancel();
								ListaComandiAdapter.timersendcomm.commandRun = false;
							}
							for (Object item : listaComandi) {
								if (((ItemComandi) item).getIndice() == attesa1 - 1) {
									posizione = ((ItemComandi) item)
											.getIndice();
									(((ItemComandi) item))
											.setTitolo(titoloAttesa);
									refreshlist = true;
								}
							}
							attesa1 = 0;
						} else {
							if (attesaCentrale > 0) {
								for (Object item : listaLuci) {
									if (((ItemLuci) item).getIndice() == attesaCentrale - 1) {
										posizione = ((ItemLuci) item)
												.getIndice();
										(((ItemLuci) item))
												.setTitolo(titoloAttesa);
										refreshlist2 = true;
									}
								}
							} else {
								// A light wait with no light index pending ignores this packet.
								if (attesaLuce)
									break;
								else {
									// A command wait with nothing pending restarts the adapter's
									// timer. Otherwise the outcome depends on whether a scenario
									// is waiting (attesa10) or being resent (attesaSc).
									if (attesaComando) {
										if (ListaComandiAdapter.timersendcomm != null) {
											ListaComandiAdapter.timersendcomm
													.start();
											ListaComandiAdapter.timersendcomm.commandRun = true;
										}
									} else {
										// A denied scenario closes with the "not executed" toast
										// and stops the shared timer.
										if (attesa10 == true) { // chiudi
																// scenario
											attesa10 = false;
											progressDialog3.dismiss();
											Toast toast = Toast
													.makeText(
															ModificaFasciaOrarActivity.this,
															ModificaFasciaOrarActivity.this
																	.getString(R.string.scenarioNotExec),
															Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0,
													0);
											toast.show();
											scenarioInEsecuzione = "";
											attesaSc = false;
											if (timersendcomm != null) {
												timersendcomm.cancel();
												timersendcomm.commandRun = false;
											}
										} else {
											if (attesaSc) {
												if (timersendcomm != null) {
													// restart(200) rebuilds the shared timer with a 200
													// ms countdown and carries over its retry count and
													// scVal. The new timer is then started with
													// commandRun set.
													restart(200);

													timersendcomm.start();
													timersendcomm.commandRun = true;
												}
											}
										}
									}
								}
							}
						}
						break;
					case 14:
						// Shows the plant clock text. When AvvisoChime is above 0, it opens a
						// single alert naming the chime zone; when AvvisoChime drops to 0, the
						// alert is dismissed.
						data_ora.setText(USBCombiManager
								.getInstance(USBCombiManager.active_imp).datiImpianto.strOrario);
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
							int zonaChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							// zonaChime is 1-based and 0 means no zone. For example, zonaChime 4
							// reads datiZone[3], while 0 skips the array and uses switch number 0.
							int switchZone = zonaChime > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[zonaChime - 1].ZoneSW : 0;

							if (zonaChime > 0
									&& USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1]
											.length() > 0) {
								s = USBCombiManager
										.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1]
										.trim();
							}
							// When the label is empty or there is no zone, the text falls back to
							// the zone word plus the ZoneSW number.
							if (s.length() == 0) {
								s = getString(R.string.lblZona)
										+ " "
										+ Integer.toString(switchZone);
							}
							if (chimeBool) {
								chimeBool = false;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ModificaFasciaOrarActivity.this);

								builder.setTitle(getString(R.string.ChimeF));// Titolo
								builder.setMessage(getString(R.string.Allarme)+" "
										+ s + "!");

								builder.setCancelable(true);

								chimeDialog = builder.create();
								chimeDialog.show();
							}
						} else {
							if (chimeBool == false) {
								chimeBool = true;
								chimeDialog.dismiss();
							}
						}

						break;
					case 48:
						// The dialog is configured only while it is hidden, so the style, message
						// and the maximum of 25 are set once per save.
						if (progressDialog2.isShowing() == false) {
							progressDialog2
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog2
									.setMessage("Attesa invio dati programmazione orario...");
							progressDialog2.setCancelable(true);
							progressDialog2.setMax(25);
						}

						progressDialog2.setProgress(attesa14);
						// A byte 4 of 245 in the reply decrements retrySaveProg and keeps the same
						// packet pending. Any other value resets retries to 3 and builds the next
						// chunk from indiceBuffer.
						if ((commandPacket[4] & 0xff) == 245) {
							retrySaveProg--;
						} else {
							retrySaveProg = 3;
							// Chunks hold at most 48 bytes. For example, a 100-byte buffer goes
							// out as 48, 48 and 4 bytes, followed by a closing packet with lun 0.
							if (buffer.length - indiceBuffer >= 48) {
								lun = 48;
							} else
								lun = buffer.length - indiceBuffer;
							// lun reaches 0 once indiceBuffer has passed the end of the buffer;
							// that case builds the closing packet.
							if (lun <= 0) // Fine
								lun = 0;

							// Layout: [0] total length, [1] 0x30, [2..3] offset low and high byte,
							// [4] payload length, [5..] payload, and a checksum in the last byte.
							// A 48-byte chunk makes a 54-byte packet.
							commandPacketI = new byte[lun + 6];

							commandPacketI[0] = (byte) commandPacketI.length;
							commandPacketI[1] = 0x30;
							// The closing packet has no payload. Bytes 2..4 carry attesa14, 0 and
							// 0xE6 instead of an offset and a length, which makes it 6 bytes long.
							if (lun == 0) {
								commandPacketI[2] = (byte) attesa14;
								commandPacketI[3] = (byte) 0;
								commandPacketI[4] = (byte) 0xE6;
							} else {
								// The offset is split into low and high bytes. For example,
								// indiceBuffer 300 gives 44 and 1.
								commandPacketI[2] = (byte) (indiceBuffer % 256);
								commandPacketI[3] = (byte) (indiceBuffer / 256);
								commandPacketI[4] = (byte) lun;

								for (int index = 0; index < lun; index++)
									commandPacketI[index + 5] = buffer[indiceBuffer
											+ index];
							}
							// The checksum is the XOR of bytes 1 through length-2; it leaves out
							// the length byte and the checksum slot, which is zeroed first.
							commandPacketI[commandPacketI.length - 1] = 0;
							for (int i = 1; i < commandPacketI.length - 1; i++)
								commandPacketI[commandPacketI.length - 1] = (byte) (commandPacketI[commandPacketI.length - 1] ^ commandPacketI[i]);
							indiceBuffer = indiceBuffer + lun;
							attesa14++;
						}
						try {
							// Sleeps the handler's thread for 3 ms before the write.
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// A packet is written here only when retrySaveProg is exactly 3, meaning a
						// fresh chunk. After a refusal the lower count skips the write, and
						// timerSaveProg resends dataSaveProg after 3 seconds.
						if (retrySaveProg > 0) {
							timerSaveProg.cancel();
							if (retrySaveProg == 3) {
								accessoryManager.write(commandPacketI);
							}
							dataSaveProg = commandPacketI;
							timerSaveProg.start();
						}

						// Once the closing packet has been built, the model is reloaded through
						// deserialize for the active plant and the program list screen replaces
						// this one.
						if (lun == 0) {
							timerSaveProg.cancel();
							progressDialog2.dismiss();
							USBCombiManager
									.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario
									.deserialize(USBCombiManager.active_imp);
							Intent i = new Intent(ModificaFasciaOrarActivity.this,
									ModProgOrarActivity.class);
							startActivity(i);
							finish();
						} else
							progressDialog2.show();
						break;

					case 80:
						ActivityEx.DialogAttesaReadDatiCentr(
								ModificaFasciaOrarActivity.this,
								commandPacket, progressDialog);
						break;
					}
					// Each grid is rebuilt with a new adapter inside its own try/catch. An
					// exception is printed and does not stop the other grid from refreshing.
					if (refreshlist2)
						try {

							luciGridView.setAdapter(new ListaLuceAdapter(
									luciDialog.getContext(), listaLuci));
						} catch (Exception e) {
							e.printStackTrace();
						}
					if (refreshlist)
						try {
							cmdGrid.setAdapter(new ListaComandiAdapter(
									cmdDialog.getContext(), listaComandi));
						} catch (Exception e) {
							e.printStackTrace();
						}

					break;
				}
				case code_change: {
					// A code change on the central unit forces a new login, passing a description
					// that explains why.
					Intent i = new Intent(ModificaFasciaOrarActivity.this,
							InserimentoCodiceInsDisActivity.class);
					i.putExtra("titolo", getString(R.string.insCode));
					i.putExtra("descrizione",
							getString(R.string.codeChangeLogin));
					i.putExtra("tipo", "login");
					startActivity(i);
					finish();
					break;
				}
				default:
					break;
				}
			case 1:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// On every resume the plant is re-checked, the handler attached, and the day flags and
		// lists reloaded from the model. Day toggles not yet confirmed are therefore reset after a
		// pause.
		super.onResume();
		if (USBCombiManager.active_imp == -1) {
			Intent i2 = new Intent(this, selezionaImpiantoActivity.class);
			selezionaImpiantoActivity.changeImp = false;
			startActivity(i2);
			finish();
			return;
		}
		// Attach must happen before any packet is expected; onPause detaches it again.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

		// Each flag is the negation of getGiornoAbilitato for days 1 to 7, matching what settimane
		// and confClick expect.
		checkLunedi = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(1);
		checkMartedi = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(2);
		checkMercoledi = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(3);
		checkGiovedi = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(4);
		checkVenerdi = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(5);
		checkSabato = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(6);
		checkDomenica = !USBCombiManager
				.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
				.getGiornoAbilitato(7);

		// The lists are built by funzioniUtili, two of them called with 0. An exception is only
		// printed, and the lists already created stay as they are.
		try {
			listaLuci = new LinkedList();
			USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, listaLuci);
			listaComandi = new LinkedList();
			USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, listaComandi);
			listaScenari = new LinkedList();
			USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(listaScenari);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Cancels the shared command timer and sets it to null, then detaches the handler if a
		// plant is active, so no packets reach this activity while it is paused.
		super.onPause();
		if (timersendcomm != null) {
			timersendcomm.cancel();
			timersendcomm = null;
		}
		if (USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	/**
	 * Only lights with an index below Max_Uscite are checked. Each one's bit in StatoUscite maps
	 * to state 7 if set or 0 if clear, and items that differ are updated. Returns true if any item
	 * changed, so the handler rebuilds the grid. For example, a set bit on an item in state 0
	 * moves it to 7 and returns true.
	 */
	boolean CommandUpdateStatusLuci() {
		boolean escapereturn;
		int status;
		escapereturn = false;
		for (Object listLuceItem : listaLuci) {
			if (((ItemLuci) listLuceItem).getIndice() >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
				continue;
			status = ((ItemLuci) listLuceItem).getStato();
			if (status != (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto
					.GetStatoBit(
							((ItemLuci) listLuceItem).getIndice(),
							USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7
					: 0)) {
				status = (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto
						.GetStatoBit(
								((ItemLuci) listLuceItem).getIndice(),
								USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7
						: 0);
				((ItemLuci) listLuceItem).setStato(status);
				escapereturn = true;
			}
		}
		return escapereturn;
	}

	/**
	 * Handles the lights with an index at or above Max_Uscite, reading StatoComandiAttuatori[index
	 * - Max_Uscite]. For example, with Max_Uscite 32, index 35 reads element 3. Returns true when
	 * any state changed.
	 */
	boolean CommandUpdateCommStatusLuci() {
		boolean escapereturn;
		int status;
		int j;
		escapereturn = false;
		j = 0;
		for (Object listLuceItem : listaLuci) {

			j = ((ItemLuci) listLuceItem).getIndice();
			if (((ItemLuci) listLuceItem).getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
				continue;
			int j1 = j - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
			status = ((ItemLuci) listLuceItem).getStato();
			if (status != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[j1]) {
				status = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[j1];
				escapereturn = true;
				((ItemLuci) listLuceItem).setStato(status);
			}
		}
		return escapereturn;
	}

	/**
	 * Same mapping as CommandUpdateStatusLuci, applied to the command list: a StatoUscite bit
	 * becomes 7 or 0 for indexes below Max_Uscite.
	 */
	boolean ComandUpdateStatusComandi() {
		boolean escapereturn;
		int status;
		escapereturn = false;

		// Inside the loop body the loop variable shadows the listaComandi field.
		for (Object listaComandi : listaComandi) {
			if (((ItemComandi) listaComandi).getIndice() >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
				continue;
			status = ((ItemComandi) listaComandi).getStato();

			if (status != (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto
					.GetStatoBit(
							((ItemComandi) listaComandi).getIndice(),
							USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7
					: 0)) {

				status = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto
						.GetStatoBit(
								((ItemComandi) listaComandi).getIndice(),
								USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7
						: 0;
				escapereturn = true;
				((ItemComandi) listaComandi).setStato(status);
			}
		}
		return escapereturn;
	}

	/**
	 * Same as CommandUpdateCommStatusLuci for commands: indexes at or above Max_Uscite read
	 * StatoComandiAttuatori shifted down by Max_Uscite.
	 */
	boolean ComandUpdateCommStatusComandi() {
		boolean escapereturn;
		int status;
		int j;
		escapereturn = false;
		j = 0;
		for (Object listaComandi : listaComandi) {
			j = ((ItemComandi) listaComandi).getIndice();
			if (((ItemComandi) listaComandi).getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite)
				continue;
			int j1 = j - USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;
			status = ((ItemComandi) listaComandi).getStato();
			if (status != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[j1]) {
				status = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[j1];
				escapereturn = true;
				((ItemComandi) listaComandi).setStato(status);
			}
		}
		return escapereturn;
	}

	/**
	 * Positions 0..6 toggle the matching day flag. The icon becomes add_ico_on when the flag turns
	 * false (day enabled) and add_ico_off otherwise. All seven flags are then compared with the
	 * model to set button visibility.
	 */
	OnItemClickListener settimane = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			ImageView imgView = (ImageView) v
					.findViewById(R.id.ItemImageView_Lista_configura);

			if (position == 0) {

				if (checkLunedi) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkLunedi = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkLunedi = true;
				}

			}

			if (position == 1) {

				if (checkMartedi) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkMartedi = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkMartedi = true;
				}

			}
			if (position == 2) {

				if (checkMercoledi) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkMercoledi = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkMercoledi = true;
				}

			}

			if (position == 3) {

				if (checkGiovedi) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkGiovedi = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkGiovedi = true;
				}

			}

			if (position == 4) {

				if (checkVenerdi) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkVenerdi = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkVenerdi = true;
				}

			}

			if (position == 5) {

				if (checkSabato) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkSabato = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkSabato = true;
				}

			}

			if (position == 6) {

				if (checkDomenica) {
					imgView.setImageResource(R.drawable.add_ico_on);

					checkDomenica = false;
				} else {

					imgView.setImageResource(R.drawable.add_ico_off);

					checkDomenica = true;
				}

			}

			// When every day matches the model, the buttons depend on whether each band still
			// matches its baseline. Any day difference shows all three buttons.
			if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.getGiornoAbilitato(1)
					&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(2)
					&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(3)
					&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(4)
					&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(5)
					&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(6)
					&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(7)) {
				// giorni invariati
				conf3.setVisibility(android.view.View.INVISIBLE);
				// A band counts as unchanged only with both checkboxes checked and both pickers at
				// the baseline. With either checkbox unchecked, this branch shows the buttons.
				if (cb1Inizio.isChecked() && cb1Fine.isChecked()
						&& tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1
						&& tp2.getCurrentHour() == oraFine1
						&& tp2.getCurrentMinute() == minutoFine1)
					conf1.setVisibility(android.view.View.INVISIBLE);
				else {
					// Any change shows all three buttons, since each confirm saves both bands and
					// the days together.
					conf1.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
				}
				if (cb2Inizio.isChecked() && cb2Fine.isChecked()
						&& tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2)
					conf2.setVisibility(android.view.View.INVISIBLE);
				else {
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				conf3.setVisibility(android.view.View.VISIBLE); // caso flag
																// settimana
																// cambiati
				conf2.setVisibility(android.view.View.VISIBLE);
				conf1.setVisibility(android.view.View.VISIBLE);
			}
		}
	};

	// Gestione delle checkbox di abilitazione degli orari

	OnClickListener cb1In = new OnClickListener() {

		// Updates tp1 visibility, then re-evaluates the buttons. Unchecking start while end is
		// checked and the times match the baseline shows all buttons. With both boxes checked and
		// the times matching, conf1 hides and conf2/conf3 follow the day and band 1 checks. Any
		// other combination leaves visibility unchanged.
		@Override
		public void onClick(View v) {

			if (cb1Inizio.isChecked())
				tp1.setVisibility(android.view.View.VISIBLE);
			else
				tp1.setVisibility(android.view.View.INVISIBLE);

			if (!cb1Inizio.isChecked() && cb1Fine.isChecked()) {
				if (tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1
						&& tp2.getCurrentHour() == oraFine1
						&& tp2.getCurrentMinute() == minutoFine1) {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
				}
			}

			if (cb1Inizio.isChecked() && cb1Fine.isChecked()) {
				if (tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1
						&& tp2.getCurrentHour() == oraFine1
						&& tp2.getCurrentMinute() == minutoFine1) {
					conf1.setVisibility(android.view.View.INVISIBLE);

					// Days matching the model hide conf3; otherwise all three are shown.
					if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(1)
							&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(2)
							&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(3)
							&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(4)
							&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(5)
							&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(6)
							&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(7)) {
						conf3.setVisibility(android.view.View.INVISIBLE);
					} else {
						conf3.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
					if (cb2Inizio.isChecked() && cb2Fine.isChecked()
							&& tp3.getCurrentHour() == oraInizio2
							&& tp3.getCurrentMinute() == minutoInizio2
							&& tp4.getCurrentHour() == oraFine2
							&& tp4.getCurrentMinute() == minutoFine2)
						conf2.setVisibility(android.view.View.INVISIBLE);
					else {
						conf2.setVisibility(android.view.View.VISIBLE);
						conf3.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
				}
			}
		}
	};

	OnClickListener cb2In = new OnClickListener() {

		// Same flow as cb1In for band 1, using tp3/tp4 and the band 1 baseline.
		@Override
		public void onClick(View v) {

			if (cb2Inizio.isChecked())
				tp3.setVisibility(android.view.View.VISIBLE);
			else
				tp3.setVisibility(android.view.View.INVISIBLE);

			if (!cb2Inizio.isChecked() && cb2Fine.isChecked()) {
				if (tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2) {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
				}
			}

			if (cb2Inizio.isChecked() && cb2Fine.isChecked()) {
				if (tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2) {
					conf2.setVisibility(android.view.View.INVISIBLE);

					if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(1)
							&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(2)
							&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(3)
							&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(4)
							&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(5)
							&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(6)
							&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(7)) {
						conf3.setVisibility(android.view.View.INVISIBLE);
					} else {
						conf3.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
					// A band 0 that differs from its baseline forces all three buttons visible;
					// otherwise only conf1 is hidden.
					if (!(cb1Inizio.isChecked() && cb1Fine.isChecked()
							&& tp1.getCurrentHour() == oraInizio1
							&& tp1.getCurrentMinute() == minutoInizio1
							&& tp2.getCurrentHour() == oraFine1
							&& tp2.getCurrentMinute() == minutoFine1)) {
						conf1.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf3.setVisibility(android.view.View.VISIBLE);
					} else
						conf1.setVisibility(android.view.View.INVISIBLE);
				}
			}
		}
	};

	OnClickListener cb1Fi = new OnClickListener() {

		// Same flow as cb1In, triggered by the end checkbox of band 0, which shows or hides tp2.
		@Override
		public void onClick(View v) {
			if (cb1Fine.isChecked())
				tp2.setVisibility(android.view.View.VISIBLE);
			else
				tp2.setVisibility(android.view.View.INVISIBLE);

			if (!cb1Fine.isChecked() && cb1Inizio.isChecked()) {
				if (tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1
						&& tp2.getCurrentHour() == oraFine1
						&& tp2.getCurrentMinute() == minutoFine1) {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
				}
			}

			if (cb1Fine.isChecked() && cb1Inizio.isChecked()) {
				if (tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1
						&& tp2.getCurrentHour() == oraFine1
						&& tp2.getCurrentMinute() == minutoFine1) {
					conf1.setVisibility(android.view.View.INVISIBLE);

					if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(1)
							&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(2)
							&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(3)
							&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(4)
							&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(5)
							&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(6)
							&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(7)) {
						conf3.setVisibility(android.view.View.INVISIBLE);
					} else {
						conf3.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
					if (cb2Inizio.isChecked() && cb2Fine.isChecked()
							&& tp3.getCurrentHour() == oraInizio2
							&& tp3.getCurrentMinute() == minutoInizio2
							&& tp4.getCurrentHour() == oraFine2
							&& tp4.getCurrentMinute() == minutoFine2)
						conf2.setVisibility(android.view.View.INVISIBLE);
					else {
						conf2.setVisibility(android.view.View.VISIBLE);
						conf3.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
				}
			}
		}
	};

	OnClickListener cb2Fi = new OnClickListener() {

		// Same flow as cb2In, triggered by the end checkbox of band 1, which shows or hides tp4.
		@Override
		public void onClick(View v) {

			if (cb2Fine.isChecked())
				tp4.setVisibility(android.view.View.VISIBLE);
			else
				tp4.setVisibility(android.view.View.INVISIBLE);

			if (cb2Inizio.isChecked() && !cb2Fine.isChecked()) {
				if (tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2) {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
				}
			}

			if (cb2Fine.isChecked() && cb2Inizio.isChecked()) {
				if (tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2) {
					conf2.setVisibility(android.view.View.INVISIBLE);

					if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
							.getGiornoAbilitato(1)
							&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(2)
							&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(3)
							&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(4)
							&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(5)
							&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(6)
							&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
									.getGiornoAbilitato(7)) {
						conf3.setVisibility(android.view.View.INVISIBLE);
					} else {
						conf3.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf1.setVisibility(android.view.View.VISIBLE);
					}
					if (!(cb1Inizio.isChecked() && cb1Fine.isChecked()
							&& tp1.getCurrentHour() == oraInizio1
							&& tp1.getCurrentMinute() == minutoInizio1
							&& tp2.getCurrentHour() == oraFine1
							&& tp2.getCurrentMinute() == minutoFine1)) {
						conf1.setVisibility(android.view.View.VISIBLE);
						conf2.setVisibility(android.view.View.VISIBLE);
						conf3.setVisibility(android.view.View.VISIBLE);
					} else
						conf1.setVisibility(android.view.View.INVISIBLE);
				}
			}

		}
	};

	OnTimeChangedListener tp1Click = new OnTimeChangedListener() {

		// hourOfDay and minute are the new tp1 values and are compared directly, while tp2 is read
		// from the widget. Any mismatch or unchecked box shows all three buttons.
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Evitare CONF quando tutto aggiustato
			if (cb1Fine.isChecked() && cb1Inizio.isChecked()
					&& hourOfDay == oraInizio1 && minute == minutoInizio1
					&& tp2.getCurrentHour() == oraFine1
					&& tp2.getCurrentMinute() == minutoFine1) {

				conf1.setVisibility(android.view.View.INVISIBLE);
				if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
						.getGiornoAbilitato(1)
						&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(2)
						&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(3)
						&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(4)
						&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(5)
						&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(6)
						&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(7))
					conf3.setVisibility(android.view.View.INVISIBLE);
				else {

					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}
				// With band 0 unchanged, band 1 decides conf2, and a band 1 difference shows all
				// three buttons.
				if (cb2Inizio.isChecked() && cb2Fine.isChecked()
						&& tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2)
					conf2.setVisibility(android.view.View.INVISIBLE);
				else {
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				conf1.setVisibility(android.view.View.VISIBLE);
				conf2.setVisibility(android.view.View.VISIBLE);
				conf3.setVisibility(android.view.View.VISIBLE);
			}
		}
	};

	OnTimeChangedListener tp2Click = new OnTimeChangedListener() {

		// Mirror of tp1Click for tp2: the new values are compared with the end baseline, and tp1
		// is read from the widget.
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			if (cb1Fine.isChecked() && cb1Inizio.isChecked()
					&& hourOfDay == oraFine1 && minute == minutoFine1
					&& tp1.getCurrentHour() == oraInizio1
					&& tp1.getCurrentMinute() == minutoInizio1) {
				conf1.setVisibility(android.view.View.INVISIBLE);

				if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
						.getGiornoAbilitato(1)
						&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(2)
						&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(3)
						&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(4)
						&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(5)
						&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(6)
						&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(7))
					conf3.setVisibility(android.view.View.INVISIBLE);
				else {

					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}

				if (cb2Inizio.isChecked() && cb2Fine.isChecked()
						&& tp3.getCurrentHour() == oraInizio2
						&& tp3.getCurrentMinute() == minutoInizio2
						&& tp4.getCurrentHour() == oraFine2
						&& tp4.getCurrentMinute() == minutoFine2)
					conf2.setVisibility(android.view.View.INVISIBLE);
				else {
					conf2.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				conf1.setVisibility(android.view.View.VISIBLE);
				conf2.setVisibility(android.view.View.VISIBLE);
				conf3.setVisibility(android.view.View.VISIBLE);
			}
		}
	};

	OnTimeChangedListener tp3Click = new OnTimeChangedListener() {

		// Mirror of tp1Click for band 1. The new tp3 values are compared with the start baseline
		// of band 1, and band 0 then decides conf1.
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			if (cb2Fine.isChecked() && cb2Inizio.isChecked()
					&& hourOfDay == oraInizio2 && minute == minutoInizio2
					&& tp4.getCurrentHour() == oraFine2
					&& tp4.getCurrentMinute() == minutoFine2) {
				conf2.setVisibility(android.view.View.INVISIBLE);

				if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
						.getGiornoAbilitato(1)
						&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(2)
						&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(3)
						&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(4)
						&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(5)
						&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(6)
						&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(7))
					conf3.setVisibility(android.view.View.INVISIBLE);
				else {
					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}

				if (cb1Fine.isChecked() && cb1Inizio.isChecked()
						&& tp2.getCurrentHour() == oraFine1 && tp2.getCurrentMinute() == minutoFine1
						&& tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1)
					conf1.setVisibility(android.view.View.INVISIBLE);
				else {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				conf1.setVisibility(android.view.View.VISIBLE);
				conf3.setVisibility(android.view.View.VISIBLE);
				conf2.setVisibility(android.view.View.VISIBLE);
			}
		}
	};

	OnTimeChangedListener tp4Click = new OnTimeChangedListener() {

		// Mirror of tp3Click for tp4, comparing the new values with the end baseline of band 1.
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			if (cb2Fine.isChecked() && cb2Inizio.isChecked()
					&& hourOfDay == oraFine2 && minute == minutoFine2
					&& tp3.getCurrentHour() == oraInizio2
					&& tp3.getCurrentMinute() == minutoInizio2) {
				conf2.setVisibility(android.view.View.INVISIBLE);

				if (checkLunedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
						.getGiornoAbilitato(1)
						&& checkMartedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(2)
						&& checkMercoledi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(3)
						&& checkGiovedi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(4)
						&& checkVenerdi == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(5)
						&& checkSabato == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(6)
						&& checkDomenica == !USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
								.getGiornoAbilitato(7))
					conf3.setVisibility(android.view.View.INVISIBLE);
				else {
					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
					conf1.setVisibility(android.view.View.VISIBLE);
				}

				if (cb1Fine.isChecked() && cb1Inizio.isChecked()
						&& tp2.getCurrentHour() == oraFine1 && tp2.getCurrentMinute() == minutoFine1
						&& tp1.getCurrentHour() == oraInizio1
						&& tp1.getCurrentMinute() == minutoInizio1)
					conf1.setVisibility(android.view.View.INVISIBLE);
				else {
					conf1.setVisibility(android.view.View.VISIBLE);
					conf3.setVisibility(android.view.View.VISIBLE);
					conf2.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				conf2.setVisibility(android.view.View.VISIBLE);
				conf1.setVisibility(android.view.View.VISIBLE);
				conf3.setVisibility(android.view.View.VISIBLE);
			}
		}

	};

	// Salva le fasce orarie e i giorni, poi avvia l'invio del primo pacchetto alla centrale
	View.OnClickListener confClick = new View.OnClickListener() {

		// Copies the checkbox states and all four picker times of both bands into
		// progOrario[indice] with no existence check, then writes the days back as the negation of
		// the flags.
		@Override
		public void onClick(View v) {

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizioAbilitato = cb1Inizio
					.isChecked();

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFineAbilitato = cb1Fine
					.isChecked();

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizioAbilitato = cb2Inizio
					.isChecked();

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFineAbilitato = cb2Fine
					.isChecked();

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizio
					.setHours(tp1.getCurrentHour());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraInizio
					.setMinutes(tp1.getCurrentMinute());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFine
					.setHours(tp2.getCurrentHour());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[0].OraFine
					.setMinutes(tp2.getCurrentMinute());

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizio
					.setHours(tp3.getCurrentHour());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraInizio
					.setMinutes(tp3.getCurrentMinute());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFine
					.setHours(tp4.getCurrentHour());
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice].fasciaOraria[1].OraFine
					.setMinutes(tp4.getCurrentMinute());

			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(1, !checkLunedi);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(2, !checkMartedi);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(3, !checkMercoledi);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(4, !checkGiovedi);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(5, !checkVenerdi);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(6, !checkSabato);
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.progOrario[indice]
					.setGiornoAbilitato(7, !checkDomenica);

			// serialize fills datiProgOrario.buffer. The first chunk is sent here, and case 48
			// replies drive the remaining chunks.
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.serialize();

			buffer = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.datiProgOrario.buffer;

			// The counter starts at 1, so the closing packet carries the number of data packets
			// plus one.
			attesa14 = 1;
			indiceBuffer = 0;
			if (buffer.length - indiceBuffer >= 48)
				lun = 48;
			else
				lun = buffer.length - indiceBuffer;
			// Returns before writing when disconnected. The model has already been updated in
			// memory at this point.
			if (accessoryManager.isConnected() == false)
				return;
			commandPacketI = new byte[lun + 6];
			commandPacketI[0] = (byte) commandPacketI.length;
			commandPacketI[1] = 0x30;

			commandPacketI[2] = (byte) (indiceBuffer % 256);
			commandPacketI[3] = (byte) (indiceBuffer / 256);
			commandPacketI[4] = (byte) lun;

			for (int i = 0; i < lun; i++)
				commandPacketI[i + 5] = buffer[indiceBuffer + i];
			commandPacketI[commandPacketI.length - 1] = 0;
			for (int i = 1; i < commandPacketI.length - 1; i++)
				commandPacketI[commandPacketI.length - 1] = (byte) (commandPacketI[commandPacketI.length - 1] ^ commandPacketI[i]);

			indiceBuffer = indiceBuffer + lun;

			accessoryManager.write(commandPacketI);

			// Setting retrySaveProg to 3 and starting the 3-second timer begins the resend cycle
			// for this first packet.
			dataSaveProg = commandPacketI;
			retrySaveProg = 3;
			timerSaveProg.start();

			// Cancels reqState while the transfer runs; the give-up branch of timerSaveProg starts
			// it again.
			if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
				USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

		}
	};

	// Reinvio dei pacchetti di salvataggio programmazione
	private int retrySaveProg = 3;
	/**
	 * Copy target for the packet awaiting a reply; timerSaveProg writes it on each expiry.
	 */
	private byte[] dataSaveProg = null;
	/**
	 * A single 3000 ms countdown whose tick interval equals its length. While retrySaveProg is
	 * above 0, each expiry resends dataSaveProg, decrements the counter and restarts. Starting
	 * from 3, that gives resends at about 3, 6 and 9 seconds and the CentraleWait toast at about
	 * 12 seconds, unless a reply cancels it first.
	 */
	private CountDownTimer timerSaveProg = new CountDownTimer(3000, 3000) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if (retrySaveProg > 0) {
				accessoryManager.write(dataSaveProg);
				retrySaveProg--;
				start();
			} else {
				progressDialog2.dismiss();
				Toast toast = Toast.makeText(
						ModificaFasciaOrarActivity.this, getString(R.string.CentraleWait),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (USBCombiManager
						.getInstance(USBCombiManager.active_imp).reqState != null) {
					USBCombiManager
							.getInstance(USBCombiManager.active_imp).reqState
							.start();
				}
			}
		}
	};

	// Ricrea il timer dei comandi conservando i tentativi rimasti.
	public void restart(int Millisecond) {
		// Copies retry from the old timer and moves its scVal into scIdx of the new one, resetting
		// scVal to 0. With no old timer, retry is 3 and scIdx is 0. The new timer is not started
		// here; callers start it.
		byte scVal = 0;
		int retry = 3;
		if (timersendcomm != null) {
			retry = timersendcomm.retry;
			scVal = timersendcomm.scVal;
			timersendcomm.cancel();
		}
		timersendcomm = new TimerComandi(Millisecond, Millisecond);
		timersendcomm.retry = retry;
		timersendcomm.scIdx = scVal;
		timersendcomm.scVal = 0;
	}

	// Contatore dei comandi.

	public class TimerComandi extends CountDownTimer {

		/**
		 * Flag that callers set while the timer runs and clear when it is cancelled or gives up.
		 */
		public boolean commandRun = false;
		/**
		 * When true, onFinish closes a waiting scenario instead of retrying.
		 */
		public boolean wait = false;
		public int retry = 3;
		public byte scIdx;
		public byte scVal;

		/**
		 * The constructor sets wait to false and retry to 3; restart then overwrites retry with
		 * the carried-over count.
		 */
		public TimerComandi(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			wait = false;
			retry = 3;
		}

		@Override
		public void onFinish() {
			// When not waiting and retry is above 0, it decrements retry, resends the macro if
			// attesaSc is set, and replaces itself through restart(30000), which copies the
			// lowered count. For example, a retry of 3 allows three 30-second rounds before
			// commandRun ends up false.
			if (!wait) {
				if (retry > 0) {
					retry--;
					if (attesaSc) {
						accessoryManager.writeMacro(scIdx, scVal);
					}
					// restart replaces the static timersendcomm, so the next two lines act on the
					// new instance, not on this one.
					restart(30000);
					timersendcomm.commandRun = true;
					timersendcomm.start();
				} else
					timersendcomm.commandRun = false;
			} else {
				// In wait mode, expiry closes a pending scenario with the "not executed" toast and
				// clears both scenario flags.
				if (attesa10 == true) { // chiudi scenario
					attesa10 = false;
					progressDialog3.dismiss();
					Toast toast = Toast
							.makeText(
									ModificaFasciaOrarActivity.this,
									ModificaFasciaOrarActivity.this
											.getString(R.string.scenarioNotExec),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					scenarioInEsecuzione = "";
					attesaSc = false;
				}
				commandRun = false;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

}
