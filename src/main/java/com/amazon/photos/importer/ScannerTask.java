/*
 * Scans every storage on the connected MTP device for supported media and fills the shared asset
 * list, reporting progress as it goes. onPreExecute runs on the UI thread, sets the scan flag and
 * posts the start events. doInBackground first adds up the used bytes of all storages, then walks
 * each root folder depth-first through scanObjectsInFolder, publishing one ScanProgress for each
 * direct child it handles. onProgressUpdate runs on the UI thread, adds found assets and reposts a
 * single reused progress event. onPostExecute reverses the asset order, clears the flag and posts
 * completion; the used-byte total and the running seen size together give a per-mille progress
 * value.
 */
package com.amazon.photos.importer;

import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.AsyncTask;

import com.amazon.photos.importer.model.AssetInfo;
import com.amazon.photos.importer.model.Event;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.L;

/**
 * Traverses all storage devices looking for media files.
 */
final class ScannerTask extends AsyncTask<Void, ScannerTask.ScanProgress, String> {

    /**
     * Shared app state (device flags, asset list, event bus), read from the static AppContext.app
     * when the task is constructed.
     */
    private final AppContext app;
    private final L.Tag tag;
    /**
     * Progress denominator: the sum over all storages of capacity minus free space, which is the
     * bytes in use. It is a double so the ratio is not integer division.
     */
    private double maxSize;
    /**
     * Running sum of the compressed sizes of every object visited, including folders and skipped
     * files.
     */
    private double seenSize;
    private final MtpDevice mtpDevice;
    /**
     * One event instance reused for every update; onProgressUpdate changes its progress field and
     * posts it again.
     */
    private Event.ScanProgress progressEvent;

    ScannerTask() {

        app = AppContext.app;
        tag = L.tag(getClass());
        maxSize = 0;
        seenSize = 0;
        mtpDevice = this.app.device.mtp;
        // The asset list is given the device before the scan adds any assets to it.
        this.app.assets.setMtpDevice(mtpDevice);
    }


    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground; the flag stays true until onPostExecute
        // clears it.
        app.device.inScanProgress = true;
        app.bus.post(new Event.Scan());

