/*
 * Checks on a background thread that the device's reported model matches the stored flash version
 * and that the uploaded chunks read back unchanged. It then dismisses the dialog and reports to
 * the VerifyListener on the main thread. It relies on the given FirmwareUploadTask having finished
 * its upload.
 */
package app.psat;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import satellitedata.SatelliteInfo;

public class FirmwareVerifyTask extends AsyncTask
{

	private PSatController controller;
	private FirmwareUploadTask uploadTask;
	private ProgressDialog progressDialog;
	private VerifyListener callback;

	public FirmwareVerifyTask(PSatController controller, FirmwareUploadTask uploadTask,
							  ProgressDialog progressDialog, VerifyListener callback)
	{
		this.controller = controller;
		this.uploadTask = uploadTask;
		this.progressDialog = progressDialog;
		this.callback = callback;
	}

	protected Boolean verifyModel(Void... voids)
	{
		String satModel = this.controller.getSatManager().getHeader().toString();
		SatelliteInfo satellite =
				this.controller.readCurrentPeripheral().getUnit();
		// Needs the unit to have at least one group, because the first group selects the stored
		// flash version.
		String activSatModel =
				this.controller.getPreferences()
						.getFlashVersion(satellite.getPriority(), satellite.getGroups()[0]);
		// Model names are compared ignoring case; the single & still runs verifyWritten when the
		// names differ.
		return (satModel.toUpperCase().equals(activSatModel.toUpperCase())
				& this.uploadTask.verifyWritten());
	}

	protected void deliverResult(Boolean matches)
	{
		// The dialog is optional; it is dismissed only if present and showing, before the callback
		// runs.
		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
		{
			this.progressDialog.dismiss();
		}
		if (matches)
		{
			this.callback.onVerified();
		}
		else
		{
			this.callback.onFailure();
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return this.verifyModel();
	}

	@Override
	protected void onPostExecute(Object o)
	{
		this.deliverResult((Boolean) o);
	}

}
