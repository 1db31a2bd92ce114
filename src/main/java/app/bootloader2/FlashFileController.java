package app.bootloader2;

import android.content.Context;
import android.util.Log;

import antenna.ConnectedDevice;
import app.AppContext;
import app.core.HubUtils;
import app.lorlatra.AbsLorlaTraController;
import app.update.FetchException;
import app.update.ServerApi;
import app.update.TaggedWebVersion;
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
import java.util.List;

public class FlashFileController extends app.lorlatra.FlashFileController {

    public FlashFileController(Context context, AbsLorlaTraController controller) {
        super(context, controller);
    }

    /**
     * Removes files in resolvedPath/tag whose name matches the version's file name, ignoring case,
     * so a stale image of the same name cannot outlive a new download. Subdirectories are skipped.
     */
    private void deleteOldFiles(TaggedWebVersion version) {
        File dir = new File(resolvedPath + "/" + version.getTag());
        File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be listed, so there
        // is nothing to delete.
        if (files == null) return;
        for(File file : files) {
            if (!file.isDirectory()) {
                // Names are compared upper-cased because downloadFile upper-cases the names of
                // unzipped images. For example, "fw.bin" on disk matches a recorded "FW.BIN".
                String name = file.getName().toUpperCase();
                if (name.equals(version.getFileName().toUpperCase())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the bytes of the image recorded for this area, or a zero-length array when the area
     * is recorded as "EMPTY". Throws FileNotFoundException when there is no satellite, no
     * Flash_Version row or no file on disk.
     */
    @Override
    public byte[] readFileBytes(String filename) throws IOException {
        AsatController asatController = ((AppContext) AppContext.getControllerProvider().getController()).getAutoSatController();
        LorlaTraController lorlaTraController = (LorlaTraController) dataController;
        if (satellite == null) throw new FileNotFoundException();

        if (!isEmptyFile(filename)) {
            String asatTag = (((ConnectedDevice) satellite).getLine2() == null) ? asatController.getPeripheralKey() : "FFC";
            String selectedFile = lorlaTraController.getFlashFilename(satellite.getPriority(), asatTag, filename);
            if (selectedFile == null) throw new FileNotFoundException();
            File file = new File(resolvedPath + "/" + asatTag + "/" + selectedFile);
            if (file.exists()) {
                return HubUtils.readFileBytes(file);
            } else throw new FileNotFoundException();
        } else {
            return new byte[0];
        }
    }

    /**
     * Follows the same lookup as readFileBytes, but returns 0 instead of throwing. File.length
     * also gives 0 for a file that does not exist.
     */
    @Override
    protected long getFileSize(String filename) {
        AsatController asatController = ((AppContext) AppContext.getControllerProvider().getController()).getAutoSatController();
        LorlaTraController lorlaTraController = (LorlaTraController) dataController;
        if (satellite == null) return 0;

        if (!isEmptyFile(filename)) {
            String asatTag = (((ConnectedDevice) satellite).getLine2() == null) ? asatController.getPeripheralKey() : "FFC";
            String selectedFile = lorlaTraController.getFlashFilename(satellite.getPriority(), asatTag, filename);
            if (selectedFile == null) return 0;
            File file = new File(resolvedPath + "/" + asatTag + "/" + selectedFile);
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * Appends the sizes of the device's optional areas after the base sizes, in area order. For
     * example, base sizes [a, b] with optional areas ["0x03"] give [a, b, size of "0x03"].
     */
    @Override
    public long[] getFileSizesForSats() {
        long[] fileSizes = super.getFileSizesForSats();
        if (fileSizes != null) {
            int len = fileSizes.length;
            String[] updateFiles = ((ConnectedDevice) satellite).getOptionalAreas();
            if (updateFiles.length > 0) {
                long[] tempFiles = new long[len + updateFiles.length];
                System.arraycopy(fileSizes, 0, tempFiles, 0, fileSizes.length);
                int n = fileSizes.length;
                for (String file : updateFiles) {
                    tempFiles[n++] = getFileSize(file);
                }
                fileSizes = tempFiles;
            }
        } else {
            fileSizes = null;
        }
        return fileSizes;
    }

    /**
     * For each optional area name, appends the first entry in flashFiles with that name. Names
     * without a match add nothing.
     */
    @Override
    public List getFlashFilesList() {
        List list = super.getFlashFilesList();
        if (list != null) {
            String[] updateFiles = ((ConnectedDevice) satellite).getOptionalAreas();
            if (updateFiles.length > 0) {
                for (String name : updateFiles) {
                    for (WebVersion version : (List<WebVersion>) flashFiles) {
                        if (version.getName().equals(name)) {
                            list.add(version);
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Streams the URL into resolvedPath/dirName/fileName, creating the directory first. For a name
     * ending in .zip in any case, it unzips into the same directory, deletes the archive and
     * returns the upper-cased name with .BIN. For example, "fw_1.zip" becomes "FW_1.BIN".
     * Otherwise it returns the name unchanged.
     */
    protected String downloadFile(String url, String fileName, String dirName) throws FetchException, IOException {
        if (error == null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                File dir = new File(resolvedPath + "/" + dirName);
                if (!dir.exists()) dir.mkdirs();
                String path = resolvedPath + "/" + dirName + "/" + fileName;
                inputStream = ServerApi.getInstance().openStream(url);
                outputStream = new FileOutputStream(path);
                HubUtils.copyStream(inputStream, outputStream);
                if (fileName.toUpperCase().endsWith(".ZIP")) {
                    fileName = fileName.toUpperCase().replace(".ZIP", ".BIN");
                    HubUtils.unzipFile(resolvedPath + "/" + dirName, path);
                    new File(path).delete();
                }
                return fileName;
            } finally {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            }
        } else {
            // Reached when the base class holds a non-null error; nothing is downloaded.
            throw new IOException("Home dir not found!");
        }
    }

    @Override
    public void setSatellite(SatelliteInfo satellite) {
        // The same satellite keeps the version lists already loaded (a flash asks for it again).
        if (satellite != this.satellite) {
            super.setSatellite(satellite);
        }
    }

    /**
     * Deletes old files first, then downloads unless the version is empty. An empty version is
     * recorded with filename "EMPTY", which isEmptyFile later recognises. The row is saved keyed
     * by priority, tag and version name, and stores the version key as Version.
     */
    public void applyUpdate(TaggedWebVersion version) throws FetchException, IOException {
        deleteOldFiles(version);
        String localName = "EMPTY";
        if (!version.isEmpty()) {
            // The returned name, upper-cased with .BIN for zip archives, is what gets recorded, so
            // later lookups point at the unpacked image.
            localName = downloadFile(version.getUrl(), version.getFileName(), version.getTag());
        }
        version.setFileName(localName);
        LorlaTraController lorlaTraController = (LorlaTraController) dataController;
        lorlaTraController.saveFlashVersion(satellite.getPriority(), version.getTag(), version.getName(), version.getDate(), version.getKey(), version.getMajor(), version.getMinor(), version.getFileName());
        // For any tag other than "FFC", the tag becomes the device's update file and is persisted
        // to DeviceModel through checkSatellite.
        if (!version.getTag().equals("FFC")) {
            ((ConnectedDevice) satellite).setUpdateFile(version.getTag());
            lorlaTraController.checkSatellite(satellite);
        }

        version.isEmpty();
    }

    /**
     * Satellite id 0 uses the portsat path and id 1 the autosat path. Any other id, or no
     * satellite, leaves flashFiles untouched.
     */
    public void loadRevisionFiles(String fileName, String tag) throws FetchException, IOException {
        String url = null;
        if ( satellite != null ) {
            switch( satellite.getId() ) {
                case 0:
                    url = "http://updates.example/software/app/portsat/" + fileName;
                    break;
                case 1:
                    url = "http://updates.example/software/app/autosat/" + fileName;
                    break;
            }
        }

        if (url != null) {
            downloadFile(url, fileName, tag);
            // The list is cleared only after the download succeeded, so a failed fetch keeps the
            // previous entries.
            flashFiles.clear();
            String filepath = resolvedPath + "/" + tag + "/" + fileName;
            FileInputStream is = new FileInputStream(filepath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines are skipped. A line that fails to parse is logged and dropped
                    // while the rest still load.
                    if (line.length() > 0) {
                        try {
                            TaggedWebVersion webVersion = new TaggedWebVersion(line, satellite, tag);
                            flashFiles.add(webVersion);
                        } catch (VersionParseException ex) {
                            Log.e("RevFlashFileController", ex.getMessage(), ex);
                        }
                    }
                }
            } finally {
                br.close();
            }
            File file = new File(filepath);
            // The list file is deleted once parsed; only the parsed versions are kept in memory.
            file.delete();
        }
    }

    /**
     * Builds the file name from the lower-cased catalog number, for example "AB12" gives
     * "ab12_download.txt". Returns its non-empty lines as strings, or an empty list for ids other
     * than 0 and 1.
     */
    public List fetchDownloadList(SatelliteInfo satelliteInfo) throws FetchException, IOException {
        String fileName = satelliteInfo.getCatalogNumber().toLowerCase() + "_download.txt";
        String url = null;
        List list = new ArrayList();
        switch( satelliteInfo.getId() ) {
            case 0:
                url = "http://updates.example/software/app/portsat/" + fileName;
                break;
            case 1:
                url = "http://updates.example/software/app/autosat/" + fileName;
                break;
        }

        if (url != null) {
            downloadFile(url, fileName);
            // The file is read back from the resolvedPath root, not from a tag subdirectory.
            String filepath = resolvedPath + "/" + fileName;
            FileInputStream is = new FileInputStream(filepath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.length() > 0) {
                        list.add(line);
                    }
                }
            } finally {
                br.close();
            }
            File file = new File(filepath);
            file.delete();
            return list;
        }
        return list;
    }

    /**
     * Returns true only when a Flash_Version row exists for the current satellite, tag and area
     * and its filename is "EMPTY". It returns false with no satellite or no recorded name.
     */
    public boolean isEmptyFile(String filename) {
        AsatController asatController = ((AppContext) AppContext.getControllerProvider().getController()).getAutoSatController();
        LorlaTraController lorlaTraController = (LorlaTraController) dataController;
        if (satellite != null) {
            String asatTag = (((ConnectedDevice) satellite).getLine2() == null) ? asatController.getPeripheralKey() : "FFC";
            String selectedFile = lorlaTraController.getFlashFilename(satellite.getPriority(), asatTag, filename);
            if (selectedFile != null) {
                return (selectedFile.equals("EMPTY"));
            }
        }
        return false;
    }
}