        // Starts the progress at zero with no item; later updates modify this same object.
        progressEvent = new Event.ScanProgress(0, null);
        app.bus.post(progressEvent);
    }

    @Override
    protected String doInBackground(final Void... params) {

        // The device may be unplugged between creating and running the task; returning null still
        // reaches onPostExecute, so the flag is cleared and ScanCompleted is posted.
        if (!app.device.isConnected()) {
            L.warn(tag, "Scanner task started in background, but device already disconnected. Abandon.");
            return null;
        }
        L.info(tag, "Scanning device %s", mtpDevice.getDeviceName());

        int[] storageIds = mtpDevice.getStorageIds();

        // it is possible that the storageIds is null if the device is gone
        if (storageIds == null) {
            return null;
        }

        // first get the total max size of all folders
        for (int storageId : storageIds) {
            // A storage whose info is null adds nothing to the total.
            MtpStorageInfo storageInfo = mtpDevice.getStorageInfo(storageId);
            if (storageInfo != null) {
                // For example, a 32 GB card with 20 GB free adds 12 GB.
                maxSize += (storageInfo.getMaxCapacity() - storageInfo.getFreeSpace());
            }

        }

        // then this actually scans for images
        for (int storageId : storageIds) {

            // Parent value passed to ask for objects at the top level of the storage.
            int root = 0;

            // Requests only folder-format (association) objects under that parent.
            int[] rootHandles = mtpDevice.getObjectHandles(storageId, MtpConstants.FORMAT_ASSOCIATION, root);

            /*
             * Root handles contains ids for root folders. If none are reported,
             * fall back to scanning all objects at root.
             */
            if (rootHandles != null) {

                // A null array means nothing is scanned for this storage, but an empty one falls
                // back to every object at root; format 0 asks the device for all formats.
                if (rootHandles.length == 0) {
                    L.info(tag, "No root folders found, scan all objects at root");
                    scanObjectsInFolder(mtpDevice, storageId, 0, 0, "/");
                }

                for (int rootId : rootHandles) {

                    MtpObjectInfo info = mtpDevice.getObjectInfo(rootId);
                    if (info == null) {
                        L.warn(tag, "Null info for folder ID %s, disconnected?", rootId);
                    } else if (info.getParent() == 0) {
                        // Only folders whose own parent is 0 are walked; any other handle returned
                        // by the query is ignored.
                        L.info(tag, "Scanning root folder %s", rootId);
                        // The path is used only for log messages and is extended for each child
                        // level, for example "/DCIM/" then "/DCIM/Camera/".
                        String path = "/" + mtpDevice.getObjectInfo(rootId).getName() + "/";
                        // Type 0 lets the recursive walk see every format, not just folders.
                        scanObjectsInFolder(mtpDevice, storageId, 0, rootId, path);
                    }
                }
            }
        }
        L.info(tag, "Scan complete");

        return null;
    }

    /**
     * Walks one folder in two passes over its handles. The first pass abandons the whole folder,
     * subfolders included, if a direct child is named .nomedia. The second pass recurses into
     * subfolders accepted by shouldScanFolder, marks supported files as items and publishes
     * progress after each direct child. Objects whose parent is not folderId are ignored in both
     * passes.
     */
    private void scanObjectsInFolder(final MtpDevice device, int storageId, int type, int folderId, String folder) {

        L.verbose(tag, "Scanning folder %s", folder);

        // Type 0 returns objects of every format.
        int[] objects = device.getObjectHandles(storageId, type, folderId);

        // A null list (for example, when the device is gone) ends only this folder; the caller
        // goes on with its siblings.
        if (objects == null) {
            return;
        }

        // search for nomedia
        for (int objectId : objects) {
            MtpObjectInfo info = device.getObjectInfo(objectId);
            if (info == null) {
                L.warn(tag, "Null info for object ID %s, disconnected?", objectId);
            } else if (isInFolder(info, folderId) && info.getName().equals(".nomedia")) {
                L.verbose(tag, ".nomedia found at %s, skipping folder", folder);
                return;
            }
        }

        for (int objectId : objects) {

            MtpObjectInfo info = device.getObjectInfo(objectId);

            MtpObjectInfo item = null;

            if (info == null) {
                L.warn(tag, "Null info for object ID %s, disconnected?", objectId);
            } else if (isInFolder(info, folderId)) {

                L.verbose(tag, "Scanning folder %s%s (format %s)", folder, info.getName(), info.getFormat());

                // if it is a folder, we add to list to scan
                if (info.getAssociationType() == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER || info.getFormat() == MtpConstants.FORMAT_ASSOCIATION) {
                    // The path grows by one name per level, so "/DCIM/" plus "Camera" becomes
                    // "/DCIM/Camera/".
                    String nextFolder = folder + info.getName() + "/";
                    if (shouldScanFolder(info)) {
                        // Recursion depth equals the nesting depth of folders on the device.
                        scanObjectsInFolder(device, storageId, type, objectId, nextFolder);
                    } else {
                        L.verbose(tag, "Scan: skipping folder %s", nextFolder);
                    }
                } else if (AssetInfo.isSupported(info)) {
                    // if it is an image file, we add it
                    L.verbose(tag, "Scan: found item: %s, format=%s, thumbFormat=%s", info.getName(), info.getFormat(), info.getThumbFormat());
                    // Only supported assets are passed to the UI thread; item stays null for
                    // folders and skipped files.
                    item = info;
                } else {
                    L.verbose(tag, "Scan: skipping unhandled format %s (%s)", info.getFormat(), info.getName());
                }

                // increment our progress
                seenSize += info.getCompressedSize();

                // then calculate and send progress
                int progress = (int) ((seenSize / maxSize) * 1000);
                // Per mille: with 12 GB in use and 3 GB seen, (3 / 12) * 1000 gives 250. A message
                // is sent for every direct child, folders included, so the bar also advances for
                // objects that are not imported.
                publishProgress(new ScanProgress(progress, item));
            }
        }
    }


    @Override
    protected void onProgressUpdate(final ScanProgress... values) {
        // publishProgress is always called with a single value here, so only the first entry is
        // read.
        MtpObjectInfo item = values[0].info;

        if (item != null) {
            // Assets are added here on the UI thread rather than in doInBackground, so this task
            // changes the asset list only from the main thread.
            app.assets.add(MtpHandle.create(item.getObjectHandle(), item));
        }

        progressEvent.progress = values[0].progress;
        app.bus.post(progressEvent);
    }

    @Override
    protected void onPostExecute(final String val) {
        super.onPostExecute(val);
        // Assets were appended in walk order; that order is reversed before listeners learn that
        // the scan has ended.
        app.assets.reverseOrder();
        app.device.inScanProgress = false;
        app.bus.post(new Event.ScanCompleted());
    }

    // skip hidden, thumbnail and cache folders
    private static boolean shouldScanFolder(final MtpObjectInfo info) {
        String name = info.getName();
        String lower = name.toLowerCase();
        return !lower.startsWith(".") &&
            !lower.contains("thumbnail") &&
            !lower.contains("cache");
    }

    /**
     * Compares the object's parent handle with the folder being walked; for a top-level fallback
     * scan folderId is 0.
     */
    private static boolean isInFolder(MtpObjectInfo info, int id) {
        return info.getParent() == id;                            // check parent
    }

    /**
     * Payload for one publishProgress call: the per-mille progress plus the supported object
     * found, or null.
     */
    class ScanProgress {

        int progress;
        MtpObjectInfo info;

        ScanProgress(final int progress, final MtpObjectInfo info) {
            this.progress = progress;
            this.info = info;
        }
    }

}
