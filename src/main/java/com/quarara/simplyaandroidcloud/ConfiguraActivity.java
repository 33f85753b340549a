/*
 * Shows the settings grid for the device selected by active_imp and carries out each option:
 * setting its date and time, editing the dialog_prog_notifiche settings, toggling remote
 * technician access, adding or removing a stored entry, and opening other screens. onCreate builds
 * the grid, and onResume attaches a Handler to the active USBCombiManager instance, which delivers
 * decoded packets from the central. Options that talk to the central write a framed byte command
 * on a worker thread. They then start the shared TimerComandi, set a pending flag and show
 * progressDialog. The handler clears that state when a reply arrives, and the timer clears it
 * after 30 seconds; onPause detaches the handler and drops any pending timer.
 */
package com.quarara.simplyaandroidcloud;

import static quarara.app.combipad.USBCombiManager.active_imp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.item.ItemConfigura;
import com.quarara.simplyaandroidcloud.util.MyDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.RimaniAttivo;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

public class ConfiguraActivity extends Activity {

    /**
     * Static, so every instance of this screen shares it. Its commandRun flag is the guard each
     * send path checks before writing a second command. onPause cancels it and sets it to null, so
     * code that reads it must allow for null.
     */
    public static TimerComandi timersendcomm;
    /**
     * Date of the central as last read from datiImpianto. mYear counts from 2000 and mMonth is
     * 1-based, which is why the date picker opens on mYear + 2000 and mMonth - 1. The values are
     * refreshed in onResume and on each 0x15 or 0x0e packet.
     */
    int mYear;
    int mMonth;
    int mDay;
    /**
     * Day of week as stored by the central. invioOra sends it back unchanged, while invioData
     * computes a fresh one with Monday as 1 and Sunday as 7.
     */
    int mDayWeek;
    /**
     * True while no chime alert is open. It turns false when the alert opens, so repeated status
     * packets do not stack alerts, and turns true again when the central reports no chime.
     */
    boolean chimeBool = true;
    /**
     * Pending-command flags, one per kind of write. Each is set when its command is sent and
     * cleared by a reply in the handler, by TimerComandi.onFinish or by onResume. The handler uses
     * them to pick which toast a reply produces.
     */
    boolean impData, impOra, impAccRem, attesaProg = false;
    private static final int ATTESA_FINESTRA_DIALOG = 1;
    /**
     * Time of the central as last read. invioData resends these with the new date so the clock
     * keeps its time, and the time picker opens on cHour and cMinit.
     */
    int cHour;
    int cMinit;
    int cSecond;
    /**
     * Shared slot for the latest alert built in this class. Each alert is stored here before
     * show(), and its button listener dismisses whatever dialog114 holds at click time.
     */
    AlertDialog dialog114 = null;
    /**
     * Plain wait dialog shown while a command awaits its reply. It is closed by the handler
     * (acknowledgement, busy or 0x50 packet) or by the timer.
     */
    ProgressDialog progressDialog;
    /**
     * Custom dialog with a progress bar and current/total counters. It is used for 0x07 progress
     * packets and handed to ActivityEx for 0x50 packets.
     */
    Dialog progressDialog2;
    /**
     * Horizontal progress dialog for the 0x1A packet stream. Its style and message are set the
     * first time it is about to be shown.
     */
    ProgressDialog progressDialog3;
    Dialog chimeDialog;
    ProgressDialog mProgressDialog;
    private DatiManager accessoryManager;
    AudioManager am;
    int volume, maxVol;
    /**
     * Built during field initialisation, so it uses the main thread's looper and can touch dialogs
     * directly. Only messages with what == 0 carrying a USBAccessoryManagerMessage are handled.
     * READ packets are dispatched on the first byte of commandPacket, masked with 0xff so that
     * codes above 0x7F, such as 0xF5, compare as positive ints.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int mArg1;
            mArg1 = msg.arg1;
            if (msg.what != 0) {
                return;
            }
            switch (((USBAccessoryManagerMessage) msg.obj).type) {
                case READ:
                    // Packets are dropped once the link reports disconnected, even if they were
                    // queued earlier.
                    if (accessoryManager.isConnected()) {
                        byte[] command = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
                        switch (command[0] & 0xff) {
                            case 0x07:
                                // A byte 1 above zero means progress is still being reported: byte
                                // 2 is the current packet and byte 3 the total. Example: bytes 07
                                // 01 03 0A set the bar to 3 of 10 and show "3" and "/10". A zero
                                // in byte 1 ends the wait.
                                if ((command[1] & 0xff) > 0) {
                                    int tipoVisuProg = (command[1] & 0xff);
                                    int currPack = (command[2] & 0xff);
                                    int totPack = (command[3] & 0xff);


                                    progressDialog2.setTitle(getString(R.string.update));
                                    ProgressBar bar = progressDialog2.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    bar.setMax(totPack);
                                    bar.setProgress(currPack);

                                    // ActivityEx receives the progress kind from byte 1 and may
                                    // change the dialog; the counters are written after that call
                                    // so they reflect this packet.
                                    ActivityEx.DialogAttesaDatiCentr(ConfiguraActivity.this, progressDialog2, tipoVisuProg);
                                    TextView titleTextView;
                                    titleTextView = progressDialog2.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                    titleTextView.setText(Integer.toString(currPack));
                                    TextView titleTextView2;
                                    String val;
                                    val = "/" + Integer.toString(totPack);
                                    titleTextView2 = progressDialog2.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                    titleTextView2.setText(val);
                                    progressDialog2.show();
                                } else {
                                    // The finished transfer closes the dialog and returns to
                                    // MainActivity, finishing this screen.
                                    progressDialog2.dismiss();
                                    Context mContext = getApplicationContext();
                                    Intent mainScreenActivity = new Intent(mContext, MainActivity.class);
                                    startActivity(mainScreenActivity);
                                    finish();
                                }
                                break;
                            case 0x08:
                                break;
                            case 0x09:
                                break;
                            case 0x15:
                                // Sub-code 0x17 with byte 2 equal to 1 or 2 cancels the timeout
                                // and frees the send guard. Any other nonzero byte 2 leaves the
                                // timer running.
                                if ((command[1] & 0xff) == 0x17 && command[2] != 0) {
                                    if (command[2] == 1 || command[2] == 2) {
                                        if ((timersendcomm != null)) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    }
                                }
                                // A zero in byte 1 is treated as the acknowledgement of the
                                // pending write. Each set flag among impAccRem, impData and impOra
                                // gets its wait dialog closed, its confirmation toast shown and
                                // the timer cancelled.
                                if (command[1] == 0) {
                                    if (impAccRem) {
                                        progressDialog.dismiss();
                                        String messageAccesso = "";
                                        // A prgTeckTime above zero gives the "disable" text,
                                        // otherwise "enable". This is the same test case 88 used
                                        // to choose the confirmation text and the value it sent.
                                        if (USBCombiManager.getInstance(active_imp).mImpostazioni.prgTeckTime > 0) {
                                            messageAccesso = getString(R.string.PrgTeckRem) + " " + getString(R.string.disable);
                                        } else {
                                            messageAccesso = getString(R.string.PrgTeckRem) + " " + getString(R.string.enable);
                                        }

                                        Toast mess2 = Toast.makeText(ConfiguraActivity.this, messageAccesso, Toast.LENGTH_LONG);
                                        mess2.setGravity(Gravity.CENTER, 0, 0);
                                        mess2.show();

                                        if ((timersendcomm != null)) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                        impAccRem = false;
                                    }
                                    if (impData) {
                                        progressDialog.dismiss();
                                        Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.dataSet), Toast.LENGTH_LONG);
                                        mess.setGravity(Gravity.CENTER, 0, 0);
                                        mess.show();
                                        impData = false;
                                        if ((timersendcomm != null)) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    }
                                    if (impOra) {
                                        progressDialog.dismiss();
                                        Toast mess2 = Toast.makeText(ConfiguraActivity.this, getString(R.string.oraSet), Toast.LENGTH_LONG);
                                        mess2.setGravity(Gravity.CENTER, 0, 0);
                                        mess2.show();

                                        impOra = false;
                                        if ((timersendcomm != null)) {
                                            timersendcomm.cancel();
                                            timersendcomm.commandRun = false;
                                        }
                                    }
                                }
                                // falls through: the status packet also refreshes chime and clock
                            case 0x0e:
                                // AvvisoChime above zero means a chime is active. ZonaChime is a
                                // 1-based zone index, with zero meaning none. Example: ZonaChime 3
                                // reads datiZone[2].ZoneSW and LabelZone[2]; if that label is
                                // empty, the text becomes the lblZona string followed by the
                                // ZoneSW number.
                                if (USBCombiManager.getInstance(active_imp).datiImpianto.AvvisoChime > 0) {
                                    int chime = USBCombiManager.getInstance(active_imp).datiImpianto.ZonaChime;
                                    DatiZone[] datiZ = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
                                    int numeroZona = chime > 0 ? datiZ[chime - 1].ZoneSW : 0;
                                    String LabelZone = "";
                                    if (chime > 0) {
                                        if (USBCombiManager.getInstance(active_imp).datiprog.LabelZone[chime - 1].length() > 0)
                                            LabelZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[chime - 1].trim();
                                    }
                                    if (LabelZone.length() == 0)
                                        LabelZone = getString(R.string.lblZona) + " " + Integer.toString(numeroZona);
                                    // Only the first packet of a chime episode opens the alert;
                                    // later ones only refresh the cached clock below.
                                    if (chimeBool) {
                                        chimeBool = false;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
                                        builder.setTitle(getString(R.string.ChimeF));
                                        builder.setMessage(getString(R.string.Allarme) + " " + LabelZone + "!");
                                        builder.setCancelable(true);
                                        chimeDialog = builder.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    // When the central clears the chime, the alert opened earlier
                                    // is dismissed and a later chime may open a new one.
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }

                                // The cached clock is refreshed on every 0x15 and 0x0e packet, so
                                // the pickers, invioData and invioOra work from the latest values.
                                mYear = USBCombiManager.getInstance(active_imp).datiImpianto.Anno;
                                mMonth = USBCombiManager.getInstance(active_imp).datiImpianto.Mese;
                                mDay = USBCombiManager.getInstance(active_imp).datiImpianto.GiornoMese;
                                mDayWeek = USBCombiManager.getInstance(active_imp).datiImpianto.GiornoSett;
                                cHour = USBCombiManager.getInstance(active_imp).datiImpianto.Ora;
                                cMinit = USBCombiManager.getInstance(active_imp).datiImpianto.Minuti;
                                cSecond = USBCombiManager.getInstance(active_imp).datiImpianto.Secondi;
                                break;
                            // The flags are checked in a fixed order, and the break after each
                            // means one busy packet clears only the first set flag: impAccRem,
                            // then impData, then impOra, then attesaProg. Each path cancels
                            // timersendcomm directly.
                            case 0xF5:
                                // central busy: abort the pending command
                                if (impAccRem) {
                                    progressDialog.dismiss();
                                    Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                    mess.setGravity(Gravity.CENTER, 0, 0);
                                    mess.show();
                                    impAccRem = false;
                                    timersendcomm.cancel();
                                    timersendcomm.commandRun = false;
                                    break;
                                }
                                if (impData) {
                                    progressDialog.dismiss();
                                    Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                    mess.setGravity(Gravity.CENTER, 0, 0);
                                    mess.show();

                                    impData = false;
                                    timersendcomm.cancel();
                                    timersendcomm.commandRun = false;
                                    break;
                                }
                                if (impOra) {
                                    progressDialog.dismiss();
                                    Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                    mess.setGravity(Gravity.CENTER, 0, 0);
                                    mess.show();

                                    impOra = false;
                                    timersendcomm.cancel();
                                    timersendcomm.commandRun = false;
                                    break;
                                }
                                if (attesaProg) {
                                    progressDialog.dismiss();
                                    Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
                                    mess.setGravity(Gravity.CENTER, 0, 0);
                                    mess.show();

                                    attesaProg = false;
                                    timersendcomm.cancel();
                                    timersendcomm.commandRun = false;
                                }
                                break;
                            // The plain wait dialog is closed if showing, then ActivityEx reads
                            // the packet and drives progressDialog2.
                            case 0x50:
                                if (progressDialog != null)
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                ActivityEx.DialogAttesaReadDatiCentr(ConfiguraActivity.this, command, progressDialog2);
                                break;
                            // The packet body is decoded elsewhere into datiProgOrario; this case
                            // only reads its counters. currPacchetto 0 marks the end of the
                            // download, which opens ProgrammaOrarioActivity and finishes this
                            // screen.
                            case 0x1A:
                                int currPacchetto1 = 0;
                                int totPacchetti1 = 0;
                                totPacchetti1 = USBCombiManager.getInstance(active_imp).datiImpianto.datiProgOrario.totPacchetti;
                                currPacchetto1 = USBCombiManager.getInstance(active_imp).datiImpianto.datiProgOrario.currPacchetto;

                                if (currPacchetto1 == 0) {
                                    progressDialog3.dismiss();
                                    progressDialog3.setProgress(0);
                                    startActivity(new Intent(ConfiguraActivity.this, ProgrammaOrarioActivity.class));
                                    finish();
                                } else {
                                    // Style, message and cancelability are set only while the
                                    // dialog is hidden. progressDialog2 is closed first so that
                                    // two waits are not shown together.
                                    if (!progressDialog3.isShowing()) {
                                        if (progressDialog2 != null) {
                                            if (progressDialog2.isShowing()) {
                                                progressDialog2.dismiss();
                                            }
                                        }
                                        progressDialog3.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog3.setMessage(getString(R.string.waitDownDat));
                                        progressDialog3.setCancelable(true);
                                    }
                                    // Example: currPacchetto 4 and totPacchetti 12 show as 4 of
                                    // 12. The dialog is shown on the first such packet and only
                                    // updated afterwards.
                                    progressDialog3.setProgress(currPacchetto1);
                                    progressDialog3.setMax(totPacchetti1);
                                    if (!progressDialog3.isShowing()) {
                                        progressDialog3.show();
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // The central reported a code change. The user is sent to the login code screen
                // with the codeChangeLogin text, and this screen closes.
                case code_change:
                    Intent intentRich = new Intent(ConfiguraActivity.this, InserimentoCodiceInsDisActivity.class);
                    intentRich.putExtra("titolo", getString(R.string.insCode));
                    intentRich.putExtra("descrizione", getString(R.string.codeChangeLogin));
                    intentRich.putExtra("tipo", "login");
                    startActivity(intentRich);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Reads the option id from the map built in onCreate and switches on it. Most options that
     * need the central return silently when the accessory link is down or
     * NetworkManager.connectedCent is false. The cast requires accessoryManager() to return a
     * NetworkManager.
     */
    AdapterView.OnItemClickListener listaConfOpz = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            final HashMap<String, Object> opzione = (HashMap<String, Object>) parent.getItemAtPosition(position);
            final int codiceOperazione;
            // The id is the third ItemConfigura argument from onCreate, not the grid position, so
            // hiding options in onCreate does not shift these cases.
            codiceOperazione = (Integer) opzione.get("id");
            final String titoloOperazione;
            titoloOperazione = (String) opzione.get("text");

