package quarara.app.combipad;

import android.content.Context;
import android.os.Environment;

import com.quarara.simplyaandroidcloud.CombiTablet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Mounted storage locations. "sdCard" is the primary external storage; each removable volume
 * (an SD card) is "externalSdCard", then "externalSdCard1", "externalSdCard2" and so on.
 */
public class ExternalStorage {

    /**
     * Never returns null; a location that is not mounted is simply missing from the map.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<String, File>();

        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) map.put("sdCard", primary);

        Context ctx = CombiTablet.getAppContext();
        if (ctx == null) return map;

        // One app directory per volume; a volume that is not mounted gives a null entry. The
        // volume root is the part of the path before "/Android/".
        int n = 0;
        for (File dir : ctx.getExternalFilesDirs(null)) {
            if (dir == null || !Environment.isExternalStorageRemovable(dir)) continue;

            String path = dir.getPath();
            int i = path.indexOf("/Android/");
            File root = i > 0 ? new File(path.substring(0, i)) : dir;

            map.put(n == 0 ? "externalSdCard" : "externalSdCard" + n, root);
            n++;
        }
        return map;
    }
}
