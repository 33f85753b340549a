/*
 * Builds the rows of the rooms list. Each row shows a room title, a temperature text and a heating
 * or cooling state icon. It also has up to three tappable panels for lights, commands and climate,
 * shown according to what the shared device data reports for that room. The lights and commands
 * panels open another screen for the room. The climate panel opens a slider dialog for the target
 * temperature. The click handler and the slider and confirm listeners share the fields idAmbiente,
 * numero and dialog, and confirming sends a five-byte frame to the device on a background thread.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.ComandiActivity;
import com.quarara.simplyaandroidcloud.LuceActivity;
import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemAmbienti;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.network.NetworkManager;

import java.util.List;

public class ListaAmbientiAdapter extends BaseAdapter {

	Context context;
	public List<ItemAmbienti> objects;
	private DatiManager accessoryManager;
	/**
	 * idTermostato, idAmbiente, numero and dialog are written by the climate click handler and
	 * read by the listeners below, so they describe the dialog opened most recently.
	 */
	int idTermostato = 0;
	int idAmbiente = 0;
	/**
	 * numero is the chosen temperature in degrees; 0 means the slider has not been moved since the
	 * dialog opened, since the slider itself never yields a value below 5.
	 */
	float numero = 0;
	Dialog dialog;

	public ListaAmbientiAdapter(Context context, List<ItemAmbienti> objects) {
		this.context = context;
		this.objects = objects;
		// The data manager is fetched once here and later used by the confirm button to check the
		// connection and write the command frame.
		accessoryManager = ((USBCombiManager.getInstance(USBCombiManager.active_imp)).accessoryManager());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = new View(context);

		rowView = inflater.inflate(R.layout.lista_ambienti, null);

		final ItemAmbienti item = objects.get(position);
		// indice is the room number as the device data uses it, one-based: the thermostat array is
		// read at indice - 1.
		int indice = item.getIndice();

		// set value into textview
		TextView textView = (TextView) rowView.findViewById(R.id.ItemTextView_Lista_ambienti);
		TextView textView2 = (TextView) rowView.findViewById(R.id.ItemTextView_Lista_ambienti_clima);
		LinearLayout linearLayoutLuci = (LinearLayout) rowView.findViewById(R.id.ItemLinearLayout_luci_ambienti);
		LinearLayout linearLayoutComandi = (LinearLayout) rowView.findViewById(R.id.ItemLinearLayout_comandi_ambienti);
		LinearLayout linearLayoutClima = (LinearLayout) rowView.findViewById(R.id.ItemLinearLayout_clima_ambienti);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.ItemImageView_Lista_ambienti_stato);
		textView.setText(item.getTitolo());
		textView.setSelected(true);
		textView2.setText(item.getTemperatura());
		textView2.setSelected(true);
		ImageView imagIcoLuci = (ImageView) rowView.findViewById(R.id.ItemAmbienti_luce);
		// A positive result is turned from one-based into a zero-based index while zero stays
		// zero, so results 0 and 1 both end as 0.
		idTermostato = (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.CaricaTermostatoAmbiente(indice);
		if (idTermostato > 0) {
			idTermostato = idTermostato - 1;
		}

		// With a temperature icon, the image picks fan or flame from the thermostat's climate mode
		// and off or on from its output state, where an output state of 0 means off.
		if (item.getIcona_temperatura() == 1) {
			// With showTerm set only mode 1 counts as fan, otherwise any mode of 1 or more does,
			// so mode 2 shows a flame when showTerm is set and a fan when it is not.
			if (item.showTerm == true) {
				if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[item.getIndice() - 1]).getModoClima() == 1) {
					if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[item.getIndice() - 1]).getStatoUscita() == 0) {
						imageView.setImageResource(R.drawable.add_ico_ventola_off);
					} else {
						imageView.setImageResource(R.drawable.add_ico_ventola_on);
					}
				} else {
					if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[item.getIndice() - 1]).getStatoUscita() == 0) {
						imageView.setImageResource(R.drawable.add_ico_fiametta_off);
					} else {
						imageView.setImageResource(R.drawable.add_ico_fiametta_on);
					}
				}
			} else {
				if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[indice - 1]).getModoClima() >= 1) {
					if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[indice - 1]).getStatoUscita() == 0) {
						imageView.setImageResource(R.drawable.add_ico_ventola_off);
					} else {
						imageView.setImageResource(R.drawable.add_ico_ventola_on);
					}
				} else {
					if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[indice - 1]).getStatoUscita() == 0) {
						imageView.setImageResource(R.drawable.add_ico_fiametta_off);
					} else {
						imageView.setImageResource(R.drawable.add_ico_fiametta_on);
					}
				}
			}
		}

		if (item.getIcona_temperatura() == 0) {
			// Without a temperature icon, an empty or N/D temperature hides both the icon and the
			// text; getTemperatura must not return null, since equals is called on it.
			if (item.getTemperatura().equals("") || item.getTemperatura().equals("N/D")) {
				imageView.setVisibility(View.GONE);
				textView2.setVisibility(View.GONE);
			}

		}
		if (item.getIcona_temperatura() == 0) {
			if (item.getTemperatura().equals("")) {
				imageView.setVisibility(View.GONE);
			}
		}

		// getIcona chooses which panels the row may show: 1 for lights and commands, 2 for climate
		// only, 0 for all three; any other value leaves the visibilities as inflated.
		switch (item.getIcona()) {

			// LUCI E COMANDI
			case 1:
				// A room with neither lights nor commands passes none of these three tests, so no
				// panel visibility is set for it in this case.
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == true && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == true) {
					linearLayoutLuci.setVisibility(View.VISIBLE);
					linearLayoutComandi.setVisibility(View.VISIBLE);
					linearLayoutClima.setVisibility(View.GONE);
				}
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == false && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == true) {
					linearLayoutLuci.setVisibility(View.VISIBLE);
					linearLayoutComandi.setVisibility(View.GONE);
					linearLayoutClima.setVisibility(View.GONE);
				}
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == true && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == false) {
					linearLayoutLuci.setVisibility(View.GONE);
					linearLayoutComandi.setVisibility(View.VISIBLE);
					linearLayoutClima.setVisibility(View.GONE);
				}
				break;
			// CLIMA
			case 2:
				// Climate shows only when the item has a temperature icon and the room has
				// climate; otherwise all three panels are hidden.
				if (item.getIcona_temperatura() != 0 && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteClimaAmbiente(indice) == true) {
					linearLayoutLuci.setVisibility(View.GONE);
					linearLayoutComandi.setVisibility(View.GONE);
					linearLayoutClima.setVisibility(View.VISIBLE);
				} else {
					linearLayoutLuci.setVisibility(View.GONE);
					linearLayoutComandi.setVisibility(View.GONE);
					linearLayoutClima.setVisibility(View.GONE);
				}
				break;

			case 0:

				// TUTTO PRESNETE (Luci, comandi, clima)
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == true && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == true) {

					// Within each lights and commands combination, climate is added only when the
					// room has it; as in case 1, a room with neither lights nor commands gets no
					// visibility set.
					if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteClimaAmbiente(indice) == true) {
						linearLayoutLuci.setVisibility(View.VISIBLE);
						linearLayoutComandi.setVisibility(View.VISIBLE);
						linearLayoutClima.setVisibility(View.VISIBLE);
					} else {
						linearLayoutLuci.setVisibility(View.VISIBLE);
						linearLayoutComandi.setVisibility(View.VISIBLE);
						linearLayoutClima.setVisibility(View.GONE);
					}
				}

				
				// SOLO LUCI
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == false && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == true) {

					if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteClimaAmbiente(indice) == true) {
						linearLayoutLuci.setVisibility(View.VISIBLE);
						linearLayoutComandi.setVisibility(View.GONE);
						linearLayoutClima.setVisibility(View.VISIBLE);
					} else {
						linearLayoutLuci.setVisibility(View.VISIBLE);
						linearLayoutComandi.setVisibility(View.GONE);
						linearLayoutClima.setVisibility(View.GONE);
					}
				}
				// SOLO COMANDI
				if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteComandiAmbiente(indice) == true && (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteLuciAmbiente(indice) == false) {

					if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.EsisteClimaAmbiente(indice) == true) {
						linearLayoutLuci.setVisibility(View.GONE);
						linearLayoutComandi.setVisibility(View.VISIBLE);
						linearLayoutClima.setVisibility(View.VISIBLE);
					} else {
						linearLayoutLuci.setVisibility(View.GONE);
						linearLayoutComandi.setVisibility(View.VISIBLE);
						linearLayoutClima.setVisibility(View.GONE);
					}
				}
				break;
		}

		linearLayoutLuci.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The extras carry the screen to return to, the room title and the room number.
				// The current activity is then finished, which requires the view's context to be
				// an Activity.
				Intent intent = new Intent(v.getContext(), LuceActivity.class);
				intent.putExtra("indietro", "Ambienti");
				intent.putExtra("titolo", item.getTitolo());
				intent.putExtra("id", item.getIndice());
				v.getContext().startActivity(intent);
				((Activity) v.getContext()).finish();
			}
		});

		linearLayoutComandi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same extras as the lights panel, sent to the commands screen, again followed by
				// finishing the current activity.
				Intent intent = new Intent(v.getContext(), ComandiActivity.class);
				intent.putExtra("id", item.getIndice());
				intent.putExtra("titolo", item.getTitolo());
				intent.putExtra("indietro", "Ambienti");
				v.getContext().startActivity(intent);
				((Activity) v.getContext()).finish();
			}
		});

		linearLayoutClima.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storing the room and resetting numero to 0 means that confirming without moving
				// the slider sends nothing.
				idAmbiente = item.getIndice();
				numero = 0;
				idTermostato = (USBCombiManager.getInstance(USBCombiManager.active_imp)).funzioniUtili.CaricaTermostatoAmbiente(item.getIndice());
				if (idTermostato > 0) {
					idTermostato = idTermostato - 1;
				}
				dialog = new Dialog(v.getContext());
				dialog.setContentView(R.layout.dialog_termostato);
				dialog.setTitle(v.getContext().getString(R.string.tempDes));

				TextView textview = (TextView) dialog.findViewById(R.id.ItemTextView_temperatura);
				// TemperaturaDaRegolare is held in half degrees, so it is halved for display: a
				// stored 43 reads as 21.5 °C.
				textview.setText(context.getString(R.string.temp) + " " + Float.toString(((float) ((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[idAmbiente - 1]).TemperaturaDaRegolare / 2)) + " °C");

				SeekBar viewSeekBarGradi = (SeekBar) (dialog.findViewById(R.id.SeekBar_Dialog_termostato));
				float tempConf = ((float) ((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[idAmbiente - 1]).TemperaturaDaRegolare);
				// 58 half-degree steps above 5 °C give a range of 5.0 to 34.0 °C.
				viewSeekBarGradi.setMax(58);
				// Progress works out to the stored half-degree value minus 10: a stored 42 (21.0
				// °C) sets progress 32.
				viewSeekBarGradi.setProgress((int) (((tempConf / 2) - 5) * 2));
				Button buttonAvanti = (Button) dialog.findViewById(R.id.DialogTermostato_button_conferma);

				// Both listeners are adapter fields, so they act on whichever dialog the dialog
				// field currently holds.
				viewSeekBarGradi.setOnSeekBarChangeListener(seekBar);
				buttonAvanti.setOnClickListener(confTerBtn);
				dialog.show();

			}
		});

		return rowView;
	}

	View.OnClickListener confTerBtn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A frame is sent only when the slider has been moved and the chosen value differs
			// from the stored target, compared in degrees.
			if ((numero != 0 && numero != ((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.termostati[idAmbiente - 1]).TemperaturaDaRegolare / 2.0)) {
				// If either link is down, the method returns before dismiss, so the dialog stays
				// open; the cast requires the active manager to be a NetworkManager.
				if (!accessoryManager.isConnected() || ((NetworkManager) (USBCombiManager.getInstance(USBCombiManager.active_imp)).accessoryManager()).connectedCent != true) {
					return;
				} else {
					Thread thr = new Thread(new Runnable() {
						public void run() {
							// Frame layout: two fixed leading bytes, the room number, the
							// temperature in half degrees and a check byte.
							byte send[] = new byte[5];
							send[0] = 0x05;
							send[1] = 0x34;
							send[2] = (byte) idAmbiente;
							send[3] = (byte) (numero * 2);// impostare temperatura in mezzi gradi
							send[4] = 0;
							// The check byte is the XOR of bytes 1 to 3, leaving out byte 0: for
							// room 3 at 21.5 °C, 0x34 ^ 0x03 ^ 0x2B gives 0x1C.
							for (int b = 1; b < 4; b++) {
								send[4] ^= send[b];
							}
							// Any pending state request is cancelled before the write goes out.
							if ((USBCombiManager.getInstance(USBCombiManager.active_imp)).reqState != null) {
								(USBCombiManager.getInstance(USBCombiManager.active_imp)).reqState.cancel();
							}
							// The write runs on this separate thread, not on the thread that
							// delivered the click.
							accessoryManager.write(send);
						}

					});
					thr.start();

				}
			}
			dialog.dismiss();
		}
	};

	SeekBar.OnSeekBarChangeListener seekBar = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TextView textview = (TextView) dialog.findViewById(R.id.ItemTextView_temperatura);

			// Progress counts half degrees above 5: progress 33 gives 21.5.
			numero = (progress / 2.0f + 5.0f);

			// round to the nearest half degree
			float arrot2 = numero - (int) numero;
			// Slider values always end in .0 or .5, so this rounding leaves them unchanged: for
			// 21.5, arrot2 is 0.5 and temp 0, so the else branch gives 21 + 0.5; for 21.0, arrot2
			// is 0 and temp 0.5, giving 21.
			float temp = (0.5f - arrot2);
			if (temp < 0) {
				temp += 1;
				if (arrot2 >= temp) {
					numero = (int) numero + 1;
				} else {
					numero = (int) (numero) + 0.5f;
				}
			} else {
				if (arrot2 < temp) {
					numero = (int) numero;
				} else {
					numero = (int) (numero) + 0.5f;
				}
			}
			String temp7 = Float.toString(numero);
			textview.setText(context.getString(R.string.temp) + " " + temp7 + " °C");
		}
	};

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int pos) {
		// Placeholders only; the row click handlers use the final item captured in getView
		// instead.
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
}
