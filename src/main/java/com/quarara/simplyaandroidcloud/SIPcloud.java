package com.quarara.simplyaandroidcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quarara.simplyaandroidcloud.Service.LinphoneService;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;
import com.quarara.simplyaandroidcloud.views.customSpinner;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;

/**
 * Call screen for a SIP door-phone. The static sInstance is set in onCreate and onResume and
 * cleared in onPause and onDestroy, so other code reaches this screen through getInstance only
 * while it is in the foreground.
 */
public class SIPcloud extends Activity {
    Call call;
    private TextView connState;
    private TextView viewContactName;
    private TextView viewNomeImp;
    private TextureView mVideoView;
    private TextureView mCaptureView;
    private FrameLayout clearFrame;
    private ArrayAdapter<String> adapter;
    private HashMap<Integer, String> citofoni;
    private customSpinner spinner;
    boolean chimeBool = true;
    private String contactName;
    private String nomeImp;
    private String notifCallAddress = null;
    private RegistrationState AccountState;
    private KeyguardManager myKM;
    private boolean unlockedDoor;
    private Integer commandsDoor;
    public ImageView apri;
    public ImageView command;
    public ImageView led;
    public ImageView led_c;
    public ImageView led_d;
    public ImageView led_p;
    private TextToSpeech mTts;
    private static SIPcloud sInstance;
    private boolean isFirst = true;
    private Intent contentAction;
    private String nomcit;
    private LinearLayout accetta;
    private LinearLayout osserva;
    private LinearLayout rifiuta;
    private ProgressBar progress;
    private RelativeLayout layeralto, layerbasso;
    private LinearLayout menu_alto, menu_basso;
    private RelativeLayout sottoMenu_alto, relsopra, relsotto;
    private ImageView refresh;
    private NotificationManager noti;
    private String basePath = null;
    private final String FILENAME = "/wpta_tts.wav";

