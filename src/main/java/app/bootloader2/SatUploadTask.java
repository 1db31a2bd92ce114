/*
 * Uploads flash files to the antenna in the background, 48 bytes at a time, then checks them
 * against its telemetry. The constructor gathers the files and onPreExecute sizes the progress
 * bar. uploadChunks splits each file, writes every chunk by its index and writes index 0 last.
 * onPostExecute turns the returned exception, or null, into callback.onError or onComplete.
 * verifyChunks, used by VerifyTask, needs a finished upload, because it compares against the
 * chunks kept during it.
 */
package app.bootloader2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import app.core.HubUtils;
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteInfo;
import app.lannevex.LocalizedLabel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SatUploadTask extends AsyncTask {
    private Activity activity;
    private AsatController module;
    /**
     * chunks holds the flash files as byte arrays. expectedChunks is rebuilt by each upload,
     * indexed by write slot, and read by verifyChunks.
     */
    private List chunks, expectedChunks;
    private ProgressDialog progress;
    private ErrorCallback callback;
    private int lastIndex;

    /**
     * Takes the files for the connected peripheral's unit, so a device must be connected.
     */
    public SatUploadTask(Activity activity, AsatController module, int idx, ProgressDialog progress,
                         ErrorCallback callback) throws IOException {
        this.activity = activity;
        this.module = module;
        this.progress = progress;
        LocalizedLabel l = module.getConnectedPeripheral();
        SatelliteInfo unit = l.getUnit();
        this.chunks = module.getSessionBuilder(unit)
                .getFlashFiles();
        this.callback = callback;
        this.lastIndex = idx;
    }

    public SatUploadTask(Activity activity, AsatController module, int idx, ProgressDialog progress,
                         ErrorCallback cb, FlashFileController controller) throws IOException {
        this.activity = activity;
        this.module = module;
        this.progress = progress;
        this.chunks = controller.getFlashFiles();
        this.callback = cb;
        this.lastIndex = idx;
    }

    /**
     * Sets the bar's maximum to one step per 48-byte chunk plus lastIndex + 1. Example: files of
     * 480 and 100 bytes give 10 + 2 chunks, because the last 4 bytes form no chunk, and idx 3 adds
     * 4, so the maximum is 16. Posting to the main looper queues this ahead of any increment the
     * upload posts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progress.setIndeterminate(false);
                int size = 0;
                Iterator<byte[]> itr = chunks.iterator();
                while (itr.hasNext()) {
                    byte[] frame = itr.next();
                    size += frame.length / 48;
                }
                size += (lastIndex + 1);
                progress.setMax(size);
            }
        });
    }

    private byte[] copyChunk(byte[] chunk, int start) {
        byte[] copy = new byte[48];
        System.arraycopy(chunk, start, copy, 0, 48);
        return copy;
    }

    /**
     * For the 480- and 100-byte files: the first pass adds slots 0–9 and writes 1–9, and the
     * second adds 10–11 and writes those. Then slot 0 is written. Each write posts one progress
     * step, 12 in all. Writes are spaced 250 ms apart. Any exception ends the upload and is
     * returned, not thrown.
     */
    protected Exception uploadChunks(Void... voids) {
        try {
            expectedChunks = new ArrayList();
            Iterator<byte[]> itr = chunks.iterator();
            while (itr.hasNext()) {
                byte[] frame = itr.next();
                // expectedChunks accumulates across files, using the list index as the slot, so
                // each file's pass writes only its own chunks; earlier files' are already written.
                int first = Math.max(expectedChunks.size(), 1);
                int size = frame.length / 48;
                for (int k = 0; k < size; k++) {
                    expectedChunks.add(copyChunk(frame, k * 48));
                }
                for (int i = first; i < expectedChunks.size(); i++) {
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progress.incrementProgressBy(1);
                        }
                    });
                    module.getSatService().writeBytes(i, (byte[]) expectedChunks.get(i));
                    Thread.sleep(250);
                }
            }
            if (expectedChunks.size() > 0) {
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.incrementProgressBy(1);
                    }
                });
                // Write first chunk last
                module.getSatService().writeBytes(0, (byte[]) expectedChunks.get(0));
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * For each telemetry entry without write access, takes 48 raw characters starting at offset 2.
     * Their hex form is compared with the expected chunk whose index is the entry's format. The
     * first mismatch gives false; an empty list gives true.
     */
    boolean verifyChunks() {
        boolean result = true;
        Iterator<IndexedSatellite> itr = module.getSatService().getTelemetry()
                .getSatellites().iterator();
        while (itr.hasNext()) {
            IndexedSatellite slot = itr.next();
            if (slot.getAccessLevel() == IndexedSatellite.ACCESS_LEVEL_WRITE) {
                continue;
            } else {
                char[] chars = slot.getRawData();
                char[] chunk = new char[48];
                System.arraycopy(chars, 2, chunk, 0, 48);
                if (!HubUtils.charsToHex(chunk).equals(HubUtils.bytesToHex(
                        (byte[]) expectedChunks.get(slot.getFormat()), false))) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] voids) {
        return uploadChunks((Void[]) voids);
    }

    @Override
    protected void onPostExecute(Object object) {
        Exception error = (Exception) object;
        notifyResult(error);
    }

    /**
     * A null result means the upload finished. Callbacks run on the main thread, because
     * onPostExecute calls this.
     */
    protected void notifyResult(Exception error) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onComplete();
        }
    }
}
