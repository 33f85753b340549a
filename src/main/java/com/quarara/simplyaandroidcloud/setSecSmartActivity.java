/*
 * Android screen for changing the username and password stored for a network video device linked
 * to the active installation. onCreate reads the device's MAC, model and current credentials from
 * the camera database and fills the two text fields. The save button calls programma, which sends
 * the old and new credentials from a background thread. On success it writes the new pair back to
 * the database and to us/pw. While the screen is resumed, its handler is attached to the active
 * USBCombiManager instance to receive accessory packets for chime alerts, data-read waits and
 * update progress; onPause detaches it. When no installation is active, onCreate and onResume open
 * installation selection and finish.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class setSecSmartActivity extends Activity {

	/**
	 * True while this screen shows no chime alert. It becomes false once a chime dialog is shown,
	 * so repeated 0x0E packets do not stack dialogs, and it becomes true again when the alert
	 * clears.
	 */
	private boolean chimeBool = true;
	Dialog chimeDialog;

	private Button btnPrg;
	AlertDialog errorDialog;
	ProgressDialog progressDialog2;
	Dialog progressDialog;
	private DatiManager accessoryManager;
	ProgressDialog progress;

	/**
	 * Fields of the stored device record. us and pw are the current credentials sent to setSec as
	 * the old pair, and they are replaced after a successful change.
	 */
	private String mac = "";
	private String us = "";
	private String pw = "";
	private int mod = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int size = msg.arg1;

			switch (msg.what) {
			case 0:

				USBAccessoryManagerMessage dati = (USBAccessoryManagerMessage) msg.obj;
				switch (dati.type) {
				case READ:

					// Packets that arrive after the accessory has disconnected are dropped.
					if (!accessoryManager.isConnected())
						return;

					byte[] command = dati.commandPacket;
					// Masking with 0xFF turns the signed byte into 0..255, so codes such as 0x50
					// compare correctly.
					int comm = command[0] & 0xFF;

					switch (comm) {

					case 0x0E:
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
							int zChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							String zone20Stringa = "";
							DatiZone[] zoneProg = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;

							// zChime is 1-based and 0 means no zone. The ZoneSW number is read
							// only when zChime is positive; for example, zChime 3 reads
							// zoneProg[2].
							int zonaSW = (zChime > 0) ? zoneProg[zChime - 1].ZoneSW : zChime;

							if ((zChime > 0)) {
								if (USBCombiManager
										.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime - 1]
										.length() > 0)
									zone20Stringa = USBCombiManager
											.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zChime - 1]
											.trim();
							}

							// When the zone has no label, the text falls back to the zone word
							// followed by the ZoneSW number, or 0 when zChime is 0.
							if (zone20Stringa.length() == 0)
								zone20Stringa = getString(R.string.lblZona)
										+ " " + Integer.toString(zonaSW);

							if (chimeBool) {
								chimeBool = false;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										setSecSmartActivity.this);
								builder.setTitle(getString(R.string.ChimeF));
								builder.setMessage(getString(R.string.Allarme)
										+ " " + zone20Stringa + "!");
								builder.setCancelable(true);
								chimeDialog = builder.create();
								chimeDialog.show();
							}
						} else if (!chimeBool) {
							// When AvvisoChime falls to 0 while a chime dialog is shown, the
							// dialog is closed and the flag is reset.
							chimeBool = true;
							chimeDialog.dismiss();
						}
						break;

					case 0x50:

						ActivityEx.DialogAttesaReadDatiCentr(
								setSecSmartActivity.this, command,
								progressDialog);
						break;

					case 0x07:
						// command[1] is the phase, command[2] the current item and command[3] the
						// total. For example, 5 of 20 sets the bar maximum to 20 and its progress
						// to 5. A phase of 0 means the update has ended, so the dialog closes and
						// MainActivity replaces this screen.
						if ((command[1] & 0xFF) > 0) {

							int fase = command[1] & 0xFF;
							int corrente = command[2] & 0xFF;
							int totale = command[3] & 0xFF;

							progressDialog.setTitle(getString(R.string.update));
							ProgressBar dPb = (ProgressBar) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							dPb.setMax(totale);
							dPb.setProgress(corrente);

							ActivityEx.DialogAttesaDatiCentr(
									setSecSmartActivity.this, progressDialog,
									fase);

							TextView testo = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							testo.setText(Integer.toString(corrente));

							String tot = "/" + Integer.toString(totale);
							testo = (TextView) progressDialog
									.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							testo.setText(tot);

							progressDialog.show();

						} else {
							progressDialog.dismiss();

							Intent intent = new Intent(
									getApplicationContext(),
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						break;

					default:
						break;
					}

					break;

				default:
					break;

				}

				break;
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so layout inflation passes through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Shows a non-cancelable error dialog with an empty title that only its OK button closes.
	 * getButton returns the button only after show, which is why the 16sp text size is applied
	 * last.
	 */
	public void showErr(String err) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				setSecSmartActivity.this);

		builder.setCancelable(false);

		builder.setTitle("");
		builder.setMessage(err);
		builder.setNeutralButton(getString(R.string.okButtonText),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						errorDialog.dismiss();
					}
				});

		errorDialog = builder.create();
		errorDialog.show();

		errorDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	public void onBackPressed() {

		// Opens impostazioniDeviceSmart explicitly before the default back handling finishes this
		// screen.
		Intent intent = new Intent(this, impostazioniDeviceSmart.class);
		startActivity(intent);
		super.onBackPressed();
	}

	/**
	 * Shows or hides the shared wait dialog. Callers on the worker thread reach it through
	 * runOnUiThread, because dialogs must be handled on the UI thread.
	 */
	public void waitGst(boolean activate) {
		if (activate) {
			progressDialog2.setTitle("");
			progressDialog2.setMessage(getString(R.string.PleaseWait2) + "...");
			progressDialog2.show();
		} else
			progressDialog2.dismiss();

	}

	private void programma() {
		waitGst(true);

		// The new values are read here on the UI thread, before the worker starts, because views
		// must not be touched from another thread.
		final String newus = ((EditText) this
				.findViewById(R.id.ImpCamUSERNAME))
				.getText().toString();
		final String newpw = ((EditText) this
				.findViewById(R.id.ImpCamPASSWORD))
				.getText().toString();

		new Thread(new Runnable() {
			public void run() {
				try {
					// A result of 3 shows uspwderrSmart, 2 saves the change, and 1 shows
					// errorSmartWebV. Any other value, or any exception, shows noSmartFound.
					final int val = CamereService.recordiaOption2
							.get(USBCombiManager.active_imp).setSec(mac,
									us, pw, newus, newpw);
					if (val == 3) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								waitGst(false);

								showErr(getString(R.string.uspwderrSmart));

							}
						});
					} else if (val == 2) {
						// The database is opened and closed around this single insert on the
						// worker thread. The row is keyed by the active installation and the model
						// value mod.
						CamereService.MiaIstanza.dbv.open();
						CamereService.MiaIstanza.cm.insertNetSmartwebVideoUsPWD(
								USBCombiManager.active_imp, mod, newus, newpw);
						CamereService.MiaIstanza.dbv.close();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// us and pw are updated on the UI thread, so the next change sends
								// this pair as the old credentials.
								us = newus;
								pw = newpw;
								waitGst(false);
							}
						});

					} else if (val == 1)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								waitGst(false);

								showErr(getString(R.string.errorSmartWebV));

							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								waitGst(false);

								showErr(getString(R.string.noSmartFound));

							}
						});
					}

				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							waitGst(false);

							showErr(getString(R.string.noSmartFound));

						}
					});

				}
			}
		}).start();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
			setContentView(R.layout.set_sec_smart);

			this.progressDialog2 = new ProgressDialog(this,
					R.style.AlertDialog_Theme);

			// Built once with the wait layout. Handler cases 0x07 and 0x50 reuse it and find its
			// progress bar and text views by id.
			this.progressDialog = new Dialog(setSecSmartActivity.this);
			this.progressDialog
					.setContentView(R.layout.dialog_attesa_dati_centrale);
			this.progressDialog.setTitle(getString(R.string.update));

			// Placeholder only. It is replaced by the AlertDialog built when a chime arrives.
			chimeDialog = new Dialog(setSecSmartActivity.this);

			btnPrg = (Button) findViewById(R.id.SetZone_btnSalva);

			btnPrg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					programma();

				}
			});

			// A value of -1 means no installation is selected.
			if (USBCombiManager.active_imp == -1) {
				selezionaImpiantoActivity.changeImp = false;
				Intent intent = new Intent(this, selezionaImpiantoActivity.class);
				startActivity(intent);
				finish();
				return;
			} else {
				progress = new ProgressDialog(this);

				accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

				CamereService.MiaIstanza.dbv.open(); // Apre DB Camere
				final Cursor cursorSW = CamereService.MiaIstanza.cm
						.GetNetSmartwebVideo(USBCombiManager.active_imp);
				// Uses cursor columns 2 for the MAC, 3 for the model, 8 for the username and 9 for
				// the password. Without a row, the fields stay empty and mod stays 0.
				if (cursorSW.moveToFirst()) {
					String videoDayshSW = cursorSW.getString(4);
					us = cursorSW.getString(8);
					pw = cursorSW.getString(9);
					mac = cursorSW.getString(2);
					mod = cursorSW.getInt(3);
					
					((EditText) this.findViewById(R.id.ImpCamUSERNAME))
					.setText(us);
					((EditText) this.findViewById(R.id.ImpCamPASSWORD))
					.setText(pw);


				}
				cursorSW.close();
				CamereService.MiaIstanza.dbv.close(); // Chiude DB

			}

		}

		@Override
		public void onResume() {
			super.onResume();

			if (USBCombiManager.active_imp == -1) {
				selezionaImpiantoActivity.changeImp = false;
				Intent intent = new Intent(this, selezionaImpiantoActivity.class);
				startActivity(intent);
				finish();
				return;
			} else {
				// Attaching here and detaching in onPause means packets reach this handler only
				// while the screen is in the foreground.
				USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
			}

		}

		@Override
		public void onPause() {
			super.onPause();
			// Detach only when an installation is active, matching onResume, which attaches only
			// in that case.
			if (USBCombiManager.active_imp != -1) {
				// Rilascia la connessione quando chiusa
				USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
			}
		}

}