    private List list;
    private int currentSpinPos = -1;
    private int notId = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes every view inflated by this activity pass through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }


    public void setNotifCallAddress(String notifCallAddress) {
        this.notifCallAddress = notifCallAddress;
    }

    public void setAccountState(RegistrationState accountState) {
        this.AccountState = accountState;
    }

    /**
     * Returns null whenever the activity is paused or destroyed, so callers must check the result
     * before use.
     */
    public static SIPcloud getInstance() {
        return sInstance;
    }

    private boolean isPeriodic = false;
    private DatiManager accessoryManager;
    private int notifNumcit = -1;
    Dialog chimeDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this activity. MainActivity is opened only when the
        // keyguard is not locked, so no other screen appears over the lock screen.
        if (!myKM.inKeyguardRestrictedInputMode()) {
            Intent intent = new Intent(this, MainActivity.class);
            Log.e("Message: ", "on back pressed");
            startActivity(intent);
            finish();
        }
    }

    public void clearVideoView() {
        // lockCanvas can only be used once the surface is available. Drawing colour 0 in CLEAR
        // mode wipes the last frame to transparent.
        if (mVideoView.isAvailable()) {
            Canvas canvas = mVideoView.lockCanvas();
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mVideoView.unlockCanvasAndPost(canvas);
        }
    }

    boolean checkLogin() {
        // A code is asked for when the start code is enabled and more than 15 minutes have passed
        // since lastLogin (15 * 60 * 1000 = 900000 ms), or when checkCodeBack is 3. During a door
        // call (nomcit set) the screen stays open under the code screen and false is returned.
        // Otherwise this activity finishes.
        if ((USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 15 * 60 * 1000) || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
            Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo", "login");
            if (nomcit != null) intent.putExtra("inCall", true);
            else intent.putExtra("inCall", false);
            startActivity(intent);
            if (nomcit != null) return false;
            finish();
            return false;
        } else
            return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads its extras from getIntent, so the newest intent must replace the one the
        // activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sInstance = this;
        // A launch from recents re-delivers the original intent. Its call extras may belong to an
        // earlier call, so they are not read again.
        if (!wasLaunchedFromRecents()) {
            int id_imp = getIntent().getIntExtra("id_imp", -1);
            if (id_imp != -1)
                USBCombiManager.setActiveImp(id_imp);
            notifCallAddress = getIntent().getStringExtra("notifCallAddress");
            nomcit = getIntent().getStringExtra("nomcit");
            notifNumcit = getIntent().getIntExtra("notifNumcit", -1);
            notId = getIntent().getIntExtra("notId", -1);

        }
        // Without an active installation nothing below can work, so the user is sent to the
        // selection screen instead.
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }
        // The handler receives packets from the manager until onPause detaches it.
        USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);

        boolean p = myKM.inKeyguardRestrictedInputMode();

        // The login check is skipped while the keyguard is locked, so a call can be handled from
        // the lock screen without entering a code.
        if (!p && !checkLogin()) return;

        if (LinphoneService.getInstance() != null && nomcit != null) {
            contactName = getString(R.string.doorCall).replace("@name@", nomcit);
            nomeImp = USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.labelc;
            LinphoneService.getInstance().setInApp(false);
            unlockedDoor = LinphoneService.getInstance().getUnlockedDoorFromAddress(USBCombiManager.active_imp, notifCallAddress);
            commandsDoor = LinphoneService.getInstance().getCommandsDoorFromAddress(USBCombiManager.active_imp, notifCallAddress);
        }

        // Rebuilt on each resume. Keys are spinner positions 0 to 3.
        citofoni = new HashMap<>();

        //Gestiamo il popolamento della lista
        if (USBCombiManager.active_imp != -1) {
            String shared = impostazioniDoorActivity.getSharedCitAddress(USBCombiManager.active_imp, this);
            // With no shared door configuration the spinner keeps whatever adapter it already had.
            if (shared == null) {
            } else {
                String[] items = impostazioniDoorActivity.getDoorFromShared(shared);
                String[] citofoniString = impostazioniDoorActivity.getAddressFromShared(shared);
                setCitMap(citofoniString);
                adapter = new ArrayAdapter<>(this, R.layout.activity_listview, items);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
                spinner.setAdapter(adapter);
            }
        }

        //Wait for the service creation
        if (!LinphoneService.isReady()) {
            startService(new Intent(this, LinphoneService.class));
            Log.e("simplyaSmartCloud", "Message onstartcommand SipCloud");
            new ServiceWaitThread().start();
        } else {
            Log.e("simplyaSmartCloud", "Message elseoncreate SipCloud");
            //mCore is ready and view has been created
            Log.e("Message mCore is null1?", "" + (LinphoneService.getCore() == null));
            LinphoneService.getCore().setNativeVideoWindowId(mVideoView);
            if (notifCallAddress != null) {
                call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
                // The notified call no longer exists in the core, for example because it ended
                // before the screen opened, so there is nothing to show.
                if (call == null) {
                    Log.e("simplyaSmartCloud", "Message elseoncreate finish SipCloud");
                    finish();
                }
            }
            LinphoneService.getInstance().setThState(false);
            AccountState = LinphoneService.getInstance().getAccountState();
            LinphoneService.getInstance().drawRegistration(AccountState);
        }

        if (!wasLaunchedFromRecents()) {
            // "accetta" answers the call and "osserva" takes early media. Only "content" shows the
            // incoming-call buttons, and "lockScreen" does neither.
            if (getIntent().getAction() != null && !getIntent().getAction().equals("lockScreen") && !getIntent().getAction().equals("content")) {
                //Set up the call screen and make the call accepted by the door-phone

                if (notifCallAddress != null) {
                    setAcceptedCallScreen(true);
                    Log.e("Message mCore is null?", "" + (LinphoneService.getCore() == null));
                    // The call screen is switched on before the service acts, so the menus are
                    // already visible when the call state changes.
                    if (getIntent().getAction().equals("accetta"))
                        LinphoneService.getInstance().acceptCall(USBCombiManager.active_imp, notifCallAddress);
                    else if (getIntent().getAction().equals("osserva"))
                        LinphoneService.getInstance().earlyCall(USBCombiManager.active_imp, notifCallAddress);
                } else {
                    Log.e("Numcit", "Call address incoerente: " + notifCallAddress);
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("content")) {
                if (impostazioniDoorActivity.getLockscreenMode(this)) {
                    Log.e("Message SIPCloud", "E' entrato nei flag");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // From API 27 the activity methods replace the window flags used on older
                    // releases.
                    if (Build.VERSION.SDK_INT >= 27) {
                        setShowWhenLocked(true);
                        setTurnScreenOn(true);
                    } else {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                }
                setLayoutIncomingCall();
            }
        }
    }

    /**
     * The door lookups read notifCallAddress, so setNotifCallAddress must be called before this
     * for the right door to be found.
     */
    public void setNomcit(String nomcit, int id_imp) {
        this.nomcit = nomcit;
        if (id_imp != -1)
            USBCombiManager.setActiveImp(id_imp);
        if (nomcit != null) {
            contactName = getString(R.string.doorCall).replace("@name@", nomcit);
            nomeImp = USBCombiManager.getInstance(id_imp).mImpostazioni.labelc;

        }
        unlockedDoor = LinphoneService.getInstance().getUnlockedDoorFromAddress(id_imp, notifCallAddress);
        commandsDoor = LinphoneService.getInstance().getCommandsDoorFromAddress(id_imp, notifCallAddress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Message SIPCloud", "onPause");

        // Clearing the instance and detaching the handler stops callbacks from updating a screen
        // that is not visible.
        sInstance = null;
        if (USBCombiManager.active_imp != -1) USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            Log.e("Message on Destroy: ", "terminate");
            call.terminate();
        }
        Log.e("Message: ", "on Destroy sip");
        sInstance = null;


        // The service is stopped only when the core holds no call, so a call still running
        // elsewhere keeps it alive.
        if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length == 0) {
            stopService(new Intent(SIPcloud.this, LinphoneService.class));
        }

        super.onDestroy();
    }

    /**
     * This and the other set* methods below can be called from any thread. Each one posts its view
     * changes to the UI thread.
     */
    public void setDeclineVisibility(final Boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    //Menu Tasto Basso
                    menu_basso.setVisibility(View.VISIBLE);
                    //Schermata pulsanti
                    rifiuta.setVisibility(View.VISIBLE);
                    osserva.setVisibility(View.GONE);
                    accetta.setVisibility(View.GONE);
                } else {
                    menu_basso.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void setEarlyVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu_basso.setVisibility(View.VISIBLE);
                osserva.setVisibility(View.GONE); //Tasto Osserva
                accetta.setVisibility(View.VISIBLE); //Tasto Accetta
                rifiuta.setVisibility(View.VISIBLE);  //Tasto Rifiuta
            }
        });
    }

    /**
     * Elevation is 0 during a call and 1 otherwise. The refresh button is shown only while active
     * is true. setElevation needs API 21, hence the version checks.
     */
    public void setBackgroundBar(final Boolean active, final Boolean inCall) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if (inCall) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            clearFrame.setElevation(0);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            clearFrame.setElevation(1);
                        }
                    }
                    if (refresh.getVisibility() != View.VISIBLE)
                        refresh.setVisibility(View.VISIBLE);

                    relsopra.setBackground(getResources().getDrawable(R.drawable.layoutborder_active));
                    relsotto.setBackground(getResources().getDrawable(R.drawable.layoutborder_active));
                    sottoMenu_alto.setBackground(getResources().getDrawable(R.drawable.layoutborder_active));
                } else {
                    if (inCall) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            clearFrame.setElevation(0);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            clearFrame.setElevation(1);
                        }
                    }
                    if (refresh.getVisibility() != View.INVISIBLE)
                        refresh.setVisibility(View.INVISIBLE);
                    relsopra.setBackground(getResources().getDrawable(R.drawable.layoutborder_offline));
                    relsotto.setBackground(getResources().getDrawable(R.drawable.layoutborder_offline));
                    sottoMenu_alto.setBackground(getResources().getDrawable(R.drawable.layoutborder_offline));
                }
            }
        });
    }


    public void setProgressBar(final Boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!visible) {
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The only way out of this dialog is its button, which returns to MainActivity and closes this
     * screen.
     */
    public void setAccountAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SIPcloud.this)
                        .setTitle(SIPcloud.this.getString(R.string.SipCloudAlertTitle))
                        .setMessage(SIPcloud.this.getString(R.string.SipCloudAlertMessage))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SIPcloud.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * A null adapter restores the door list. If a door index came from a notification, that door
     * is selected once instead and the index is reset to -1, so later refreshes restore the list
     * again.
     */
    public void setSpinnerAdapter(final SpinnerAdapter sa) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sa == null) {
                    if (notifNumcit == -1)
                        spinner.setAdapter(adapter);
                    else {
                        spinner.setSelection(notifNumcit, true);
                        notifNumcit = -1;
                    }
                } else {
                    spinner.setAdapter(sa);
                }
            }
        });
    }

    /**
     * colour must be a colour resource id, not a colour value. When spin is true the spinner is
     * refreshed as well.
     */
    public void setConnectionState(final String text, final Boolean spin, final int colour) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connState.setText(text);
                connState.setTextColor(getResources().getColor(colour));
                if (spin) setSpinnerAdapter(null);
            }
        });
    }


    public void setCitMap(String[] citAddress) {

        String[] accountTest = impostazioniDoorActivity.getAccountShared(this);
        //Preparazione Array per elenco citofoni
        boolean[] array = {false, false, false, false};

        if (citAddress[0] != null && !citAddress[0].equalsIgnoreCase("")) {
            array[0] = true;
            citofoni.put(0, "sip:" + citAddress[0] + "@" + accountTest[2]);
        }
        if (citAddress[1] != null && !citAddress[1].equalsIgnoreCase("")) {
            array[1] = true;
            citofoni.put(1, "sip:" + citAddress[1] + "@" + accountTest[2]);
        }
        if (citAddress[2] != null && !citAddress[2].equalsIgnoreCase("")) {
            array[2] = true;
            citofoni.put(2, "sip:" + citAddress[2] + "@" + accountTest[2]);
        }
        if (citAddress[3] != null && !citAddress[3].equalsIgnoreCase("")) {
            array[3] = true;
            citofoni.put(3, "sip:" + citAddress[3] + "@" + accountTest[2]);
        }

        spinner.setFound(array);
    }

    /**
     * The command tag is a 1-based index into the list of commands followed by lights. Example:
     * tag 3 reads list.get(2). 0 or a value beyond the list hides the button. The list is rebuilt
     * on every call.
     */
    private void setCommandImageState() {
        int i = (int) command.getTag();
        list = new LinkedList();
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaComandi(0, list);
        USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaLuci(0, list);
        if (i > 0 && i <= list.size()) {
            i = ((ItemComandoLuce) list.get(i - 1)).getIcon();
            command.setImageDrawable(getResources().getDrawable(i));
            command.setVisibility(View.VISIBLE);
        } else
            command.setVisibility(View.INVISIBLE);

        ComandUpdateStatus();
        ComandUpdateCommStatus();
    }

    /**
     * The tag is stored and the button hidden until the next 0x0E packet shows it again with its
     * image, once, through isPeriodic: a status packet before then must not read the new tag
     * against the old list.
     */
    public void setDoorCommand(final Integer n_command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                command.setTag(n_command);
                command.setVisibility(View.INVISIBLE);
                isPeriodic = true;
            }
        });
    }

    public void setApriPorta(final Boolean apriporta) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (apriporta) {
                    apri.setVisibility(View.VISIBLE);
                } else {
                    apri.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * true shows the call menus and hides the top layer. false restores both layers and hides the
     * menus.
     */
    public void setAcceptedCallScreen(final Boolean accepted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (accepted) {
                    viewNomeImp.setText(nomeImp);
                    viewContactName.setText(contactName);
                    menu_alto.setVisibility(View.VISIBLE);
                    menu_basso.setVisibility(View.VISIBLE);
                    layeralto.setVisibility(View.INVISIBLE);
                    layerbasso.setVisibility(View.VISIBLE);
                } else {
                    layeralto.setVisibility(View.VISIBLE);
                    layerbasso.setVisibility(View.VISIBLE);
                    menu_alto.setVisibility(View.INVISIBLE);
                    menu_basso.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The button set is chosen from the current call state: decline only while streaming, accept
     * and decline during early media.
     */
    public void setLayoutIncomingCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.INVISIBLE);
                //Schermata pulsanti
                accetta.setVisibility(View.VISIBLE);
                osserva.setVisibility(View.VISIBLE);
                rifiuta.setVisibility(View.VISIBLE);
                menu_alto.setVisibility(View.VISIBLE);
                menu_basso.setVisibility(View.VISIBLE);
                layeralto.setVisibility(View.INVISIBLE);
                layerbasso.setVisibility(View.VISIBLE);
                viewNomeImp.setText(nomeImp);
                viewContactName.setText(contactName);
                if (notifCallAddress != null) {
                    if (LinphoneService.getCore() != null) {
                        call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
                        if (call != null) {
                            if (call.getState() == Call.State.StreamsRunning)
                                setDeclineVisibility(true);
                            else if (call.getState() == Call.State.IncomingEarlyMedia)
                                setEarlyVisibility();
                        }
                    }
                }
            }
        });
    }

    public void setContentAction(String action) {
        this.contentAction = getIntent().setAction(action);
    }

    public void setNotId(int notId) {
        this.notId = notId;
    }

    /**
     * Messages with what 0 carry USBAccessoryManagerMessage. READ packets are dropped while the
     * accessory is disconnected, and the first byte picks the action.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;
            switch (msg.what) {
                case 0:
                    switch (((USBAccessoryManagerMessage) (msg.obj)).type) {
                        case READ:
                            if (!accessoryManager.isConnected()) return;
                            byte[] readBuf = ((USBAccessoryManagerMessage) (msg.obj)).commandPacket;

                            switch ((readBuf[0] & 0xFF)) {
                                case 0x07:
                                    // The bytes are masked with 0xFF so they read as 0 to 255. A
                                    // zero update type closes the dialog. Example: bytes 2 and 3
                                    // equal to 10 and 20 show "10" and "/20".
                                    if ((readBuf[1] & 0xFF) > 0) {
                                        int updateType = readBuf[1] & 0xFF;
                                        int numData = readBuf[2] & 0xFF;
                                        int maxData = readBuf[3] & 0xFF;

                                        ProgressBar progress = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                        progress.setMax(maxData);
                                        progress.setProgress(numData);

                                        ActivityEx.DialogAttesaDatiCentr(SIPcloud.this, progressDialog, updateType);

                                        TextView currentData = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente);
                                        currentData.setText(Integer.toString(numData));

                                        String m = "/" + Integer.toString(maxData);
                                        TextView maximumData = (TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale);
                                        maximumData.setText(m);

                                        progressDialog.show();
                                    } else
                                        progressDialog.dismiss();
                                    break;

                                case 0x08:
                                    ComandUpdateStatus();
                                    break;

                                case 0x09:
                                    ComandUpdateCommStatus();
                                    break;

                                case 0x0E:
                                    // isPeriodic makes the command image refresh once after each
                                    // setDoorCommand, not on every packet.
                                    if (isPeriodic) {
                                        setCommandImageState();
                                        isPeriodic = false;
                                    }


                                    if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                        int chz = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                        int chime = chz > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone[chz - 1].ZoneSW : chz;
                                        String nome = "";
                                        if (chz > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[chz - 1].length() > 0) {
                                            nome = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[chz - 1].trim();
                                        }
                                        // Zones without a label are named by the word for zone
                                        // followed by ZoneSW.
                                        if (nome.length() == 0) {
                                            nome = getString(R.string.lblZona) + " " + Integer.toString(chime);
                                        }

                                        // chimeBool lets only one chime dialog be open at a time.
                                        // It is reset, and the dialog dismissed, once AvvisoChime
                                        // drops back to 0.
                                        if (chimeBool) {
                                            chimeBool = false;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(SIPcloud.this);
                                            builder.setTitle(getString(R.string.ChimeF));
                                            builder.setMessage(getString(R.string.Allarme) + " " + nome + "!");
                                            builder.setCancelable(true);
                                            chimeDialog = builder.create();

                                            chimeDialog.show();

                                        }
                                    } else {
                                        if (!chimeBool) {
                                            chimeBool = true;
                                            chimeDialog.dismiss();
                                        }
                                    }
                                    break;

                                case 0x15:

                                    break;

                                case 0x50:
                                    ActivityEx.DialogAttesaReadDatiCentr(SIPcloud.this, readBuf, progressDialog);

                                    break;
                            }
                        default:
                            break;

                    }
                default:
                    break;
            }
        }

    };


    /**
     * Builds a 6-byte packet: 0x06, 0x20, user code, command number, value, checksum. It is sent
     * from a new thread, so the write never blocks the UI. Example checksum: 0x20 ^ 0x01 ^ 0x03 ^
     * 0x07 = 0x25.
     */
    void InviaComando(final byte CodUtente, final byte NumComando, final byte valore) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte out[] = new byte[6];
                int cont;
                out[0] = (byte) 0x06;
                out[1] = (byte) 0x20;
                out[2] = CodUtente;
                out[3] = NumComando;
                out[4] = valore;
                out[5] = 0;
                // checksum: XOR dei byte da 1 a 4
                for (cont = 1; cont < 5; cont++) {
                    out[5] ^= out[cont];
                }
                // Any pending request is cancelled before the write, so it does not run alongside
                // this command.
                if (USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }
                accessoryManager.write(out);
            }
        }).start();

    }

    /**
     * List items whose index is below Max_Uscite are outputs. Their state is 7 when the bit in
     * StatoUscite is set and 0 otherwise. Always returns false.
     */
    boolean ComandUpdateStatus() {
        ItemComandoLuce itemCom;
        int progressValue;

        if (command.getVisibility() == View.VISIBLE) {
            progressValue = (int) command.getTag();
            progressValue--;

            itemCom = (ItemComandoLuce) list.get(progressValue);

            int valore = itemCom.getIndice();

            if (itemCom.getIndice() < USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                if (itemCom.getStato() != (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(valore, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0))
                    itemCom.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.GetStatoBit(valore, USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoUscite) ? 7 : 0);

                progressValue = ((ItemComandoLuce) list.get(progressValue)).getIcon();
                command.setImageDrawable(getResources().getDrawable(progressValue));
            }
        }

        return false;
    }

    /**
     * Indices from Max_Uscite upward are actuator commands, offset by Max_Uscite. Example:
     * Max_Uscite 16 and index 18 read StatoComandiAttuatori[2]. Always returns false.
     */
    boolean ComandUpdateCommStatus() {
        ItemComandoLuce itemCom;
        int progressValue;

        if (command.getVisibility() == View.VISIBLE) {
            progressValue = (int) command.getTag();
            progressValue--;

            itemCom = (ItemComandoLuce) list.get(progressValue);

            int valore = itemCom.getIndice();

            if (itemCom.getIndice() >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
                valore -= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite;

                if (itemCom.getStato() != USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[valore])
                    itemCom.setStato(USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.StatoComandiAttuatori[valore]);

                progressValue = ((ItemComandoLuce) list.get(progressValue)).getIcon();
                command.setImageDrawable(getResources().getDrawable(progressValue));
            }
        }
        return false;
    }

    //Verifica se l'activity è stata aperta dalla lista delle app recenti
    protected boolean wasLaunchedFromRecents() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_cloud);
        // Taken first, because onResume and onBackPressed depend on it.
        myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        int id_imp = getIntent().getIntExtra("id_imp", -1);
        if (id_imp != -1)
            USBCombiManager.setActiveImp(id_imp);
        if (USBCombiManager.active_imp == -1) {
            selezionaImpiantoActivity.changeImp = false;
            startActivity(new Intent(this, selezionaImpiantoActivity.class));
            finish();
            return;
        }

        // Microphone permission is requested before the views are set up.
        checkAndRequestCallPermissions();

        sInstance = this;
        noti = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        clearFrame = (FrameLayout) findViewById(R.id.clearFrame);
        mVideoView = (TextureView) findViewById(R.id.videoSurface);
        mCaptureView = (TextureView) findViewById(R.id.videoCaptureSurface);
        connState = (TextView) findViewById(R.id.textView);
        viewContactName = (TextView) findViewById(R.id.contact_name);
        viewNomeImp = (TextView) findViewById(R.id.nomeImp);
        led_c = (ImageView) findViewById(R.id.led_connected);
        led_d = (ImageView) findViewById(R.id.led_disconnected);
        led = (ImageView) findViewById(R.id.led_default);
        led_p = (ImageView) findViewById(R.id.led_inProgress);
        spinner = (customSpinner) findViewById(R.id.spinner);
        apri = (ImageView) findViewById(R.id.apri);
        command = (ImageView) findViewById(R.id.command);
        progress = (ProgressBar) findViewById(R.id.progressBar);

        relsopra = (RelativeLayout) findViewById(R.id.sopra);
        relsotto = (RelativeLayout) findViewById(R.id.sotto);
        layeralto = (RelativeLayout) findViewById(R.id.layer_alto);
        layerbasso = (RelativeLayout) findViewById(R.id.layer_basso);
        accetta = (LinearLayout) findViewById(R.id.accept_layer);
        osserva = (LinearLayout) findViewById(R.id.early_layer);
        refresh = (ImageView) findViewById(R.id.refresh);
        rifiuta = (LinearLayout) findViewById(R.id.decline_layer);
        sottoMenu_alto = (RelativeLayout) findViewById(R.id.sottomenu_alto);
        menu_alto = (LinearLayout) findViewById(R.id.menu_alto);
        menu_basso = (LinearLayout) findViewById(R.id.menu_basso);

        accetta.setVisibility(View.INVISIBLE);
        osserva.setVisibility(View.INVISIBLE);
        rifiuta.setVisibility(View.INVISIBLE);

        // The ring sounds are copied into the files directory only when missing. A copy failure is
        // just logged and the screen still opens.
        basePath = getFilesDir().getAbsolutePath();

        try {
            copyAssetsFromPackage(basePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Factory factory = Factory.instance();
        factory.setDebugMode(true, "Linphone Mini");

        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
        progressDialog.setTitle(getString(R.string.update));

        // Placeholder only. It is replaced by a new dialog each time a chime fires.
        chimeDialog = new Dialog(this);

        ActivityEx.ActivityCreate(this);


        apri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "#" as DTMF on the notified call when there is one, otherwise on the call
                // this screen placed.
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0) {
                    if (notifCallAddress != null)
                        call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
                    if (call != null) call.sendDtmfs("#");
                }
            }
        });


        command.setOnClickListener(new View.OnClickListener() {  //onClick Comando
            @Override
            public void onClick(View v) {
                int progressValue = (int) v.getTag();
                progressValue--;
                // Works only while the call is streaming or in early media. The command number
                // sent is index + 1, and the value toggles the state: 0 sends 7, anything else
                // sends 0.
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0 && call != null && (call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.IncomingEarlyMedia)) {
                    InviaComando((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (((ItemComandoLuce) list.get(progressValue)).getIndice() + 1), (byte) (((ItemComandoLuce) list.get(progressValue)).getStato() == 0 ? 7 : 0));
                }
            }
        });

        osserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0) {
                    LinphoneService.getInstance().earlyCall(USBCombiManager.active_imp, notifCallAddress);
                    if (getIntent().getAction() != null && getIntent().getAction().equals("content")) {
                        if (notId != -1) noti.cancel(notId);
                    }
                }
            }
        });


        accetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0) {
                    // When opened from a "content" notification, the service answers and the
                    // notification is removed. Otherwise the call is accepted directly with the
                    // camera off.
                    if (!wasLaunchedFromRecents() && getIntent().getAction() != null && getIntent().getAction().equals("content")) {
                        LinphoneService.getInstance().acceptCall(USBCombiManager.active_imp, notifCallAddress);
                        if (notId != -1) noti.cancel(notId);
                    } else {
                        if (notifCallAddress != null)
                            call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
                        if (call != null) {
                            call.accept();
                            call.enableCamera(false);
                            Toast.makeText(SIPcloud.this, getString(R.string.inCall), Toast.LENGTH_SHORT).show();
                        }


                    }
                }
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0 && call != null) {
                    // Re-offers video on the same call with an update, without placing a new call.
                    CallParams cp = LinphoneService.getCore().createCallParams(call);
                    cp.enableVideo(true);
                    call.update(cp);
                }
            }
        });


        rifiuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LinphoneService.getCore() != null && LinphoneService.getCore().getCalls().length > 0) {
                    // A call already streaming or in early media is ended and the door controls
                    // reset. A call that is still ringing is declined through the service instead.
                    if (!wasLaunchedFromRecents() && getIntent().getAction() != null && getIntent().getAction().equals("content")) {
                        if (call != null && (call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.IncomingEarlyMedia)) {
                            call.terminate();
                            setApriPorta(false);
                            setDoorCommand(0);
                        } else {
                            LinphoneService.getInstance().declineCall(notifCallAddress);
                            if (notId != -1) noti.cancel(notId);
                        }
                        setAcceptedCallScreen(false);
                    } else {
                        if (call != null) call.terminate();
                        setApriPorta(false);
                        setDoorCommand(0);
                        setAcceptedCallScreen(false);
                    }
                }
            }
        });


        // Acts only while the account is registered. The selection made while the screen is
        // created keeps the notified call. On later selections, a notified call the core no longer
        // has is dropped.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (AccountState == RegistrationState.Ok) {

                    if (!isFirst && notifCallAddress != null) {
                        call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
                            if(call == null) notifCallAddress = null;
                    }

                    if (LinphoneService.getCore() != null && notifCallAddress == null) {
                        if (call != null) {
                            if(call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.OutgoingInit || call.getState() == Call.State.OutgoingProgress || call.getState() == Call.State.OutgoingEarlyMedia) {
                                Log.e("simplyaSmartCloud", "Message spinner: In streaming chiamata terminata");
                                // Choosing a different door ends the streaming or outgoing call
                                // first. Choosing the same position keeps it.
                                if (currentSpinPos != position) {
                                    call.terminate();
                                    notifCallAddress = null;
                                }
                            } else
                                currentSpinPos = -1;
                        }
                        else
                            currentSpinPos = -1;

                        if (currentSpinPos != position) {
                            String sce = citofoni.get(position);
                            unlockedDoor = LinphoneService.getInstance().getUnlockedDoorFromAddress(USBCombiManager.active_imp, sce);
                            commandsDoor = LinphoneService.getInstance().getCommandsDoorFromAddress(USBCombiManager.active_imp, sce);
                            // The door controls are set from the chosen address before the new
                            // call's state is known.
                            call = LinphoneService.getCore().invite(sce);
                            setDoorCommand(commandsDoor);
                            setApriPorta(unlockedDoor);
                            if (call != null) call.enableCamera(false);
                            currentSpinPos = position;
                        }
                    }
                }
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Existence is checked on the full path, but the file is written by name only into the app
     * files directory, so target must lie inside getFilesDir.
     */
    public static void copyIfNotExist(Context context, int ressourceId, String target) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(context, ressourceId, lFileToCopy.getName());
        }
    }

    public static void copyFromPackage(Context context, int ressourceId, String target) throws IOException {

        // Mode 0 is MODE_PRIVATE, so an existing file is overwritten. Data is copied in chunks of
        // up to 8048 bytes.
        FileOutputStream lOutputStream = context.openFileOutput(target, 0);
        InputStream lInputStream = context.getResources().openRawResource(ressourceId);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    private void copyAssetsFromPackage(String basePath) throws IOException {
        copyIfNotExist(this, R.raw.oldphone_mono, basePath + "/" + "oldphone_mono.wav");
        copyIfNotExist(this, R.raw.ringback, basePath + "/" + "ringback.wav");
        copyIfNotExist(this, R.raw.toy_mono, basePath + "/" + "toy_mono.wav");
        copyIfNotExist(this, R.raw.doorrec, basePath + "/" + "doorrec.wav");
    }


    /**
     * Only the microphone is requested, with request code 0. Nothing is requested when it is
     * already granted.
     */
    private void checkAndRequestCallPermissions() {
        ArrayList<String> permissionsToCheck = new ArrayList<>();

        int recordAudio = getPackageManager().
                checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        getPackageManager().
                checkPermission(Manifest.permission.CAMERA, getPackageName());

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            permissionsToCheck.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permissionsToCheck.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToCheck.toArray(new String[permissionsToCheck.size()]), 0);
        }
    }

    /**
     * Polls every 30 ms until the service is ready, then marks the app in use, binds the video
     * view and looks up the notified call. It runs off the UI thread.
     */
    private class ServiceWaitThread extends Thread {
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            LinphoneService.getInstance().setInApp(true);
            //mCore ready
            LinphoneService.getCore().setNativeVideoWindowId(mVideoView);
            if (notifCallAddress != null)
                call = LinphoneService.getCore().findCallFromUri(notifCallAddress);
        }


    }

}
