package com.quarara.simplyaandroidcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.freedesktop.gstreamer.tutorial_3.GStreamerSurfaceView;
import org.freedesktop.gstreamer.tutorial_3.Tutorial3;

public class VideoDoorLiveActivity extends Activity {

    private DatiManager accessoryManager;
    String scenarioInEsecuzione;
    Dialog progressDialog;
    boolean chimeBool = true;
    Dialog chimeDialog;
    public RelativeLayout contenDoor=null;
    public SurfaceView doorSurface=null;
    private boolean exitChk = false;
    private volatile int doorGen = 0;
    ProgressBar waitTable;
    Spinner filterSpinner;
    ArrayList<Integer> mapping = new ArrayList<Integer>();
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        Intent intent;

        intent = new Intent(VideoDoorLiveActivity.this, MainActivity.class);
        startActivity(intent);

        super.onBackPressed();
    }

    void checkLogin(){
        if (USBCombiManager.enableStartCode && ((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > (1000 * 15 * 60)) || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==3) {
            Intent intent = new Intent(VideoDoorLiveActivity.this, InserimentoCodiceInsDisActivity.class);
            intent.putExtra("titolo", getString(R.string.insCode));
            intent.putExtra("tipo","login");
            startActivity(intent);
            finish();
        }
    }

    void startDoor(final int n){
        Log.e("RECORDIA 3.0","start door n: "+n);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if(doorSurface!=null) {
            contenDoor.removeView(doorSurface);
            doorSurface =null;
        }
        doorSurface = new GStreamerSurfaceView(contenDoor.getContext());
        doorSurface.setLayoutParams(params);
        contenDoor.addView(doorSurface);
        waitTable.bringToFront();
        waitTable.setVisibility(View.VISIBLE);

        int largViw = contenDoor.getWidth();
        int altViw = contenDoor.getHeight();

        // fit a 4:3 frame inside the container
        if (largViw < altViw) {
            int prev = (largViw / 4) * 3;
            if (prev > altViw) {
                largViw = (altViw / 3) * 4;
            } else {
                altViw = prev;
            }

        } else {
            int prev = (altViw / 3) * 4;
            if (prev > largViw) {
                altViw = (largViw / 4) * 3;
            } else {
                largViw = prev;
            }
        }
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(largViw, altViw);
        contenDoor.setLayoutParams(parms);
        final int gen = ++doorGen;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(CamereService.recordiaOption2.get(USBCombiManager.active_imp).inRunThDoor) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startdoor(n, doorSurface);
                    }
                }, 200);

                while (!exitChk && gen == doorGen) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(Tutorial3.IsPlay(1)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitTable.setVisibility(View.GONE);
                            }
                        });

                    }
                }
            }
        }).start();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorlive);


        int appoID = getIntent().getIntExtra("id_imp", -1);

        if (appoID != -1) {
            USBCombiManager.setActiveImp(appoID);
        }



        waitTable = findViewById(R.id.progressBar11);
        filterSpinner = findViewById(R.id.filtriVAll1);
        contenDoor= findViewById(R.id.doorcontent);
        ArrayList<String> doors = new ArrayList<>();
        doors.add("");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, doors);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                if(mapping.size()>0) {
                    // door entries are "name\u0002unlockFlag"
                    if (!CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(mapping.get(i)).isEmpty() && CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(mapping.get(i)).split(Character.toString((char) 0x02), -1)[1].equals("1")) {
                        findViewById(R.id.button3).setVisibility(View.VISIBLE);
                        findViewById(R.id.button3).setTag(mapping.get(i)+1);

                        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaVdoorUnlock((Integer) view.getTag());
                                    }
                                }).start();
                            }
                        });
                    } else {
                        findViewById(R.id.button3).setVisibility(View.GONE);
                    }
                    startDoor(mapping.get(i)+1);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp =false;
            Intent intent = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
        } else {
            accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
            progressDialog.setTitle(getString(R.string.update));


            chimeDialog = new Dialog(this);

            ActivityEx.ActivityCreate(VideoDoorLiveActivity.this);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (chimeDialog != null)
            chimeDialog.dismiss();

    }
    @Override
    public void onResume() {
        super.onResume();

        Log.e("RECORDIA 3.0","onres");

        exitChk=false;
        contenDoor = findViewById(R.id.doorcontent);




        if(USBCombiManager.active_imp==-1){
            selezionaImpiantoActivity.changeImp =false;
            Intent intent = new Intent(this, selezionaImpiantoActivity.class);
            startActivity(intent);
            finish();
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while(CamereService.init) {
                            Thread.sleep(500);
                        }

                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {
                            while (CamereService.recordiaOption2.get(USBCombiManager.active_imp)==null) {
                                Thread.sleep(500);
                            }
                            while (CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor==null) {
                                Thread.sleep(500);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {



                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {

                                    if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia >= 0) {

                                        ArrayList<String> doors = new ArrayList<>();
                                        mapping.clear();
                                        for(int i = 0; i < CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.size(); i++){
                                            if(!CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).isEmpty() && !CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).split(Character.toString((char) 0x02), -1)[0].isEmpty()) {
                                                mapping.add(i);
                                                doors.add(CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.get(i).split(Character.toString((char) 0x02), -1)[0]);
                                            }
                                        }

                                        if(doors.size()==0)
                                            doors.add("");

                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(VideoDoorLiveActivity.this, android.R.layout.simple_spinner_item, doors);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        filterSpinner.setAdapter(adapter);


                                        if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).listDoor.size() > 0) {

                                            int id = getIntent().getIntExtra("numcit", -1);
                                            if(id!=-1)
                                                filterSpinner.setSelection(mapping.indexOf(id-1));
                                        }
                                    }
                                    waitTable.setVisibility(View.GONE);


                                }
                            }
                        });
                    } catch (Exception exe){}

                }
            }, "startService").start();


            USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
            checkLogin();
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message message) {

            final int message_arg1 = message.arg1;
            if (message.what == 0) {

                switch (((USBAccessoryManagerMessage) message.obj).type) {
                    case READ: {
                        if (!accessoryManager.isConnected()) {
                            return;
                        }
                        final byte[] commandPacket = ((USBAccessoryManagerMessage) message.obj).commandPacket;

                        switch (commandPacket[0] & 0xff) {
                            case 0x07:

                                if ((commandPacket[1] & 0xff) > 0) {

                                    int waitCode = (commandPacket[1] & 0xff);
                                    int atot = (commandPacket[2] & 0xff);
                                    int btot = (commandPacket[3] & 0xff);

                                    ProgressBar pr = progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
                                    pr.setMax(btot);
                                    pr.setProgress(atot);

                                    ActivityEx.DialogAttesaDatiCentr(VideoDoorLiveActivity.this, progressDialog, waitCode); //attesa aggiornamento dati in centrale
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(atot));  //aggiorno scritta su progress bar
                                    ((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText("/" + Integer.toString(btot));      //aggiorno scritta su progress bar
                                    progressDialog.show();
                                } else {
                                    progressDialog.dismiss();
                                }
                                break;

                            case 0x15:
                            case 0x08:
                            case 0x09:
                                break;

                            case 0x0E:

                                if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
                                    int zch = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
                                    DatiZone[] Zone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
                                    int hd = 0;
                                    String nomezona = "";
                                    if (zch > 0) {
                                        hd = Zone[zch - 1].ZoneSW;
                                        if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zch - 1].length() > 0)
                                            nomezona = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zch - 1].trim();

                                    }
                                    if (nomezona.length() == 0) nomezona = getString(R.string.lblZona) + " " + Integer.toString(hd);


                                    if (chimeBool) {
                                        chimeBool = false;
                                        AlertDialog.Builder alert = new AlertDialog.Builder(VideoDoorLiveActivity.this);
                                        alert.setTitle(getString(R.string.ChimeF));
                                        alert.setMessage(getString(R.string.Allarme) + " " + nomezona + "!");
                                        alert.setCancelable(true);
                                        chimeDialog = alert.create();
                                        chimeDialog.show();
                                    }
                                } else {
                                    if (!chimeBool) {
                                        chimeBool = true;
                                        chimeDialog.dismiss();
                                    }
                                }
                                break;
                            case 0x50: {
                                ActivityEx.DialogAttesaReadDatiCentr(VideoDoorLiveActivity.this, commandPacket, progressDialog);

                                break;
                            }

                        }
                    }
                    break;
                    default:
                        break;
                }
            }


        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.e("RECORDIA 3.0","onpause");


        exitChk=true;


        if(CamereService.recordiaOption!=null) {
            while(CamereService.recordiaOption2.get(USBCombiManager.active_imp).inRunThDoor){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            Tutorial3.finalizeLib();


            if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam < 3 && CamereService.recordiaOption.containsKey(USBCombiManager.active_imp)) {
                if (CamereService.recordiaOption.get(USBCombiManager.active_imp).statoRecordia >= 0) {
                    contenDoor=null;
                }
            }
        }
        if (USBCombiManager.active_imp != -1)
            USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
    }


}
