/*
 * Shows the scenarios of the active installation in a grid and lets the user run one, either
 * through a code-entry screen or, after a confirmation dialog, by sending a macro write on a
 * background thread. While a run is pending, a 30-second countdown, a progress dialog and the
 * flags attesaSc and attesa10 track it; packets reaching the handler clear that state on success,
 * on packet 0xf5 or on timeout. The handler is attached in onResume and detached in onPause. It
 * also drives a data-update progress dialog and a chime alert, and it leaves for the login or main
 * screen on a code change, a disconnection or the end of an update.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.adapter.ImageScenariAdapter;
import com.quarara.simplyaandroidcloud.item.ItemScenari;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

public class ScenariActivity extends Activity
{
	/**
	 * Static, so one countdown is shared across instances; the click listener reads its commandRun
	 * to refuse a new scenario while one is pending, and onPause cancels it and sets it to null.
	 */
	public static TimerComandi timersendcomm;

	private DatiManager accessoryManager;

	Dialog      chimeDialog;
	/**
	 * Update dialog reused by packets 7 and 80; its layout supplies the progress bar and the two
	 * counter views found by id in the handler.
	 */
	Dialog      progressDialog;
	/**
	 * Created lazily on the first confirmed run and reused afterwards; success, 0xf5 and timeout
	 * all dismiss it.
	 */
	ProgressDialog progressDialog2;

	ImageScenariAdapter adat = null;
	/**
	 * True while no chime alert is showing; packet 14 flips it so the alert is created once and
	 * dismissed once.
	 */
	boolean chimeBool = true;

	GridView gridView;
	List list;

	/**
	 * Title of the pending scenario, shown as the progress dialog title and in the success toast;
	 * reset to "" when the run ends.
	 */
	String scenarioInEsecuzione = "";
	/**
	 * Set once a READ packet 21 arrives with second byte 15 while a scenario is pending. A later 21 with second byte 0 then
	 * counts as executed.
	 */
	boolean attesa10;
	/**
	 * True from a confirmed send until success, packet 0xf5, timeout or onPause.
	 */
	boolean attesaSc = false;

	int numeroCodice;
	int idScenario;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its inflation interceptors apply to this
		// activity's views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Countdown whose only job is onFinish: reaching the end means no result packet arrived, so
	 * the run is reported as not executed.
	 */
	public class TimerComandi extends CountDownTimer
	{
		/**
		 * Set by the caller right after start; cleared here on finish or by the handler when a
		 * result packet cancels the timer, because cancel() does not call onFinish.
		 */
		public boolean commandRun = false;

		public TimerComandi(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {}

		@Override
		public void onFinish()
		{
			attesa10 = false;
			attesaSc = false;

			progressDialog2.dismiss();

			scenarioInEsecuzione = "";

			Toast toast = Toast.makeText(ScenariActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			commandRun = false;
		}
	}

	/**
	 * Sends the user to code entry when the start code is enabled and more than 15 minutes
	 * (15*1000*60 = 900000 ms) have passed since lastLogin, or when checkCodeBack is 3; a login 16
	 * minutes ago gives 960000 > 900000 and redirects.
	 */
	void checkLogin() {
		if((USBCombiManager.enableStartCode &&
				((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > (15*1000*60)))
				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
			Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
			intent.putExtra("titolo", getString(R.string.insCode));
			intent.putExtra("tipo", "login");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back always lands on MainActivity and this activity finishes instead of returning to
		// whatever was below it.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenari);
		// With no active installation, the picker is opened and the return keeps getInstance from
		// being called with -1.
		if(USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		// Captured once here; the confirm handler checks both this manager and the instance's
		// manager cast to NetworkManager.
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(getString(R.string.update));
		chimeDialog = new Dialog(this);
		list = new LinkedList();
		gridView = (GridView) findViewById(R.id.GridView_Scenari);
		gridView.setOnItemClickListener(scenariBtn);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}
		// Packets reach the handler only between this attach and the detach in onPause.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(this.handler);
		checkLogin();
		// The scenario list is rebuilt on every resume. An empty list also shows a toast.
		this.list = new LinkedList();
		// CreaListaScenari fills the fresh list; the adapter is then given this new list.
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaScenari(this.list);
		if(this.list.isEmpty())
			Toast.makeText(this, getString(R.string.scenaryEmpty), Toast.LENGTH_LONG).show();
		ApplicaImageScenariAdapter();
	}

	/**
	 * The first call creates the adapter and sets it on the grid; later calls swap its objects
	 * list and notify, so the grid keeps the same adapter. Exceptions are printed and otherwise
	 * ignored.
	 */
	void ApplicaImageScenariAdapter()
	{
		try {
			if (this.adat == null) {
				this.adat = new ImageScenariAdapter(this, this.list);
				this.gridView.setAdapter(this.adat);
				return;
			}
			this.adat.objects = this.list;
			this.adat.notifyDataSetChanged();
			return;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling does not fire onFinish, so leaving the screen shows no timeout toast.
		if(timersendcomm != null) {
			timersendcomm.cancel();
			timersendcomm = null;
		}
		attesaSc = false;
		// Skipped when no installation is active, matching the early return in onResume.
		if(USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	AdapterView.OnItemClickListener scenariBtn = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int id, long arg3) {
			// The grid position indexes the current list, which is the same list the adapter
			// shows.
			final ItemScenari item = (ItemScenari) ScenariActivity.this.list.get(id);
			// Clicks are ignored while a command is pending or while checkCodeBack is 1 or 2.
			if((ScenariActivity.timersendcomm != null && ScenariActivity.timersendcomm.commandRun)
					|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 2
					|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 1)
			{
				return;
			}
			// A scenario that needs a code is handed to the code screen with its index and this
			// class name as return target, and this activity finishes.
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.Scenari[item.getIndice()].RichiestaCodice()){
				scenarioInEsecuzione = item.getTitolo();
				Intent intent = new Intent(ScenariActivity.this, InserimentoCodiceScenariActivity.class);
				intent.putExtra("titolo", item.getTitolo());
				intent.putExtra("descrizione", getString(R.string.insCode));
				intent.putExtra("tipo", "scenario");
				intent.putExtra("idScenario", item.getIndice());
				intent.putExtra("classeRit", "com.quarara.simplyaandroidcloud.ScenariActivity");
				startActivity(intent);
				finish();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setCancelable(false);
				builder.setTitle(v.getContext().getString(R.string.confExecTitle) + "?");
				builder.setMessage("(" + v.getContext().getString(R.string.confExecBody) + ")");
				builder.setPositiveButton(v.getContext().getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						scenarioInEsecuzione = item.getTitolo();
						// When either connection check fails, the dialog closes with
						// scenarioInEsecuzione set but nothing sent, no timer and no progress
						// dialog.
						if(accessoryManager.isConnected() &&
							((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
							attesaSc = true;
							Thread th = new Thread(new Runnable() {
								@Override
								public void run() {
									// Any pending reqState is cancelled before the write; the work
									// runs off the UI thread.
									if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
										USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
									}
									// The macro number is the scenario index plus one, so index 0
									// is sent as macro 1, with 0 as the second byte.
									accessoryManager.writeMacro((byte) (item.getIndice() + 1), (byte) 0);
								}
							});
							th.start();

							// Millisecond values: the countdown ends after 30 s unless a result
							// packet cancels it.
							timersendcomm = new TimerComandi(30000, 30000);
							timersendcomm.start();
							timersendcomm.commandRun = true;

							if(progressDialog2 == null)
								progressDialog2 = new ProgressDialog(ScenariActivity.this);
							progressDialog2.setTitle(scenarioInEsecuzione);
							progressDialog2.setMessage(getString(R.string.scenarioWaitExec));
							progressDialog2.show();
						}
					}
				});
				builder.setNegativeButton(v.getContext().getString(R.string.cancelButtonText).toUpperCase(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				final AlertDialog dlg = builder.create();
				dlg.show();
				// Buttons are resized only after show(), because getButton returns null before the
				// dialog is created.
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
		}
	};

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			int valueArg1 = msg.arg1;
			switch (msg.what) {
				default:
					break;
				// Only what 0 is handled, and its obj must be a USBAccessoryManagerMessage.
				case 0:
					USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
					switch (message.type) {
						default:
							break;
						case code_change:
							Intent intent = new Intent(ScenariActivity.this, InserimentoCodiceInsDisActivity.class);
							intent.putExtra("titolo", getString(R.string.insCode));
							intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
							intent.putExtra("tipo", "login");
							startActivity(intent);
							finish();
							break;
						case OFFLINE:
						case DISCONNECTED:
							Intent intent1 = new Intent(ScenariActivity.this, MainActivity.class);
							startActivity(intent1);
							finish();
							break;
						case READ:
							// READ packets are dropped entirely when the manager is not connected.
							if(!accessoryManager.isConnected())
								return;
							byte[] commandPacket = message.commandPacket;
							// First byte read unsigned: 7 is update progress, 8 and 9 are ignored,
							// 14 is chime, 21 is scenario state, 80 goes to the read-data helper,
							// 0xf5 ends a pending run as not executed, anything else is ignored.
							int commandID = commandPacket[0] & 0xFF;
							if(commandID != 7)
							{
								if(commandID != 8 && commandID != 9)
								{
									String zona = "";
									int numero;
									if (commandID != 14) {
										if (commandID != 21) {
											if (commandID != 80) {
												if (commandID != 0xf5) {
													break;
												}
												// Whether or not the confirmation (attesa10) was
												// seen, a pending run gets the same cleanup and "not
												// executed" toast; with nothing pending the packet
												// does nothing.
												if (attesa10) {
													attesa10 = false;
													progressDialog2.dismiss();
													attesaSc = false;
													scenarioInEsecuzione = "";
													Toast toast = Toast.makeText(ScenariActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
													if (timersendcomm != null) {
														timersendcomm.cancel();
														timersendcomm.commandRun = false;
													}
												} else if (attesaSc) {
													progressDialog2.dismiss();
													attesaSc = false;
													scenarioInEsecuzione = "";
													Toast toast = Toast.makeText(ScenariActivity.this, getString(R.string.scenarioNotExec), Toast.LENGTH_LONG);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
													if (timersendcomm != null) {
														timersendcomm.cancel();
														timersendcomm.commandRun = false;
													}
												}
												break;
											}
											// The whole packet and the update dialog are passed to
											// the helper, which decides what to show.
											ActivityEx.DialogAttesaReadDatiCentr(ScenariActivity.this, commandPacket, progressDialog);
											break;
										} else {
											// Second byte 15 during a pending run sets attesa10; a
											// later 0 while attesa10 is set counts as success.
											// Sequence: send, then 21 with 15, then 21 with 0
											// shows "title exec" and cancels the timer.
											numero = commandPacket[1] & 0xFF;
											if (numero == 15 && attesaSc) {
												attesa10 = true;
											}
											numero = commandPacket[1] & 0xFF;
											if (numero == 0 && attesa10) {
												attesa10 = false;
												progressDialog2.dismiss();
												Toast toast = Toast.makeText(ScenariActivity.this, scenarioInEsecuzione + " " + getString(R.string.exec), Toast.LENGTH_LONG);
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
									} else {
										// ZonaChime is 1-based: tZC 3 reads datiZone[2].ZoneSW and
										// LabelZone[2]; a non-empty label wins, otherwise the text
										// is lblZona plus ZoneSW. With tZC 0, prog is 0 and no
										// label is read.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
											int tZC = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
											DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
											int prog = (tZC > 0) ? datiZone[tZC - 1].ZoneSW : tZC;
											if ((tZC > 0)
													&& USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[tZC - 1].length() > 0)
												zona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[tZC - 1].trim();
											if (zona.length() == 0)
												zona = getString(R.string.lblZona) + " " + Integer.toString(prog);
											if (chimeBool) {
												chimeBool = false;
												AlertDialog.Builder dialog = new AlertDialog.Builder(ScenariActivity.this);
												dialog.setTitle(getString(R.string.ChimeF));
												dialog.setMessage(getString(R.string.Allarme) + " " + zona + "!");
												dialog.setCancelable(true);
												chimeDialog = dialog.create();
												chimeDialog.show();
											}
										} else if (!chimeBool) {
											chimeBool = true;
											chimeDialog.dismiss();
										}
										break;
									}
								}
								break;
							}
							else
							{
								// Byte 1 is the table number, bytes 2 and 3 the current and total
								// items; [7,2,5,20] shows a bar at 5 of 20 and the text "5" "/20".
								// A table number of 0 ends the update: the dialog closes and
								// MainActivity opens.
								if((commandPacket[1] & 0xFF) > 0)
								{
									int nTable = commandPacket[1] & 0xFF;
									int curItem = commandPacket[2] & 0xFF;
									int totItem = commandPacket[3] & 0xFF;
									progressDialog.setTitle(getString(R.string.update));
									ProgressBar pBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
									pBar.setMax(totItem);
									pBar.setProgress(curItem);
									ActivityEx.DialogAttesaDatiCentr(ScenariActivity.this, progressDialog, nTable);
									TextView view = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
									view.setText(Integer.toString(curItem));
									view = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
									view.setText("/" + Integer.toString(totItem));
									progressDialog.show();
									break;
								}
								else
								{
									progressDialog.dismiss();
									Context ctx = getApplicationContext();
									Intent mainIntent = new Intent(ctx, MainActivity.class);
									startActivity(mainIntent);
									finish();
									break;
								}
							}
					}
			}
		}
	};
}
