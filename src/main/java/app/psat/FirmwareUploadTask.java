/*
 * Uploads firmware to a device as 48-byte chunks on a background thread and keeps what it sent so
 * a later check can compare it. The constructor fetches the flash files; onPreExecute sizes the
 * progress dialog, upload slices and sends the chunks, and onPostExecute hands the returned
 * exception, or its absence, to the UploadListener. The chunk list built by upload is the state
 * verifyWritten later reads, so that check must run after the upload. Progress updates are posted
 * to the activity's main looper because the dialog is a UI object.
 */
package app.psat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import app.core.HubUtils;
import app.lorlatra.FlashFileController;
import satellitedata.IndexedSatellite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUploadTask extends AsyncTask
{

	private Activity activity;
	private PSatController controller;
	/**
	 * Only used to add index + 1 to the progress maximum.
	 */
	private int index;
	/**
	 * Flash files as byte arrays; each is cut into 48-byte chunks, and a tail shorter than 48
	 * bytes is not sent.
	 */
	private List blocks;
	/**
	 * All chunks indexed by their slot number; set only by upload, so it is null before upload
	 * runs.
	 */
	private List chunks;
	private ProgressDialog progressDialog;
	private UploadListener listener;

	public FirmwareUploadTask(Activity activity, PSatController controller, int index,
							  ProgressDialog progressDialog, UploadListener listener)
			throws IOException
	{
		super();
		this.activity = activity;
		this.controller = controller;
		this.progressDialog = progressDialog;
		// Reads the flash files from the bridge of the current peripheral's unit, so a peripheral
		// must already be selected.
		this.blocks =
				this.controller.getBridge(this.controller.readCurrentPeripheral().getUnit()).getFlashFiles();
		this.listener = listener;
		this.index = index;
	}

	public FirmwareUploadTask(Activity activity, PSatController controller, int index,
							  ProgressDialog progressDialog, UploadListener listener,
							  FlashFileController fileController)
			throws IOException
	{
		super();
		this.activity = activity;
		this.controller = controller;
		this.progressDialog = progressDialog;
		this.blocks = fileController.getFlashFiles();
		this.listener = listener;
		this.index = index;
	}

	/**
	 * The caller must keep offset + 48 within data; upload's loop bound of block.length / 48
	 * ensures this.
	 */
	private byte[] slice(byte[] data, int offset)
	{
		byte[] chunk = new byte[48];
		System.arraycopy(data, offset, chunk, 0, 48);
		return chunk;
	}

	protected Exception upload(Void... voids)
	{
		Exception error = null;
		try
		{
			this.chunks = new ArrayList<byte[]>();
			for (byte[] block : (List<byte[]>) this.blocks)
			{
				// The list index is the chunk's slot; earlier blocks' chunks are already written.
				int first = Math.max(this.chunks.size(), 1);
				for (int i = 0; i < (block.length / 48); i++)
				{
					this.chunks.add(this.slice(block, i * 48));
				}

				// Chunk 0 is written last, after all the others
				for (int chunkIdx = first; chunkIdx < this.chunks.size(); chunkIdx++)
				{
					new Handler(this.activity.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							FirmwareUploadTask.this.progressDialog.incrementProgressBy(1);
						}
					});
					// Example: blocks of 96 and 144 bytes give chunks 0-1 and 2-4; this loop sends
					// 1, then 2, 3 and 4, and chunk 0 follows after the last block, one progress
					// step each.
					this.controller.getSatManager()
								   .sendRawData(chunkIdx, (byte[]) this.chunks.get(chunkIdx));
					// Pauses 250 ms between sends; an interrupt ends the upload through the catch
					// below.
					Thread.sleep(250);
				}
			}

			if (this.chunks.size() > 0)
			{
				new Handler(this.activity.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						FirmwareUploadTask.this.progressDialog.incrementProgressBy(1);
					}
				});

				this.controller.getSatManager().sendRawData(0, (byte[]) this.chunks.get(0));
			}
		}
		catch (Exception cause)
		{
			// Any failure stops the upload at that chunk and is returned, not thrown, so
			// onPostExecute can pass it to the listener.
			error = cause;
		}
		return error;
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return this.upload((Void[]) params);
	}

	protected void notifyResult(Exception e)
	{
		if (e != null)
		{
			this.listener.onError(e);
		}
		else
		{
			this.listener.onSuccess();
		}
	}

	boolean verifyWritten()
	{
		boolean status = true;
		// Compares each satellite entry's raw data, from offset 2, with the chunk in the slot
		// given by getFormat; write-level entries are skipped, and the first mismatch returns
		// false.
		for (IndexedSatellite sat : (List<IndexedSatellite>) this.controller.getSatManager().getSatelliteTable().getSatellites())
		{
			if (sat.getAccessLevel() ==  IndexedSatellite.ACCESS_LEVEL_WRITE)
			{
				continue;
			}

			char[] crop = new char[48];
			System.arraycopy(sat.getRawData(), 2, crop, 0, 48);
			String chunkHex = HubUtils.bytesToHex((byte[]) this.chunks.get(sat.getFormat()), false);
			if (!HubUtils.charsToHex(crop).equals(chunkHex))
			{
				status = false;
				break;
			}
		}
		return status;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Runs on the main thread, so the listener may update the UI.
		this.notifyResult((Exception) result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		new Handler(this.activity.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				FirmwareUploadTask.this.progressDialog.setIndeterminate(false);
				int totalChunks = 0;
				for (byte[] block : (List<byte[]>) FirmwareUploadTask.this.blocks)
				{
					totalChunks += block.length / 48;
				}
				// With blocks of 96 and 144 bytes and index 0, the maximum is 2 + 3 + 1 = 6.
				totalChunks += FirmwareUploadTask.this.index + 1;
				FirmwareUploadTask.this.progressDialog.setMax(totalChunks);
			}
		});
	}

}
