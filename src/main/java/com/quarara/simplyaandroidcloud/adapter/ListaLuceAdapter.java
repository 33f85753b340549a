/*
 * Lists light outputs as rows that can be toggled with a tap or dimmed with a seek bar, sending a
 * 6-byte command through the active USBCombiManager's accessory manager. getView renders each
 * ItemLuci, with an optional power reading, and binds both the row tap and the seek bar release.
 * Each handler checks the link and login state, saves the item's index and title in LuceActivity's
 * static fields and calls InviaComando. InviaComando waits for any in-flight status request,
 * cancels it and writes the frame on a background thread. It then starts the static TimerComandi,
 * which blocks further commands for 30 seconds and puts back a leftover wait title when it ends.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.LuceActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemLuci;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaLuceAdapter extends BaseAdapter{
	
	
	private Context context;
	public static TimerComandi timersendcomm;
	public List<ItemLuci> objects;
	private DatiManager accessoryManager;
    /**
     * Holds the last level sent from the seek bar or from a tap on a seek-bar row, and is shared
     * by every row of this adapter.
     */
    public int lastseek = 0;
    
    public ListaLuceAdapter(Context context,List<ItemLuci> objects) {
        super();
        this.context = context;
        this.objects = objects;
        accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Callers pass NumComando as the item's index plus one and valore as the target level.
     */
    void InviaComando(final byte CodUtente,final byte NumComando,final byte valore){
		Thread th = new Thread(new Runnable() {
				
            public void run() {

				// The first byte equals the frame length, 6.
				byte[] message24=new byte[6];
				message24[0] = 0x06;
				message24[1] = (byte) 0x20;
				message24[2] = CodUtente;
				message24[3] = NumComando;
				message24[4] = valore;
				message24[5] = 0x00;
				// XOR checksum over bytes 1..4
				for(int i=1;i<5;i++){
					message24[5] ^= message24[i];
				}

                // The loop polls every 2 ms, logging each poll, until sendth is null, and only
                // then cancels the request; there is no upper bound on this wait.
                if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null) {
                    // wait until the pending status request has been sent
                    while(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.sendth != null){
                        try {
                            Log.e("CombiPadInvio","datiwaitcmd");
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();
                }

				accessoryManager.write(message24);
            }
        });
        th.start();

        // The lock starts right after the writer thread is launched and does not depend on the
        // outcome of the write.
        timersendcomm = new TimerComandi(30 * 1000, 30 * 1000);
		timersendcomm.start();
        timersendcomm.commandRun = true;

	}

	/**
	 * Used as a 30-second busy flag; onTick is empty.
	 */
	public class TimerComandi extends CountDownTimer
	{

		public boolean commandRun = false;
		public TimerComandi(long millisInFuture,
				long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public void onFinish()
		{
			// If the sent row still shows the wait title (PleaseWait2 plus a newline), its saved
			// title from LuceActivity.titoloAttesa is put back before the redraw.
			for (ItemLuci itemlutt : objects)
			{
				if (itemlutt.getIndice() == LuceActivity.posizione && itemlutt.getTitolo().equals(context.getString(R.string.PleaseWait2) + "\n"))
					itemlutt.setTitolo(LuceActivity.titoloAttesa);
			}
			ListaLuceAdapter.this.notifyDataSetChanged();
			// The flag is cleared last, so the next command goes through only after the titles are
			// restored.
			commandRun = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater mInflater = (LayoutInflater) 
        		context.getSystemService
        		(Activity.LAYOUT_INFLATER_SERVICE);
  
    	
    	// Recycled rows are reused, so every view and listener below is reset for the current
    	// item.
    	if (convertView == null) {  		  
    		View view=new View(context);
    	    view = mInflater.inflate(R.layout.lista_comandi, null);
    	    convertView = view;
        	}

        final ItemLuci luci = objects.get(position);
        TextView tv = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi);
        TextView tp = (TextView)convertView.findViewById(R.id.itemTextViewPot_Lista_comandi);
        ImageView iv = (ImageView)convertView.findViewById(R.id.ItemImageView_Lista_comandi);
        TextView stato = (TextView)convertView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
        LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.ItemLinearLayout_ListaComandi);
        SeekBar sb = (SeekBar)convertView.findViewById(R.id.seekBar_Lista_comandi);
        tv.setText(luci.getTitolo());
        iv.setImageResource(luci.getIcon());
        // State 0 shows accendiClima and (OFF) in yellow; any other state shows spegniClima and
        // (ON) in red.
        if(luci.getStato() == 0){
        	stato.setText(context.getString(R.string.accendiClima));
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n("+context.getString(R.string.OFF)+")");
        	}
        	tv.setTextColor(Color.YELLOW);
        	tp.setTextColor(Color.YELLOW);
        }
        else{
        	stato.setText(context.getString(R.string.spegniClima));
        	if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n")){
        		tv.setText(luci.getTitolo());
        	}else{
        		tv.setText(luci.getTitolo()+"\n("+context.getString(R.string.ON)+")");
        	}
        	tv.setTextColor(Color.RED);
        	tp.setTextColor(Color.RED);
        }
        // A pending row is forced yellow; for seek-bar rows, the level colours set next replace
        // this.
        if(luci.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...\n")) tv.setTextColor(Color.YELLOW);
        // Seek-bar rows show the state as the bar's progress and colour the text by level: 0 is
        // yellow, 1 to 6 orange, and 7 or more red, so state 4 is orange.
        if(luci.getSeekBar() == 1){
        	sb.setVisibility(View.VISIBLE);
        	sb.setProgress(luci.getStato());
        	if(luci.getStato() == 0) {
        		tv.setTextColor(Color.YELLOW);
        		tp.setTextColor(Color.YELLOW);
        	}
        	else if(luci.getStato() < 7) {
        		tv.setTextColor(Color.parseColor("#FFA500"));
        		tp.setTextColor(Color.parseColor("#FFA500"));
        	}
        	else {
        		tv.setTextColor(Color.RED);
        		tp.setTextColor(Color.RED);
        	}
        }
        else{
        	sb.setVisibility(View.GONE);
        }
        
        // Power is shown only for indices at or above datiprog.Max_Uscite. A value of 0 shows "P:
        // ...", 255 hides the field, and any other value is multiplied by 10, so 15 reads "P: 150
        // W".
        if (luci.getIndice() >= USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Uscite) {
        	if (luci.getPotenza() == 0) {
        		tp.setVisibility(View.VISIBLE);
        		tp.setText("P: ...");
        	} else if (luci.getPotenza() == 255) {
        		tp.setVisibility(View.GONE);
        	} else {
        		tp.setVisibility(View.VISIBLE);
        		tp.setText("P: " + String.valueOf(luci.getPotenza() * 10) + " W");
        	}
        } else {
        	tp.setVisibility(View.GONE);
        }
        
        // Nothing is sent while the thumb is being dragged; only releasing it triggers a command.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// lastseek is updated even when the command is then refused or dropped.
				lastseek = seekBar.getProgress();
                if(accessoryManager.isConnected()) {
                if (((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                // While checkCodeBack is 1 or 2, the change is dropped with no message.
                if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==1 ) {
                }
                else
                {
                    if(timersendcomm == null || !timersendcomm.commandRun) {
                        // posizione and titoloAttesa are the values onFinish uses to restore the
                        // row if it still shows the wait title.
                        LuceActivity.posizione = luci.getIndice();
                        LuceActivity.titoloAttesa = luci.getTitolo();
                        tv.setText(context.getString(R.string.PleaseWait2) + "\n");
                        // The command number is the index plus one, so index 0 sends 1; the level
                        // is sent as the raw progress value.
                        InviaComando((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (luci.getIndice() + 1), (byte) lastseek);
                    }
                }
                }}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
        
        // A tap anywhere on the row switches the output between level 0 and level 7.
        ll.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if(accessoryManager.isConnected()) {
                    if (((NetworkManager)USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent) {
                        if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==2 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack ==1 ) {

                        }
                        else
                        {
                            if(timersendcomm == null || !timersendcomm.commandRun) {
                                LuceActivity.posizione = luci.getIndice();
                                LuceActivity.titoloAttesa = luci.getTitolo();
                                tv.setText(context.getString(R.string.PleaseWait2) + "\n");
                                byte valore=70;
                                // Both branches send 7 to switch on and 0 to switch off: a
                                // non-seek row in state 0 gets valore 0, which maps to 7, while
                                // one in state 5 gets valore 70, which maps to 0.
                                if (luci.getSeekBar() == 1) {
                                    valore = (byte) (luci.getStato() == 0 ? 7 : 0);
                                    // Only seek-bar rows update lastseek.
                                    lastseek = valore;
                                    InviaComando((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (luci.getIndice() + 1), (valore));
                                } else {
                                    valore = (byte) (luci.getStato() == 0 ? 0 : 70);
                                    InviaComando((byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice, (byte) (luci.getIndice() + 1), (byte) (valore == 70 ? 0 : 7));
                                }
                            }
                        }
                    }
                }
            }
        });
        return convertView;
   }
    
    
	
}
