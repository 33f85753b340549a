package quarara.app.combipad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Recorder of camera mode 3 (CamereService.recordiaOption, one per plant), reached at the plant's
 * recorder address and port with empty user and password, in the same cams.php form as
 * RecordiaOption2 (see there). It uses two actions:
 *   list          one line per camera: name[;...]
 *   snap&id=N     the current JPEG picture of camera N (1-based), as the raw reply body
 * The picture is refreshed about twice a second into one ImageView: one camera, or a grid of
 * 'quad' cameras starting at camS (0-based) drawn into a single bitmap.
 */
public class RecordiaOption {
	/** -1 no answer, else the number of cameras. */
	public volatile int statoRecordia = -1;
	/** Cameras per picture and the previous choice. */
	public int quad = 4, lastquad = 4;
	/** 0-based first camera of the picture. */
	public int camS = 0;
	public ImageView content;
	public TextView titolo;

	private final String ip, port;
	private List<String> names = new ArrayList<String>();
	private volatile int run = 0;
	private boolean running = false;

	public RecordiaOption(String ip, String port) {
		this.ip = ip;
		this.port = port;
	}

	/** Blocking camera list. Run off the main thread. */
	void load() {
		byte[] b = RecordiaOption2.post(ip, port, "list", "", "", null);
		if (b == null) {
			statoRecordia = -1;
			return;
		}
		List<String> n = new ArrayList<String>();
		for (String line : RecordiaOption2.lines(new String(b, StandardCharsets.UTF_8)))
			n.add(line.split(";", -1)[0]);
		names = n;
		statoRecordia = n.size();
	}

	private static int cols(int q) {
		return q <= 1 ? 1 : (q == 2 ? 2 : (int) Math.ceil(Math.sqrt(q)));
	}

	/** Starts refreshing content with the cameras camS .. camS+quad-1. */
	public synchronized void start() {
		if (content == null || statoRecordia <= 0)
			return;
		if (camS < 0)
			camS = 0;
		if (camS > statoRecordia - 1)
			camS = statoRecordia - 1;
		if (quad < 1)
			quad = 1;
		final int gen = ++run;
		final int first = camS, q = quad;
		final ImageView view = content;
		final TextView title = titolo;
		running = true;
		StringBuilder t = new StringBuilder();
		for (int i = first; i < first + q && i < statoRecordia; i++)
			t.append(t.length() > 0 ? " | " : "").append(names.get(i));
		if (title != null)
			title.setText(t.toString());
		new Thread(new Runnable() {
			public void run() {
				while (run == gen) {
					final Bitmap pic = picture(first, q);
					if (pic != null && run == gen)
						view.post(new Runnable() {
							public void run() {
								if (run == gen)
									view.setImageBitmap(pic);
							}
						});
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "recordia").start();
	}

	private Bitmap picture(int first, int q) {
		int n = Math.min(q, statoRecordia - first);
		Bitmap[] b = new Bitmap[n];
		Bitmap any = null;
		for (int i = 0; i < n; i++) {
			byte[] jpg = RecordiaOption2.post(ip, port, "snap&id=" + (first + i + 1), "", "", null);
			b[i] = jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			if (any == null)
				any = b[i];
		}
		if (q == 1 || any == null)
			return any;
		int c = cols(q), r = (q + c - 1) / c;
		int w = any.getWidth(), h = any.getHeight();
		Bitmap grid = Bitmap.createBitmap(w * c, h * r, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grid);
		for (int i = 0; i < n; i++)
			if (b[i] != null)
				canvas.drawBitmap(b[i], null, new Rect((i % c) * w, (i / c) * h, (i % c + 1) * w, (i / c + 1) * h), null);
		return grid;
	}

	/** Stops the refresh; returns at once. */
	public synchronized void stop() {
		run++;
		running = false;
	}

	/** Shows camera index (0-based) alone. */
	public synchronized void setCamIndex(int index) {
		if (quad > 1)
			lastquad = quad;
		quad = 1;
		camS = index;
		if (running) {
			stop();
			start();
		}
	}

	/**
	 * A tap (screen coordinates) on the grid shows the tapped camera alone; a tap on a single camera
	 * goes back to the grid that holds it.
	 */
	public synchronized void setCamClicked(float x, float y) {
		if (content == null || statoRecordia <= 0)
			return;
		if (quad > 1) {
			int[] loc = new int[2];
			content.getLocationOnScreen(loc);
			int c = cols(quad), r = (quad + c - 1) / c;
			int w = Math.max(content.getWidth(), 1), h = Math.max(content.getHeight(), 1);
			int col = Math.min(c - 1, Math.max(0, (int) ((x - loc[0]) * c / w)));
			int row = Math.min(r - 1, Math.max(0, (int) ((y - loc[1]) * r / h)));
			int cam = camS + row * c + col;
			if (cam >= statoRecordia)
				return;
			lastquad = quad;
			quad = 1;
			camS = cam;
		} else {
			quad = lastquad > 1 ? lastquad : 4;
			camS = (camS / quad) * quad;
		}
		stop();
		start();
	}
}
