/*
 * Manages the flash firmware files of one selected satellite in a storage directory inherited from
 * StoragePaths. setSatellite must come first: it resolves the directory from the satellite's id
 * and name and empties the catalogue. downloadSatList then fetches a listing file, turns each
 * non-empty line into a WebVersion in flashFiles, and deletes the listing. processFlashFile
 * downloads one entry and records its final file name through dataController. readFileBytes and
 * getFileSize later use that stored name to find the file, and the satellite's groups or tags
 * decide which entries and files are returned.
 */
package app.lorlatra;

import android.content.Context;
import android.util.Log;

import app.StoragePaths;

import app.core.HubUtils;

import app.update.FetchException;
import app.update.ServerApi;
import app.update.VersionParseException;
import app.update.WebVersion;

import satellitedata.SatelliteInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlashFileController extends StoragePaths {

    /**
     * Supplies the stored file names and receives the flash records; both are keyed by the
     * satellite's priority.
     */
    protected AbsLorlaTraController dataController;

    /**
     * Catalogue of WebVersion entries from the latest downloadSatList; the getters build their
     * results in same-named local lists.
     */
    protected List flashFiles;

    /**
     * Null until setSatellite; while null, the getters return null and downloadSatList does
     * nothing.
     */
    protected SatelliteInfo satellite;

    public FlashFileController(Context context, AbsLorlaTraController dataController) {
        super(context);

        this.dataController = dataController;
        flashFiles = new ArrayList();
    }

    /**
     * Returns one byte array per group, in group order. A single missing file aborts the whole
     * call with FileNotFoundException. Returns null when no satellite is set or it has no groups.
     */
    public List getFlashFiles() throws IOException {
        if(satellite != null) {
            String[] flashGroups = satellite.getGroups();
            if(flashGroups.length > 0) {
                List flashFiles = new ArrayList();

                for(String flashGroup : flashGroups) {
                    byte[] data = this.readFileBytes(flashGroup);
                    flashFiles.add(data);
                }

                return flashFiles;
            }
        }

        return null;
    }

    /**
     * The name comes from the Flash_Version record for (priority, file), so only files recorded by
     * processFlashFile can be found. Throws FileNotFoundException when there is no record or the
     * file is not on disk.
     */
    public byte[] readFileBytes(String file) throws IOException {
        String fileName = this.dataController.getFlashFileName(satellite.getPriority(), file);
        if(fileName == null)
            throw new FileNotFoundException();

        String filePath = resolvedPath + "/" + fileName;
        File f = new File(filePath);
        if(!f.exists())
            throw new FileNotFoundException();

        return HubUtils.readFileBytes(f);
    }

    /**
     * For each tag, adds the first catalogue entry with that name. Tags with no match are skipped,
     * so the result can be shorter than the tag array.
     */
    public List getFlashFilesList() {
        if(satellite != null) {
            String[] flashGroups = satellite.getTags();
            if(flashGroups.length > 0) {
                List flashFiles = new ArrayList();

                for(String flashGroup : flashGroups) {
                    for(Iterator i = this.flashFiles.iterator(); i.hasNext(); ) {
                        WebVersion wversion = (WebVersion)i.next();
                        if(wversion.getName().equals(flashGroup)) {
                            flashFiles.add(wversion);
                            break;
                        }
                    }
                }

                return flashFiles;
            }
        }

        return null;
    }

    /**
     * Same matching as getFlashFilesList, but by group names.
     */
    public List getFlashFilesForSats() {
        if(satellite != null) {
            String[] flashGroups = satellite.getGroups();
            if(flashGroups.length > 0) {
                List flashFiles = new ArrayList();

                for (String group : flashGroups) {
                    for (Iterator i = this.flashFiles.iterator(); i.hasNext();) {
                        WebVersion wversion = (WebVersion) i.next();

                        if (wversion.getName().equals(group)) {
                            flashFiles.add(wversion);
                            break;
                        }
                    }
                }

                return flashFiles;
            }
        }

        return null;
    }

    public WebVersion getFlashFile(String file) {
        for (Object flashFile1 : flashFiles) {
            WebVersion wver = (WebVersion) flashFile1;
            if (wver.getName().equals(file))
                return wver;
        }

        return null;
    }

    /**
     * Id 0 selects the portsat folder and id 1 the autosat folder; any other id leaves the
     * resolved path as it was. The catalogue is cleared because its entries belonged to the
     * previous satellite.
     */
    public void setSatellite(SatelliteInfo satellite) {
        this.satellite = satellite;

        if(this.satellite.getId() == 0)
            resolve("flash/portsat/" + this.satellite.getName());
        else if(this.satellite.getId() == 1)
            resolve("flash/autosat/" + this.satellite.getName());

        flashFiles.clear();
    }

    /**
     * The returned array lines up index for index with the groups. A group with no record gives 0,
     * and File.length also gives 0 for a missing file.
     */
    public long[] getFileSizes() {
        if(satellite != null) {
            String[] flashGroups = satellite.getGroups();
            if(flashGroups.length > 0) {
                long[] sizes = new long[flashGroups.length];
                int i = 0;

                for(String flashGroup : flashGroups) {
                    sizes[i] = getFileSize(flashGroup);
                    i++;
                }

                return sizes;
            }
        }

        return null;
    }

    protected long getFileSize(String file) {
        String fileName = this.dataController.getFlashFileName(satellite.getPriority(), file);
        if(fileName == null)
            return 0;

        String filePath = resolvedPath + "/" + fileName;
        File f = new File(filePath);
        return f.length();
    }

    /**
     * Like getFileSizes, but indexed by the tags.
     */
    public long[] getFileSizesForSats() {
        if(satellite != null) {
            String[] flashGroups = satellite.getTags();
            if(flashGroups.length > 0) {
                long[] sizes = new long[flashGroups.length];
                int i = 0;

                for(String flashGroup : flashGroups) {
                    sizes[i] = getFileSize(flashGroup);
                    i++;
                }

                return sizes;
            }
        }

        return null;
    }

    /**
     * Ids other than 0 and 1 leave url null, so nothing is downloaded or changed.
     */
    public void downloadSatList(String filename) throws FetchException, IOException {
        if(satellite == null)
            return;

        String url = null;

        if(satellite.getId() == 0) {
            url = "http://updates.example/software/app/portsat/" + filename;
        }
        else if(satellite.getId() == 1) {
            url = "http://updates.example/software/app/autosat/" + filename;
        }

        if(url != null) {
            this.downloadFile(url, filename);
            // Cleared before parsing, so the catalogue holds only this listing's entries.
            this.flashFiles.clear();

            String fullPath = resolvedPath + "/" + filename;

            FileInputStream fileInput = new FileInputStream(fullPath);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(fileInput));

            try {
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    if (inputString.length() > 0) {
                        try {
                            WebVersion wver = new WebVersion(inputString, satellite);
                            flashFiles.add(wver);
                        } catch (VersionParseException e) {
                            // A line that cannot be parsed is logged and skipped, so the rest of
                            // the listing still loads.
                            Log.e("FlashFileController", e.getMessage(), e);
                        }
                    }
                }
            }
            finally {
                inputReader.close();
            }

            // The listing is deleted once read; only the parsed entries are kept.
            File f = new File(fullPath);
            f.delete();
        }
    }

    /**
     * Returns the name the file finally has on disk. For "sat.zip", the archive is extracted into
     * the resolved directory and deleted, and "SAT.BIN" is returned.
     */
    protected String downloadFile(String strurl, String fname) throws FetchException, IOException {
        if (this.error != null)
            throw new IOException("Home dir not found!");

        OutputStream output = null;
        InputStream remoteFileInput = null;

        String outFileName;

        try {
            String outputFilePath = resolvedPath + "/" + fname;

            remoteFileInput = ServerApi.getInstance().openStream(strurl);
            outFileName = fname;
            output = new FileOutputStream(outputFilePath);
            HubUtils.copyStream(remoteFileInput, output);
            String ext;
            // Zipped downloads are extracted and reported under their .BIN name
            if(fname.toUpperCase().endsWith(".ZIP")) {
                ext = fname.toUpperCase().replace(".ZIP", ".BIN");
                HubUtils.unzipFile(resolvedPath, outputFilePath);
                File f = new File(outputFilePath);
                f.delete();
                outFileName = ext.toUpperCase();
            }
        }
        finally {
            // Both streams are closed here even when the download or extraction throws.
            if (output != null)
                output.close();

            if (remoteFileInput != null)
                remoteFileInput.close();
        }

        return outFileName;
    }

    /**
     * The order matters. The old copy is deleted first, and the name recorded is the one
     * downloadFile returns, so later lookups find the extracted .BIN instead of the deleted .ZIP.
     */
    public void processFlashFile(WebVersion wv) throws FetchException, IOException {
        deleteOldFile(wv);

        String actualFileName = downloadFile(wv.getUrl(), wv.getFileName());
        wv.setFileName(actualFileName);
        dataController.saveFlashVersion(satellite.getPriority(), wv.getName(), wv.getDate(), wv.getKey(),
                wv.getMajor(), wv.getMinor(), wv.getFileName());
    }

    /**
     * Compares names case-insensitively with the entry's current file name, before downloadFile
     * replaces that name. Directories are skipped.
     */
    private void deleteOldFile(WebVersion wv) {
        File fdir = new File(resolvedPath);
        File[] files = fdir.listFiles();

        for(File f : files) {
            if(f.isDirectory())
                continue;

            if(f.getName().toUpperCase().equals(wv.getFileName().toUpperCase())) {
                f.delete();
            }
        }
    }
}
