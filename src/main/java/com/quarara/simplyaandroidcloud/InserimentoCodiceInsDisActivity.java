/*
 * Drives a numeric keypad screen that collects a user code and, depending on the "tipo" intent
 * extra, uses it to log in, arm or disarm areas, or authorize camera, door or PIN editing on a
 * control panel reached through USBCombiManager. Each digit listener appends to buffer, and once
 * buffer reaches the panel's CifreCodice length, InviaComandoMacro writes a code-check packet on a
 * worker thread and starts the shared TimerComandi. The Handler then reacts to panel replies: it
 * first evaluates the code and, for arming or disarming, sends a follow-up packet and waits for a
 * second reply. The flags attesaSetArming, attesaGenerale and attesa15 record which stage the
 * exchange is in, and attesaGenerale also locks the keys while a reply is pending. When the panel
 * cannot be reached, login falls back to comparing the digits with a code stored Base64-encoded in
 * the default SharedPreferences under "startCode" plus the plant index.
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
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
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

import java.util.LinkedList;
import java.util.List;

/**
 * In the lifecycle, onCreate reads the intent extras and the stored code, and onResume attaches
 * the handler to the active plant's USBCombiManager unless it takes a shortcut exit first. onPause
 * detaches the handler and cancels the pending timer, so panel replies are only handled while this
 * screen is in front.
 */
public class InserimentoCodiceInsDisActivity extends Activity {

	/**
	 * Transport of the active plant, refreshed in every onResume; the send Runnables write through
	 * it and the handler checks isConnected on it, so onResume must have run before any packet is
	 * processed or sent.
	 */
	private DatiManager accessoryManager;

	/**
	 * buffer holds the digits typed so far and asterisco a mask of the same length that is shown
	 * on the display; every reset in this class clears both together, so their lengths always
	 * match.
	 */
	String buffer = "", asterisco = "";
	/**
	 * codice is the locally stored code, decoded in onCreate and used both for the offline login
	 * comparison and for the 15-minute shortcut; newpin keeps the first entry of a new PIN until
	 * it is typed a second time for confirmation.
	 */
	String titolo = "", codice="", newpin="";
	/**
	 * Mode string taken from the intent: login, inserimenti, disinserimenti, editcam, editdoor or
	 * editpin. It is compared with equals throughout without a null check, so every caller has to
	 * supply it.
	 */
	String tipo = "";
	String descr;
	/**
	 * Stage of the editpin flow: 0 checks the current code, 1 collects the new PIN, 2 collects the
	 * repeat. The 0x15 handler moves the flow from 0 to 1, and a rejecting 145 reply sends it back
	 * to 0.
	 */
	int countcoderepeat = 0;

	TextView title, descrizione, display;
	Dialog progressDialog;
	LinearLayout tempRLl;

	/**
	 * attesaSetArming stays true from sending the code check until the decisive 0x15 reply.
	 * attesaGenerale blocks every digit key while a reply is awaited and is cleared by CLR, by
	 * rejections and by the timer. bloccoTast is only forwarded from the intent to
	 * InserimentiActivity.
	 */
	boolean attesaSetArming = false, attesaGenerale = false, allarme, bloccoTast=false;

	/**
	 * Four target area bytes computed in the handler and copied into the arming and disarming
	 * packets by the send Runnables and by okInsForz, so they must be assigned before any of those
	 * runs.
	 */
	byte[] NuovoStatoAree;

	/**
	 * attesa15 marks that an arm or disarm packet has been sent, so the next 0x15 reply whose
	 * second byte is 0 is treated as that command's outcome.
	 */
	boolean attesaComando = false, attesaLuce = false, attesa15, sonoInCoercizione =  false;
	ProgressDialog progressDialog2, progressDialog3;
	/**
	 * When true, a successful online login only finishes this screen and starts no follow-up
	 * activity.
	 */
	Boolean inCall=false;

	/**
	 * Holds the GestioneCodiceInserito result, 4 to 8, when the short disarm command is sent; a
	 * non-zero value makes the outcome step show the break dialog with the matching reason instead
	 * of a toast.
	 */
	int retValBool=0;

	Dialog insForzDialog, mancInsDialog;
	/**
	 * Zone names filled in place by CreaListaZoneMancatoIns, shown in both failed-arming dialogs.
	 */
	List listaAreeAllarme;
	int ritardoUscita, ritardoIngresso;


