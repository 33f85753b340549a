/*
 * Keeps a recordings folder on external storage within limits. A background loop wakes every three
 * minutes, lists the folder, and deletes the oldest files when free space is under 200,000,000
 * bytes or the folder holds more than 500 files. The root is the primary external storage path
 * unless an "externalSdCard" location is found; the folder is that root plus "/Recordings". The
 * size helpers query the same root through StatFs. The loop starts from the constructor and runs
 * until continua is set false.
 */
package quarara.app.combipad;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.quarara.simplyaandroidcloud.CombiTablet;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GestioneSpazioDisco {
	class Elfile {
		String NomeFile = "";
		long modifiedTime = 0; 
		public Elfile(String argNomeFile, long argModifiedTime) {
			NomeFile=argNomeFile;
			modifiedTime=argModifiedTime;
		}
	}
	
	
	/**
	 * This is static, so every instance shares it, and each constructor call may overwrite it for
	 * all of them.
	 */
	public static String discoRec = Environment.getExternalStorageDirectory().getPath();
	public static String recPath = "/Recordings";
	/**
	 * Each key is a file's modification time plus a random 0 to 599 ms, so sorting the keys orders
	 * the files roughly oldest first.
	 */
	public static Hashtable<Long, Elfile> vidFiles = new Hashtable<Long, Elfile>();
	
	
	/**
	 * 180000 ms is three minutes between checks, and _minSpace is the free-space floor in bytes.
	 */
	int tCheck=180000;
	long _minSpace = 200000000;
	
	// Costruttore
	public GestioneSpazioDisco() {
		String ext = getExternalStorage();
		
		if (ext != null)
			discoRec = ext;
			
		vdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressWarnings("deprecation")
	public long TotalMemory()
	{
		StatFs stat = new StatFs(discoRec);
		// Both factors are cast to long before multiplying, so large volumes do not overflow int;
		// for example, 1,000,000 blocks of 4096 bytes give 4,096,000,000.
		long bytesTotal = (long)stat.getBlockCount() * (long)stat.getBlockSize();
		return bytesTotal;
	}
	
	@SuppressWarnings("deprecation")
	public long  FreeMemory()
	{
		StatFs stat = new StatFs(discoRec);
		long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		return bytesAvailable;
	}
	
	@SuppressWarnings("deprecation")
	public long  BusyMemory()
	{
		StatFs stat = new StatFs(discoRec);
		long bytesAvailable = (long)stat.getBlockCount() * (long)stat.getBlockSize() - 
				((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
		return bytesAvailable;
	}
	
	
	private String getExternalStorage(){
        String exStorage = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || 
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){

            // Only a mounted or read-only-mounted state is searched; otherwise null keeps the
            // primary path.
            File f = ExternalStorage.getAllStorageLocations().get("externalSdCard");
          
            if (f != null)
                exStorage = f.getPath();

        }
        return exStorage;
    }
	
	/**
	 * Field initializers run before the constructor body, so vdt already exists when the
	 * constructor starts it.
	 */
	public VerificaSpazioDiscoTask vdt = new VerificaSpazioDiscoTask();
	
	
	class VerificaSpazioDiscoTask extends AsyncTask<Object, Object, Object>  {
        public boolean continua = true;
		
        @Override
		protected void onProgressUpdate(Object... arg0) {
			super.onProgressUpdate(arg0);

			if (RimaniAttivo.isDebug)
				Toast.makeText(CombiTablet.getAppContext(),"VerificaSpazioDiscoTask", Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected Object doInBackground(Object... args) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY); 
			
			while (continua) {
				int i= 0;

				try {
					// The sleep comes first, so the first check runs three minutes after start; an
					// interrupt is swallowed and the check runs at once.
					Thread.sleep(tCheck);
					publishProgress();
				}
				catch (Exception ex) { }

				try {

					vidFiles.clear();
					
					String tPath = discoRec + recPath;
					File[] files = new File(tPath).listFiles();
					// A missing folder makes files null; the resulting exception is caught below
					// and that round is skipped.
					long nElm = files.length;
					
					if (FreeMemory() < _minSpace || nElm > 500)
					{
						// For example, 520 files give 20 to delete; 300 files give a negative
						// count, so only low free space drives deletion.
						long nToDelete = nElm - 500;
						// Popola vettore
						for (i=0; i < files.length; i++) {
							try {
								// Checking continua inside the scan lets cancellation stop the
								// task mid-round.
								if (!continua) return null;
								
								vidFiles.put(
										files[i].lastModified() + new Random().nextInt(600),
										new Elfile(files[i].getName(), files[i].lastModified()));
							}
							catch (Exception i_ex) {}
						}

						// Cancella i file più vecchi finché lo spazio libero è sufficiente e i file da cancellare sono esauriti
						List<Long> tsc = Collections.list(vidFiles.keys());
						Collections.sort(tsc);
						Iterator<Long> it = tsc.iterator();
						// The loop runs while either limit is still exceeded and keys remain. Each
						// pass uses up one of nToDelete whether or not a file was removed, and
						// each real deletion is followed by an 800 ms pause.
						while ((FreeMemory() < _minSpace || (nToDelete > 0)) && it.hasNext())
						{
							if (nToDelete > 0) nToDelete--;
							
							long key = 0;
							if (!continua) return null;
							
							key = it.next();
							String tNomeFile = vidFiles.get(key).NomeFile;

							if (tNomeFile != null && tNomeFile.length() > 0) {
								File file = new File(tPath+"/"+tNomeFile);
								if (file.exists()) { 
									file.delete();
									Thread.sleep(800);
								}
							}
						}
						vidFiles.clear();
					}
				}
				catch (Exception ex){
					ex.printStackTrace();
				}

			}//end while

			return null;
        }
		
        @Override
		protected void onPostExecute(Object argObj) {
		}
	}
}
