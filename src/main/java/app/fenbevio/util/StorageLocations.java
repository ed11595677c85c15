package app.fenbevio.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class StorageLocations
{
    public static File getFilesDir(Context context, String type)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return context.getExternalFilesDir(type);
        }
        else
        {
            File dir = new File(Environment.getExternalStorageDirectory(), "LanraRia");
            if (type == null) return dir;
            else return new File(dir, type);
        }
    }

    public static File getDataDir(String type)
    {
        File root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanraria.online/files");
        }
        else
        {
            root = new File(Environment.getExternalStorageDirectory(), "LanraRia");
        }
        if (type == null) return root;
        else return new File(root, type);
    }
}