	/**
	 * A non-login screen reopens its parent before super finishes this one: the three edit modes
	 * return to ConfiguraActivity, while arming and disarming return to AntifurtoActivity. A login
	 * keypad simply closes.
	 */
	@Override
	public void onBackPressed() {
		if(!tipo.equals("login"))
		{
			if(tipo.equals("editcam") ||  tipo.equals("editdoor") || tipo.equals("editpin"))
			{
				Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, ConfiguraActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, AntifurtoActivity.class);
				startActivity(intent);
			}
		}
		super.onBackPressed();
	}

	/**
	 * Re-applies the display row orientation when a configuration change reaches the running
	 * activity, using the same rule as onCreate: vertical in portrait, horizontal in any other
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    //Checks the orientation of the screen
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        ((LinearLayout)findViewById(R.id.InserimentoCodice_display_insdis_linear)).setOrientation(LinearLayout.VERTICAL);
	    } else {
	        ((LinearLayout)findViewById(R.id.InserimentoCodice_display_insdis_linear)).setOrientation(LinearLayout.HORIZONTAL);
	    }
	}


	/**
	 * Wraps the base context with ViewPump, so its inflation interceptors apply to every view this
	 * activity inflates.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Kept in a field so showDialogOk can tell whether a confirmation is already on screen, and so
	 * the OK listener can reach the dialog and its context.
	 */
	AlertDialog dialogErr = null;

	/**
	 * Confirms an accepted PIN change with a non-cancelable dialog. The isShowing guard means that
	 * a repeated 145/230 reply while the dialog is visible does not stack a second one.
	 */
	void showDialogOk() {
		if (dialogErr == null || !dialogErr.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(InserimentoCodiceInsDisActivity.this);
			builder.setCancelable(false);
			builder.setTitle("");
			builder.setMessage(this.getString(R.string.newcodechange));
			// OK dismisses the dialog and opens ConfiguraActivity; this activity is not finished
			// here.
			builder.setPositiveButton(this.getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogErr.dismiss();
					Intent intent = new Intent(dialogErr.getContext(), ConfiguraActivity.class);
					startActivity(intent);


				}
			});
			dialogErr = builder.create();
			dialogErr.show();
			// getButton only returns the button after show() has built the dialog, which is why
			// the 16sp text size is applied after show.
			Button buttonNo = dialogErr.getButton(DialogInterface.BUTTON_POSITIVE);
			buttonNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
	}



	/**
	 * Created during construction on the main thread, so it runs there and can update views
	 * directly. USBCombiManager passes panel packets to it between attach in onResume and detach
	 * in onPause.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int message = msg.arg1;


			// Only messages with what == 0 carry a USBAccessoryManagerMessage, and only their READ
			// type is handled; everything else falls through untouched.
			if (msg.what == 0) {
				USBAccessoryManagerMessage usbMsg = (USBAccessoryManagerMessage) msg.obj;
				switch (usbMsg.type) {
				case READ:
					// A packet that arrives after the link has dropped is discarded before any
					// flag or view is changed.
					if(accessoryManager.isConnected()==false)
						break;

					final byte[] commandPacket = usbMsg.commandPacket;

					// The first byte selects the reply type. Masking with 0xFF maps the signed
					// byte to 0..255, so (byte)145, which Java holds as -111, compares equal to
					// 145.
					switch (commandPacket[0]&0xFF) {
					// 145 is 0x91, the value InviaComandoCambioCodice writes as its command byte.
					// A second byte of 230 shows the confirmation dialog; any other value cancels
					// the timeout and restarts PIN editing.
					case 145: {
						if ((commandPacket[1]&0xFF) == 230) {
							// Se il centrale ha accettato il pin sblocco inseritoutenza
							showDialogOk();
						}
						else
						{
							// Resetting countcoderepeat to 0 makes the next full entry go through
							// InviaComandoMacro again, so the user has to verify the current code
							// before entering a new PIN.
							timersendcomm.cancel();
							timersendcomm.commandRun = false;

							display.setText(getString(R.string.codeNVTast));
							descrizione.setText(getString(R.string.insCode));
							attesaGenerale = false;
							buffer = "";
							asterisco = "";
							countcoderepeat = 0;
						}
						break;
					}
					// 245 ends whichever exchange is pending, the code check or the arm/disarm
					// command, with the busy message and unlocks the keys. If neither flag is set,
					// the packet is ignored and the timer keeps running.
					case 245: {

						if (attesaSetArming == true) {
							attesaSetArming = false;
							timersendcomm.cancel();
							timersendcomm.commandRun = false;

							display.setText(InserimentoCodiceInsDisActivity.this.getString(R.string.netErrorBusy));
							attesaGenerale = false;
							buffer = "";
							asterisco = "";
						}
						else if (attesa15 == true) {
							attesa15 = false;
							timersendcomm.cancel();
							timersendcomm.commandRun = false;

							display.setText(InserimentoCodiceInsDisActivity.this.getString(R.string.netErrorBusy));
							attesaGenerale = false;
							buffer = "";
							asterisco = "";
						}
						break;
					}
					// 0x07 reports a data update. A positive second byte is the phase, and the
					// third and fourth bytes are the current and total counts. A zero second byte
					// ends the update: the dialog closes, MainActivity starts and this screen
					// finishes.
					case 0x07: {
						if ((commandPacket[1]&0xFF) > 0) {
							final int FASE = (commandPacket[1]&0xFF);
							final int CURRENT_DATA = (commandPacket[2]&0xFF);
							final int TOT_DATA = (commandPacket[3]&0xFF);


							progressDialog.setTitle(getString(R.string.update));
							ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							// Example: bytes 07 02 05 14 give phase 2 with progress 5 of 20,
							// displayed as "5" and "/20".
							progressBar.setMax(TOT_DATA);
							progressBar.setProgress(CURRENT_DATA);
							ActivityEx.DialogAttesaDatiCentr(InserimentoCodiceInsDisActivity.this, progressDialog, FASE);

							TextView currentData = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
							currentData.setText(Integer.toString(CURRENT_DATA));
							TextView totalData = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
							String tot = "/" + Integer.toString(TOT_DATA);
							totalData.setText(tot);

							// The connection-wait dialog started in onResume is closed so that it
							// does not cover the update progress.
							if (progressDialog2 != null && progressDialog2.isShowing()) progressDialog2.dismiss();
							progressDialog.show();
							break;
						} else {
							progressDialog.dismiss();
							final Context context = getApplicationContext();

							Intent intent = new Intent(context, MainActivity.class);
							startActivity(intent);

							// Finishing prevents this keypad from reappearing behind MainActivity
							// after the update.
							finish();
							break;
						}
					}


					// 0x50 packets go unparsed to ActivityEx, which updates progressDialog from
					// the raw bytes.
					case 0x50:
						ActivityEx.DialogAttesaReadDatiCentr(InserimentoCodiceInsDisActivity.this,commandPacket, progressDialog);
						break;

					// 0x15 replies drive both the code check and the arm/disarm outcome, and their
					// second byte picks the step below. The single & on booleans evaluates both
					// sides but gives the same result as &&.
					case 0x15:
					{
						// A second byte of 21 while a code check is pending, or 4 at any time,
						// only shows the wait text and sets attesaGenerale. The 0 branch below
						// needs that flag before it evaluates the code.
						if(attesaSetArming &((commandPacket[1]&0xFF) == 21)) {

							display.setText(InserimentoCodiceInsDisActivity.this.getString(R.string.PleaseWait2).toUpperCase() + "...");
							attesaGenerale = true;
						}

						if ((commandPacket[1]&0xFF) == 4) {

							display.setText(InserimentoCodiceInsDisActivity.this.getString(R.string.PleaseWait2).toUpperCase() + "...");
							attesaGenerale = true;
						}

						// A second byte of 0 closes a step. If the code check is pending and a 21
						// or 4 reply was seen, the code is evaluated for the current mode;
						// otherwise, if an arm or disarm command is pending, its outcome is shown.
						if ((commandPacket[1]&0xFF) == 0) {

							if(attesaSetArming & attesaGenerale)
							{

								// attesaGenerale stays true so the keys remain locked while the
								// result is handled or a follow-up command runs; each rejection
								// branch below clears it again.
								attesaSetArming=false;
								attesaGenerale = true;
								// The null check is needed because onPause sets the static timer
								// to null.
								if (timersendcomm != null) {
									timersendcomm.cancel();
									timersendcomm.commandRun = false;
								}


								// A NumeroCodice above 0 counts as a recognised code. Login reads
								// it from CodiceInserito and every other mode from
								// CodiceInseritoTemp; this class only reads these values and never
								// sets them.
								if ((tipo.equals("login") && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice > 0) || (!tipo.equals("login") && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice > 0)) {


									if (tipo.equals("editcam")) {

										// Camera and door editing accept only code number
										// Max_Codici + 1 or Max_Codici + 2. With Max_Codici 32
										// that means 33 or 34; any other recognised code shows the
										// error text and unlocks the keys.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1) || USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 2)) {
											Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, impostazioniTelecamereActivity.class);
											startActivity(intent);
											finish();
										} else {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										}
									}


									// Same number rule as editcam, but success opens the door
									// settings screen instead.
									if (tipo.equals("editdoor")) {

										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1) || USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 2)) {
											Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, impostazioniDoorActivity.class);
											startActivity(intent);
											finish();
										} else {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										}
									}


									if (tipo.equals("editpin")) {
										// PIN editing needs a temp number no higher than
										// Max_Codici + 1, and the logged-in CodiceInserito must be
										// at least Max_Codici + 1 or equal to that temp number.
										// With Max_Codici 32: logged in as 33, entering 5 passes;
										// logged in as 5, entering 5 passes and entering 7 fails.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice <= (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1) && ((USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice >= (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1) || USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice == USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice))) {
											// Moving to stage 1 makes the next full entry be kept
											// as newpin instead of sent; buffer is cleared at the
											// end of this evaluation, so entry starts empty.
											countcoderepeat = 1;
											display.setText("");
											descrizione.setText(getString(R.string.insnewcode));
											attesaGenerale = false;
										} else {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										}
									}


									if (tipo.equals("login")) {
										// Login rejects code numbers above Max_Codici + 1 and
										// accepts every other recognised code.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice > (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1)) {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										} else {

											// checkCodeBack 0 records a panel-verified login,
											// unlike the 1 set by the offline keypad path; the
											// typed digits then become this plant's stored offline
											// code.
											USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack = 0;
											savePreferencesData(buffer);
											// Stamping lastLogin and lastStartCodeImp lets the
											// next login screen for this plant take the 15-minute
											// shortcut in onResume.
											USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
											USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;


											if (!inCall) {
												// A camlive or camvall extra other than -1 opens the
												// matching video screen and passes that camera index
												// as "cam"; camlive is checked first, and without
												// either extra MainActivity opens.
												if (getIntent().getIntExtra("camlive", -1) != -1) {

													Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, VideoLiveActivity.class);
													intent.putExtra("cam", getIntent().getIntExtra("camlive", -1));
													startActivity(intent);
												} else if (getIntent().getIntExtra("camvall", -1) != -1) {

													Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, VideoAllActivity.class);
													intent.putExtra("cam", getIntent().getIntExtra("camvall", -1));
													startActivity(intent);
												} else {
													Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
													startActivity(intent);
												}
											}

											// finish also runs when inCall has suppressed
											// navigation, so this keypad closes in both cases.
											finish();
										}


									}

									if (tipo.equals("inserimenti")) {

										// Arming rejects code numbers above Max_Codici + 1 and
										// codes whose LivelloAutorita is neither 0 nor 1.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice > (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1)) {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										} else if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.LivelloAutorita != 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.LivelloAutorita != 1) {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										} else {

											// VerificaAreeCodice must pass before anything is
											// sent. InsDisRapido then decides between arming right
											// away and passing the user to DisinserimentiActivity.
											if (USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.VerificaAreeCodice()) {
												if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InsDisRapido()) {


													NuovoStatoAree = new byte[4];

													for (int a = 0; a < NuovoStatoAree.length; a++) {

														// The target state ORs into the current StatoAree
														// the areas present in both the code's Aree and
														// ParamTast.Aree, so areas that are already set stay
														// set. Example: StatoAree 0x01, code 0x06 and
														// ParamTast 0x0C give 0x01 | (0x06 & 0x0C) = 0x05.
														NuovoStatoAree[a] = (byte) (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[a] | (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Aree[a] & USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ParamTast.Aree[a]));


													}

													// These returns leave handleMessage directly,
													// skipping the buffer reset at the end of this
													// evaluation, and attesaGenerale stays true until
													// CLR is pressed.
													if (!accessoryManager.isConnected()) return;
													// The cast requires this plant's transport to be a
													// NetworkManager, and its connectedCent must also be
													// true.
													if (!((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
														return;
													// Only one command may be outstanding at a time. A
													// running timer with commandRun set means an earlier
													// packet is still awaiting its reply, so this send
													// is skipped, although insDis is still assigned
													// below.
													if (timersendcomm == null || timersendcomm.commandRun == false) {

														// Cleared before sending so that a value left over
														// from an earlier attempt cannot open the
														// failed-arming dialogs at the outcome step.
														USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;

														Runnable comando = new Runnable() {
															@Override
															public void run() {


																{

																	// The packet is built and written on the worker
																	// thread. Byte 0 is the length 14, byte 1 is 46,
																	// byte 2 is the code number, byte 4 is
																	// InserimentoForzato(), bytes 9 to 12 are the four
																	// area bytes and byte 13 is the checksum.
																	byte[] comando = new byte[14];
																	comando[0] = (byte) comando.length;
																	comando[1] = (byte) 46;
																	comando[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
																	comando[3] = 0;
																	comando[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
																	comando[5] = 0;
																	comando[6] = 0;
																	comando[7] = 0;
																	comando[8] = 0;

																	for (int i = 0; i < NuovoStatoAree.length; i++) {
																		comando[9 + i] = NuovoStatoAree[i];
																	}

																	comando[comando.length - 1] = 0;

																	// The checksum covers every byte except the length
																	// byte and itself: it starts at 0 and XORs bytes 1
																	// through length-2 into the last slot.
																	for (int j = 1; j < comando.length - 1; j++) {
																		comando[comando.length - 1] ^= comando[j];

																	}

																	// A pending reqState of this plant's manager is
																	// cancelled right before the write, and every sender
																	// in this class does the same.
																	if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
																		USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
																	accessoryManager.write(comando);
																}


															}

														};
														Thread t = new Thread(comando);
														t.start();
														// attesa15 is set on the main thread right after the
														// worker starts, so the outcome branch is armed
														// before the handler can process any reply.
														attesa15 = true;

														// A 30 s CountDownTimer whose tick interval equals
														// its length, so in practice only onFinish fires.
														// commandRun is set after start and cleared by
														// onFinish or by a handled reply.
														timersendcomm = new TimerComandi(30000, 30000);
														timersendcomm.start();
														timersendcomm.commandRun = true;


													}
													// insDis holds the toast text shown on success; it
													// is assigned even when the send above was skipped.
													insDis = getString(R.string.insExec);
												} else {
													// When InsDisRapido is false, nothing is armed here
													// and the user continues in DisinserimentiActivity.
													startActivity(new Intent(InserimentoCodiceInsDisActivity.this, DisinserimentiActivity.class));
													finish();
												}
											} else {
												display.setText(getString(R.string.codeErrTast));
												attesaGenerale = false;
											}
										}
									}


									if (tipo.equals("disinserimenti")) {
										// Disarming accepts code numbers up to Max_Codici + 1 and
										// only LivelloAutorita 0.
										if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice > (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1)) {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										} else if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.LivelloAutorita != 0) {
											display.setText(getString(R.string.codeErrTast));
											attesaGenerale = false;
										} else {

											// A GestioneCodiceInserito result between 4 and 8,
											// combined with code number exactly Max_Codici + 1,
											// takes the short command below; every other case
											// falls through to the area-based disarm.
											int gestRet = USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.GestioneCodiceInserito();
											if (gestRet >= 4 && gestRet <= 8 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice == (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Codici + 1)) {

												if (timersendcomm == null || timersendcomm.commandRun == false) {

													USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;

													Runnable comando = new Runnable() {
														@Override
														public void run() {


															{
																// Five-byte packet: length, 49, code number,
																// gestRet, checksum. For code 33 and gestRet 5 the
																// bytes are 05 31 21 05, and the checksum is 0x31 ^
																// 0x21 ^ 0x05 = 0x15.
																byte[] comando = new byte[5];
																comando[0] = (byte) comando.length;
																comando[1] = (byte) 49;
																comando[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
																comando[3] = (byte) gestRet;
																comando[4] = 0;

																for (int j = 1; j < comando.length - 1; j++) {
																	comando[comando.length - 1] ^= comando[j];

																}

																if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
																	USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
																accessoryManager.write(comando);
															}


														}

													};
													Thread t = new Thread(comando);
													t.start();
													attesa15 = true;

													timersendcomm = new TimerComandi(30000, 30000);
													timersendcomm.start();
													timersendcomm.commandRun = true;


												}
												insDis = getString(R.string.operExec);
												// retValBool keeps gestRet, so the outcome step
												// shows the break dialog with the matching reason
												// rather than the success toast.
												retValBool = gestRet;

											} else if (USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.VerificaAreeCodice()) {
												if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InsDisRapido()) {
													NuovoStatoAree = new byte[4];

													for (int a = 0; a < NuovoStatoAree.length; a++) {

														// The disarm target removes the code's areas from
														// the current state without applying ParamTast:
														// StatoAree 0x07 with code areas 0x05 gives 0x07 &
														// ~0x05 = 0x02.
														NuovoStatoAree[a] = (byte) (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoAree[a] & ~USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Aree[a]);

													}
													if (!accessoryManager.isConnected()) return;
													if (!((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
														return;
													if (timersendcomm == null || timersendcomm.commandRun == false) {

														USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;


														Runnable comando = new Runnable() {
															@Override
															public void run() {

																{
																	byte[] comando = new byte[14];
																	comando[0] = (byte) comando.length;
																	comando[1] = (byte) 46;
																	comando[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
																	comando[3] = 0;
																	comando[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
																	comando[5] = 0;
																	comando[6] = 0;
																	comando[7] = 0;
																	comando[8] = 0;

																	// Of all the packets built in this class, only this
																	// disarm packet sets byte 7, and it sets it to 1
																	// only when the code's Autocoercizione flag is true.
																	if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Autocoercizione)
																		comando[7] = 1;

																	for (int i = 0; i < NuovoStatoAree.length; i++) {
																		comando[9 + i] = NuovoStatoAree[i];
																	}

																	comando[comando.length - 1] = 0;

																	for (int j = 1; j < comando.length - 1; j++) {
																		comando[comando.length - 1] ^= comando[j];

																	}

																	if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
																		USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
																	accessoryManager.write(comando);

																}


															}

														};
														Thread t = new Thread(comando);
														t.start();
														attesa15 = true;

														timersendcomm = new TimerComandi(30000, 30000);
														timersendcomm.start();
														timersendcomm.commandRun = true;


													}
													insDis = getString(R.string.disExec);
												} else {
													// When InsDisRapido is false, the user goes to
													// InserimentiActivity, and bloccoTast is carried
													// forward as an extra.
													display.setText("");
													Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, InserimentiActivity.class);
													intent.putExtra("bloccoTast", bloccoTast);
													attesaGenerale = false;
													startActivity(intent);
													finish();
												}
											} else {
												display.setText(getString(R.string.codeErrTast));
												attesaGenerale = false;
											}

										}
									}
								} else {
									// Unrecognised code: the error text is shown and the keys
									// unlock.
									display.setText(getString(R.string.codeErrTast));
									attesaGenerale = false;
								}

								// Every evaluation branch that reaches this point clears the
								// entry, so the next digits start a fresh code.
								buffer = "";
								asterisco = "";
								break;
							}

							// Outcome of the arm or disarm command. None of these paths clears
							// attesaGenerale, so the keys stay locked until a dialog button or
							// navigation ends the screen.
							if (attesa15) {
								display.setText("");
								attesa15 = false;
								if (timersendcomm != null) {
									timersendcomm.cancel();
									timersendcomm.commandRun = false;
								}

								// A short-disarm outcome always shows the break dialog. Values 4
								// to 8 each pick their own reason string, and any other value
								// leaves the reason empty.
								if (retValBool != 0) {
									String motivo;
									switch (retValBool) {
									case 4:
										motivo = getString(R.string.coerceBreak);
										break;
									case 5:
										motivo = getString(R.string.allarmBreak);
										break;
									case 6:
										motivo = getString(R.string.rapinaBreak);
										break;
									case 7:
										motivo = getString(R.string.blocAllRap).toUpperCase();
										break;
									case 8:
										motivo = getString(R.string.blocAll).toUpperCase();
										break;
									default:
										motivo = "";
										break;
									}

									// The dialog's first line is blanked and its third line shows
									// the reason; OK returns to MainActivity through okMancatoIns.
									mancInsDialog = new Dialog(InserimentoCodiceInsDisActivity.this);
									mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);
									mancInsDialog.setTitle(getString(R.string.warning) + "! ");
									((TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga1)).setText("");
									TextView riga3 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga3);
									riga3.setText(motivo);
									// setSelected(true) is what starts text scrolling when the
									// layout uses marquee ellipsizing, so long reasons stay
									// readable on one line.
									riga3.setSelected(true);
									Button okButton = (Button) mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
									okButton.setText(getString(R.string.okButtonText));
									okButton.setOnClickListener(okMancatoIns);
									mancInsDialog.show();
								} else if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento && tipo.equals("inserimenti")) {
									String testo = "";

									if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.InserimentoForzato) {
										insForzDialog = new Dialog(InserimentoCodiceInsDisActivity.this);
										insForzDialog.setContentView(R.layout.dialog_forza_zona);
										insForzDialog.setTitle(getString(R.string.warning) + "!");
										TextView riga3 = (TextView) insForzDialog.findViewById(R.id.DialogForzaZona_riga3);

										// Zone names and anomaly texts come from lists that
										// funzioniUtili fills in place.
										listaAreeAllarme = new LinkedList<>();
										USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneMancatoIns(listaAreeAllarme);
										List anomalie = new LinkedList<>();
										USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieMancatoIns(anomalie);

										// Items are joined with ", " and the last one ends with
										// "."; anomalies are appended directly after the zone
										// text, so zones Z1 and Z2 with anomaly A give "Z1,
										// Z2.A.".
										if (listaAreeAllarme.size() > 0) {
											testo = "";
											int n = 0;
											for (String zona : (List<String>) listaAreeAllarme) {
												if (n == listaAreeAllarme.size() - 1) {
													testo = testo + zona.toString() + ".";
												} else {
													testo = testo + zona.toString() + ", ";
												}
												n++;
											}
										}
										if (anomalie.size() > 0) {
											int n = 0;
											for (String anomalia : (List<String>) anomalie) {
												if (n == anomalie.size() - 1) {
													testo = testo + anomalia.toString() + ".";
												} else {
													testo = testo + anomalia.toString() + ", ";
												}
												n++;
											}
										}
										riga3.setText(testo);
										riga3.setSelected(true);

										Button annullaButton = (Button) insForzDialog.findViewById(R.id.DialogForzaZona_button_annulla);
										annullaButton.setText(getString(R.string.cancelButtonText).toUpperCase());
										// Cancel returns to MainActivity without arming. OK
										// resends the arming packet with the force byte through
										// okInsForz.
										annullaButton.setOnClickListener(annullaInsForz);
										Button okButton = (Button) insForzDialog.findViewById(R.id.DialogForzaZona_button_ok);
										okButton.setText(getString(R.string.okButtonText));
										okButton.setOnClickListener(okInsForz);
										insForzDialog.show();
									} else {
										mancInsDialog = new Dialog(InserimentoCodiceInsDisActivity.this);
										mancInsDialog.setContentView(R.layout.dialog_manc_inserimento);
										mancInsDialog.setTitle(getString(R.string.warning) + "!");
										TextView riga3 = (TextView) mancInsDialog.findViewById(R.id.DialogMancIns_riga3);

										listaAreeAllarme = new LinkedList<>();
										USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaZoneMancatoIns(listaAreeAllarme);
										List anomalie = new LinkedList<>();
										USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.ListaAnomalieMancatoIns(anomalie);

										// An empty zone list leaves testo empty, and riga3 is
										// overwritten with testo below in every case.
										if (listaAreeAllarme.size() == 0) {
											riga3.setText("");
										} else {
											testo = "";
											int n = 0;
											for (String zona : (List<String>) listaAreeAllarme) {
												if (n == listaAreeAllarme.size() - 1) {
													testo = testo + zona.toString() + ".";
												} else {
													testo = testo + zona.toString() + ", ";
												}
												n++;
											}
										}
										if (anomalie.size() > 0) {
											int n = 0;
											for (String anomalia : (List<String>) anomalie) {
												if (n == anomalie.size() - 1) {
													testo = testo + anomalia.toString() + ".";
												} else {
													testo = testo + anomalia.toString() + ", ";
												}
												n++;
											}
										}
										riga3.setText(testo);
										riga3.setSelected(true);

										Button okButton = (Button) mancInsDialog.findViewById(R.id.DialogMancIns_button_ok);
										okButton.setText(getString(R.string.okButtonText));
										okButton.setOnClickListener(okMancatoIns);
										mancInsDialog.show();
									}
								} else {
									// Success: the toast shows the text stored when the command
									// was sent, then MainActivity opens and this screen finishes.
									Toast.makeText(InserimentoCodiceInsDisActivity.this, insDis, Toast.LENGTH_LONG).show();
									startActivity(new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class));
									finish();
								}
								return;
							}
						}
						break;
					}
					default:
						break;
					}
					break; // case READ
				default:
					break;
				}
			}
		}
	};


	/**
	 * Sends the typed code to the panel for checking unless a command is outstanding, then sets
	 * attesaSetArming so the 0x15 replies are read as the check result. Four digits give a 9-byte
	 * packet; any other count copies exactly six digits into an 11-byte packet, so codiceCentrale
	 * must be at least that long.
	 */
	void InviaComandoMacro(final int cifreCodice, final String codiceCentrale)
	{
		if (timersendcomm == null || timersendcomm.commandRun == false)
		{
			Runnable comando;

			comando = new Runnable()
			{
				public void run()
				{
					// getBytes turns each digit into its ASCII code, for example '0' becomes 0x30
					// and '9' becomes 0x39.
					byte[] codiceCentraleByte = codiceCentrale.getBytes();
					byte[] comando;
					if(cifreCodice==4)
					{
						// Four-digit layout: length 9, 0x2A, digit count, four digit bytes, a zero
						// byte, checksum. For "1234" the bytes are 09 2A 04 31 32 33 34 00, and
						// the XOR of bytes 1 to 7 is 0x2A.
						comando = new byte[9];
						comando[0] =(byte) comando.length;
						comando[1] =(byte) 0x2A;
						comando[2] =(byte) cifreCodice;
						comando[3] = codiceCentraleByte[0];
						comando[4] = codiceCentraleByte[1];
						comando[5] = codiceCentraleByte[2];
						comando[6] = codiceCentraleByte[3];
						// Index length-2 is the zero byte just before the checksum: 7 in the
						// four-digit packet and 9 in the six-digit one.
						comando[comando.length-2] = 0;
						comando[comando.length-1] = 0;

						for(int i=1; i<comando.length-1; i++)
						{
							comando[comando.length-1] ^= comando[i];
						}
					}
					else
					{
						// Six-digit layout: length 11, 0x2A, digit count, six digit bytes, a zero
						// byte, checksum.
						comando = new byte[11];
						comando[0] =(byte) comando.length;
						comando[1] =(byte) 0x2A;
						comando[2] =(byte) cifreCodice;
						comando[3] = codiceCentraleByte[0];
						comando[4] = codiceCentraleByte[1];
						comando[5] = codiceCentraleByte[2];
						comando[6] = codiceCentraleByte[3];
						comando[7] = codiceCentraleByte[4];
						comando[8] = codiceCentraleByte[5];
						comando[comando.length-2] = 0;
						comando[comando.length-1] = 0;

						for(int i=1; i<comando.length-1; i++)
						{
							comando[comando.length-1] ^= comando[i];
						}
					}

					// Before writing, the worker waits in 10 ms steps while checkCodeBack is 2.
					// The loop has no time limit, but it blocks only this worker thread and never
					// the UI.
					while(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2)
					{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
						USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
					accessoryManager.write(comando);

				}
			};
			Thread t = new Thread(comando);
			t.start();

			// The timeout starts on the calling thread right after the worker is launched, so it
			// runs regardless of when the wait loop lets the write go out.
			timersendcomm = new TimerComandi(30000, 30000);
			timersendcomm.start();
			timersendcomm.commandRun = true;

			// Set last so the coming 0x15 replies are read as the code-check result; when the send
			// is skipped, the flag keeps its previous value.
			attesaSetArming = true;
		}
	}

	/**
	 * CountDownTimer used only as a 30-second reply timeout. commandRun is the busy flag that
	 * every sender checks, and the class is inner so onFinish can reset this activity's display
	 * and entry.
	 */
	public class TimerComandi extends CountDownTimer
	{
		public boolean commandRun = false;

		public TimerComandi(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		/**
		 * After 30 s without a reply, it shows the busy message, unlocks the keys, clears the
		 * entry and drops the busy flag. It does not clear attesaSetArming or attesa15, so a late
		 * reply can still be interpreted.
		 */
		@Override
		public void onFinish() {

			display.setText(InserimentoCodiceInsDisActivity.this.getString(R.string.netErrorBusy));
			attesaGenerale = false;
			buffer = "";
			asterisco = "";
			commandRun = false;
		}
	}

	/**
	 * Static, so it is shared across instances of this activity; onPause cancels it and sets it to
	 * null so the next screen can send right away.
	 */
	public static TimerComandi timersendcomm;

	/**
	 * Sends the confirmed new PIN. The callers pass CodiceInserito's number as ncc and
	 * CodiceInseritoTemp's as nc. Unlike InviaComandoMacro, it leaves attesaSetArming alone, so
	 * the reply is handled by the 145 case.
	 */
	void InviaComandoCambioCodice(final int cifreCodice, final String codiceCentrale, final int ncc, final int nc)
	{
		if (timersendcomm == null || timersendcomm.commandRun == false)
		{
			Runnable comando;

			comando = new Runnable()
			{
				public void run()
				{
					byte[] codiceCentraleByte = codiceCentrale.getBytes();
					byte[] comando;
					if(cifreCodice==4)
					{
						// Four-digit layout: length 11, 0x91, ncc, digit count, four digits, nc,
						// zero byte, checksum. For ncc 33, nc 5 and "1234" the bytes are 0B 91 21
						// 04 31 32 33 34 05 00, with checksum 0xB5.
						comando = new byte[11];
						comando[0] =(byte) comando.length;
						comando[1] =(byte) 0x91;
						comando[2] =(byte) ncc;
						comando[3] =(byte) cifreCodice;
						comando[4] = codiceCentraleByte[0];
						comando[5] = codiceCentraleByte[1];
						comando[6] = codiceCentraleByte[2];
						comando[7] = codiceCentraleByte[3];
						comando[8] = (byte) nc;
						comando[comando.length-2] = 0;
						comando[comando.length-1] = 0;

						for(int i=1; i<comando.length-1; i++)
						{
							comando[comando.length-1] ^= comando[i];
						}
					}
					else
					{
						comando = new byte[13];
						comando[0] =(byte) comando.length;
						comando[1] =(byte) 0x91;
						comando[2] =(byte) ncc;
						comando[3] =(byte) cifreCodice;
						comando[4] = codiceCentraleByte[0];
						comando[5] = codiceCentraleByte[1];
						comando[6] = codiceCentraleByte[2];
						comando[7] = codiceCentraleByte[3];
						comando[8] = codiceCentraleByte[4];
						comando[9] = codiceCentraleByte[5];
						comando[10] = (byte) nc;
						comando[comando.length-2] = 0;
						comando[comando.length-1] = 0;

						for(int i=1; i<comando.length-1; i++)
						{
							comando[comando.length-1] ^= comando[i];
						}
					}

					// Same unbounded 10 ms wait on checkCodeBack 2 as in InviaComandoMacro.
					while(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack==2)
					{
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
						USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
					accessoryManager.write(comando);

				}
			};
			Thread t = new Thread(comando);
			t.start();

			timersendcomm = new TimerComandi(30000, 30000);
			timersendcomm.start();
			timersendcomm.commandRun = true;
		}
	}

	/**
	 * Stores the code for the active plant as Base64 of its UTF-8 bytes under "startCode" plus
	 * active_imp. For plant 2 and "1234" it stores "MTIzNA==" with a trailing newline, because
	 * Base64.DEFAULT wraps lines, under "startCode2"; commit writes synchronously on the calling
	 * thread.
	 */
	public void savePreferencesData(String buffer)
	{
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(
				InserimentoCodiceInsDisActivity.this).edit();


		try {
			byte[] data = buffer.getBytes("UTF-8");
			String base64 = Base64.encodeToString(data, Base64.DEFAULT);
			preferences.putString("startCode"+USBCombiManager.active_imp,base64);
			preferences.commit();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}


	/**
	 * Reads and decodes the active plant's stored code. A missing entry gives an empty string, and
	 * a value that Base64 cannot decode is returned exactly as stored, because the exception is
	 * only logged.
	 */
	public static String getCod(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String ret= pref.getString("startCode"+USBCombiManager.active_imp, "");

		try {
			byte[] data = Base64.decode(ret, Base64.DEFAULT);
			ret = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ret;
	}

	/**
	 * Same as getCod, but for an explicit plant index instead of active_imp.
	 */
	public static String getCodID(Context context, int id)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String ret= pref.getString("startCode"+id, "");

		try {
			byte[] data = Base64.decode(ret, Base64.DEFAULT);
			ret = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ret;
	}


	/**
	 * Same decoding for the plant that logged in most recently, lastStartCodeImp; onResume
	 * compares the result with codice before taking the 15-minute shortcut.
	 */
	public String getCodLastInsert()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String ret= pref.getString("startCode"+USBCombiManager.lastStartCodeImp, "");

		try {
			byte[] data = Base64.decode(ret, Base64.DEFAULT);
			ret = new String(data, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ret;
	}

	/**
	 * Success toast text, assigned when an arm or disarm command is sent and shown once the 0x15
	 * outcome arrives.
	 */
	String insDis;

	/**
	 * Decodes the stored code first, then reads the title, mode, inCall, description and
	 * bloccoTast from the intent and wires the eleven keypad buttons; the handler is attached
	 * later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		codice = getCod(this);
		setContentView(R.layout.activity_inserimento_codice_ins_dis);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			((LinearLayout)findViewById(R.id.InserimentoCodice_display_insdis_linear)).setOrientation(LinearLayout.VERTICAL);
		} else {
			((LinearLayout)findViewById(R.id.InserimentoCodice_display_insdis_linear)).setOrientation(LinearLayout.HORIZONTAL);
		}


		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
		progressDialog.setTitle(this.getString(R.string.update));

		// Created empty here; onResume's background check configures and shows it, and the 0x07
		// case dismisses it.
		progressDialog2 = new ProgressDialog(this);

		title = (TextView) findViewById(R.id.TextView_titolo_inserimento_codice_ins_dis);
		descrizione = (TextView) findViewById(R.id.TextView_descrizione_ins_dis);

		Intent intent = getIntent();
		titolo = intent.getStringExtra("titolo");
		tipo = intent.getStringExtra("tipo");
		inCall = intent.getBooleanExtra("inCall",false);
		descr = intent.getStringExtra("descrizione");
		bloccoTast = intent.getBooleanExtra("bloccoTast",false);

		// For login, the description is hidden only when it is null or equals codeChangeLogin
		// while no code is stored; in every other mode it is always shown.
		if (tipo.equals("login")) {
			if ((descr != null && !descr.equals(getString(R.string.codeChangeLogin))) || !codice.isEmpty()) {
				descrizione.setText(descr);
			}
		} else {
			descrizione.setText(descr);
		}

		title.setText(titolo);

		// Each key has its own listener field, and the ten digit listeners differ only in the
		// digit they append.
		Button uno, due, tre, quattro, cinque, sei, sette, otto, nove, zero, clr;
		uno = (Button) findViewById(R.id.InserimentoCodice_uno_ins_dis);
		uno.setOnClickListener(uno2);
		due = (Button) findViewById(R.id.InserimentoCodice_due_ins_dis);
		due.setOnClickListener(due2);
		tre = (Button) findViewById(R.id.InserimentoCodice_tre_ins_dis);
		tre.setOnClickListener(tre2);
		quattro = (Button) findViewById(R.id.InserimentoCodice_quattro_ins_dis);
		quattro.setOnClickListener(quattro2);
		cinque = (Button) findViewById(R.id.InserimentoCodice_cinque_ins_dis);
		cinque.setOnClickListener(cinque2);
		sei = (Button) findViewById(R.id.InserimentoCodice_sei_ins_dis);
		sei.setOnClickListener(sei2);
		sette = (Button) findViewById(R.id.InserimentoCodice_sette_ins_dis);
		sette.setOnClickListener(sette2);
		otto = (Button) findViewById(R.id.InserimentoCodice_otto_ins_dis);
		otto.setOnClickListener(otto2);
		nove = (Button) findViewById(R.id.InserimentoCodice_nove_ins_dis);
		nove.setOnClickListener(nove2);
		zero = (Button) findViewById(R.id.InserimentoCodice_zero_ins_dis);
		zero.setOnClickListener(zero2);
		clr = (Button) findViewById(R.id.InserimentoCodice_clr_ins_dis);
		clr.setOnClickListener(clr2);


		uno.setText("1");
		due.setText("2");
		tre.setText("3");
		quattro.setText("4");
		cinque.setText("5");
		sei.setText("6");
		sette.setText("7");
		otto.setText("8");
		nove.setText("9");
		zero.setText("0");
		clr.setText("CLR");

		display = (TextView) findViewById(R.id.InserimentoCodice_display_ins_dis);

		// A single typeface loaded from assets is shared by all eleven keys.
		Typeface face=Typeface.createFromAsset(getAssets(), "fonts/nevis.ttf");
		uno.setTypeface(face);
		due.setTypeface(face);
		tre.setTypeface(face);
		quattro.setTypeface(face);
		cinque.setTypeface(face);
		sei.setTypeface(face);
		sette.setTypeface(face);
		otto.setTypeface(face);
		nove.setTypeface(face);
		zero.setTypeface(face);
		clr.setTypeface(face);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no plant selected, the user goes to plant selection with changeImp false, and the
		// method returns before USBCombiManager is queried with index -1.
		if(USBCombiManager.active_imp==-1)
		{
			selezionaImpiantoActivity.changeImp=false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			return;
		}

		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();


		if(tipo.equals("login"))
		{
			// isLogin stays true only while a login keypad is in front; onPause sets it back to
			// false.
			USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.isLogin = true;
			// a login within the last 15 minutes with the same stored code is still valid
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack!=3 && (USBCombiManager.getInstance(USBCombiManager.lastStartCodeImp)!=null && System.currentTimeMillis()-USBCombiManager.getInstance(USBCombiManager.lastStartCodeImp).mImpostazioni.lastLogin<=(1000*60*15) && codice.equals(getCodLastInsert())))
			{
				// Refreshing lastLogin when the shortcut is taken restarts the 15-minute window: a
				// login at minute 0 reused at minute 10 stays valid until minute 25.
				USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
				USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
				return;
			}

			// The plant switcher shows the plant's labelc, or labelImpianto followed by the index
			// when labelc is empty.
			findViewById(R.id.linear_change_imp).setVisibility(View.VISIBLE);
			if(USBCombiManager.getInstance(USBCombiManager.active_imp)!=null && !USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.labelc.isEmpty())
			{
				((TextView)findViewById(R.id.label_imp)).setText(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.labelc);
			}
			else
			{
				((TextView)findViewById(R.id.label_imp)).setText(getString(R.string.labelImpianto)+" "+String.valueOf(USBCombiManager.active_imp));
			}
			((TextView)findViewById(R.id.label_imp)).setSelected(true);


			LinearLayout btn_impChange = (LinearLayout) findViewById(R.id.btn_imp_change);
			btn_impChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens plant selection with changeImp true, unlike the false set when no
					// plant is active, and closes this keypad.
					selezionaImpiantoActivity.changeImp = true;
					startActivity(new Intent(v.getContext(), selezionaImpiantoActivity.class));
					finish();
				}
			});
			btn_impChange.setVisibility(View.VISIBLE);

			// Background check: if the link, the panel connection or a positive CifreCodice is
			// missing, a non-cancelable wait dialog is posted, the thread polls every 100 ms for
			// up to 6 s until CifreCodice turns positive, and the dialog is closed whether or not
			// it did.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

					if(!USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() || !((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent || cifreCodice<=0)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {


								if(progressDialog2!=null && progressDialog2.isShowing()) progressDialog2.dismiss();
								progressDialog2.setTitle(getString(R.string.PleaseWait2).toUpperCase());
								progressDialog2.setCancelable(false);
								progressDialog2.setMessage(getString(R.string.connWait));
								progressDialog2.show();
							}
						});


						// Example: if the digit count arrives after 2.3 s, the loop ends at the
						// next poll, around 2.4 s. If it never arrives, the loop ends after 6 s
						// and the keys keep using the offline comparison with codice.
						long timerConn = System.currentTimeMillis();

						int cod = 0;
						while(System.currentTimeMillis()-timerConn<6000 && cod<=0){

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent)
								cod = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if(progressDialog2!=null && progressDialog2.isShowing()) progressDialog2.dismiss();
							}
						});
					}
				}
			};
			new Thread(r).start();
		}


		// The handler is attached last, so the plant-selection and shortcut exits above never
		// register it.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
		sonoInCoercizione = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.Autocoercizione;
	}

	@Override
	public void onPause() {
		super.onPause();

		if(USBCombiManager.active_imp!=-1 && tipo.equals("login"))
		{
			USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.isLogin = false;
		}

		// Cancelling the static timer and setting it to null drops any outstanding command, so the
		// next keypad screen can send immediately.
		if(timersendcomm!=null) {
			timersendcomm.cancel();
			timersendcomm = null;
		}

		if(USBCombiManager.active_imp!=-1)
		{
			// detach stops packet delivery while this screen is not in front.
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
		}
	}


	/**
	 * Forced-arming confirmation: it resends the arming packet with the NuovoStatoAree computed
	 * earlier, but with byte 6 set to 1, and waits for a new 0x15 outcome through attesa15. If a
	 * command is still outstanding, nothing is sent and the dialog stays open.
	 */
	View.OnClickListener okInsForz = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(!accessoryManager.isConnected()) return;
			if(!((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) return;


			// The dialog is dismissed only inside this branch, so pressing OK while busy has no
			// visible effect.
			if (timersendcomm == null || timersendcomm.commandRun == false) {

				USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.MancatoInserimento = false;

				Runnable comando = new Runnable() {
					@Override
					public void run() {

						byte[] comando = new byte[14];
						comando[0] = (byte) comando.length;
						comando[1] = (byte) 46;
						comando[2] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice;
						comando[3] = 0;
						comando[4] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.InserimentoForzato();
						comando[5] = 0;
						comando[6] = 1;
						comando[7] = 0;
						comando[8] = 0;

						for (int i = 0; i < NuovoStatoAree.length; i++) {
							comando[9 + i] = NuovoStatoAree[i];
						}

						comando[comando.length - 1] = 0;

						for (int j = 1; j < comando.length - 1; j++) {
							comando[comando.length - 1] ^= comando[j];

						}

						if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
							USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
						accessoryManager.write(comando);

					}

				};
				Thread t = new Thread(comando);
				t.start();

				timersendcomm = new TimerComandi(30000, 30000);
				timersendcomm.start();
				timersendcomm.commandRun = true;

				attesa15 = true;

				insForzDialog.dismiss();

			}


		}
	};

	/**
	 * Dismissing before navigating keeps the dialog from outliving the finished activity; no
	 * arming packet is sent on this path.
	 */
	View.OnClickListener annullaInsForz = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			insForzDialog.dismiss();
			Intent intent = new Intent(v.getContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Acknowledges a failed or broken operation and returns to MainActivity, finishing the keypad.
	 */
	View.OnClickListener okMancatoIns = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mancInsDialog.dismiss();
			Intent intent = new Intent(v.getContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Digit 1 key. Online, meaning link and panel are up and CifreCodice is positive, the digit is
	 * appended up to CifreCodice. Offline, only login accepts digits, up to the stored code's
	 * length, and checks them locally.
	 */
	View.OnClickListener uno2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Digits are ignored while a reply is awaited; CLR is the only key that clears this
			// lock.
			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				// Presses after the code is full do nothing until something clears the buffer.
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "1";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					// Reaching full length triggers the mode's action. Login, arming, disarming,
					// camera and door editing and editpin stage 0 send the code for checking,
					// while editpin stages 1 and 2 collect and confirm the new PIN locally.
					if (buffer.length() == cifreCodice) {

						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						// The else-if matters: once this branch sets countcoderepeat to 2, the
						// same press must not also run the confirmation.
						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							// Matching entries send the change, with the logged-in and the edited
							// code numbers, and the 145 reply finishes the flow. A mismatch clears
							// the entry but stays in stage 2, so the user retries the repeat.
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}
						}
					}
				}
			}
			else
			{
				// Offline fallback, for login only, against the stored codice. When no code is
				// stored its length is 0, so no digit is accepted.
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "1";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						// An offline match sets checkCodeBack to 1 and stamps lastLogin just like
						// an online login, so the 15-minute shortcut applies afterwards as well.
						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 2 key, with the same flow as uno2. With CifreCodice 4, the presses 1, 2, 3, 2 display
	 * "*", "**", "***", then the wait text, and send "1232" for checking.
	 */
	View.OnClickListener due2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "2";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					// The display first shows four asterisks and then the wait text within the
					// same click, so only the wait text is visible.
					if (buffer.length() == cifreCodice) {

						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}
						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "2";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 3 key, with the same logic as uno2; any change to the entry rules has to be repeated
	 * in all ten digit listeners.
	 */
	View.OnClickListener tre2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "3";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice) {

						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						// These mode tests are separate ifs, but tipo holds a single value and the
						// editpin stages exclude each other, so a press triggers at most one send.
						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}
						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "3";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 4 key, with the same flow as uno2.
	 */
	View.OnClickListener quattro2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "4";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice) {

						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							// Stage 2 example: newpin "5678" followed by "5678" sends the change,
							// while "5679" shows codeErrTast and waits for another repeat.
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "4";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 5 key, with the same flow as uno2.
	 */
	View.OnClickListener cinque2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			// The online test runs again on every press, so if the link drops mid-entry the later
			// digits take the offline path while the digits already typed stay in buffer.
			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{

				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "5";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice) {

						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "5";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 6 key, with the same flow as uno2.
	 */
	View.OnClickListener sei2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "6";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					// With a six-digit panel code this fires on the sixth press, and
					// InviaComandoMacro then builds the 11-byte packet.
					if (buffer.length() == cifreCodice)
					{
						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "6";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 7 key, with the same flow as uno2.
	 */
	View.OnClickListener sette2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "7";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice)
					{
						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				// Offline example: with stored code "2580", typing 2, 5, 8, 0 matches on the
				// fourth press, while 2, 5, 8, 1 shows the error and clears the entry.
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "7";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};


	/**
	 * Digit 8 key, with the same flow as uno2.
	 */
	View.OnClickListener otto2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "8";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice)
					{
						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "8";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};


	/**
	 * Digit 9 key, with the same flow as uno2.
	 */
	View.OnClickListener nove2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					buffer = buffer + "9";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice)
					{
						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "9";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * Digit 0 key, with the same flow as uno2; getBytes later sends the appended '0' as 0x30.
	 */
	View.OnClickListener zero2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (attesaGenerale == true) return;

			int cifreCodice = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice;

			if(USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager().isConnected() && ((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent && cifreCodice>0)
			{
				if (buffer.length() < cifreCodice)
				{
					// A leading zero is kept because buffer is a string, so "0123" travels as four
					// digit bytes.
					buffer = buffer + "0";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == cifreCodice)
					{
						display.setText(getString(R.string.PleaseWait2).toUpperCase());

						if(tipo.equals("login"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("inserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("disinserimenti"))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editcam") || tipo.equals("editdoor") || (tipo.equals("editpin")&& countcoderepeat==0))
						{
							InviaComandoMacro(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer);
						}

						if(tipo.equals("editpin")&& countcoderepeat==1)
						{
							newpin = buffer;
							countcoderepeat = 2;
							display.setText("");
							descrizione.setText(getString(R.string.ripnewcode));
							buffer = "";
							asterisco = "";
						}
						else if(tipo.equals("editpin")&& countcoderepeat==2)
						{
							if(newpin.equals(buffer))
							{
								InviaComandoCambioCodice(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CifreCodice, buffer, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInseritoTemp.NumeroCodice);
							}
							else
							{
								display.setText(getString(R.string.codeErrTast));
								buffer = "";
								asterisco = "";
							}

						}
					}
				}
			}
			else
			{
				if(tipo.equals("login") && buffer.length()<codice.length())
				{
					buffer = buffer + "0";
					asterisco = asterisco + "*";
					display.setText(asterisco);
					if (buffer.length() == codice.length()) {

						if(codice.equals(buffer))
						{
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack=1;
							USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin = System.currentTimeMillis();
							USBCombiManager.lastStartCodeImp = USBCombiManager.active_imp;

							Intent intent = new Intent(InserimentoCodiceInsDisActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							display.setText(getString(R.string.codeErrTast));
							buffer = "";
							asterisco = "";
						}

					}
				}
			}
		}
	};

	/**
	 * CLR clears the entry and also clears attesaGenerale, which unlocks the keys even while a
	 * reply is pending. It does not cancel the timer or reset attesaSetArming, attesa15 or
	 * countcoderepeat.
	 */
	View.OnClickListener clr2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			attesaGenerale = false;
			buffer = "";
			asterisco = "";
			display.setText(asterisco);
		}
	};
}
