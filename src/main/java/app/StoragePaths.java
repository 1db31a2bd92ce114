/*
 * Resolves a data directory named by the argument to resolve. It looks first under the app's
 * external files directory, then under the path from the SECONDARY_STORAGE environment variable,
 * and creates one when neither exists. Subclasses call resolve and read resolvedPath and error. On
 * failure resolvedPath is "" and error holds a message.
 */
package app;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {
    protected Context context;
    protected String externalDir, secondaryDir, error, resolvedPath;

    protected StoragePaths(Context owner){
        this.context = owner;
        externalDir = owner.getExternalFilesDir(null).getAbsolutePath();
        secondaryDir = System.getenv("SECONDARY_STORAGE") + "/Android/data/com.cylavik.app.telecohub/files";
    }

    protected void resolve(String novelty) {
        String mainEnv = context.getExternalFilesDir(null).getAbsolutePath() + "/" + novelty;
        String extEnv = System.getenv("SECONDARY_STORAGE") + "/Android/data/com.cylavik.app.telecohub/files/" + novelty;
        String aux;

        if (new File(mainEnv).exists()) {
            resolvedPath = mainEnv;
        } else {
            if (new File(extEnv).exists()) {
                resolvedPath = extEnv;
            } else {

                // Picks where to create the folder: the secondary location if its base exists,
                // else the primary base, else the package folder under the public external storage
                // directory.
                aux = new File(secondaryDir).exists() ? extEnv :
                        (new File(externalDir).exists()) ? mainEnv :
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.cylavik.app.telecohub/files/" + novelty;

                // When mkdirs returns false, the path is treated as unusable and the error is
                // recorded. On success any earlier error is cleared.
                if (!new File(aux).mkdirs()) {
                    resolvedPath = "";
                    error = "Can't create data path!";
                } else {
                    resolvedPath = aux;
                    error = null;
                }
            }
        }
    }
}