            switch (codiceOperazione) {
                case 1:
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            // A checkCodeBack of 1 or 2 blocks the option with a toast. The break
                            // leaves the switch without opening the picker.
                            if (USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 2 || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 1) {

                                Toast mess = Toast.makeText(view.getContext(), view.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                                mess.setGravity(Gravity.CENTER, 0, 0);
                                mess.show();
                                break;
                            }
                            // Only the entered code numbered Max_Codici + 1 may set the date; any
                            // other code gets the userNotEnabledOp alert. The same rule gates
                            // setting the time and case 5.
                            if (USBCombiManager.getInstance(active_imp).datiImpianto.CodiceInserito.NumeroCodice == USBCombiManager.getInstance(active_imp).datiprog.Max_Codici + 1) {
                                // The picker takes a full year and a 0-based month, while the
                                // cache holds years from 2000 and 1-based months. Example: Anno
                                // 24, Mese 3, GiornoMese 15 opens on 15 March 2024.
                                DatePickerDialog dialog = new DatePickerDialog(ConfiguraActivity.this,
                                        mDateSetListener,
                                        mYear + 2000, mMonth - 1, mDay
                                );
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("");
                                builder.setMessage(getString(R.string.userNotEnabledOp));
                                builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog114.dismiss();
                                    }
                                });
                                dialog114 = builder.create();
                                dialog114.show();
                                dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                        } else {
                            return;
                        }


                    } else {
                        return;
                    }
                    break;
                case 2:
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            if (USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 2 || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 1) {

                                Toast mess = Toast.makeText(view.getContext(), view.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                                mess.setGravity(Gravity.CENTER, 0, 0);
                                mess.show();
                                break;
                            }

                            if (USBCombiManager.getInstance(active_imp).datiImpianto.CodiceInserito.NumeroCodice == USBCombiManager.getInstance(active_imp).datiprog.Max_Codici + 1) {
                                // A 24-hour picker opened on the cached hour and minute.
                                // setCancelable(false) blocks back and outside taps, not the
                                // dialog's own buttons.
                                TimePickerDialog TimeDia = new TimePickerDialog(ConfiguraActivity.this, timeListener, cHour, cMinit, true);
                                TimeDia.setCancelable(false);
                                TimeDia.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("");
                                builder.setMessage(getString(R.string.userNotEnabledOp));
                                builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog114.dismiss();
                                    }
                                });
                                dialog114 = builder.create();
                                dialog114.show();
                                dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                        } else {
                            return;
                        }


                    } else {
                        return;
                    }
                    break;
                case 3:
                    // An isPremium of 0 or 3 opens freeCloudActivity instead of the option. Cases
                    // 5, 9, 11, 100, 111 and 112 use the same gate.
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }
                    // The settings are edited in a local dialog; nothing is stored until the save
                    // button is pressed.
                    final Dialog dialogProgrammaNotifiche = new Dialog(ConfiguraActivity.this);
                    dialogProgrammaNotifiche.setContentView(R.layout.dialog_prog_notifiche);
                    dialogProgrammaNotifiche.setTitle(getResources().getStringArray(R.array.menuConf)[2]);
                    dialogProgrammaNotifiche.setCancelable(false);

                    final CheckBox checkBack = dialogProgrammaNotifiche.findViewById(R.id.SetImp_back);
                    final CheckBox checkCx = dialogProgrammaNotifiche.findViewById(R.id.SetImp_Cx);
                    final CheckBox checkAll = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheAll);
                    final CheckBox checkJamm = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheJamm);
                    final CheckBox checkIns = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheIns);
                    final CheckBox checkDis = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheDis);
                    final CheckBox checkAnom = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheAnom);
                    final CheckBox checkConn = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheConn);
                    final CheckBox checkDoor = dialogProgrammaNotifiche.findViewById(R.id.checkNotificheDoor);

                    // TipoCentrale 48 hides the jamming and door boxes. Their stored values are
                    // still loaded and saved with the rest.
                    if (USBCombiManager.getInstance(active_imp).datiprog.TipoCentrale == 48) {
                        checkJamm.setVisibility(View.GONE);
                        checkDoor.setVisibility(View.GONE);
                    }

                    // checkBack enables or disables every other box except checkCx. The listener
                    // is attached before the setChecked calls below, so loading a value that
                    // differs from the layout's initial state also applies the enabled state.
                    checkBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                checkIns.setEnabled(true);
                                checkDis.setEnabled(true);
                                checkAnom.setEnabled(true);
                                checkConn.setEnabled(true);
                                checkDoor.setEnabled(true);
                                checkAll.setEnabled(true);
                                checkJamm.setEnabled(true);

                            } else {
                                checkIns.setEnabled(false);
                                checkDis.setEnabled(false);
                                checkAnom.setEnabled(false);
                                checkConn.setEnabled(false);
                                checkDoor.setEnabled(false);
                                checkAll.setEnabled(false);
                                checkJamm.setEnabled(false);
                            }
                        }
                    });
                    // One local is reused to copy each stored flag from mImpostazioni into its
                    // checkbox.
                    boolean cx = USBCombiManager.getInstance(active_imp).mImpostazioni.audiocx;
                    checkCx.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.backC;
                    checkBack.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.insCheck;
                    checkIns.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.disCheck;
                    checkDis.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.anomCheck;
                    checkAnom.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.connCheck;
                    checkConn.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.allCheck;
                    checkAll.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.doorCheck;
                    checkDoor.setChecked(cx);
                    cx = USBCombiManager.getInstance(active_imp).mImpostazioni.jammCheck;
                    checkJamm.setChecked(cx);

                    Button buttonSave = dialogProgrammaNotifiche.findViewById(R.id.button1);
                    buttonSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // active_imp is captured before the manager is torn down and
                            // re-created below, and setActiveImp restores it afterwards. lastLogin
                            // is read before the re-initialisation and written back after it, so
                            // its value carries across.
                            final int oldimp = active_imp;
                            USBCombiManager.getInstance(oldimp).mImpostazioni.SalvaCheckNotify(checkBack.isChecked(), checkAll.isChecked(), checkJamm.isChecked(), checkIns.isChecked(), checkDis.isChecked(), checkAnom.isChecked(), checkConn.isChecked(), checkDoor.isChecked());
                            USBCombiManager.getInstance(oldimp).mImpostazioni.setAudioCx(checkCx.isChecked());
                            long lastl = USBCombiManager.getInstance(oldimp).mImpostazioni.lastLogin;
                            // Runs in this sequence: drop ids, disable the accessory link,
                            // re-initialise all instances from the base context, mark the instance
                            // as foreground, reload ids, then make the saved entry active again.
                            RimaniAttivo.delIds();
                            USBCombiManager.getInstance(oldimp).accessoryManager().disable(view.getContext());
                            USBCombiManager.initInstance(getBaseContext());
                            USBCombiManager.getInstance(oldimp).isAppForeground = true;
                            RimaniAttivo.reloadIds();
                            USBCombiManager.setActiveImp(oldimp);
                            USBCombiManager.getInstance(oldimp).mImpostazioni.lastLogin = lastl;
                            dialogProgrammaNotifiche.dismiss();
                        }
                    });
                    dialogProgrammaNotifiche.show();
                    break;
                case 4:
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            Intent intent = new Intent(view.getContext(), InfoGsmActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 5:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            if (USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 2 || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 1) {

                                Toast mess = Toast.makeText(view.getContext(), view.getContext().getString(R.string.commNotExecWaitLogin), Toast.LENGTH_LONG);
                                mess.setGravity(Gravity.CENTER, 0, 0);
                                mess.show();
                                break;
                            }

                            if (USBCombiManager.getInstance(active_imp).datiImpianto.CodiceInserito.NumeroCodice == USBCombiManager.getInstance(active_imp).datiprog.Max_Codici + 1) {
                                // A pending command blocks a new one, and the click is then
                                // ignored without feedback.
                                if (timersendcomm != null) {
                                    if (timersendcomm.commandRun)
                                        return;
                                }
                                // The write runs off the main thread. The frame is the length, the
                                // code, the payload, then a checksum that XORs every byte after
                                // the length. Here bytes 1 and 2 are both 0x2C, so the checksum is
                                // 0x2C ^ 0x2C = 0 and the frame is 04 2C 2C 00.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        byte commandGet[] = new byte[4];
                                        commandGet[0] = 4;
                                        commandGet[1] = 0x2C;
                                        commandGet[2] = commandGet[1];
                                        commandGet[3] = 0;
                                        for (int y = 1; y < 3; y++) {
                                            commandGet[3] ^= commandGet[y];
                                        }
                                        // reqState, if present, is cancelled just before this
                                        // command is written.
                                        if (USBCombiManager.getInstance(active_imp).reqState != null)
                                            USBCombiManager.getInstance(active_imp).reqState.cancel();
                                        accessoryManager.write(commandGet);
                                    }
                                }).start();
                                // Setting the timer and flag after start() works because replies
                                // are handled on this same main thread, which cannot run the
                                // handler until this click returns. With both arguments at 30000
                                // ms, onFinish does the work if nothing clears the state within 30
                                // s. attesaProg lets a 0xF5 busy reply end this wait.
                                timersendcomm = new TimerComandi(30000, 30000);
                                timersendcomm.start();
                                timersendcomm.commandRun = true;
                                attesaProg = true;
                                progressDialog.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("");
                                builder.setMessage(getString(R.string.userNotEnabledOp));
                                builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog114.dismiss();
                                    }
                                });
                                dialog114 = builder.create();
                                dialog114.show();
                                dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            }
                        } else {
                            return;
                        }


                    } else {
                        return;
                    }
                    break;
                case 8:
                    Intent intentInfo = new Intent(view.getContext(), InfoActivity.class);
                    startActivity(intentInfo);
                    finish();
                    break;
                case 9:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }

                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {

                            // Camera settings are opened only through the code screen with tipo
                            // "editcam". When the accessory link is down, the flow reaches the
                            // break with no effect.
                            Intent intentRich = new Intent(view.getContext(), InserimentoCodiceInsDisActivity.class);
                            intentRich.putExtra("titolo", getString(R.string.insCode));
                            intentRich.putExtra("descrizione", getString(R.string.cloudCamCode));
                            intentRich.putExtra("tipo", "editcam");
                            startActivity(intentRich);
                            finish();
                        } else {
                            return;
                        }


                    }

                    break;
                case 10:
                    // Opens configuraImpianto with the edit extra; case 113 opens it without that
                    // extra.
                    Intent camsetting = new Intent(view.getContext(), configuraImpianto.class);
                    camsetting.putExtra("edit", true);
                    startActivity(camsetting);
                    finish();
                    break;
                case 11:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            Intent modProg = new Intent(view.getContext(), ComandiRapidiActivity.class);
                            startActivity(modProg);
                            finish();
                        } else {
                            return;
                        }


                    } else {
                        return;
                    }
                    break;
                case 88:
                    // Needs a live link. The confirmation text depends on the cached prgTeckTime:
                    // a positive value means access is on and will be disabled.
                    if (!accessoryManager.isConnected() || !((NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager()).connectedCent) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.PrgTeckRem));
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.prgTeckTime > 0) {
                        builder.setMessage(getString(R.string.disablePrgTeckRem) + '?');
                    } else {
                        builder.setMessage(getString(R.string.enablePrgTeckRem) + '?');
                    }
                    builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The link and the send guard are checked again at confirm time, since
                            // state may have changed while the dialog was open.
                            if (accessoryManager.isConnected()) {
                                NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                                if (Connected.connectedCent) {
                                    if (timersendcomm != null) {
                                        if (timersendcomm.commandRun)
                                            return;
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Frame 05 84 s c x: s is 0 to disable or 1 to enable,
                                            // c is the entered code number, and x XORs bytes 1 to
                                            // 3. Example: enabling with code 2 gives 0x84 ^ 0x01 ^
                                            // 0x02 = 0x87.
                                            byte cmd[] = new byte[5];
                                            cmd[0] = 5;
                                            cmd[1] = (byte) 0x84;
                                            if (USBCombiManager.getInstance(active_imp).mImpostazioni.prgTeckTime > 0) {
                                                cmd[2] = 0;
                                            } else {
                                                cmd[2] = 1;
                                            }
                                            cmd[3] = (byte) USBCombiManager.getInstance(active_imp).datiImpianto.CodiceInserito.NumeroCodice;
                                            cmd[4] = 0;
                                            for (int y = 1; y < 4; y++) {
                                                cmd[4] ^= cmd[y];
                                            }
                                            if (USBCombiManager.getInstance(active_imp).reqState != null)
                                                USBCombiManager.getInstance(active_imp).reqState.cancel();
                                            accessoryManager.write(cmd);
                                        }
                                    }).start();
                                    timersendcomm = new TimerComandi(30000, 30000);
                                    timersendcomm.start();
                                    timersendcomm.commandRun = true;
                                    progressDialog.show();
                                    impAccRem = true;
                                }
                            }
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog114.dismiss();
                        }
                    });


                    // getButton returns the buttons only after show(), so the text sizes are set
                    // after the dialog is shown.
                    dialog114 = builder.create();
                    dialog114.show();
                    dialog114.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dialog114.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    break;
                case 100:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }


                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();


                        if (Connected.connectedCent) {
                            // modalitaCam 1 or 2, with both ipRecordia and us non-empty, leads to
                            // the code screen with tipo "editdoor". Any other mode, or an empty
                            // field, shows the smvNotSet error. recordiaOption2 is looked up by
                            // active_imp, so it needs an entry for that index.
                            switch (USBCombiManager.getInstance(active_imp).mImpostazioni.modalitaCam) {
                                case 1:
                                case 2:
                                    if (!CamereService.recordiaOption2.get(active_imp).ipRecordia.isEmpty() && !CamereService.recordiaOption2.get(active_imp).us.isEmpty()) {
                                        Intent intentRich = new Intent(view.getContext(), InserimentoCodiceInsDisActivity.class);
                                        intentRich.putExtra("titolo", getString(R.string.insCode));
                                        intentRich.putExtra("descrizione", getString(R.string.cloudCamCode));
                                        intentRich.putExtra("tipo", "editdoor");
                                        startActivity(intentRich);
                                        finish();
                                    } else {
                                        showErr(getString(R.string.smvNotSet));
                                    }
                                    break;
                                default:
                                    showErr(getString(R.string.smvNotSet));
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case 111:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }

                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {


                            Intent modProg = new Intent(view.getContext(), ScenariRapidiActivity.class);
                            startActivity(modProg);
                            finish();
                        } else {
                            return;
                        }

                    } else {
                        return;
                    }
                    break;
                case 112:
                    if (USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 0 || USBCombiManager.getInstance(active_imp).mImpostazioni.isPremium == 3) {
                        showDialogFree();
                        break;
                    }

                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            Intent modProg = new Intent(view.getContext(), fragmentMenu.class);
                            startActivity(modProg);
                            finish();
                        } else {
                            return;
                        }

                    } else {
                        return;
                    }
                    break;
                case 113:
                    // Adding is allowed while fewer than 50 ids are stored. A null id array also
                    // shows the limit alert.
                    if (USBCombiManager.getIds() != null && USBCombiManager.getIds().length < 50) {
                        Intent addCentrale = new Intent(view.getContext(), configuraImpianto.class);
                        startActivity(addCentrale);
                        finish();
                    } else {
                        AlertDialog.Builder newDialog = new AlertDialog.Builder(ConfiguraActivity.this);
                        newDialog.setCancelable(false);
                        newDialog.setTitle(getString(R.string.addImpNot));
                        newDialog.setMessage(getString(R.string.addImpNotBody));
                        newDialog.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog114.dismiss();
                            }
                        });
                        dialog114 = newDialog.create();
                        dialog114.show();
                        dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                    break;
                case 114:
                    // The index is captured when the dialog is built, so the deletions below act
                    // on that entry.
                    final int id_remove = active_imp;
                    AlertDialog.Builder newDialog = new AlertDialog.Builder(ConfiguraActivity.this);
                    newDialog.setCancelable(false);
                    newDialog.setTitle(getString(R.string.delImpNot));
                    newDialog.setMessage("(" + getString(R.string.confExecBody) + ")");


                    newDialog.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal runs in this sequence: drop ids, detach the handler and
                            // disable the link, delete the entry's database and camera rows, clear
                            // its badges and notification, and remove its preference keys. Then
                            // the id is removed, the manager is re-initialised, ids are reloaded,
                            // and the user goes to entry selection.
                            dialog114.dismiss();
                            RimaniAttivo.delIds();
                            USBCombiManager.getInstance(active_imp).detach();
                            USBCombiManager.getInstance(active_imp).accessoryManager().disable(view.getContext());
                            MyDatabase mDbHelper = new MyDatabase(view.getContext());
                            mDbHelper.open();
                            mDbHelper.deleteImp_Tech(id_remove);
                            mDbHelper.deleteImpostazioni(id_remove);
                            mDbHelper.deleteNotifiche(id_remove);
                            mDbHelper.cancellaComandiRapidi(id_remove);
                            mDbHelper.cancellaScenariRapidi(id_remove);
                            CamereService.cm.DelCamereImp(id_remove);
                            CamereService.cm.DelSMARTWEB_VIDEO_CONFIGURATIONImp(id_remove);
                            CamereService.cm.DelEmailSettingsImp(id_remove);
                            CamereService.cm.DelEmailBit(id_remove);
                            CamereService.cm.DelTimeInternetSmart(id_remove);
                            CamereService.cm.DelDDNSSmartt(id_remove);
                            mDbHelper.close();
                            // notifyId is passed to removeBadges before it is reset to 0.
                            USBCombiManager.removeBadges(USBCombiManager.getInstance(active_imp).notifyId);
                            USBCombiManager.getInstance(active_imp).removeNotify();
                            USBCombiManager.getInstance(active_imp).notifyId = 0;

                            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                            SharedPreferences.Editor ed = mPrefs.edit();
                            // A key is removed when it contains the id and its digits and dots,
                            // parsed as an int, equal the id. Example with id 3: "imp3" gives 3
                            // and is removed, while "imp13" contains "3" but gives 13 and is kept.
                            Set<String> chiaviPref = mPrefs.getAll().keySet();
                            for (String chiave : chiaviPref)
                                if (chiave.contains(String.valueOf(id_remove)))
                                    if (Integer.parseInt(chiave.replaceAll("[^0-9.]", "")) == id_remove) {
                                        ed.remove(chiave);
                                    }
                            // commit writes synchronously, so the keys are gone before removeId
                            // and initInstance run.
                            ed.commit();
                            USBCombiManager.removeId(id_remove);
                            USBCombiManager.initInstance(getBaseContext());


                            RimaniAttivo.reloadIds();
                            // Deleting the Firebase instance id blocks on the network, so it runs
                            // on its own thread; failures are only printed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FirebaseInstanceId.getInstance().deleteInstanceId();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            startActivity(new Intent(view.getContext(), selezionaImpiantoActivity.class));
                            finish();

                        }
                    });
                    newDialog.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog114.dismiss();
                        }
                    });
                    dialog114 = newDialog.create();
                    dialog114.show();
                    dialog114.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dialog114.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    break;
                case 122:
                    // Needs a live link. The dialog sets USBCombiManager.enableStartCode through
                    // saveEnableCode, and checkLogin reads that flag to decide when to ask for the
                    // code.
                    if (!accessoryManager.isConnected() || !((NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager()).connectedCent) {
                        return;
                    }
                    final Dialog InsPriCodice = new Dialog(ConfiguraActivity.this);
                    InsPriCodice.setContentView(R.layout.dialog_prog_code);
                    InsPriCodice.setTitle(getResources().getStringArray(R.array.menuConf)[11]);
                    InsPriCodice.setCancelable(false);
                    final CheckBox checkInsCode = InsPriCodice.findViewById(R.id.SetCode);
                    Button save = InsPriCodice.findViewById(R.id.button1);
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            USBCombiManager.saveEnableCode(checkInsCode.isChecked());
                            InsPriCodice.dismiss();
                        }
                    });
                    checkInsCode.setChecked(USBCombiManager.enableStartCode);
                    InsPriCodice.show();
                    break;
                case 817:
                    // Opens a fixed web page with ACTION_VIEW. This screen is not finished, so
                    // back returns here.
                    Intent manuale = new Intent("android.intent.action.VIEW", Uri.parse("https://manuals.example/public/File/manuali/tec/embedhtmlapp/10969.html"));
                    startActivity(manuale);
                    break;
                case 888:
                    Intent privacyScreenActivity = new Intent(view.getContext(), InfoPrivacyActivity.class);
                    privacyScreenActivity.putExtra("backp", false);
                    startActivity(privacyScreenActivity);
                    finish();
                    break;
                case 1222:
                    // Firmware gate for changing the code. TipoCentrale 8 or 32 needs version 35
                    // or above, type 48 skips the check, and any other type needs 52 or above.
                    // Dots are removed before parsing: "3.4" gives 34, which is below 35 and shows
                    // codechangefwmess.
                    int TipoCentrale = ((USBCombiManager.getInstance(active_imp).datiprog.TipoCentrale & 0xFF));
                    if ((TipoCentrale == 8) || (TipoCentrale == 32)) {
                        if (Integer.parseInt(USBCombiManager.getInstance(active_imp).datiprog.VerFirmware.replace(".", "")) < 35) {
                            showErr(getString(R.string.codechangefwmess));
                            break;
                        }
                    } else if (TipoCentrale != 48) {
                        if (Integer.parseInt(USBCombiManager.getInstance(active_imp).datiprog.VerFirmware.replace(".", "")) < 52) {
                            showErr(getString(R.string.codechangefwmess));
                            break;
                        }
                    }
                    if (accessoryManager.isConnected()) {
                        NetworkManager Connected = (NetworkManager) USBCombiManager.getInstance(active_imp).accessoryManager();
                        if (Connected.connectedCent) {
                            Intent intentRichLogin = new Intent(view.getContext(), InserimentoCodiceInsDisActivity.class);
                            intentRichLogin.putExtra("titolo", getString(R.string.editCode));
                            intentRichLogin.putExtra("descrizione", getString(R.string.insCode));
                            intentRichLogin.putExtra("tipo", "editpin");
                            startActivity(intentRichLogin);
                            finish();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
            }
        }
    };

    /**
     * The picker month is 0-based and the year is full, so they are converted back to a 1-based
     * month and a year counted from 2000. Example: 15, 2, 2024 becomes invioData(15, 3, 24). The
     * call is made only while the picker view is shown.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Log.v("Configura", "INVIO DATA: " + dayOfMonth + "/" + monthOfYear + "/" + year);
            if (view.isShown()) {
                invioData(dayOfMonth, monthOfYear + 1, year - 2000);
            }
        }
    };
    /**
     * Hour and minute already match the central's fields, so they are passed on unchanged.
     */
    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.v("Configura", "INVIO ORA: " + hourOfDay + ":" + minute);
            invioOra(hourOfDay, minute);
        }
    };

    @Override
    protected void attachBaseContext(android.content.Context newBase) {

        // ViewPump wraps the base context so its interceptors apply to every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Sends the user to freeCloudActivity, passing this class name as the screen to return to and
     * type 1, then closes this screen.
     */
    void showDialogFree() {
        Intent intentFree = new Intent(this, freeCloudActivity.class);
        intentFree.putExtra("classeRit", "com.quarara.simplyaandroidcloud.ConfiguraActivity");

        intentFree.putExtra("type", 1);

        startActivity(intentFree);
        finish();
    }


    @Override
    public void onBackPressed() {
        // MainActivity is started before the default back handling finishes this activity, so back
        // lands on the main screen.
        startActivity(new Intent(ConfiguraActivity.this, MainActivity.class));
        super.onBackPressed();
    }

    void checkLogin() {
        // && binds tighter than ||. Login is therefore required when the start code is enabled and
        // more than 900000 ms (15 minutes) have passed since lastLogin, or whenever checkCodeBack
        // is 3.
        if (USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(active_imp).mImpostazioni.lastLogin > 1000 * 60 * 15 || USBCombiManager.getInstance(active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent intentRich = new Intent(ConfiguraActivity.this, InserimentoCodiceInsDisActivity.class);
            intentRich.putExtra("titolo", getString(R.string.insCode));
            intentRich.putExtra("tipo", "login");
            startActivity(intentRich);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configura);
        // An active_imp of -1 means no entry is selected. The user goes to
        // selezionaImpiantoActivity with changeImp set, and nothing below runs.
        if (active_imp == -1) {
            selezionaImpiantoActivity.changeImp = true;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }


        // The dialogs are created once here and reused by the handler. progressDialog3 gets its
        // style on first use in the 0x1A case.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waitOp));
        progressDialog.setTitle("");

        progressDialog3 = new ProgressDialog(this);

        progressDialog2 = new Dialog(this);
        progressDialog2.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog2.setTitle(getString(R.string.update));
        chimeDialog = new Dialog(this);

        mProgressDialog = new ProgressDialog(this);

        // Each option is a map holding an icon, a title and the numeric id that listaConfOpz
        // switches on. Titles are taken by index from menuConf, so the array order must match the
        // ids used here.
        ArrayList<HashMap<String, Object>> lista;
        lista = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> opzione;
        opzione = new HashMap<String, Object>();
        ItemConfigura item;
        item = new ItemConfigura(R.drawable.add_ico_imposta_data, getResources().getStringArray(R.array.menuConf)[0], 1);
        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);

        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_imposta_ora, getResources().getStringArray(R.array.menuConf)[1], 2);
        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        // Builds with liteVersione set leave out option 3.
        if (!CombiTablet.liteVersione) {
            opzione = new HashMap<String, Object>();
            item = new ItemConfigura(R.drawable.add_ico_archivio_eventi, getResources().getStringArray(R.array.menuConf)[2], 3);
            opzione.put("icona", item.getIcona());
            opzione.put("text", item.getTitolo());
            opzione.put("id", item.getId());
            lista.add(opzione);
        }

        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_info_gsm, getResources().getStringArray(R.array.menuConf)[3], 4);
        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        // PROGRAMMA ORARIO

        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_programmi_orario, getResources().getStringArray(R.array.menuConf)[4], 5);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.camsett, getResources().getStringArray(R.array.menuConf)[5], 9);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        // TipoCentrale 48 leaves out options 100, 112 and 111.
        if (USBCombiManager.getInstance(active_imp).datiprog.TipoCentrale != 48) {
            opzione = new HashMap<String, Object>();
            item = new ItemConfigura(R.drawable.sipsetting, getResources().getStringArray(R.array.menuConf)[6], 100);

            opzione.put("icona", item.getIcona());
            opzione.put("text", item.getTitolo());
            opzione.put("id", item.getId());
            lista.add(opzione);
        }
        // IMPOSTAZIONI TECNICHE
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_impostazioni_tecniche, getResources().getStringArray(R.array.menuConf)[7], 10);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        if (USBCombiManager.getInstance(active_imp).datiprog.TipoCentrale != 48) {
            opzione = new HashMap<String, Object>();
            item = new ItemConfigura(R.drawable.add_ico_sto_entrando, getResources().getStringArray(R.array.menuConf)[8], 112);

            opzione.put("icona", item.getIcona());
            opzione.put("text", item.getTitolo());
            opzione.put("id", item.getId());

            lista.add(opzione);
            // SCENARI RAPIDI
            opzione = new HashMap<String, Object>();
            item = new ItemConfigura(R.drawable.add_ico_scenari, getResources().getStringArray(R.array.menuConf)[9], 111);

            opzione.put("icona", item.getIcona());
            opzione.put("text", item.getTitolo());
            opzione.put("id", item.getId());
            lista.add(opzione);

        }

        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_on, getResources().getStringArray(R.array.menuConf)[10], 11);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());
        lista.add(opzione);
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_code, getResources().getStringArray(R.array.menuConf)[11], 122);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());

        lista.add(opzione);
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_icochangecode, getResources().getStringArray(R.array.menuConf)[12], 1222);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());

        lista.add(opzione);
        // CENTRALE
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_centrale, getResources().getStringArray(R.array.menuConf)[13], 113);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());

        lista.add(opzione);

        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.del_centrale, getResources().getStringArray(R.array.menuConf)[14], 114);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());

        lista.add(opzione);
        //GESTIONE REMOTA

        if (USBCombiManager.getInstance(active_imp).mImpostazioni.prgTeckTime >= 0) {
            // Option 88 is added only when prgTeckTime is zero or more; a negative value hides it.
            opzione = new HashMap<String, Object>();
            item = new ItemConfigura(R.drawable.accessoremoto, getResources().getStringArray(R.array.menuConf)[15], 88);

            opzione.put("icona", item.getIcona());
            opzione.put("text", item.getTitolo());
            opzione.put("id", item.getId());

            lista.add(opzione);
        }
        //Privacy
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.privacypolicy, getResources().getStringArray(R.array.menuConf)[16], 888);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());


        lista.add(opzione);
        //Manuale
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_manual, getResources().getStringArray(R.array.menuConf)[17], 817);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());


        lista.add(opzione);
        // INFO
        opzione = new HashMap<String, Object>();
        item = new ItemConfigura(R.drawable.add_ico_info, getResources().getStringArray(R.array.menuConf)[18], 8);

        opzione.put("icona", item.getIcona());
        opzione.put("text", item.getTitolo());
        opzione.put("id", item.getId());

        lista.add(opzione);
        String[] from = {"icona", "text"};
        int[] to = {R.id.ItemImageView_Lista_impostazioni, R.id.ItemTextView_Lista_impostazioni};


        // from and to map the "icona" and "text" keys onto each cell's image and text views. The
        // "id" key is kept in the map for the click listener but is not displayed.
        SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(),
                lista, R.layout.lista_impostazioni, from, to);
        GridView listaConf = (GridView) this.findViewById(R.id.ListView_Configura);
        listaConf.setAdapter(adapter);
        listaConf.setOnItemClickListener(listaConfOpz);
    }

    /**
     * Builds and sends the set-date frame. The arguments are the day, the 1-based month and the
     * year from 2000. Nothing is sent when the date equals the cached one or a command is pending.
     */
    void invioData(final int giorno, final int mese, final int anno) {

        if (anno == mYear)
            if (mese == mMonth)
                if (giorno == mDay)
                    return;
        if (timersendcomm != null) {
            if (timersendcomm.commandRun)
                return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The weekday comes from a GregorianCalendar set to the chosen date and is mapped
                // so Monday is 1 and Sunday is 7. Example: 15 March 2024 is a Friday, Calendar
                // gives 6, and 5 is sent.
                Calendar calndr = new GregorianCalendar();
                calndr.set(anno + 2000, mese - 1, giorno);
                // Frame layout: byte 0 is the length 10, byte 1 the code 0x27, then weekday, day,
                // month, year, hour, minute and second in bytes 2 to 8, and byte 9 the XOR of
                // bytes 1 to 8. The time fields resend the cached clock.
                byte commandGet[] = new byte[10];
                commandGet[0] = 10;
                commandGet[1] = 0x27;
                commandGet[8] = (byte) cSecond;
                commandGet[7] = (byte) cMinit;
                commandGet[6] = (byte) cHour;
                commandGet[2] = (byte) (calndr.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : calndr.get(Calendar.DAY_OF_WEEK) - 1);
                commandGet[3] = (byte) giorno;
                commandGet[4] = (byte) mese;
                commandGet[5] = (byte) anno;
                commandGet[9] = 0;
                for (int y = 1; y < 9; y++)
                    commandGet[9] ^= commandGet[y];
                if (USBCombiManager.getInstance(active_imp).reqState != null)
                    USBCombiManager.getInstance(active_imp).reqState.cancel();
                accessoryManager.write(commandGet);
            }
        }).start();
        // Timer, flag and wait dialog are set as in case 5. impData routes the acknowledgement to
        // the dataSet toast.
        timersendcomm = new TimerComandi(30000, 30000);
        timersendcomm.start();
        timersendcomm.commandRun = true;
        impData = true;
        progressDialog.show();


    }

    /**
     * Sends the set-time frame with code 0x28, using the same layout as invioData but keeping the
     * cached date, weekday and seconds. Nothing is sent when hour and minute equal the cached ones
     * or a command is pending.
     */
    void invioOra(final int ora, final int minut) {

        if (ora == cHour)
            if (minut == cMinit)
                return;
        if (timersendcomm != null) {
            if (timersendcomm.commandRun)
                return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte commandGet[] = new byte[10];
                commandGet[0] = 10;
                commandGet[1] = 0x28;
                commandGet[8] = (byte) cSecond;
                commandGet[7] = (byte) minut;
                commandGet[6] = (byte) ora;
                commandGet[2] = (byte) mDayWeek;
                commandGet[3] = (byte) mDay;
                commandGet[4] = (byte) mMonth;
                commandGet[5] = (byte) mYear;
                commandGet[9] = 0;
                for (int y = 1; y < 9; y++)
                    commandGet[9] ^= commandGet[y];
                if (USBCombiManager.getInstance(active_imp).reqState != null)
                    USBCombiManager.getInstance(active_imp).reqState.cancel();
                accessoryManager.write(commandGet);
            }
        }).start();
        timersendcomm = new TimerComandi(30000, 30000);
        timersendcomm.start();
        timersendcomm.commandRun = true;
        progressDialog.show();
        impOra = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same check as onCreate, repeated on every resume.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = true;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // Fetched on each resume rather than kept from onCreate, so it follows the current
        // instance for active_imp.
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        mYear = USBCombiManager.getInstance(active_imp).datiImpianto.Anno;
        mMonth = USBCombiManager.getInstance(active_imp).datiImpianto.Mese;
        mDay = USBCombiManager.getInstance(active_imp).datiImpianto.GiornoMese;
        mDayWeek = USBCombiManager.getInstance(active_imp).datiImpianto.GiornoSett;
        cHour = USBCombiManager.getInstance(active_imp).datiImpianto.Ora;
        cMinit = USBCombiManager.getInstance(active_imp).datiImpianto.Minuti;
        cSecond = USBCombiManager.getInstance(active_imp).datiImpianto.Secondi;

        // The flags are reset because onPause dropped the timer that would otherwise clear them.
        impData = false;
        impOra = false;
        impAccRem = false;
        attesaProg = false;
        // Packets reach the handler only while it is attached; onPause detaches it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(
                handler);

        // checkLogin may open the code screen and finish this activity, so it runs after
        // everything else.
        checkLogin();


    }

    @Override
    public void onPause() {
        super.onPause();
        // active_imp can still be -1 here when onCreate or onResume redirected to selection.
        if (active_imp > -1)
            USBCombiManager.getInstance(active_imp).detach();
        // A pending command is abandoned: its timer is cancelled and cleared so no busy toast
        // fires after leaving.
        if (timersendcomm != null) {
            timersendcomm.cancel();
            timersendcomm.commandRun = false;
            timersendcomm = null;
        }
    }

    /**
     * Shows a message with one OK button. The alert replaces any earlier reference held in
     * dialog114.
     */
    public void showErr(String messaggio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguraActivity.this);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(messaggio);
        builder.setNeutralButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog114.dismiss();
            }
        });
        dialog114 = builder.create();
        dialog114.show();
        dialog114.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * CountDownTimer used as a single timeout. With the interval equal to the duration, onTick has
     * nothing to do and onFinish does the work.
     */
    public class TimerComandi extends CountDownTimer {
        /**
         * Send guard read before every write. It is set true right after start() and cleared on a
         * reply, on timeout and in onPause.
         */
        public boolean commandRun = false;

        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Timeout with no reply: all four pending flags are cleared, the wait dialog closes,
            // and the CentraleWait toast is shown, the same text as the 0xF5 busy reply.
            impData = false;
            impOra = false;
            impAccRem = false;
            attesaProg = false;
            progressDialog.dismiss();
            Toast mess = Toast.makeText(ConfiguraActivity.this, getString(R.string.CentraleWait), Toast.LENGTH_LONG);
            mess.setGravity(Gravity.CENTER, 0, 0);
            mess.show();

            commandRun = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }
}
