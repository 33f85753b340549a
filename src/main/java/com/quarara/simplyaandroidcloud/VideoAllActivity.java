/*
 * Lists recorded video events for the active system, filtered by camera and event type, and plays
 * a chosen one through Tutorial3 on a SurfaceView with a seek bar and a coloured event marker.
 * onResume waits on a background thread until CamereService is ready, fills the camera spinner and
 * runs getlistvall, whose result reaches ListaVallAdapter through renderTable. launch(pos) parses
 * the entry, stores the stream URL and shows the surface. surfaceCreated then starts playback, and
 * playRunnable polls the position every 500 ms on playH. The fields durata, isPlay, isPaused and
 * marker are shared by these steps and reset by releasePlayer, while between onResume and onPause
 * the activity also handles panel messages for transfer progress and chime alerts.
 */
package com.quarara.simplyaandroidcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.adapter.ListaVallAdapter;

import quarara.app.combipad.ActivityEx;
import quarara.app.combipad.CamereService;
import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBAccessoryManagerMessage;
import quarara.app.combipad.USBCombiManager;
import quarara.app.combipad.programmazione.DatiZone;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.freedesktop.gstreamer.tutorial_3.Tutorial3;

public class VideoAllActivity extends Activity implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {
	/**
	 * Event entries as "%"-separated strings: field 0 start time, 1 end time, 2 event time (all
	 * dd/MM/yy HH:mm:ss), 3 "type-description", 4 camera, 5 file path on the recorder, 6 the id
	 * passed to DelIVall.
	 */
	String[] listAllarm;
	LinearLayout ltable;
	ListView listAllView;
	LinearLayout playerLayout;
	RelativeLayout seekContent;
	SurfaceView videoSurface;
	FrameLayout videoSurfaceContainer;
	Button cancAll;
	ImageView playImage, pauseImage;
	TextView oraI, oraF, descr;
	Animation fadeIn, fadeOut;
	SeekBar seek;
	View marker;
	ProgressBar wait, waitTable;
	Spinner s1, s2;
	int contLegend = 0;
	private DatiManager accessoryManager;
	Dialog progressDialog;
	ProgressDialog progressDialog2;
	ListaVallAdapter adatAll = null;
	Dialog chimeDialog;
	/**
	 * True while no chime dialog is open, so repeated chime packets do not stack dialogs.
	 */
	boolean chimeBool = true;
	Date oraIn, oraFin;
	/**
	 * Clip length in whole seconds, 0 until playRunnable first reads a positive value; it also
	 * becomes the seek bar maximum, so seek progress counts seconds.
	 */
	int durata = 0;
	/**
	 * Written by initPlayer before the surface is shown and read by startPlayer once the surface
	 * exists.
	 */
	String urlInPlay = "";
	String scenarioInEsecuzione;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context so ViewPump's inflation interceptors apply to this activity's views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		// While a clip is shown, back closes the player and returns to the list; hiding the
		// SurfaceView also destroys its surface, which triggers surfaceDestroyed.
		if (isPlay) {
			releasePlayer();
			playerLayout.setVisibility(View.GONE);
			ltable.setVisibility(View.VISIBLE);
			wait.setVisibility(View.GONE);
			videoSurface.setVisibility(View.GONE);
		} else {
			// Otherwise opens MainActivity and lets the default handling finish this activity.
			startActivity(new Intent(this, MainActivity.class));
			super.onBackPressed();
		}
	}

	void checkLogin() {
		// A camera requested through the intent is forwarded under the key camvall to the code
		// entry screen.
		int camAll = getIntent().getIntExtra("cam", -1);
		// && binds tighter than ||, so the code is asked either when the start code is enabled and
		// more than 15 minutes (900000 ms) have passed since lastLogin, or whenever checkCodeBack
		// is 3, whatever the start code setting.
		if (USBCombiManager.enableStartCode && System.currentTimeMillis() - USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.lastLogin > 1000 * 60 * 15 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.checkCodeBack == 3) {
			Intent i = new Intent(this, InserimentoCodiceInsDisActivity.class);
			i.putExtra("titolo", getString(R.string.insCode));
			i.putExtra("tipo", "login");
			if (camAll != -1)
				i.putExtra("camvall", camAll);
			startActivity(i);
			this.finish();
		}
	}

	private void autoScroll() {
		if (contLegend > 1000)
			contLegend = 0;
		else
			contLegend++;
		findViewById(R.id.allarm_linear).scrollTo(contLegend, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoall);

		int id_imp = getIntent().getIntExtra("id_imp", -1);
		// An id_imp extra switches the active system before anything else reads it.
		if (id_imp != -1)
			USBCombiManager.setActiveImp(id_imp);

		progressDialog2 = new ProgressDialog(this);
		ltable = (LinearLayout) findViewById(R.id.pagesVAll);
		listAllView = (ListView) findViewById(R.id.list_vall);
		playerLayout = (LinearLayout) findViewById(R.id.player);
		seekContent = (RelativeLayout) findViewById(R.id.seekBarContent);
		videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
		videoSurfaceContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
		cancAll = (Button) findViewById(R.id.canc_all_vall);
		cancAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				canc(-1);
			}
		});

		// Both 60x60 px icons are centred over the video and start invisible; fadeIn (2 s) and
		// fadeOut (3 s) keep their end state because of setFillAfter.
		FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(60, 60, Gravity.CENTER);
		playImage = new ImageView(this);
		playImage.setBackgroundResource(R.drawable.media_playback_play);
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(2000);
		fadeIn.setFillAfter(true);
		playImage.setLayoutParams(pp);
		playImage.setAlpha(0f);
		pauseImage = new ImageView(this);
		pauseImage.setBackgroundResource(R.drawable.media_playback_pausa);
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(3000);
		fadeOut.setFillAfter(true);
		pauseImage.setLayoutParams(pp);
		pauseImage.setAlpha(0f);
		videoSurfaceContainer.addView(pauseImage);
		videoSurfaceContainer.addView(playImage);
		videoSurfaceContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the video toggles pause: pausing fades in the play icon, pauses
				// Tutorial3 and cancels pending polls so the seek bar stops; resuming restarts the
				// poll after 500 ms.
				if (v.getVisibility() == View.VISIBLE) {
					if (!isPaused) {
						isPaused = true;
						playImage.startAnimation(fadeIn);
						Tutorial3.pauseMp4();
						playH.removeCallbacksAndMessages(null);
					} else {
						isPaused = false;
						playImage.setAlpha(1f);
						pauseImage.setAlpha(0f);
						playImage.startAnimation(fadeOut);
						Tutorial3.playMp4();
						playH.postDelayed(playRunnable, 500);
					}
				}
			}
		});
		videoSurface.getHolder().addCallback(this);
		s1 = (Spinner) findViewById(R.id.filtriVAll1);
		s2 = (Spinner) findViewById(R.id.filtriVAll2);
		wait = (ProgressBar) findViewById(R.id.progressBar1);
		waitTable = (ProgressBar) findViewById(R.id.progressBar11);
		List<String> list = new ArrayList<String>();
		// Holds only the "all cameras" label; onResume replaces this adapter with the camera names
		// once recorder data is ready.
		list.add(0, getString(R.string.camAll));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(dataAdapter);

		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// s1 filters by camera name text and s2 by event position; each listener reads the
				// other spinner's current value so both filters apply together.
				renderTable(s1.getSelectedItem().toString(), s2.getSelectedItemPosition());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				renderTable(s1.getSelectedItem().toString(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Without an active system the user is sent to system selection; accessoryManager, the
		// dialogs, the player widgets and playH are set up only in the else branch, and later code
		// relies on them.
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
		} else {
			this.accessoryManager = USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();
			progressDialog = new Dialog(this);
			progressDialog.setContentView(R.layout.dialog_attesa_dati_centrale);
			progressDialog.setTitle(getString(R.string.update));
			chimeDialog = new Dialog(this);
			ActivityEx.ActivityCreate(this);

			oraI = (TextView) findViewById(R.id.oraIplayer);
			oraF = (TextView) findViewById(R.id.oraFplayer);
			seek = (SeekBar) findViewById(R.id.seekBar1);
			seek.setOnSeekBarChangeListener(this);
			descr = (TextView) findViewById(R.id.textView6);
			playH = new Handler();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards updates its list and filters in place
	 * with notifyDataSetChanged, so the ListView keeps one adapter.
	 */
	private void renderTable(String cam, int event) {
		try {
			if (adatAll == null) {
				adatAll = new ListaVallAdapter(this,listAllarm);
				adatAll.cam = cam;
				adatAll.event = event;
				listAllView.setAdapter(adatAll);
			} else {
				adatAll.listAllarm = listAllarm;
				adatAll.cam = cam;
				adatAll.event = event;
				adatAll.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Polls the playback position: sets up the seek bar once the duration is known, stops at the end
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			int pProgress = Tutorial3.getDurPos();
			Log.e("COMBI", "durata:" + String.valueOf(durata) + " " + String.valueOf(pProgress));
			// The first positive reading while durata is 0 is taken as the length in milliseconds
			// and kept in seconds, e.g. 95400 gives 95; the marker is then placed and the wait
			// spinner hidden.
			if (durata == 0 && pProgress > 0) {
				durata = pProgress / 1000;
				prepareSeekMarker();
				wait.setVisibility(View.GONE);
				playH.postDelayed(this, 500);
			} else {
				setProgresss(pProgress);
				// && binds tighter than ||, so polling continues while the position is valid and
				// before the end, or simply while the length is still unknown.
				if (pProgress != -1 && pProgress < durata * 1000 || durata == 0) {
					playH.postDelayed(this, 500);
				} else if (durata != 0 && (pProgress >= durata * 1000 || pProgress == -1)) {
					isPaused = true;
					playImage.startAnimation(fadeIn);
					Tutorial3.SetPositionMp4(0);
					Tutorial3.pauseMp4();
				}
			}
		}
	};
	boolean isPlay = false;
	boolean isPaused = false;

	private int setProgresss(int pProgress) {
		if (seek != null) {
			// pProgress / 1000 is integer division, so 4500 ms gives 4 and adding 1 makes 5; the
			// bar shows 5 and oraI shows oraIn plus 5 s. A reading of -1 gives 1.
			int progress = (int) Math.floor(pProgress / 1000) + 1;
			seek.setProgress(progress);
			SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
			oraI.setText(s.format(new Date(oraIn.getTime() + (progress * 1000))));
		}
		return pProgress;
	}

	/**
	 * Asks for confirmation, then handles every listed entry when pos is -1 or only entry pos
	 * otherwise: field 6 goes to DelIVall and the file at field 5 is deleted, all between dbv.open
	 * and dbv.close, and the list is then reloaded with getlistvall.
	 */
	public void canc(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (pos == -1)
			builder.setTitle(getString(R.string.vallDelTitle));
		else
			builder.setTitle(getString(R.string.vallDelTitle2));
		builder.setMessage("(" + getString(R.string.confExecBody) + ")");
		builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CamereService.dbv.open();
				if (pos == -1) {
					// With no list loaded yet, delete-all only reloads.
					for (int i = 0; listAllarm != null && i < listAllarm.length; i++) {
						CamereService.cm.DelIVall(new Integer((listAllarm[i].split("%")[6])));
						File audio = new File(listAllarm[i].split("%")[5].toString());
						audio.delete();
					}
				} else {
					CamereService.cm.DelIVall(new Integer((listAllarm[pos].split("%")[6])));
					File audio = new File(listAllarm[pos].split("%")[5].toString());
					audio.delete();
				}
				CamereService.dbv.close();
				dialog.dismiss();
				new getlistvall().execute();
			}
		});
		builder.setNegativeButton(getString(R.string.cancelButtonText).toUpperCase(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// Text sizes are set after show because getButton returns null until the dialog has been
		// created.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null)
			progressDialog.dismiss();
		// progressDialog2 is created before the active-system check in onCreate, while
		// progressDialog exists only when that check passed.
		progressDialog2.dismiss();
	}

	/**
	 * Resets the seek bar and old marker, parses the entry's times, builds the new marker and
	 * starts field 5 from the recorder's ip and port over https; a parse failure is only logged
	 * and the clip is still played.
	 */
	public void launch(int pos) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		try {
			initSeekMarker();
			marker = new View(this);
			oraIn = sdf1.parse(listAllarm[pos].split("%")[0]);
			oraFin = sdf1.parse(listAllarm[pos].split("%")[1]);
			Date t = sdf1.parse(listAllarm[pos].split("%")[2]);
			descr.setText(listAllarm[pos].split("%")[2] + ":\n" + listAllarm[pos].split("%")[3].split("-")[1] + " Telecamera: " + listAllarm[pos].split("%")[4]);

			// Marker position in seconds from clip start, e.g. start 10:00:00 and event 10:00:30
			// give 30; prepareSeekMarker turns it into pixels.
			int offset = (int) ((t.getTime() - oraIn.getTime()) / 1000);
			marker.setTag(offset);
			// Marker colour depends on the event type
			switch (Integer.parseInt(listAllarm[pos].split("%")[3].split("-")[0])) {
			// Type codes other than 1 to 5 leave the marker without a colour.
			case 1:
				marker.setBackgroundColor(getResources().getColor(R.color.motion_color));
				break;
			case 4:
				marker.setBackgroundColor(getResources().getColor(R.color.allarmeZona_color));
				break;
			case 3:
				marker.setBackgroundColor(getResources().getColor(R.color.allarmeArea_color));
				break;
			case 5:
				marker.setBackgroundColor(getResources().getColor(R.color.statoZona_color));
				break;
			case 2:
				marker.setBackgroundColor(getResources().getColor(R.color.inserimento_color));
				break;
			}
			SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
			oraI.setText(s.format(oraIn));
			oraF.setText(s.format(oraFin));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		isPlay = true;
		playLocal("https://" + CamereService.recordiaOption2.get(USBCombiManager.active_imp).ipRecordia + ":" + CamereService.recordiaOption2.get(USBCombiManager.active_imp).portRecordia + "/" + listAllarm[pos].split("%")[5].toString());
	}

	/**
	 * Only records the URL; playback itself waits for surfaceCreated.
	 */
	private void initPlayer(String video) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		urlInPlay = video;
	}

	/**
	 * Runs from surfaceCreated: shows the play icon fully, fades it out, starts Tutorial3 on this
	 * surface and begins polling after 500 ms.
	 */
	private void startPlayer(SurfaceHolder holder) {
		playImage.setAlpha(1f);
		pauseImage.setAlpha(0f);
		playImage.startAnimation(fadeOut);
		Tutorial3.StartMp4(urlInPlay, holder.getSurface());
		playH.postDelayed(playRunnable, 500);
	}

	/**
	 * Stops Tutorial3, cancels every pending poll on playH and clears isPlay and durata so the
	 * next clip reads its length again; any file held in outputFile is deleted. Reached from
	 * onPause, surfaceDestroyed and back.
	 */
	private void releasePlayer() {
		Tutorial3.finalizeLib();
		playH.removeCallbacksAndMessages(null);
		isPlay = false;
		durata = 0;
		if (outputFile != null) {
			outputFile.delete();
			outputFile = null;
		}

	}

	/**
	 * Must run before marker is replaced, because it detaches the current marker view from
	 * seekContent.
	 */
	private void initSeekMarker() {
		seek.setProgress(0);
		seek.setSecondaryProgress(0);
		seekContent.removeView(marker);
		marker = null;
	}

	private void prepareSeekMarker() {
		// E.g. seekContent 800 px wide and a marker at 30 s of a 120 s clip give 800*30/120 = 200
		// px; the 8 px marker is shifted left by 4 to centre on that point. Needs durata non-zero
		// and an Integer tag on marker.
		int offset = seekContent.getWidth() * ((Integer) marker.getTag()) / durata;
		int height = seekContent.getHeight();
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(8, height);
		int padding;
		padding = 4;
		pm.leftMargin = offset - padding;
		marker.setLayoutParams(pm);
		seekContent.addView(marker);
		seek.setMax(durata);
	}

	Handler playH;
	File outputFile = null;

	private void playRecordia(final String url) {
		playerLayout.setVisibility(View.VISIBLE);
		ltable.setVisibility(View.GONE);
		wait.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;

				try {
					URL remoteUrl = new URL(url);
					conn = (HttpURLConnection) remoteUrl.openConnection();
					conn.connect();

					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}

					int fileLength = conn.getContentLength();
					in = conn.getInputStream();
					File cacheDir = getCacheDir();
					outputFile = File.createTempFile("prefix", "extension", cacheDir);

					out = new FileOutputStream(outputFile);

					byte[] buffer = new byte[4096];
					int bufferLength;

					while ((bufferLength = in.read(buffer)) != -1) {

						if (fileLength > 0) {
							out.write(buffer, 0, bufferLength);
						}
					}

				} catch (Exception e) {
					return;
				} finally {
					try {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
					} catch (IOException ignored) {
					}

					if (conn != null)
						conn.disconnect();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							initPlayer(outputFile.getPath());
							videoSurface.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		thread.start();

	}

	/**
	 * Stores the URL, then swaps the list for the player; making the surface visible creates it
	 * and calls surfaceCreated, which starts playback, so initPlayer has to come first.
	 */
	private void playLocal(String url) {
		Uri path = Uri.parse(url);
		try {
			initPlayer(path.toString());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		playerLayout.setVisibility(View.VISIBLE);
		ltable.setVisibility(View.GONE);
		wait.setVisibility(View.VISIBLE);
		videoSurface.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (USBCombiManager.active_imp == -1) {
			selezionaImpiantoActivity.changeImp = false;
			startActivity(new Intent(this, selezionaImpiantoActivity.class));
			finish();
		} else {
			// Same orientation rule as the delayed resize in onConfigurationChanged.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				descr.setVisibility(View.GONE);
			} else {
				descr.setVisibility(View.VISIBLE);
			}
			(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Waits off the UI thread until CamereService finishes init and, in camera
						// modes 1 and 2, until recorder options exist for this system, plus 500 ms
						// when a camera was requested; interruptions are only logged.
						while (CamereService.init)
							Thread.sleep(500);
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {
							while (CamereService.recordiaOption2.get(USBCombiManager.active_imp) == null)
								Thread.sleep(500);
							if (getIntent().getIntExtra("cam", -1) != -1)
								Thread.sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ArrayList<String> list = null;
							if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 1 || USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam == 2) {
								// Camera names are the text before the first ";" of each recorder
								// list entry, gathered only when statoRecordia is 0 or more.
								if (CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia >= 0) {
									list = new ArrayList<String>();
									for (int i = 0; i < CamereService.recordiaOption2.get(USBCombiManager.active_imp).list.size(); i++)
										list.add(CamereService.recordiaOption2.get(USBCombiManager.active_imp).list.get(i).split(";")[0]);
								}
								// In modes 1 and 2 the legend, the event filter and the delete-all
								// button are hidden.
								findViewById(R.id.allarm_linear).setVisibility(View.GONE);
								findViewById(R.id.filtriVAllEv).setVisibility(View.GONE);
								cancAll.setVisibility(View.GONE);
							}
							if (list == null)
								list = new ArrayList<String>();
							// "all cameras" sits at position 0, so camera index i is at spinner
							// position i + 1.
							list.add(0, getString(R.string.camAll));
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(VideoAllActivity.this, android.R.layout.simple_spinner_item, list);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							s1.setAdapter(dataAdapter);
							if (USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam > 0)
								new getlistvall().execute();
						}
					});
				}
			}, "startService")).start();
			// handler receives panel messages only while attached; onPause detaches it.
			USBCombiManager.getInstance(USBCombiManager.active_imp).attach(handler);
			checkLogin();
			progressDialog2.dismiss();
			progressDialog2.setProgress(0);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		releasePlayer();
		if (USBCombiManager.active_imp != -1)
			USBCombiManager.getInstance(USBCombiManager.active_imp).detach();
	}

	/**
	 * Fetches the event list in the background when statoRecordia is 0 or more; a null result
	 * leaves the old list and the table's progress bar as they are.
	 */
	private class getlistvall extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			return CamereService.recordiaOption2.get(USBCombiManager.active_imp).statoRecordia >= 0 ? CamereService.recordiaOption2.get(USBCombiManager.active_imp).startTHRecordiaVall() : null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (result != null) {
				listAllarm = result;
				int camAll = getIntent().getIntExtra("cam", -1);
				// Adds one to skip the "all cameras" entry at position 0.
				if (camAll != -1)
					s1.setSelection(camAll + 1);
				renderTable("", 0);
				waitTable.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only on what == 0 messages of type READ and drops them while the accessory is
	 * disconnected; the first byte selects the case, masked with 0xff to read 0 to 255 (byte -56
	 * gives 200). Packets 0x08, 0x09 and 0x15 are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			final int arg1 = msg.arg1;
			switch (msg.what) {
			case 0:
				switch (((USBAccessoryManagerMessage) msg.obj).type) {
				case READ:
					if (!accessoryManager.isConnected())
						return;
					byte[] buffer = ((USBAccessoryManagerMessage) msg.obj).commandPacket;
					switch (buffer[0] & 0xff) {
					case 0x50:
						ActivityEx.DialogAttesaReadDatiCentr(VideoAllActivity.this, buffer, progressDialog);
						break;
					case 0x09:
					case 0x08:
						break;
					case 0x07: {
						// Progress of the data transfer from the control panel
						if ((buffer[1] & 0xff) > 0) {
							// Byte 1 is passed on as totale, byte 2 is the current item and byte 3
							// the total for the progress bar; a zero byte 1 closes the dialog.
							int totale = buffer[1] & 0xff;
							int corrente = buffer[2] & 0xff;
							int totali = buffer[3] & 0xff;
							ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_progressBar);
							progressBar.setMax(totali);
							progressBar.setProgress(corrente);
							ActivityEx.DialogAttesaDatiCentr(VideoAllActivity.this, progressDialog, totale);
							((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datoCorrente)).setText(Integer.toString(corrente));
							String tot = "/" + Integer.toString(totali);
							((TextView) progressDialog.findViewById(R.id.DialogAttesaDatiCentr_datiTotale)).setText(tot);
							progressDialog.show();
						} else
							progressDialog.dismiss();
					}
						break;
					case 0x15:
						break;
					case 0x0E: {
						// Chime notice: show it while active, dismiss it otherwise
						if (USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.AvvisoChime > 0) {
							// zonaChime is 1-based with 0 meaning no zone; the message uses the
							// zone's trimmed label, or lblZona plus its ZoneSW number (0 when
							// there is no zone).
							int zonaChime = USBCombiManager.getInstance(USBCombiManager.active_imp).datiImpianto.ZonaChime;
							DatiZone[] datiZone = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.datiZone;
							int nzone = zonaChime > 0 ? datiZone[zonaChime - 1].ZoneSW : 0;
							String nomezona = zonaChime > 0 && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].length() > 0 ? USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.LabelZone[zonaChime - 1].trim() : "";
							if (nomezona.length() == 0)
								nomezona = getString(R.string.lblZona) + ' ' + Integer.toString(nzone);
							if (chimeBool) {
								chimeBool = false;
								AlertDialog.Builder builder = new AlertDialog.Builder(VideoAllActivity.this);
								builder.setTitle(getString(R.string.ChimeF));
								builder.setMessage(getString(R.string.Allarme) + ' ' + nomezona + '!');
								builder.setCancelable(true);
								chimeDialog = builder.create();
								chimeDialog.show();
							}
						} else if (!chimeBool) {
							chimeBool = true;
							chimeDialog.dismiss();
						}
					}
						break;
					}
					break;
				}
				break;
			}
		}
	};
	/**
	 * Used only to delay the resize after a configuration change.
	 */
	Handler hh = new Handler();

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The 200 ms delay lets the container be measured after the new layout instead of at its
		// old size.
		hh.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (videoSurfaceContainer != null) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						descr.setVisibility(View.GONE);
					} else {
						descr.setVisibility(View.VISIBLE);
					}
					int width = videoSurfaceContainer.getWidth();
					int height = videoSurfaceContainer.getHeight();
					ViewGroup.LayoutParams params = videoSurface.getLayoutParams();

					// Fits a 4:3 frame: a wider container keeps its height, e.g. 600 high gives
					// about 800 wide, otherwise its width, e.g. 720 wide gives 540 high.
					if (width > height) {
						params.height = height;
						params.width = (int) (height * 1.33333333f);
					} else {
						params.width = width;
						params.height = (int) (width * 0.75f);
					}

					// Set the new size for the SurfaceView
					videoSurface.setLayoutParams(params);
					// The marker's pixel offset depends on seekContent's width, so it is rebuilt
					// once the length is known.
					if (durata != 0) {
						seekContent.removeView(marker);
						prepareSeekMarker();
					}
				}
			}
		}, 200);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Same 4:3 sizing as onConfigurationChanged; playback starts here because Tutorial3 is
		// given this surface.
		if (videoSurfaceContainer != null) {
			int width = videoSurfaceContainer.getWidth();
			int height = videoSurfaceContainer.getHeight();
			ViewGroup.LayoutParams params = videoSurface.getLayoutParams();

			if (width > height) {
				params.height = height;
				params.width = (int) (height * 1.33333333f);
			} else {
				params.width = width;
				params.height = (int) (width * 0.75f);
			}

			// Set the new size for the SurfaceView
			videoSurface.setLayoutParams(params);
		}
		startPlayer(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// When the surface goes away, playback is released with it.
		releasePlayer();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!isPlay)
			return;
		// The position is sent only while the user drags, because the setProgress calls from
		// playRunnable also reach this callback. As max equals durata, durata 120 and progress 42
		// give (120*42/120)*1000 = 42000 ms.
		if (seekClic)
			Tutorial3.SetPositionMp4((durata * progress / seek.getMax()) * 1000);
	}

	private boolean seekClic = false;

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Dragging pauses playback and polling so setProgresss does not move the thumb under the
		// finger.
		seekClic = true;
		playH.removeCallbacksAndMessages(null);
		Tutorial3.pauseMp4();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekClic = false;
		// Resumes only if the user had not paused by tapping, and polling restarts after 2 s.
		if (!isPaused) {
			playH.postDelayed(playRunnable, 2000);
			Tutorial3.playMp4();
		}
	}
}
