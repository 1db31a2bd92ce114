/*
 * Checks a finished flash upload in the background. The boot version reported by the antenna must
 * match the stored flash version for the connected model, and the uploaded chunks must match the
 * telemetry. onPostExecute then closes the progress dialog and reports the outcome to the
 * StatusListener.
 */
package app.bootloader2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import antenna.AntennaController2;
import antenna.ConnectedDevice;
import satellitedata.SatelliteInfo;
import app.lannevex.LocalizedLabel;

public class VerifyTask extends AsyncTask {
    private AsatController module;
    private ProgressDialog progress;
    private SatUploadTask uploadTask;
    private StatusListener callback;

    public VerifyTask(AsatController module, SatUploadTask uploadTask, ProgressDialog progress, StatusListener cb) {
        this.module = module;
        this.uploadTask = uploadTask;
        this.progress = progress;
        this.callback = cb;
    }

    /**
     * Needs a connected device and a model with at least one group; the first group is used for
     * the lookup.
     */
    protected Boolean verifyInBackground(Void... voids) {
        AntennaController2 handler = module.getSatService();
        String bootVersion = handler.getSettings().toString();
        LocalizedLabel l = module.getConnectedPeripheral();
        SatelliteInfo model = l.getUnit();
        LorlaTraController dataStore = (LorlaTraController) module.getDataStore();
        String peripheralKey = module.getPeripheralKey();
        String targetVersion;
        // If a custom flash file is set, the version is looked up under "FFC" instead of the
        // peripheral key.
        if ((((ConnectedDevice)model).getLine2() != null)) {
            targetVersion = dataStore.getFlashVersion(model.getPriority(),
                    "FFC", model.getGroups()[0]);
        } else {
            targetVersion = dataStore.getFlashVersion(model.getPriority(),
                    peripheralKey, model.getGroups()[0]);
        }
        // Versions compare case-insensitively, so "v1.2a" equals "V1.2A". The single & makes
        // verifyChunks run even when the versions differ.
        boolean result = bootVersion.toUpperCase().equals(targetVersion.toUpperCase())
                & uploadTask.verifyChunks();
        return result;
    }

    /**
     * The dialog is dismissed first, then onReady is called on success or onCancel otherwise.
     */
    protected void notifyVerified(Boolean verified) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (verified) {
            callback.onReady();
        } else {
            callback.onCancel();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return verifyInBackground((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        notifyVerified((Boolean) object);
    }
}
