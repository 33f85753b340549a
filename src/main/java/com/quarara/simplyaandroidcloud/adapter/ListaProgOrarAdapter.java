/*
 * Shows ItemProgOrario entries as tappable rows and, on a tap, writes a command for that entry
 * through the accessory manager of the active USBCombiManager. getView draws each row from
 * isStato() and installs the click handler. The handler records the pending item in
 * ProgrammaOrarioActivity, shows PleaseWait2 as the title and calls InviaComando, which writes the
 * packet on a background thread and starts a 30-second TimerComandi. The static timersendcomm
 * gates every tap: a command goes out only when no timer exists or its commandRun flag is false.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.ProgrammaOrarioActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaProgOrarAdapter extends BaseAdapter{

	private Context context;
	public List<ItemProgOrario> objects;
	private DatiManager accessoryManager;	

	public ListaProgOrarAdapter(Context context,List<ItemProgOrario> objects ) {
		this.context = context;
		this.objects = objects;
		accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}


	/**
	 * The packet layout depends on mImpostazioni.isNew. The 6-byte form puts the entered code
	 * number in byte 3 and the inverted state in byte 4, so stato true sends 0 and false sends 1.
	 * The 4-byte form carries only the index and the checksum. In both forms byte 0 equals the
	 * array length.
	 */
	void InviaComando(final byte indice,final boolean stato){		
		new Thread(new Runnable(){
			public void run() {

				byte scenario[] = null;
				if(USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.isNew){
					scenario = new byte[6];
					scenario[0] = 0x6;
					scenario[1] = (byte)0x2D;
					scenario[2] = indice;
					scenario[3] = (byte) USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.CodiceInserito.NumeroCodice;
					scenario[4] = (byte) (stato?0:1);
					scenario[5] = 0x0;
					// XOR checksum over bytes 1..4
					for(int index=1; index<5; index++) scenario[5] ^= scenario[index];
				}else{
					scenario = new byte[4];
					scenario[0] = 0x4;
					scenario[1] = (byte)0x2D;
					scenario[2] = indice;
					// XOR checksum over bytes 1..2
					scenario[3] = (byte)(0xFF&scenario[1] ^ 0xFF&scenario[2]);
				}

				if(USBCombiManager.getInstance(USBCombiManager.active_imp).reqState != null)
					USBCombiManager.getInstance(USBCombiManager.active_imp).reqState.cancel();

				accessoryManager.write(scenario);
			}}
				).start();		
		// The timer is created and started on the calling thread, not the worker, and commandRun
		// is set just after start. Until onFinish clears the flag 30 seconds later, every row
		// ignores taps.
		timersendcomm = new TimerComandi(30000, 30000);
		timersendcomm.start();
		timersendcomm.commandRun = true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null){
			new View(context);
			convertView = inflater.inflate(R.layout.lista_comandi, null);
		}
		final ItemProgOrario item = objects.get(position);
		final TextView testoTitolo = (TextView) convertView.findViewById(R.id.ItemTextView_Lista_comandi);
		final ImageView iconaTitolo = (ImageView) convertView.findViewById(R.id.ItemImageView_Lista_comandi);
		final TextView azioni = (TextView) convertView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
		final LinearLayout layoutOnClick = (LinearLayout)convertView.findViewById(R.id.ItemLinearLayout_ListaComandi);

		testoTitolo.setText(item.getTitolo());
		iconaTitolo.setImageResource(item.getIcona());
		if(!item.isStato()){
			azioni.setText(context.getString(R.string.accendiClima));
			// A title equal to PleaseWait2 followed by "..." gets no ON/OFF suffix, and the check
			// below turns it yellow even when the state is on.
			if(!item.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
				testoTitolo.setText(item.getTitolo()+" ("+context.getString(R.string.OFF)+")");
			}else{
				testoTitolo.setText(item.getTitolo());				
			}
			iconaTitolo.setImageResource(R.drawable.add_ico_programma_orario_off);
			testoTitolo.setTextColor(Color.YELLOW);
		}else{	
			azioni.setText(context.getString(R.string.spegniClima));
			if(!item.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
				testoTitolo.setText(item.getTitolo()+" ("+context.getString(R.string.ON)+")");
			}else{
				testoTitolo.setText(item.getTitolo());				
			}
			iconaTitolo.setImageResource(R.drawable.add_ico_programma_orario_on);
			testoTitolo.setTextColor(Color.RED);
		}
		if(item.getTitolo().equals(context.getString(R.string.PleaseWait2)+"...")){
			testoTitolo.setTextColor(Color.YELLOW);
		}	

		layoutOnClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap does anything only when the accessory is connected, the manager cast to
				// NetworkManager reports connectedCent, and no command is outstanding.
				if(accessoryManager.isConnected() && ((NetworkManager) USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager()).connectedCent){
					if(timersendcomm == null || (timersendcomm!=null && timersendcomm.commandRun == false)){

						ProgrammaOrarioActivity.posizione = item.getId();
						ProgrammaOrarioActivity.titoloAttesa = item.getTitolo();

						testoTitolo.setText(context.getString(R.string.PleaseWait2));						
						// The index sent is one more than the item id, so id 0 goes out as 1. The
						// current state is passed as is and inverted inside InviaComando.
						InviaComando((byte)(1 + item.getId()),item.isStato());
					}
				}
			}});

		return convertView;
	}

	/**
	 * Static, so a single timer and its commandRun flag are shared by all instances of this
	 * adapter.
	 */
	public static TimerComandi timersendcomm;
	public class TimerComandi extends CountDownTimer{	    	
		public TimerComandi(long millisInFuture, long countDownInterval){
			super(millisInFuture,countDownInterval);
		}

		public boolean commandRun = false;

		@Override
		public void onTick(long arg0) {}

		/**
		 * Shows the CentraleWait toast and calls notifyDataSetChanged, which redraws the rows from
		 * their items and so replaces the PleaseWait2 text. Clearing commandRun then lets the next
		 * tap send again.
		 */
		@Override
		public void onFinish()
		{
			Toast msg = Toast.makeText(context,context.getString(R.string.CentraleWait),Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			notifyDataSetChanged();

			commandRun = false;					
		}		
	}

}
