/*
 * Binds a list of ItemComandi to rows that show either an on/off or power command or a shutter
 * with open and close buttons and a ten-bar level gauge, and turns user input into six-byte frames
 * written through the active installation's DatiManager. Taps and seek-bar releases call
 * InviaComando directly, while shutter buttons go through normalAction, which adds 10 to non-zero
 * values. Holding a shutter button for two seconds enters an interaction mode in which
 * DrawingThread steps a level every 700 ms and posts bar repaints to the UI thread; releasing the
 * button sends the last level reached. Each send starts the static 30-second TimerComandi, whose
 * commandRun flag blocks further sends until it finishes and restores matching titles. Touch state
 * (up, interactionMode, newState, keepRunningThread, limit) lives on the adapter, so every row
 * shares it.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.ComandiActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemComandi;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

/**
 * Keeps no per-row state of its own: items come from the objects list, and each row's listeners
 * capture that row's views and item as finals.
 */
public class ListaComandiAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares it; each send replaces it, and the three send paths
     * check its commandRun flag before sending again.
     */
    public static TimerComandi timersendcomm;
    private Context context;
    private List<ItemComandi> objects;
    /**
     * Last value chosen on a seek bar, or the toggle target 7 or 0 set by a tap on a power row; a
     * seek-bar release sends it as the command value.
     */
    public int lastseek = 0;
    /**
     * Becomes true once a shutter button has been held for two seconds; on release it decides
     * whether the tap value 11 or the stepped newState is sent.
     */
    private boolean interactionMode = false;
    /**
     * Level reached by DrawingThread, written from that background thread and read by the touch
     * listeners on release.
     */
    private int newState = -1;
    /**
     * Direction of the current long press: the open button sets it true on press and both buttons
     * clear it on release; drawFromState reads this field, not DrawingThread's own copy.
     */
    private boolean up = false;
    /**
     * Loop guard for DrawingThread: set true when interaction mode starts and false on release,
     * which ends the stepping after the current sleep.
     */
    private boolean keepRunningThread = false;
    /**
     * Set by DrawingThread when a press starts already at the end of travel; the release then
     * repaints the bars instead of sending a command, and clears the flag.
     */
    private boolean limit = false;
    /**
     * Index of the installation that was active when the adapter was built; every later
     * USBCombiManager lookup uses it, so the adapter stays bound to that installation.
     */
    private int id_imp = 0;
    private DatiManager accessoryManager;

    /**
     * Captures the active installation and its DatiManager once; the list is kept by reference, so
     * changes TimerComandi makes to its items show on the next notifyDataSetChanged.
     */
    public ListaComandiAdapter(Context aContext, List<ItemComandi> aList) {
        context = aContext;
        objects = aList;
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
        id_imp = USBCombiManager.active_imp;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Builds the frame and writes it on a new thread, so the wait loop below never blocks the
     * caller; the timer is started on the caller's thread right after, possibly before the write
     * has happened.
     */
    void InviaComando(final byte CodUtente, final byte NumComando, final byte valore) {        //Invio del comando on/off/stna

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Frame layout: two fixed header bytes, user code, command number, value, then a
                // checksum byte.
                final byte[] comando = new byte[6];
                comando[0] = 6;
                comando[1] = 0x20;
                comando[2] = CodUtente;
                comando[3] = NumComando;
                comando[4] = valore;
                comando[5] = 0;
                // The checksum is the XOR of bytes 1 to 4 and leaves out byte 0; for example, user
                // code 3, command 2 and value 7 give 0x20^3^2^7 = 0x26.
                for (int i = 1; i < 5; i++) {
                    comando[5] ^= comando[i];
                }
                // If a state request object exists, the thread polls every 2 ms until its sendth
                // field is cleared, then cancels the request before writing; with no request
                // object the frame is written at once.
                if (USBCombiManager.getInstance(id_imp).reqState != null) {

                    while (USBCombiManager.getInstance(id_imp).reqState.sendth != null) {
                        try {
                            Log.e("CombiPadInvio", "datiwaitcmd");
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    USBCombiManager.getInstance(id_imp).reqState.cancel();
                }
                accessoryManager.write(comando);

            }
        }).start();

        // A new 30-second timer replaces the static one on every send; commandRun is set right
        // after start so the next send attempt sees it as true.
        timersendcomm = new TimerComandi(30000, 30000);
        timersendcomm.start();
        timersendcomm.commandRun = true;


    }

    /**
     * Reuses convertView when one is given, otherwise inflates lista_comandi; every view and
     * listener is then rebound for the item at position, so a recycled row must have all its
     * states set again here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View riga;
        if (convertView == null) {
            View view = new View(context);
            riga = inflater.inflate(R.layout.lista_comandi, null);

        } else {
            riga = convertView;

        }

        final ItemComandi obj = objects.get(position);
        final TextView titoloitem = (TextView) riga.findViewById(R.id.ItemTextView_Lista_comandi); //Titolo del comando.
        final TextView potenza = (TextView) riga.findViewById(R.id.itemTextViewPot_Lista_comandi); //potenza del comando !=0 comando W, ==0 comando OnOff
        final ImageView icona = (ImageView) riga.findViewById(R.id.ItemImageView_Lista_comandi); //Icona del comando.
        final TextView stato = (TextView) riga.findViewById(R.id.ItemTextView_Lista_comandi_stato); //Descrizione: active/disactive
        final LinearLayout ItemLinearLayoutComandi = (LinearLayout) riga.findViewById(R.id.ItemLinearLayout_ListaComandi); //Tutto il comando eccetto il bottone Stop per fermare.
        final LinearLayout ItemLinearLayoutTapparelle = (LinearLayout) riga.findViewById(R.id.ItemLinearLayout_Tapparelle); //Tutto il comando apri e chiudi della tapparella
        final Button apri = (Button) riga.findViewById(R.id.apri);
        final Button chiudi = (Button) riga.findViewById(R.id.chiudi);
        apri.setTag(position);
        chiudi.setTag(position);
        // The close label with only its first letter upper-cased, e.g. a value cLOSE becomes
        // Close; it is used wherever the close button is not showing stop.
        final String chiudistring = context.getString(R.string.chiudis).substring(0, 1).toUpperCase() + context.getString(R.string.chiudis).substring(1).toLowerCase();
        final View view1 = riga.findViewById(R.id.view1);
        final View view2 = riga.findViewById(R.id.view2);
        final View view3 = riga.findViewById(R.id.view3);
        final View view4 = riga.findViewById(R.id.view4);
        final View view5 = riga.findViewById(R.id.view5);
        final View view6 = riga.findViewById(R.id.view6);
        final View view7 = riga.findViewById(R.id.view7);
        final View view8 = riga.findViewById(R.id.view8);
        final View view9 = riga.findViewById(R.id.view9);
        final View view10 = riga.findViewById(R.id.view10);


        // One timer per bound row, shared by both shutter buttons of that row; its onFinish
        // switches the press into interaction mode after a two-second hold.
        final CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {      //2secondi di controllo per vedere se è stato premuto il bottone per 2 secondi.
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                interactionMode = true;
                // up was set by the open button's press; open stores posizione = indice and close
                // stores indice + 1, matching the numbering normalAction uses when it sends.
                if (up) {
                    ComandiActivity.posizione = obj.getIndice();
                    apri.setTextColor(Color.YELLOW);
                    // Paints the current level and starts stepping from obj.getLivello(), the
                    // level bound when the row was built.
                    interactionMode(apri, up, obj.getLivello());

                } else {
                    ComandiActivity.posizione = obj.getIndice() + 1;
                    chiudi.setTextColor(Color.YELLOW);
                    interactionMode(chiudi, up, obj.getLivello());
                }

            }
        };
        // Open button: a press starts the hold timer unless the button shows stop; a release
        // either stops, sends a tap, or ends interaction mode.
        View.OnTouchListener b1Listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        apri.setTextColor(Color.LTGRAY);
                        up = false;
                        countDownTimer.cancel();
                        // UP always acts; CANCEL acts only after a hold, so a gesture the list
                        // cancels, such as a scroll, sends nothing unless interaction mode had
                        // already started.
                        if(event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_CANCEL && interactionMode == true)) {
                            // The label is compared case-insensitively with the stop string; a
                            // button labelled stop sends value 0, which normalAction passes on
                            // unchanged and which sets stopPressed.
                            if (!apri.getText().toString().toLowerCase().equals(context.getString(R.string.stop).toLowerCase())) {
                                if (!interactionMode) {
                                    // A short tap sends 11, which normalAction turns into 21.
                                    normalAction(true, titoloitem, obj, 11);
                                } else {
                                    keepRunningThread = false;  //Set keep the running thread to false.
                                    interactionMode = false;
                                    // Without limit the level reached is sent, e.g. newState 4
                                    // goes out as 14; with limit the press began at the end of
                                    // travel, so nothing is sent and all bars are repainted in the
                                    // empty colour #5C5C5C.
                                    if (!limit)
                                    normalAction(true, titoloitem, obj, newState);
                                    else{
                                        limit = false;
                                        final GradientDrawable shape = new GradientDrawable();
                                        shape.setColor(Color.parseColor("#5C5C5C"));
                                        shape.setCornerRadius(10);
                                        view1.setBackground(shape);
                                        view2.setBackground(shape);
                                        view3.setBackground(shape);
                                        view4.setBackground(shape);
                                        view5.setBackground(shape);
                                        view6.setBackground(shape);
                                        view7.setBackground(shape);
                                        view8.setBackground(shape);
                                        view9.setBackground(shape);
                                        view10.setBackground(shape);
                                    }

                                }
                            } else {
                                normalAction(true, titoloitem, obj, 0);

                            }
                        }
                        break;
                    // The hold timer starts only when the button does not read stop, so holding a
                    // stop button never enters interaction mode.
                    case MotionEvent.ACTION_DOWN:

                        apri.setTextColor(Color.DKGRAY);
                        if (!apri.getText().toString().toLowerCase().equals(context.getString(R.string.stop).toLowerCase())) {
                            countDownTimer.start();
                            up = true;

                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        };
        apri.setOnTouchListener(b1Listener);
        // The close button mirrors the open button but passes down=false, so normalAction targets
        // command indice + 2, and the limit repaint fills all bars with #FFFF5722, as a full level
        // does.
        View.OnTouchListener b2Listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        chiudi.setTextColor(Color.LTGRAY);
                        up = false;
                        countDownTimer.cancel();
                        if(event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_CANCEL && interactionMode == true)) {
                            if (!chiudi.getText().toString().toLowerCase().equals(context.getString(R.string.stop).toLowerCase())) {
                                if (!interactionMode) {
                                    normalAction(false, titoloitem, obj, 11);
                                } else {
                                    keepRunningThread = false;  //Set keep the running thread to false.
                                    interactionMode = false;
                                    if (!limit)
                                    normalAction(false, titoloitem, obj, newState);
                                    else{
                                        limit = false;
                                        final GradientDrawable shape = new GradientDrawable();
                                        shape.setColor(Color.parseColor("#FFFF5722"));
                                        shape.setCornerRadius(10);
                                        view1.setBackground(shape);
                                        view2.setBackground(shape);
                                        view3.setBackground(shape);
                                        view4.setBackground(shape);
                                        view5.setBackground(shape);
                                        view6.setBackground(shape);
                                        view7.setBackground(shape);
                                        view8.setBackground(shape);
                                        view9.setBackground(shape);
                                        view10.setBackground(shape);
                                    }

                                }
                            }else{
                                normalAction(false, titoloitem, obj, 0);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        chiudi.setTextColor(Color.DKGRAY);
                        if (!chiudi.getText().toString().equals(context.getString(R.string.stop))) {
                            countDownTimer.start();
                            up = false;
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        };
        chiudi.setOnTouchListener(b2Listener);


        // Base fill for all ten bars: #DFDFDF at level 0, otherwise #5C5C5C; shutter rows then
        // paint over the filled bars below.
        final GradientDrawable shape = new GradientDrawable();
        if (obj.getLivello() == 0) {
            shape.setColor(Color.parseColor("#DFDFDF"));
        } else {
            shape.setColor(Color.parseColor("#5C5C5C"));
        }
        shape.setCornerRadius(10);
        view1.setBackground(shape);
        view2.setBackground(shape);
        view3.setBackground(shape);
        view4.setBackground(shape);
        view5.setBackground(shape);
        view6.setBackground(shape);
        view7.setBackground(shape);
        view8.setBackground(shape);
        view9.setBackground(shape);
        view10.setBackground(shape);

        final SeekBar seekBar = (SeekBar) riga.findViewById(R.id.seekBar_Lista_comandi);
        icona.setImageResource(obj.getIcon());

        // Shutter rows show only the open/close panel; a stato of 7 is shown as opening and a
        // statoU2 of 7 as closing, and the button for the moving direction becomes stop.
        if (obj.getIsTapparella()) {
            ItemLinearLayoutTapparelle.setVisibility(View.VISIBLE);
            ItemLinearLayoutComandi.setVisibility(View.GONE);

            seekBar.setVisibility(View.GONE);
            // When both stato and statoU2 are 0, this block and the next both run, and the second
            // leaves the plain title and both normal labels.
            if (obj.getStato() == 0) {

                apri.setText(context.getString(R.string.apri));
                apri.setTextColor(Color.LTGRAY);
                if (obj.getStatoU2() == 7) {
                    String string = obj.getTitolo() + "\n" + context.getString(R.string.closing) + "...";
                    titoloitem.setText(string);
                    titoloitem.setTextColor(Color.RED);
                    chiudi.setText(context.getString(R.string.stop));
                    chiudi.setTextColor(Color.YELLOW);
                } else {
                    titoloitem.setText(obj.getTitolo());
                    titoloitem.setTextColor(Color.YELLOW);
                    chiudi.setText(chiudistring);
                    chiudi.setTextColor(Color.LTGRAY);
                }


            }

            if (obj.getStatoU2() == 0) {
                chiudi.setText(chiudistring);
                chiudi.setTextColor(Color.LTGRAY);
                if (obj.getStato() == 7) {
                    String string = obj.getTitolo() + "\n" + context.getString(R.string.opening) + "...";
                    titoloitem.setText(string);
                    titoloitem.setTextColor(Color.RED);
                    apri.setText(context.getString(R.string.stop));
                    apri.setTextColor(Color.YELLOW);
                } else {
                    titoloitem.setText(obj.getTitolo());
                    titoloitem.setTextColor(Color.YELLOW);
                    apri.setText(context.getString(R.string.apri));
                    apri.setTextColor(Color.LTGRAY);

                }


            }
            final GradientDrawable shape1 = new GradientDrawable();
            shape1.setColor(Color.parseColor("#FFFF5722"));
            shape1.setCornerRadius(10);
            // Level n fills bars 1 to n-1, so level 1 fills none and level 11 fills all ten; for
            // example, level 5 fills view1 to view4.
            if (obj.getLivello() >= 2)
                view1.setBackground(shape1);
            if (obj.getLivello() >= 3)
                view2.setBackground(shape1);
            if (obj.getLivello() >= 4)
                view3.setBackground(shape1);
            if (obj.getLivello() >= 5)
                view4.setBackground(shape1);
            if (obj.getLivello() >= 6)
                view5.setBackground(shape1);
            if (obj.getLivello() >= 7)
                view6.setBackground(shape1);
            if (obj.getLivello() >= 8)
                view7.setBackground(shape1);
            if (obj.getLivello() >= 9)
                view8.setBackground(shape1);
            if (obj.getLivello() >= 10)
                view9.setBackground(shape1);
            if (obj.getLivello() == 11)
                view10.setBackground(shape1);
        } else { //Caso in cui è un comando come una lampadina
            // Non-shutter rows: stato 0 shows the Active label and yellow text, any other value
            // shows disActive and red; the title gets an OFF or ON suffix unless TipoCentrale is
            // 0x30 or the title is already the wait text.
            titoloitem.setText(obj.getTitolo());
            ItemLinearLayoutTapparelle.setVisibility(View.GONE);
            ItemLinearLayoutComandi.setVisibility(View.VISIBLE);
            if (obj.getStato() == 0) {

                stato.setText(context.getString(R.string.Active));
                // Titles equal to the wait string followed by three dots and a newline are kept as
                // they are, so a pending command keeps its wait label across rebinds.
                if (obj.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n"))
                    titoloitem.setText(obj.getTitolo());
                else{
                    // For TipoCentrale 0x30 the label is read from LabelComandi at indice +
                    // Max_Uscite, so that array must reach that index.
                    if(USBCombiManager.getInstance(id_imp).datiprog.TipoCentrale == 0x30)
                        titoloitem.setText(USBCombiManager.getInstance(id_imp).datiprog.LabelComandi[obj.getIndice() + USBCombiManager.getInstance(id_imp).datiprog.Max_Uscite]);
                    else
                        titoloitem.setText(obj.getTitolo() + "\n(" + context.getString(R.string.OFF) + ")");
                }
                titoloitem.setTextColor(Color.YELLOW);
                potenza.setTextColor(Color.YELLOW);


            } else {
                stato.setText(context.getString(R.string.disActive));
                if (obj.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n"))
                    titoloitem.setText(obj.getTitolo());
                else if(USBCombiManager.getInstance(id_imp).datiprog.TipoCentrale == 0x30)
                    titoloitem.setText(obj.getTitolo());
                else
                    titoloitem.setText(obj.getTitolo() + "\n(" + context.getString(R.string.ON) + ")");
                titoloitem.setTextColor(Color.RED);
                potenza.setTextColor(Color.RED);


            }
            if (obj.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n")) {
                titoloitem.setTextColor(Color.YELLOW);

            }

            // Power rows: the seek bar shows stato directly, with colours 0 yellow, 1 to 6 #FFA500
            // and 7 or more red, which override the colours set above.
            if (obj.getSeekBar() == 1) { //Se è un comando di potenza.
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setProgress(obj.getStato()); //Assegno il valore ricavato.
                if (obj.getStato() == 0) {
                    titoloitem.setTextColor(Color.YELLOW);
                    potenza.setTextColor(Color.YELLOW);
                } else if (obj.getStato() < 7) {
                    titoloitem.setTextColor(Color.parseColor("#FFA500"));
                    potenza.setTextColor(Color.parseColor("#FFA500"));

                } else {
                    titoloitem.setTextColor(Color.RED);
                    potenza.setTextColor(Color.RED);

                }

            } else {
                seekBar.setVisibility(View.GONE);

            }
            // The power readout appears only for indices at or past Max_Uscite: 0 shows a
            // placeholder, 255 hides it, and other values count in tens of watts, e.g. 15 shows P:
            // 150 W.
            if (obj.getIndice() >= USBCombiManager.getInstance(id_imp).datiprog.Max_Uscite) {
                if (obj.getPotenza() == 0) {
                    potenza.setVisibility(View.VISIBLE);
                    potenza.setText("P: ...");
                } else if (obj.getPotenza() == 255) {
                    potenza.setVisibility(View.GONE);
                } else {
                    potenza.setVisibility(View.VISIBLE);
                    potenza.setText("P: " + String.valueOf(obj.getPotenza() * 10) + " W");
                }
            } else {
                potenza.setVisibility(View.GONE);
            }

        }

        // Listeners are attached again on every bind, replacing those left from the recycled row's
        // previous item.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A command is sent only when the DatiManager is connected, the NetworkManager
                // reports the central as connected, checkCodeBack is neither 1 nor 2, and no
                // TimerComandi is running; otherwise the bar keeps its new position and nothing is
                // sent.
                lastseek = seekBar.getProgress();
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(id_imp).accessoryManager()).connectedCent) {

                    if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 2) {
                    } else if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 1) {
                    } else {
                        if(!(timersendcomm != null && timersendcomm.commandRun == true)) {
                            // posizione and titoloAttesa let TimerComandi restore this row's title
                            // when it ends; the raw progress is sent as the value, with command
                            // number indice + 1.
                            ComandiActivity.posizione = obj.getIndice();
                            ComandiActivity.titoloAttesa = obj.getTitolo();
                            titoloitem.setText(context.getString(R.string.PleaseWait2) + "\n");
                            InviaComando((byte) USBCombiManager.getInstance(id_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (obj.getIndice() + 1), (byte) lastseek);
                        }


                    }
                }      //Per mandare messaggi al server.
            }
        });

        // Tapping a non-shutter row toggles it: stato 0 sends 7 and any other value sends 0,
        // behind the same checks as the seek bar.
        ItemLinearLayoutComandi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(id_imp).accessoryManager()).connectedCent) {

                    if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 2) {
                    } else if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 1) {
                    } else {
                        if(!(timersendcomm != null && timersendcomm.commandRun == true)) {
                            ComandiActivity.posizione = obj.getIndice();
                            ComandiActivity.titoloAttesa = obj.getTitolo();
                            // The wait text's trailing newline depends on TipoCentrale in the same
                            // way as the comparison in TimerComandi.
                            if(USBCombiManager.getInstance(id_imp).datiprog.TipoCentrale == 0x30)
                                titoloitem.setText(context.getString(R.string.PleaseWait2));
                            else
                                titoloitem.setText(context.getString(R.string.PleaseWait2) + "\n");
                            // Keeps lastseek in step with the toggle target for power rows.
                            if (obj.getSeekBar() == 1)
                                lastseek = obj.getStato() == 0 ? 7 : 0;

                            InviaComando((byte) USBCombiManager.getInstance(id_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (obj.getIndice() + 1), obj.getStato() == 0 ? (byte) 7 : (byte) 0);
                        }


                    }
                }      //Per mandare messaggi al server.
            }
        });


        return riga;
    }


    /**
     * Thirty-second guard started by InviaComando; it does nothing on ticks, and on finish it
     * restores titles and clears commandRun, which allows sending again.
     */
    public class TimerComandi extends CountDownTimer {
        public boolean commandRun = false;
        public TimerComandi(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long arg0) {
        }

        @Override
        public void onFinish() {
            for (ItemComandi i : objects){ //Ripristino il titolo dei comandi rimasti in attesa.
                // Restores the item at posizione whose title is still the wait text, with a
                // newline suffix unless TipoCentrale is 0x30, using the title saved in
                // titoloAttesa when the command was sent.
                if (i.getIndice() == ComandiActivity.posizione && i.getTitolo().equals(context.getString(R.string.PleaseWait2)+(USBCombiManager.getInstance(id_imp).datiprog.TipoCentrale==0x30?"":"\n")))
                    i.setTitolo(ComandiActivity.titoloAttesa);
                // Shutter items are also matched at indice + 1, the posizione a close command
                // stores, so a pending close is restored as well.
                if(i.getIsTapparella() && i.getIndice()+1==ComandiActivity.posizione)
                    if (i.getTitolo().equals(context.getString(R.string.PleaseWait2)+"\n"))
                        i.setTitolo(ComandiActivity.titoloAttesa);
            }
            // Rebinds all rows so the restored titles show before sending is allowed again.
            notifyDataSetChanged();
            commandRun = false;
        }
    }


    /**
     * Repaints one bar while stepping: with up false, level n paints view n-1, the bar newly
     * covered as the level rises; with up true, level n paints view n, the bar uncovered as it
     * falls, e.g. going from 5 to 4 greys view4.
     */
    private void drawFromState(final View v, int nextState, String color) {
        // Finds the bars from the pressed button: its parent's parent is a LinearLayout whose
        // first child holds view1 to view10, so this relies on how the row layout is nested.
        View linearLayoutCenter = ((LinearLayout) ((View) v.getParent()).getParent()).getChildAt(0);

        View view1 = linearLayoutCenter.findViewById(R.id.view1);
        View view2 = linearLayoutCenter.findViewById(R.id.view2);
        View view3 = linearLayoutCenter.findViewById(R.id.view3);
        View view4 = linearLayoutCenter.findViewById(R.id.view4);
        View view5 = linearLayoutCenter.findViewById(R.id.view5);
        View view6 = linearLayoutCenter.findViewById(R.id.view6);
        View view7 = linearLayoutCenter.findViewById(R.id.view7);
        View view8 = linearLayoutCenter.findViewById(R.id.view8);
        View view9 = linearLayoutCenter.findViewById(R.id.view9);
        View view10 = linearLayoutCenter.findViewById(R.id.view10);

        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(color));
        shape.setCornerRadius(10);
        if(!up){
            switch(nextState){
                case 2:view1.setBackground(shape);break;
                case 3:view2.setBackground(shape);break;
                case 4:view3.setBackground(shape);break;
                case 5:view4.setBackground(shape);break;
                case 6:view5.setBackground(shape);break;
                case 7:view6.setBackground(shape);break;
                case 8:view7.setBackground(shape);break;
                case 9:view8.setBackground(shape);break;
                case 10:view9.setBackground(shape);break;
                case 11:view10.setBackground(shape);break;
                default:
                    break;


            }

        }else{
            switch(nextState){
                case 1:view1.setBackground(shape);break;
                case 2:view2.setBackground(shape);break;
                case 3:view3.setBackground(shape);break;
                case 4:view4.setBackground(shape);break;
                case 5:view5.setBackground(shape);break;
                case 6:view6.setBackground(shape);break;
                case 7:view7.setBackground(shape);break;
                case 8:view8.setBackground(shape);break;
                case 9:view9.setBackground(shape);break;
                case 10:view10.setBackground(shape);break;
                default:
                    break;


            }

        }


    }

    /**
     * Steps the level once every 700 ms on a background thread while keepRunningThread holds, and
     * posts each bar repaint to v so the views are touched only on the UI thread.
     */
    private class DrawingThread extends Thread {
        int stato;
        boolean up;
        View v;

        DrawingThread(int stato, boolean up, View v) {
            this.stato = stato;
            this.up = up;
            this.v = v;
        }

        @Override
        public void run() {
            try {
                if (up) {
                    if(stato <= 1)      //Setto il flag limit per sapere quando si è arrivati quasi in cima alla barre, o quasi in fondo.
                        limit = true;
                    // Going up, the level stops at 1; from 4, for example, it posts levels 3, 2
                    // and 1 about 700 ms apart unless the button is released sooner.
                    while (stato > 1 && keepRunningThread) {
                        stato--;
                        final int statoUp = stato;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                drawFromState(v, statoUp, "#5C5C5C");
                            }
                        });
                        // newState is updated after the post, so a release sees the latest level
                        // even if its repaint has not run yet.
                        newState = stato;
                        sleep(700);
                    }
                } else {
                    // Going down, the level stops at 11; starting at 11 sets limit, so the release
                    // sends nothing.
                    if(stato >= 11)
                        limit = true;
                    while (stato < 11 && keepRunningThread) {
                        stato++;
                        final int statoDown = stato;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                drawFromState(v, statoDown, "#FFFFFF00");
                            }
                        });
                        newState = stato;
                        sleep(700);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the thread with a RuntimeException instead of
                // continuing.
                throw new RuntimeException("waiting thread sleep() has been interrupted");
            }

        }
    }

    /**
     * Enters interaction mode: paints the bars of the current level yellow with the same threshold
     * as the row binding, then sets keepRunningThread before starting DrawingThread, because the
     * thread's loop exits at once if the flag is false.
     */
    private void interactionMode(View v, boolean up, int stato) {

        View linearLayoutCenter = ((LinearLayout) ((View) v.getParent()).getParent()).getChildAt(0);

        View view1 = linearLayoutCenter.findViewById(R.id.view1);
        View view2 = linearLayoutCenter.findViewById(R.id.view2);
        View view3 = linearLayoutCenter.findViewById(R.id.view3);
        View view4 = linearLayoutCenter.findViewById(R.id.view4);
        View view5 = linearLayoutCenter.findViewById(R.id.view5);
        View view6 = linearLayoutCenter.findViewById(R.id.view6);
        View view7 = linearLayoutCenter.findViewById(R.id.view7);
        View view8 = linearLayoutCenter.findViewById(R.id.view8);
        View view9 = linearLayoutCenter.findViewById(R.id.view9);
        View view10 = linearLayoutCenter.findViewById(R.id.view10);

        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#FFFFFF00"));
        shape.setCornerRadius(10);
        if (stato >= 2)
            view1.setBackground(shape);
        if (stato >= 3)
            view2.setBackground(shape);
        if (stato >= 4)
            view3.setBackground(shape);
        if (stato >= 5)
            view4.setBackground(shape);
        if (stato >= 6)
            view5.setBackground(shape);
        if (stato >= 7)
            view6.setBackground(shape);
        if (stato >= 8)
            view7.setBackground(shape);
        if (stato >= 9)
            view8.setBackground(shape);
        if (stato >= 10)
            view9.setBackground(shape);
        if (stato >= 11)
            view10.setBackground(shape);

        keepRunningThread = true;
        new DrawingThread(stato, up, v).start();

    }

    /**
     * Shared send path for the shutter buttons: down true targets command indice + 1 (open) and
     * false targets indice + 2 (close); stopPressed is set before the checks, so it changes even
     * when nothing is sent.
     */
    private void normalAction(boolean down, TextView titoloitem, ItemComandi obj, int valore){

        if (valore == 0)
            ComandiActivity.stopPressed = true;
        else {
            ComandiActivity.stopPressed = false;
            // For example, a tap's 11 becomes 21, a held press ending at level 4 becomes 14, and
            // stop stays 0.
            valore = valore + 10; //Siccome anche i comandi delle tapparelle hanno Rele, ma sono sempre gli stessi, per distinguerle fra up e down
            //aggiungo un comando 10 al valore ricevuto sfruttando sempre il comando 1.
        }
        if (accessoryManager.isConnected()&&((NetworkManager)USBCombiManager.getInstance(id_imp).accessoryManager()).connectedCent) {

            if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 2) {
            } else if (USBCombiManager.getInstance(id_imp).mImpostazioni.checkCodeBack == 1) {
            } else {
                if(!(timersendcomm != null && timersendcomm.commandRun == true)) {
                    if (down) {

                        ComandiActivity.posizione = obj.getIndice();
                        ComandiActivity.titoloAttesa = obj.getTitolo();
                        // The row shows the wait text at once, and titoloAttesa keeps the previous
                        // title for TimerComandi.
                        titoloitem.setText(context.getString(R.string.PleaseWait2) + "...\n");
                        titoloitem.setTextColor(Color.YELLOW);
                        InviaComando((byte) USBCombiManager.getInstance(id_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (obj.getIndice() + 1), (byte) valore);
                    } else {

                        // A close command stores posizione as indice + 1, which is the index
                        // TimerComandi matches for shutter items.
                        ComandiActivity.posizione = obj.getIndice() + 1;
                        ComandiActivity.titoloAttesa = obj.getTitolo();
                        titoloitem.setText(context.getString(R.string.PleaseWait2) + "...\n");
                        titoloitem.setTextColor(Color.YELLOW);
                        InviaComando((byte) USBCombiManager.getInstance(id_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (obj.getIndice() + 2), (byte) valore);

                    }
                }

            }
        }      //Per mandare messaggi al server.

    }
}
