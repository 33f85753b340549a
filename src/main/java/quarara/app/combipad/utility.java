/*
 * Static helpers shared across the app: sizing views from the screen height, clearing arrays in
 * place, formatting bytes and video durations, and converting between dp and pixels. Others stop
 * background services, play a sound file and look up resources by name. The service and resource
 * helpers go through CombiTablet's application context, and several helpers catch and print their
 * own exceptions instead of throwing.
 */
package quarara.app.combipad;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.quarara.simplyaandroidcloud.CombiTablet;

import java.io.File;

public class utility {
	private static final String LOG_TAG = "CombiPad";
	
	/**
	 * ctx must be an Activity. The view's minimum height becomes (screen height - ValDecrementa) /
	 * divisorHeight, so (1280 - 200) / 4 = 270. A non-Activity context or a zero divisor is caught
	 * and printed, and the view is left unchanged.
	 */
	public static void AdapterHeigth(Context ctx, View v, int ValDecrementa, int divisorHeight) {
		try {
			DisplayMetrics displ = new DisplayMetrics();
			((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displ);
			int heigth = displ.heightPixels - ValDecrementa;
			heigth = heigth / divisorHeight;
			v.setMinimumHeight(heigth);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The reset helpers overwrite in place; a null array is caught and printed instead of thrown.
	 */
	public static void ResetStringArr(String[] StrArray) {
		try {
			for (int c = 0; c < StrArray.length; c++)
				StrArray[c] = "";
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public static void ResetByteArr(byte[] ByteArr) {
		try {
			for (int c = 0; c < ByteArr.length; c++)
				ByteArr[c] = (byte) 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Each row is cleared over its own length, so jagged arrays work.
	 */
	public static void ResetByte2Arr(byte[][] ByteArr) {
		try {
			for (int c = 0; c < ByteArr.length; c++)
				for (int c2 = 0; c2 < ByteArr[c].length; c2++)
					ByteArr[c][c2] = (byte) 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public static void ResetBoolArr(boolean[] BoolArr) {
		try {
			for (int c = 0; c < BoolArr.length; c++)
				BoolArr[c] = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < b.length; ++i) {
			// There is no zero padding: bytes 0x05 and 0x1A give "51a", and a negative byte prints
			// as two digits, so -1 gives "ff".
			sb.append(String.format("%x", b[i]));
		}
		return sb.toString();
	}
	
	public static float getPixelsFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density ;
		// 10 dp at density 2.0 returns 20.5, so truncating the result to an int rounds to the
		// nearest pixel.
		return (dp * scale + 0.5f);
		}
	
	public static double getDPFromPixels(Activity act, double niPxs) {
		 double Resultado = 0;
		 DisplayMetrics displ = new DisplayMetrics();
		 act.getWindowManager().getDefaultDisplay().getMetrics(displ);
		 // Only low, medium and high densities are told apart, and any other density returns the
		 // input unchanged. 150 px at high density gives 100.
		 switch(displ.densityDpi) {
			 case DisplayMetrics.DENSITY_HIGH:
				 Resultado = niPxs / 1.5;
				break;
			 case DisplayMetrics.DENSITY_MEDIUM:
			 default:
				 Resultado = niPxs;
				break;
			 case DisplayMetrics.DENSITY_LOW:
				 Resultado = niPxs / 0.75;
				break;
		 }
		 return Resultado;
	}

    public static void EsciApp() {

		EsciApp(true);

    }
    public static long getVideoInfo(String filepath){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filepath);
            // Duration metadata is in milliseconds and is truncated to whole seconds, so 125400
            // gives 125. A bad path or a missing duration throws to the caller, but the retriever
            // is still released in finally.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	public static String getVideoInfoTxt(String filepath){
		long DurationSecs = getVideoInfo(filepath);
		long hours = DurationSecs / 3600;
		// 3725 s splits into 1 h, 2 min and 5 s, formatted as "1:02:05"; hours are not padded.
		long minutes = ((DurationSecs - hours * 3600) / 60);
		long seconds = DurationSecs - (hours * 3600 + minutes * 60);

		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
    public static void EsciApp(boolean CloseApp){
		Log.e("appConnect", "EsciApp");

		try {
            // Waits 300 ms, then stops each service only if its static reference is set; any
            // failure is printed.
            Thread.sleep(300);
            System.runFinalization();
			if (RimaniAttivo.srvRimAttivo!=null)
				CombiTablet.getAppContext().stopService(RimaniAttivo.srvRimAttivo);
			if (CamereService.camereService!=null)
				CombiTablet.getAppContext().stopService(CamereService.camereService);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }
	public static boolean PlaySoundNotification(String soundNotification, Context ctx) {
		// Returns false if the Notifications folder is missing under external storage or if
		// playing throws. A result of true means play ran without throwing; the file itself is not
		// checked.
		String dns = Environment.getExternalStorageDirectory().getPath()+"/Notifications/";
		File dir = new File(dns);
		if (dir.exists())
			try {
				Uri som = Uri.parse( "file://"+ dns + soundNotification );
				RingtoneManager.getRingtone(ctx, som).play();
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		else
			return false;
		
		return true;
	}
	
	public static boolean isBetween(int x, int lower, int upper) {
		 // Both bounds are inclusive: isBetween(5, 5, 10) is true.
		 return lower <= x && x <= upper;
	}

	public static String getStringResourceByName(String aString) {
	  // Falls back to the name itself when no string resource has that name or the lookup throws,
	  // so a missing "title_x" returns "title_x".
	  int resId = 0;
	  try {
	    String packageName = CombiTablet.getAppContext().getPackageName();
	    resId = CombiTablet.getAppContext().getResources().getIdentifier(aString, "string", packageName);
	    if (resId != 0)
	    	return CombiTablet.getAppContext().getString(resId);
	  }
	  catch(Exception ex){
      ex.printStackTrace();
    	return aString;
	  }
	  return aString;
	}
	public static int getResIdByName(String aString, String defType) {
		// Returns 0 both when getIdentifier finds nothing and when the lookup throws.
		int resId = 0;

        try {
            String packageName = CombiTablet.getAppContext().getPackageName();

            resId = CombiTablet.getAppContext().getResources().getIdentifier(aString, defType, packageName);
            return resId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		return 0;
	}
}
