/*
 * Shows a grid of per-load consumption values for the active system, picking the data set from the
 * "menu" extra (type 0 to 4). onResume builds the list through ComandUpdateCarichi, attaches the
 * handler to the active USBCombiManager instance and then checks the login; onPause detaches it.
 * The handler reacts to incoming packets: offline or disconnected goes back to MainActivity, some
 * command codes rebuild the list, 0x07 drives the progress dialog and 0xE shows or clears a chime
 * alert. Back navigation returns to the weekly single-load screen when a load index was received,
 * otherwise to the load menu with the same type.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaCarichiPlotAdapter;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CarichiActivityLoadPlot extends Activity {

	/**
	 * Set in onResume; the handler uses it to ignore READ packets while the accessory is not
	 * connected.
	 */
	private DatiManager accessoryManager;

	public static int posizione;
	public static String titoloAttesa;
	Dialog progressDialog;

	TextView title;
	GridView listView;
	TextView loadtext;
	Spinner btn;

	/*
	 * select load: 0 - tot, 1 - periodo, 2 - ora, 3 - giorno, 4 -settimana
	 */
	int type = 0;
	/**
	 * Day index passed to CreaListaCarichiLoadWeek, driven by the spinner when no single load is
	 * selected.
	 */
	int seldays = 1;

	// Dialog Chime
	Dialog chimeDialog;
	/**
	 * True while no chime alert is open, so repeated chime packets create only one dialog until
	 * the chime clears.
	 */
	boolean chimeBool = true;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// idxcarico is above -1 only for type 4 opened with an "idcarico" extra; passing id and
		// name back reopens the weekly screen on the same load.
		if (idxcarico > -1) {
			Intent intent = new Intent(this, CarichiActivityLoadWeek.class);
			intent.putExtra("idcarico", idxcarico);
			intent.putExtra("namecarico", namecarico);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, CarichiActivityLoad.class);
			intent.putExtra("menu", type);
			startActivity(intent);
			finish();
		}
	}

	// ============================================================================================================================================
	// onCreate
	ProgressDialog progressDialog2;

	/**
	 * -1 means no single load was chosen.
	 */
	int idxcarico = -1;
	String namecarico = "";

	void checkLogin() {
		// Sends the user to code entry and finishes this screen when the start code is enabled and
		// more than 900000 ms (15 minutes) have passed since lastLogin, or when checkCodeBack
		// equals 3.
		if ((USBCombiManager.enableStartCode && (System
				.currentTimeMillis() - USBCombiManager
				.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > 900000L)
				|| (USBCombiManager
						.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3)) {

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
		setContentView(R.layout.activity_carichi_load_plot);

		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));

		chimeDialog = new Dialog(this);

		title = (TextView) findViewById(R.id.textView2);
		listView =  findViewById(R.id.GridView_Comandi);

		loadtext = (TextView) findViewById(R.id.textView4);
		btn = (Spinner) findViewById(R.id.spinner);

		Intent args = getIntent();
		type = args.getIntExtra("menu", 0);
		switch (type) {
		case 0:
			// The %data% placeholder in the title is replaced with the time text from
			// getCaricoTimeTot; ComandUpdateCarichi refreshes it the same way.
			String TitleTot = getString(R.string.loadCaricoTot);
			TitleTot = TitleTot.replace("%data%",
					USBCombiManager
					.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoTimeTot());
			title.setText(TitleTot);
			break;
		case 1:
			title.setText(R.string.loadCaricoPart);

			// The partial-period view shows no total text.
			loadtext.setVisibility(View.GONE);
			break;
		case 2:
			title.setText(R.string.loadCaricoOra);
			break;
		case 3:
			title.setText(R.string.loadCaricoDay);
			break;
		case 4:
			idxcarico = args.getIntExtra("idcarico", -1);
			namecarico = args.getStringExtra("namecarico");
			if (idxcarico > -1) {
				title.setText(R.string.loadCaricoWeek);
				title.setText(title.getText() + ": " + namecarico);
			} else {
				// With no load chosen, the title starts on the first day name and the spinner
				// picks which day's loads to list.
				title.setText(this.getResources().getStringArray(
						R.array.giorniWeek)[0]);

				btn.setVisibility(View.VISIBLE);
				btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						// Position 6 maps to day 0 and the rest shift up by one, e.g. position 0
						// gives seldays 1, position 5 gives 6.
						if (pos == 6)
							seldays = 0;
						else
							seldays = pos + 1;
						title.setText(getResources().getStringArray(
								R.array.giorniWeek)[pos]);

						// Every selection rebuilds the grid for the new day.
						ComandUpdateCarichi();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
			}
			break;
		default:
			break;
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			int arg1 = message.arg1;
			// Only messages with what 0 are handled; their obj is a USBAccessoryManagerMessage.
			switch (message.what) {

			case 0:

				switch (((USBAccessoryManagerMessage) message.obj).type) {
				// OFFLINE falls through to DISCONNECTED, so both return to MainActivity.
				case OFFLINE:

				case DISCONNECTED: {
					Intent intent = new Intent(CarichiActivityLoadPlot.this,
							MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}

				case READ:

					if (!accessoryManager.isConnected())
						break;

					byte[] commandPacket = ((USBAccessoryManagerMessage) message.obj).commandPacket;
					// The first packet byte, read unsigned, selects the command.
					int comando = commandPacket[0] & 255;

					switch (comando) {

					case 0xE: // Chime

						// A positive AvvisoChime means a chime is active; ZonaChime is a 1-based
						// zone number where 0 means none, hence the nChime - 1 indexing.
						if (USBCombiManager
								.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {

							int nChime = USBCombiManager
									.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							int idxZonachime = nChime > 0 ? USBCombiManager
									.getInstance(USBCombiManager.active_imp).datiprog.datiZone[nChime - 1].ZoneSW : 0;
							String NomeZona = "";
							if (nChime > 0
									&& USBCombiManager
											.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nChime - 1]
											.length() > 0)
								NomeZona = USBCombiManager
										.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[nChime - 1]
										.trim();
							else
								NomeZona = "";
							// Without a label, the name falls back to the zone text plus ZoneSW,
							// or 0 when nChime is 0.
							if (NomeZona.length() == 0) {
								NomeZona = getString(R.string.lblZona) + " "
										+ Integer.toString(idxZonachime);
							}

							if (chimeBool) {
								chimeBool = false;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										CarichiActivityLoadPlot.this);
								builder.setTitle(getString(R.string.ChimeF));
								builder.setMessage(getString(R.string.Allarme)
										+ " " + NomeZona + "!");
								builder.setCancelable(true);
								chimeDialog = builder.create();
								chimeDialog.show();
							}

						} else {
							// Dismisses only a dialog this handler opened, and resets the flag so
							// a later chime shows again.
							if (!chimeBool) {
								chimeBool = true;
								chimeDialog.dismiss();
							}
						}

						break;
					// 0x35, 0x11 and 0x09 rebuild the list from the data held by USBCombiManager.
					case 0x35:
					case 0x11:
						ComandUpdateCarichi();
						break;
					case 0x09:
						ComandUpdateCarichi();
						break;
					case 0x08:
						break;
					case 0x07:

						// A nonzero second byte means a transfer is in progress; zero closes the
						// dialog and returns to MainActivity.
						int statocaric = commandPacket[1] & 255;
						if (statocaric > 0) {

							int amount = commandPacket[1] & 255;
							int step = commandPacket[2] & 255;
							int pos = commandPacket[3] & 255;

							progressDialog.setTitle(getString(R.string.update));

							ProgressBar progressbar = (ProgressBar) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							// The fourth byte is the total and the third the current step, e.g.
							// bytes 1, 5, 20 show 5 of 20 as "5" and "/20".
							progressbar.setMax(pos);
							progressbar.setProgress(step);

							ActivityEx.DialogAttesaDatiCentr(CarichiActivityLoadPlot.this, progressDialog, amount);

							TextView textPos;
							textPos = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);

							String stepV = Integer.toString(step);
							textPos.setText(stepV);

							textPos = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);

							String posV = "/" + Integer.toString(pos);
							textPos.setText(posV);
							progressDialog.show();
						} else {
							progressDialog.dismiss();
							Context context = getApplicationContext();

							Intent intent = new Intent(context,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						break;
					case 0x50:
						// Progress packets of type 0x50 are handed to the shared helper together
						// with the dialog.
						ActivityEx.DialogAttesaReadDatiCentr(CarichiActivityLoadPlot.this, commandPacket, progressDialog);
						break;
					}
					break;
				// A code change forces login again, with a description explaining why.
				case code_change:
					Intent elencoIntent = new Intent(CarichiActivityLoadPlot.this, InserimentoCodiceInsDisActivity.class);
					elencoIntent.putExtra("titolo",
							getString(R.string.insCode));
					elencoIntent.putExtra("descrizione", getString(R.string.codeChangeLogin));
					elencoIntent.putExtra("tipo", "login");
					startActivity(elencoIntent);
					finish();
					break;
				}
				break;
			}

		}

	};

	// ============================================================================================================================================
	// onResume

	ListaCarichiPlotAdapter adapter = null;

	@Override
	public void onResume() {
		super.onResume();

		// With no system selected, the picker opens instead and this screen closes.
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
		} else {

			// restore value
			accessoryManager = USBCombiManager
					.getInstance(USBCombiManager.active_imp).accessoryManager();

			// A new list is created on each resume; ComandUpdateCarichi hands the new reference to
			// an existing adapter through objects.
			list = new LinkedList<ItemCarichi>();

			ComandUpdateCarichi();

			// Attached after the first build; onPause detaches, so packets reach this handler only
			// while the screen is resumed.
			USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
			
			checkLogin();
		}
	}

	List list;

	/**
	 * Requires list to be non-null, which onResume ensures; the list is cleared and refilled in
	 * place.
	 */
	void ComandUpdateCarichi() {
		list.clear();

		if (type != 4) {
			USBCombiManager
					.getInstance(USBCombiManager.active_imp).funzioniUtili
					.CreaListaCarichiLoad(list, type);
		} else {
			if (idxcarico > -1) {

				// carichiLoadSettimana holds day blocks of 16 bytes, two per load; rows 0 to 5
				// read blocks 1 to 6 and row 6 reads block 0. Example: idxcarico 2, i 0 gives
				// offset 16 and bytes 20..21, so con = b20 + b21 * 256.
				for (int i = 0; i < 7; i++) {
					//copia il valore
					if (i < 6) {
						byte[] datitot = USBCombiManager
								.getInstance(USBCombiManager.active_imp).datiImpianto.carichiLoadSettimana;

						int offset = (8 * (i + 1) * 2);

						datitot = Arrays.copyOfRange(datitot, (idxcarico * 2)
								+ offset,
								(idxcarico + 1) * 2 + offset);
						int con = ((datitot[0] & 255) + (datitot[1] & 255) * 256);

						list.add(new ItemCarichi(getResources().getStringArray(
								R.array.giorniWeek)[i], 0, idxcarico, 0, 0,
								con, "", false));
					}

					// copia il valore del giorno 0
					if (i == 6) {
						byte[] datitot = USBCombiManager
								.getInstance(USBCombiManager.active_imp).datiImpianto.carichiLoadSettimana;
						int offset = 0;
						datitot = Arrays.copyOfRange(datitot, (idxcarico * 2)
								+ offset, (idxcarico + 1) * 2 + offset);
						int con = ((datitot[0] & 255) + (datitot[1] & 255) * 256);

						list.add(new ItemCarichi(getResources().getStringArray(
								R.array.giorniWeek)[i], 0, idxcarico, 0, 0,
								con, "", false));
					}
				}

			} else {
				// Lists every load for the selected day.
				USBCombiManager
						.getInstance(USBCombiManager.active_imp).funzioniUtili
						.CreaListaCarichiLoadWeek(list, seldays);
			}
		}


        // The sum feeds the total text and the maximum is passed to the adapter as max.
        int maxi = 0;
		int totalcon=0;
		for (int i = 0; i < list.size(); i++) {
                totalcon +=((ItemCarichi) list.get(i)).getCon();
                if (((ItemCarichi) list.get(i)).getCon() > maxi)
                    maxi = ((ItemCarichi) list.get(i)).getCon();
        }

		// The adapter is created once; later rebuilds swap its objects, type and max and notify
		// the grid.
		if (adapter == null) {
			adapter = new ListaCarichiPlotAdapter(CarichiActivityLoadPlot.this, list,type,CarichiActivityLoadPlot.this,maxi);
			listView.setAdapter(adapter);
		} else {
			adapter.objects=list;
            adapter.type=type;
            adapter.max=maxi;
			adapter.notifyDataSetChanged();
		}

		if (type == 0) {
			// The sum is divided by 1000 and labelled KWh, e.g. 2500 shows "[ 2.5 KWh ]"; setText
			// runs only when the text changes.
			String dailyConText = "[ "+ String.valueOf((float)totalcon/1000.0f) + " KWh ]";
			if (!loadtext.getText().toString().equals(dailyConText))
				loadtext.setText(dailyConText);
			String TitleTot = getString(R.string.loadCaricoTot);
			TitleTot = TitleTot.replace("%data%",
					USBCombiManager
							.getInstance(USBCombiManager.active_imp).funzioniUtili.getCaricoTimeTot());
			if (!title.getText().toString().equals(TitleTot))
				title.setText(TitleTot);
		}
		if (type == 2){
			// The hourly view shows the raw sum with a Wh label, e.g. 350 shows "[ 350 Wh ]".
			String dailyConText = "[ "+ String.valueOf(totalcon) + " Wh ]";
			if (!loadtext.getText().toString().equals(dailyConText))
				loadtext.setText(dailyConText);
		}
		if (type == 3) {
			String dailyConText = "[ "+ String.valueOf((float)totalcon/1000.0f) + " KWh ]";
			if (!loadtext.getText().toString().equals(dailyConText))
				loadtext.setText(dailyConText);
		}
		if (type == 4) {
			String dailyConText = "[ "+ String.valueOf((float)totalcon/1000.0f) + " KWh ]";
			if (!loadtext.getText().toString().equals(dailyConText))
				loadtext.setText(dailyConText);
		}
	}

	// ============================================================================================================================================
	// onPause

	@Override
	public void onPause() {
		super.onPause();
		// Detaches only when a system is active, matching the attach in onResume.
		if (USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}
}
