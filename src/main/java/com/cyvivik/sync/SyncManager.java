/*
 * Synchronizes versioned record files between the app's private files directory and a Dropbox
 * folder as a chain of numbered steps. dispatchStep starts a step. Network steps run in a SyncTask
 * whose finish passes the result to advanceSync, which picks the next step, while steps 25, 35,
 * 45, 60 and 80 run on the calling thread and dispatch their successor themselves. The static
 * remoteTree and localTree are rebuilt by steps 20, 40 and 50 and are pruned and compared in
 * between. startSync needs the client that finishAuthentication creates; prepareSync instead
 * deletes the remote folder.
 */
package com.cyvivik.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.cyvivik.portunes.AppBaseActivity;
import com.cyvivik.portunes.DropBox;
import com.cyvivik.portunes.PortunesApplication;
import com.cyvivik.portunes.R;
import com.cyvivik.portunes.RecordRepository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SyncManager {

    /**
     * Remote records keyed by base name, each a list of maps with fullName, name, version and flag
     * strings as built by indexFiles. Static, so every SyncManager shares it; SyncTask replaces it
     * on its worker thread in steps 20, 40 and 50, and the inline steps read and prune it.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> remoteTree;
    /**
     * Local counterpart of remoteTree, rebuilt from RecordRepository.groupFilesByName at the same
     * moments; the transfer steps read the same fullName, name and version keys from its records.
     */
    private static HashMap<String, ArrayList<HashMap<String, String>>> localTree;

    /**
     * Both keep these defaults until step 10 reads the preferences; step 1 reads remoteRoot from
     * them too.
     */
    private static String remoteRoot = "/";
    /**
     * When false, transferNewerVersions skips the record named keyring in both directions.
     */
    private static boolean remoteSyncKeys = true;

    /**
     * getClient throws until finishAuthentication has initialized this holder, so every step that
     * builds a SyncTask needs it first.
     */
    private final DropboxClientHolder clientHolder;
    private final ProgressDialogHelper progressHelper;
    /**
     * Holds access-token, default_directory and remote_sync_keys; SyncTask also removes
     * access-token through it.
     */
    private final SharedPreferences prefs;
    /**
     * Set by authenticate, cleared by a successful finishAuthentication or by setAuthenticating,
     * and only read through isAuthenticating.
     */
    private boolean authenticating = false;

    public SyncManager(DropboxClientHolder clientHolder, ProgressDialogHelper progressHelper, SharedPreferences prefs) {
        this.clientHolder = clientHolder;
        this.progressHelper = progressHelper;
        this.prefs = prefs;
    }

    /**
     * Groups listed entries by base name, keeping only names accepted by isRecordFile. "a.v3"
     * becomes name "a", version "3", with the leading 'v' cut off. Records for one name keep
     * listing order.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> indexFiles(List<Metadata> list) {
        HashMap<String, ArrayList<HashMap<String, String>>> retTree = new HashMap<>();
        ListIterator<Metadata> iterator = list.listIterator();
        ArrayList<HashMap<String, String>> records;
        HashMap<String, String> record;
        while (iterator.hasNext()) {
            Metadata item = iterator.next();
            // A fresh list per entry, but it is stored only when the base name is new; later
            // records for that name are appended to the stored list and this one is dropped.
            records = new ArrayList<>();
            record = new HashMap<>();
            // split takes a regex, so the dot is escaped; a.v3 gives the parts a and v3.
            String[] fileParts = item.getName().split("\\.");
            if (PortunesApplication.isRecordFile(fileParts)) {
                record.put("fullName", item.getName());
                record.put("name", fileParts[0]);
                // Kept as text; the prune and transfer methods parse it with Integer.parseInt when
                // comparing.
                record.put("version", fileParts[1].substring(1));
                record.put("flag", "");
                records.add(record);
                ArrayList<HashMap<String, String>> sub = retTree.get(fileParts[0]);
                if (sub == null) {
                    retTree.put(fileParts[0], records);
                } else {
                    sub.add(record);
                }
            }
        }
        return retTree;
    }

    // Decides the next sync step once a step has finished.
    private void advanceSync(Context ctx, int step, Boolean success) {
        // Only finish calls this, so only SyncTask commands arrive. A false from step 10 means the
        // folder must be created (15), and a false from 15 or 20 stops the chain. Step 30 has no
        // case, so a remote removal never starts another step.
        switch (step) {
            // Runs whether or not the remote delete worked: the dialog closes and preferences open
            // either way.
            case 1:
                progressHelper.dismiss();
                DropBox.openPreferences();
                break;
            case 10:
                if (!success) {
                    dispatchStep(ctx, 15, "", null);
                } else {
                    dispatchStep(ctx, 20, "", null);
                }
                break;
            case 15:
                if (success) {
                    dispatchStep(ctx, 20, "", null);
                }
                break;
            case 20:
                // finish has already reported a false from step 20 and ended the sync.
                if (success) {
                    dispatchStep(ctx, 25, "", null);
                }
                break;
            // After step 40 has moved the marked remote files and rebuilt both trees, step 45
            // applies remote version-0 markers to local files.
            case 35:
            case 40:
                if (success) {
                    dispatchStep(ctx, 45, "", null);
                }
                break;
            // Step 50 re-lists both sides after the local deletions, so step 60 compares versions
            // against current trees.
            case 45:
            case 50:
                if (success) {
                    dispatchStep(ctx, 60, "", null);
                }
                break;
            case 60:
                progressHelper.updateProgress(60);
                // fall through
            case 61:
                if (success) {
                    dispatchStep(ctx, 80, "", null);
                }
                break;
            case 80:
                progressHelper.updateProgress(80);
                // fall through
            case 81:
                // End of a full sync: progress reaches 100 and the entry activity opens; a failure
                // shows a toast and closes the dialog instead.
                if (success) {
                    progressHelper.updateProgress(100);
                    progressHelper.dismiss();
                    DropBox.launchEntryActivity();
                } else {
                    PortunesApplication.showToast(ctx, "GET_ACTUAL_ERROR");
                    progressHelper.dismiss();
                }
                break;

        }
    }

    // Runs a sync step; steps that talk to Dropbox run in a SyncTask.
    private void dispatchStep(Context ctx, int step, String bufferInstruction, ArrayList<String> lBufferInstruction) {
        // Steps 25, 35, 45, 60 and 80 run inline on the caller's thread; each other listed step
        // builds a new SyncTask, since an AsyncTask instance executes only once. Numbers without a
        // case do nothing.
        switch (step) {
            case 1:
                // Read before the task is built, because the SyncTask constructor prefixes its
                // paths with remoteRoot.
                remoteRoot = prefs.getString("default_directory", "/portunes/");
                // getClient is evaluated here, so without a client the IllegalStateException is
                // thrown on the caller's thread and no task starts.
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 10:
                // Reread at each sync start, so changed preferences apply to this run.
                remoteSyncKeys = prefs.getBoolean("remote_sync_keys", true);
                remoteRoot = prefs.getString("default_directory", "/portunes/");
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 15:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 20:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 25:
                // Pruning edits both trees in place, so step 35 works on the pruned lists. Remote
                // removals only queue step-30 tasks, and the chain moves on to step 35 without
                // waiting for them.
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                pruneOldVersions(ctx, SyncManager.remoteTree, SyncTarget.DROPBOX);
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                pruneOldVersions(ctx, SyncManager.localTree, SyncTarget.LOCAL);
                dispatchStep(ctx, 35, "", null);
                break;
            case 30:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 35:
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                // transferSingleVersions dispatches step 40 itself, so this case needs no further
                // call.
                transferSingleVersions(ctx, SyncManager.localTree, SyncManager.remoteTree, SyncTarget.DROPBOX);
                break;
            case 40:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 45:
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                // Same comparison in the other direction: remote version-0 markers delete the
                // matching local file, then step 50 follows.
                transferSingleVersions(ctx, SyncManager.remoteTree, SyncManager.localTree, SyncTarget.LOCAL);
                break;
            case 50:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 60:
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                // Uploads local records that are newer than their remote copy or missing remotely;
                // step 61 does the transfer.
                transferNewerVersions(ctx, SyncManager.localTree, SyncManager.remoteTree, SyncTarget.DROPBOX);
                break;
            case 61:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
            case 80:
                progressHelper.updateMessage(ctx.getString(R.string.sync_db_syncing_records));
                // Mirror of step 60: remote records newer than the local copy or missing locally
                // are downloaded by step 81.
                transferNewerVersions(ctx, SyncManager.remoteTree, SyncManager.localTree, SyncTarget.LOCAL);
                break;
            case 81:
                new SyncTask(ctx, bufferInstruction, lBufferInstruction, this.progressHelper, clientHolder.getClient()).execute(step);
                break;
        }

    }

    /**
     * Chooses whether a removal or rename acts on the private files directory directly or goes
     * through Dropbox calls in a SyncTask.
     */
    enum SyncTarget {
        DROPBOX, LOCAL;
    }

    /**
     * Propagates deletion markers: a name whose only source record has version 0, and whose target
     * holds exactly one record, gets that target record removed locally or renamed to name.v0 on
     * Dropbox. For example, local [a.v0] against remote [a.v4] gives the instruction a.v4|a.v0,
     * which step 40 turns into a move of remoteRoot+a.v4 to remoteRoot+a.v0. Names with several
     * records on either side, or absent from the target, are left alone.
     */
    private void transferSingleVersions(Context ctx, HashMap<String, ArrayList<HashMap<String, String>>> source, HashMap<String, ArrayList<HashMap<String, String>>> target, SyncTarget side) {
        Iterator<String> iterator = source.keySet().iterator();
        String targetPath;
        String targetName;
        ArrayList<String> instructions = new ArrayList<>();
        while (iterator.hasNext()) {
            ArrayList<HashMap<String, String>> records = source.get(iterator.next());
            if (records.size() == 1) {
                HashMap<String, String> actualRecord = records.get(0);
                int actualVersion = Integer.parseInt(actualRecord.get("version"));
                if (actualVersion == 0) {
                    if (target.containsKey(actualRecord.get("name"))) {
                        ArrayList<HashMap<String, String>> targetRecords = target.get(actualRecord.get("name"));
                        if (targetRecords.size() == 1) {
                            HashMap<String, String> targetRecord = targetRecords.get(0);
                            targetPath = targetRecord.get("fullName");
                            targetName = targetRecord.get("name");
                            if (side == SyncTarget.LOCAL) {
                                // Local deletion happens at once, before step 50 re-lists the
                                // files.
                                archiveFile(ctx, targetPath, "None");
                            } else if (side == SyncTarget.DROPBOX) {
                                instructions.add(targetPath + "|" + targetName + ".v0");
                            }
                        }
                    }
                }
            }
        }
        // The next step is dispatched even with no instructions; step 40 with an empty list only
        // re-lists both trees.
        if (side == SyncTarget.LOCAL) {
            dispatchStep(ctx, 50, "", null);
        } else if (side == SyncTarget.DROPBOX) {
            // A null path string is allowed because SyncTask only splits it when no list is given.
            dispatchStep(ctx, 40, null, instructions);
        }
    }

    /**
     * For local files the return value is the delete result. For Dropbox it is always false,
     * because the step-30 delete only runs later in its task. pruneOldVersions ignores the value.
     */
    private boolean removeFile(Context ctx, String fileName, SyncTarget target) {
        boolean retVal = false;
        if (target == SyncTarget.LOCAL) {
            retVal = archiveFile(ctx, fileName, "None");
        } else if (target == SyncTarget.DROPBOX) {
            dispatchStep(ctx, 30, fileName, null);
        }
        return retVal;
    }

    /**
     * Works inside the app's private files directory. The literal None deletes the file; any other
     * value renames it to fileName + .v0, so the argument's own text is never used as a name. A
     * missing file returns false and nothing changes.
     */
    private boolean archiveFile(Context ctx, String fileName, String newFileName) {
        File actualFile = ctx.getFileStreamPath(fileName);
        boolean success = false;
        if (actualFile.exists()) {
            if (newFileName.equals("None")) {
                success = actualFile.delete();
            } else {
                File dest = ctx.getFileStreamPath(fileName + ".v0");
                success = actualFile.renameTo(dest);
            }
        }
        return success;
    }

    /**
     * Thins each name's list so that version 0 beats any number and otherwise the higher version
     * wins, deleting each loser on the given side and dropping it from the list. Example [2, 5,
     * 0]: 2 is kept, 5 replaces it (key.v2 removed), then 0 replaces 5 (key.v5 removed), leaving
     * [0]; [0, 3] keeps 0 and removes the v3 record's file. Always returns true.
     */
    private boolean pruneOldVersions(Context ctx, HashMap<String, ArrayList<HashMap<String, String>>> source, SyncTarget target) {
        if (source.size() != 0) {
            for (String key : source.keySet()) {
                ArrayList<HashMap<String, String>> fileVersions = source.get(key);
                if (fileVersions.size() == 1) {
                    continue; // Don't need to work on this key.

                }
                // -1 means no record has been kept yet for this name; actualRecord is the kept
                // one.
                int version = -1;
                HashMap<String, String> actualRecord = null;
                for (int i = 0; i < fileVersions.size(); i++) {
                    HashMap<String, String> record = fileVersions.get(i);
                    int recordVersion = Integer.parseInt(record.get("version"));
                    // the previous version is outdated if this record is version 0 and a previous one is known,
                    // or if this record has a higher version than a previous non-zero one.
                    if (recordVersion == 0 && version != -1 || (version < recordVersion && version > 0 && recordVersion != 0)) {
                        // The kept file's name is rebuilt as key.v<version> rather than read from
                        // actualRecord.
                        removeFile(ctx, key + ".v" + version, target);
                        source.get(key).remove(actualRecord);
                        version = recordVersion;
                        actualRecord = record;

                        // The removed record sat before index i, so the current record moved down
                        // one; i-- together with the loop's i++ lands on the next record.
                        i--;
                        // otherwise, if the previous version is 0 or newer than this one,
                        // remove this record.
                    } else if (version == 0 || version > recordVersion) {
                        // The kept record and its version stay as they are.
                        removeFile(ctx, record.get("fullName"), target);
                        source.get(key).remove(record);
                        // The current record itself was removed, so i-- makes the loop revisit
                        // this index, which now holds the next record.
                        i--;
                    } else {
                        // Reached for a name's first record (version -1) and for a non-zero record
                        // equal to the kept version, in which case both stay in the list.
                        version = recordVersion;
                        actualRecord = record;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds records to copy toward toSide: for a name whose only source record has a non-zero
     * version, it emits sourceFull|targetFull when the target's only record is older, or just
     * sourceFull when the target lacks the name. Example: local [a.v5] against remote [a.v3] gives
     * a.v5|a.v3, so step 61 uploads a.v5 and deletes the remote a.v3. Version-0 sources are
     * skipped, as are names with several records on either side.
     */
    private void transferNewerVersions(Context ctx, HashMap<String, ArrayList<HashMap<String, String>>> source, HashMap<String, ArrayList<HashMap<String, String>>> target, SyncTarget toSide) {
        Iterator<String> iterator = source.keySet().iterator();
        ArrayList<String> instructions = new ArrayList<>();
        while (iterator.hasNext()) {
            ArrayList<HashMap<String, String>> records = source.get(iterator.next());
            if (records.size() == 1) {
                HashMap<String, String> actualRecord = records.get(0);
                // Checked before the version is parsed, so keyring is skipped in both directions
                // when remote key sync is off.
                if (!remoteSyncKeys && actualRecord.get("name").equals("keyring")) {
                    continue;
                }
                int actualRecordVersion = Integer.parseInt(actualRecord.get("version"));
                if (actualRecordVersion != 0) {
                    String actualRecordFullName = actualRecord.get("fullName");
                    if (target.containsKey(actualRecord.get("name"))) {
                        ArrayList<HashMap<String, String>> targetRecords = target.get(actualRecord.get("name"));
                        if (targetRecords.size() == 1) {
                            HashMap<String, String> targetRecord = targetRecords.get(0);
                            int targetRecordVersion = Integer.parseInt(targetRecord.get("version"));
                            String targetRecordFullName = targetRecord.get("fullName");
                            // Equal versions produce no instruction, so an unchanged file is not
                            // copied again.
                            if (actualRecordVersion > targetRecordVersion) {
                                instructions.add(actualRecordFullName + "|" + targetRecordFullName);
                            }
                        }
                    } else {
                        instructions.add(actualRecordFullName);
                    }
                }
            }
        }
        // Steps 61 and 81 start even with an empty list; they then just report success.
        if (toSide == SyncTarget.LOCAL) {
            dispatchStep(ctx, 81, null, instructions);
        } else if (toSide == SyncTarget.DROPBOX) {
            dispatchStep(ctx, 61, null, instructions);
        }
    }

    /**
     * Runs one Dropbox-facing step off the main thread: runCommand executes it, reportProgress
     * updates the dialog and finish routes the result to advanceSync.
     */
    public class SyncTask extends AsyncTask<Integer, Long, Boolean> {

        private String[] pathParts;
        /**
         * Despite the name this is a Dropbox path, remoteRoot plus the second part of the
         * instruction; it is the move destination in step 40 and the old version deleted in step
         * 61.
         */
        private String localPath;
        private String remotePath;
        /**
         * Stays null when a step fails without a Dropbox exception, such as a local I/O error in
         * steps 61 and 81.
         */
        private String errorMessage;
        /**
         * Set at the start of runCommand; finish and reportProgress branch on it.
         */
        private Integer command;
        private DbxClientV2 client;
        private Context context;
        private ArrayList<String> fileList;
        private ProgressDialogHelper progressHelper;

        /**
         * With no list, filePaths is split on the pipe: a.v4|a.v0 with remoteRoot /portunes/ gives
         * remotePath /portunes/a.v4 and localPath /portunes/a.v0. An empty string, or a given
         * list, leaves remotePath as remoteRoot, whose trailing slash is cut to give /portunes.
         */
        SyncTask(Context _ctx, String filePaths, ArrayList<String> _fileList, ProgressDialogHelper _progressHelper, DbxClientV2 client) {
            progressHelper = _progressHelper;
            context = _ctx;

            if (_fileList == null) {
                pathParts = filePaths.split("\\|");
                remotePath = remoteRoot + pathParts[0];
                if (pathParts.length > 1) {
                    localPath = remoteRoot + pathParts[1];
                }
            }
            fileList = _fileList;
            this.client = client;

            if (remotePath == null) {
                remotePath = remoteRoot;
            }
            if (remotePath.endsWith("/")) {
                remotePath = remotePath.substring(0, remotePath.length() - 1);
            }
        }

        protected void finish(Boolean result) {
            super.onPostExecute(result);

            // Step 10 failures are left to advanceSync, where they mean the folder must be
            // created, and a failed step-30 removal leaves the chain running. A cleared
            // access-token starts re-linking, and other errors end the sync. advanceSync still
            // runs afterwards.
            if (!result && errorMessage != "" && command != 10 && command != 30) {
                PortunesApplication.showToast(context, errorMessage);
                progressHelper.dismiss();
                // The InvalidAccessTokenException catch in runCommand removes this preference, so
                // a rejected token leads here to re-linking; otherwise the user returns to the
                // entry activity.
                if (prefs.getString("access-token", null) == null) {
                    RecordRepository.clearCache();
                    AppBaseActivity.setDropboxLinked(false);
                    authenticate(context);
                } else {
                    DropBox.launchEntryActivity();
                }
            }
            advanceSync(context, command, result);
        }

        /**
         * Runs on the worker thread. Dropbox failures are caught below and become false with a
         * message; the labelled break lets the inner loops of steps 61 and 81 leave the whole
         * switch with false.
         */
        protected Boolean runCommand(Integer... steps) {
            command = steps[0];
            boolean result = false;
            try {
                commandSwitch:
                switch (command) {
                    case 1:
                        publishProgress();
                        // Deletes the whole remote folder, since remotePath here is remoteRoot
                        // without its trailing slash.
                        this.client.files().delete(remotePath);
                        result = true;
                        break;
                    case 10:
                        publishProgress();
                        // The folder counts as present only when the result is neither a FileMetadata
                        // nor a DeletedMetadata.
                        Metadata metadata = this.client.files().getMetadata(remotePath);
                        // A missing path makes getMetadata throw; the DbxApiException catch below
                        // then yields false, which advanceSync turns into step 15.
                        if (metadata instanceof FileMetadata) {
                            result = false;
                        } else if (metadata instanceof DeletedMetadata) {
                            result = false;
                        } else {
                            result = true;
                        }
                        break;
                    case 15:
                        publishProgress();
                        this.client.files().createFolder(remotePath);
                        result = true;
                        break;
                    // Step 20 lists the trees for the first time and step 50 re-lists them after
                    // the local deletions; unlike step 10, failures here set a message that finish
                    // reports.
                    case 20:
                    case 50:
                        publishProgress();
                        metadata = this.client.files().getMetadata(remotePath);
                        if (metadata instanceof FileMetadata) {
                            result = false;
                            errorMessage = "Is not directory";
                        } else if (metadata instanceof DeletedMetadata) {
                            result = false;
                            errorMessage = "Directory is deleted";
                        } else {
                            // Both static trees are replaced here on the worker thread and read
                            // later by the inline steps.
                            ListFolderResult listing = this.client.files().listFolder(remotePath);
                            remoteTree = indexFiles(listing.getEntries());
                            // The local tree is rebuilt at the same time, so both trees describe
                            // the state after the earlier steps.
                            localTree = RecordRepository.groupFilesByName(context, 0);
                            result = true;
                        }
                        break;
                    case 30:
                        publishProgress();
                        this.client.files().delete(remotePath);
                        result = true;

                        break;
                    case 40:
                        publishProgress();
                        // Without a list, the constructor's two paths give a single move, and the
                        // step ends before re-listing.
                        if (this.fileList == null) {
                            this.client.files().move(remotePath, localPath);

                            result = true;
                            break;
                        } else if (this.fileList.size() > 0) {
                            for (String act : this.fileList) {
                                String[] filePair = act.split("\\|");
                                // Entries without a pipe are skipped.
                                if (filePair.length > 1) {
                                    String fromPath = remoteRoot + filePair[0];
                                    String toPath = remoteRoot + filePair[1];

                                    this.client.files().move(fromPath, toPath);
                                }
                            }
                        }
                        // Re-listing after the moves lets step 45 see the renamed v0 entries.
                        ListFolderResult listing = this.client.files().listFolder(remotePath);

                        remoteTree = indexFiles(listing.getEntries());
                        localTree = RecordRepository.groupFilesByName(context, 0);
                        result = true;

                        break;
                    case 61:
                        publishProgress(61L);

                        // fileList comes from transferNewerVersions; an empty one goes straight to
                        // success.
                        if (fileList.size() > 0) {
                            int processed = 0;
                            for (String act : this.fileList) {
                                String[] filePair = act.split("\\|");
                                // The same file name is used on both sides, so filesDir/a.v5 is
                                // uploaded to remoteRoot + a.v5.
                                remotePath = remoteRoot + filePair[0];
                                processed++;
                                // Integer division happens first, so progress runs from 61 to 78:
                                // with 3 files, processed 1 gives 100/3 = 33, and 33 × 0.17 = 5.61
                                // truncates to 5, shown as 66; the last file gives 61 + 17 = 78.
                                publishProgress((long) (61 + (int) (((double) (processed * 100 / fileList.size())) * 0.17)));

                                File localFile = new File(context.getFilesDir(), filePair[0]);

                                try {
                                    InputStream is = new FileInputStream(localFile);
                                    try {
                                        this.client.files().upload(remotePath).uploadAndFinish(is);
                                    } finally {
                                        is.close();
                                    }
                                } catch (FileNotFoundException e) {
                                    // A missing local file or a read or upload I/O error ends the
                                    // step with false and leaves errorMessage unset.
                                    result = false;
                                    break commandSwitch;
                                } catch (IOException e) {
                                    result = false;
                                    break commandSwitch;
                                }

                                // The older remote version is deleted only after the upload
                                // succeeds, so a failure leaves the old copy in place.
                                if (filePair.length > 1) {
                                    localPath = remoteRoot + filePair[1];
                                    this.client.files().delete(localPath);
                                }
                            }
                        }

                        result = true;
                        break;
                    case 81:
                        publishProgress(81L);

                        if (fileList.size() > 0) {
                            int processed = 0;
                            for (String act : this.fileList) {
                                String[] filePair = act.split("\\|");
                                // The remote name is also the local file name under filesDir.
                                remotePath = remoteRoot + filePair[0];

                                // prepareSync clears this flag; downloading a keyring sets it
                                // again.
                                if (filePair[0].startsWith("keyring.v")) {
                                    AppBaseActivity.setLocked(true);
                                }

                                processed++;
                                // Same scale as step 61, running from 81 to 98.
                                publishProgress((long) (81 + (int) (((double) (processed * 100 / fileList.size())) * 0.17)));

                                // The download stream is closed in the finally below, whether
                                // copying succeeds or fails.
                                DbxDownloader<FileMetadata> download = this.client.files().download(remotePath);
                                InputStream is = download.getInputStream();
                                File localFile = new File(context.getFilesDir(), filePair[0]);

                                FileOutputStream fos;
                                try {
                                    fos = new FileOutputStream(localFile);
                                    OutputStream output = new BufferedOutputStream(fos);
                                    // Copies in 1024-byte chunks; read returns -1 at the end of
                                    // the stream.
                                    byte data[] = new byte[1024];
                                    int count;

                                    try {
                                        while ((count = is.read(data)) != -1) {
                                            output.write(data, 0, count);
                                        }
                                    } finally {
                                        // Closing the buffered stream flushes it and closes the
                                        // file stream under it.
                                        output.close();
                                    }
                                } catch (IndexOutOfBoundsException e1) {
                                    result = false;
                                    break commandSwitch;
                                } catch (IOException e2) {
                                    result = false;
                                    break commandSwitch;
                                } finally {
                                    download.close();
                                }

                                // The older local version is deleted only after the new file has
                                // been written.
                                if (filePair.length > 1) {
                                    archiveFile(context, filePair[1], "None");
                                }
                            }

                        }
                        result = true;
                        break;
                    // Any step number without a case fails with an error message.
                    default:
                        result = false;
                        publishProgress();
                        errorMessage = "Unknown command";
                }
            } catch (InvalidAccessTokenException e) {
                // Caught before the general DbxException so that an invalid token is told apart;
                // removing the stored token with commit makes finish start re-linking.
                result = false;
                errorMessage = context.getString(R.string.sync_db_init_login_fail);
                SyncManager.this.prefs.edit().remove("access-token").commit();
            } catch (DbxApiException e) {
                // Server-side API errors, including a missing path in getMetadata, land here.
                result = false;
                errorMessage = context.getString(R.string.sync_db_err_server);
            } catch (DbxException e) {
                result = false;
                errorMessage = context.getString(R.string.sync_db_err_server);
            }

            return result;
        }

        /**
         * Shows the step number as progress unless a case overrides it. Step 1 shows 50 with no
         * message, and only steps 61 and 81 read progress[0], which they always publish.
         */
        protected void reportProgress(Long... progress) {
            int progressNum = this.command;
            String message = "";
            switch (this.command) {
                case 1:
                    progressNum = 50;
                    break;
                case 10:
                    message = context.getString(R.string.sync_db_check_dir);
                    break;
                case 15:
                    message = context.getString(R.string.sync_db_create_dir);
                    break;
                case 20:
                    message = context.getString(R.string.sync_db_get_tree);
                    break;
                case 25:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 30:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 35:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 40:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 45:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 50:
                    message = context.getString(R.string.sync_db_get_tree);
                    break;
                case 60:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 61:
                    message = context.getString(R.string.sync_db_syncing_records);
                    progressNum = progress[0].intValue();
                    break;
                case 80:
                    message = context.getString(R.string.sync_db_syncing_records);
                    break;
                case 81:
                    message = context.getString(R.string.sync_db_syncing_records);
                    progressNum = progress[0].intValue();
                    break;

            }

            progressHelper.updateProgress(progressNum);
            progressHelper.updateMessage(message);

        }

        /**
         * doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on
         * the main thread, so dialog updates and the next dispatch happen there.
         */
        @Override
        protected Boolean doInBackground(Integer... steps) {
            return runCommand(steps);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            reportProgress(progress);
        }

    }

    /**
     * Starts the Dropbox OAuth flow; finishAuthentication must be called afterwards to store the
     * token and build the client.
     */
    public void authenticate(Context context) {
        this.authenticating = true;
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    public void setAuthenticating(boolean authenticating) {
        this.authenticating = authenticating;
    }

    public boolean isAuthenticating() {
        return authenticating;
    }

    /**
     * Prefers the stored token and asks Auth for a new one only when none is stored; a new token
     * is saved with commit before the client is built. Returns false, leaving the flag set, when
     * no token is available.
     */
    public boolean finishAuthentication() {
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken == null) {
                return false;
            }
            prefs.edit().putString("access-token", accessToken).commit();
        }
        clientHolder.initClient(accessToken);
        authenticating = false;
        return true;
    }

    /**
     * Unlocks the app and runs step 1, which deletes the remote folder named in default_directory
     * and then opens preferences.
     */
    public void prepareSync(Context ctx) {
        AppBaseActivity.setLocked(false);
        dispatchStep(ctx, 1, "", null);
    }

    /**
     * Fresh empty trees, so nothing from an earlier run is reused before step 20 fills them; step
     * 10 checks the remote folder first.
     */
    public void startSync(Context ctx) {
        remoteTree = new HashMap<>();
        localTree = new HashMap<>();
        dispatchStep(ctx, 10, "", null);
    }
}
