/*
 * Keeps the room list of the active installation current while the screen is in front. onResume
 * sends the user to plant selection when no plant is active. Otherwise it attaches the handler to
 * that plant's USBCombiManager, may force code entry, and rebuilds the list; onPause detaches.
 * Panel messages then steer the screen: a code change forces code entry, going offline returns to
 * MainActivity, and some read packets rebuild the list.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.quarara.simplyaandroidcloud.adapter.ListaAmbientiAdapter;
import com.quarara.simplyaandroidcloud.item.ItemAmbienti;

import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * Rooms of the active installation. Each row (ListaAmbientiAdapter) opens the room's lights or
 * commands and its thermostat; LuceActivity and ComandiActivity come back here.
 */
public class AmbientiActivity extends Activity
{
	ListView listView;
	List<ItemAmbienti> list;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Forces code entry when the start code is enabled and 15 minutes have passed since lastLogin,
	 * or when checkCodeBack is 3.
	 */
	void checkLogin() {
		// 15*1000*60 is 900000 ms; a lastLogin 16 minutes ago gives 960000 > 900000, so code entry
		// is forced.
		if((USBCombiManager.enableStartCode &&
				((System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin) > (15*1000*60)))
				|| USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
			Intent intent = new Intent(this, InserimentoCodiceInsDisActivity.class);
			intent.putExtra("titolo", getString(R.string.insCode));
			intent.putExtra("tipo", "login");
			startActivity(intent);
			// Finishing drops this screen from the back stack, so back from the code entry does
			// not land on the room list.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity; MainActivity is started explicitly instead of
		// relying on the back stack.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ambienti);
		listView = (ListView) findViewById(R.id.ListView_Ambienti);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
			// Returning here skips attach, checkLogin and CaricaAmbienti, which would all call
			// getInstance with -1.
			return;
		}
		// Attach comes before CaricaAmbienti so updates arriving during the rebuild reach the
		// handler; onPause undoes it.
		USBCombiManager.getInstance(USBCombiManager.active_imp).attach(this.handler);
		checkLogin();
		CaricaAmbienti();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Same -1 check as onResume, which attached nothing in that case.
		if(USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	/** Rebuilds the room list from the panel's data. */
	void CaricaAmbienti() {
		// A new list and adapter on every call, so rows never keep stale panel data.
		list = new LinkedList<ItemAmbienti>();
		USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.CreaListaAmbienti(list);
		listView.setAdapter(new ListaAmbientiAdapter(this, list));
	}

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Only what 0 carries a USBAccessoryManagerMessage in obj; other messages would fail
			// the cast.
			if (msg.what != 0)
				return;
			USBAccessoryManagerMessage message = (USBAccessoryManagerMessage) msg.obj;
			switch (message.type) {
				case code_change:
					Intent intent = new Intent(AmbientiActivity.this, InserimentoCodiceInsDisActivity.class);
					intent.putExtra("titolo", getString(R.string.insCode));
					intent.putExtra("descrizione", getString(R.string.codeChangeLogin));
					intent.putExtra("tipo", "login");
					startActivity(intent);
					finish();
					break;
				case OFFLINE:
				case DISCONNECTED:
					startActivity(new Intent(AmbientiActivity.this, MainActivity.class));
					finish();
					break;
				case READ:
					// Status, outputs, rooms and temperatures change what the rows show.
					switch (message.commandPacket[0] & 0xFF) {
						case 0x08:
						case 0x09:
						case 0x12:
						case 0x1B:
						case 0x1E:
							CaricaAmbienti();
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	};
}
