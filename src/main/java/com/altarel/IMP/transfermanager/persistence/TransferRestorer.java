/*
 * Captures transfers as plain TransferRecord copies and later recreates them on a background
 * thread. Subclasses persist the records through load and release, while snapshot fills them from
 * live transfers. restore resolves each record's devices by name and starts a thread running run.
 * run waits up to about five seconds for those devices to reach state 3, shows a summary toast
 * counted by purpose bits, and then matches each record to a media library item and re-adds it to
 * TransferManager. Either load or snapshot must come before restore.
 */
package com.altarel.IMP.transfermanager.persistence;

import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.ByteBuffer2;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TransferRestorer implements Runnable {
	/**
	 * Snapshot id, set by snapshot or by a subclass's load.
	 */
	protected String guid;
	/**
	 * May be null after a failed load; restore checks for this, and run relies on being started
	 * only from restore.
	 */
	protected ArrayList<TransferRecord> records = new ArrayList<>();

	/**
	 * Device name to Device map built by restore; run fills in entries that were null when restore
	 * looked them up.
	 */
	protected Set<Map.Entry<String, Device>> deviceEntries;

	/**
	 * Plain value holder. Its fields are package-private, so persistence code in this package
	 * reads and writes them directly.
	 */
	public class TransferRecord {
		String persistentId;
		String globalPersistentId;
		String sourceDevice;
		String targetDevice;
		int sourceDeviceType;
		int targetDeviceType;
		String sourceDeviceName;
		String targetDeviceName;
		int type;
		int purpose;
		int state;
		int substate;
		long byteCount;
		String uploadId;
		String sourceContentUrl;
		String targetContentUrl;
		String sourceImageUrl;
		String targetImageUrl;
		String downloadUrl;
		String baseDownloadUrl;
		long fileSize;
		long checksumOffset;
		long checksumValue;
		String transcodedFilePath;
		int transcodeState;
		int transcodeProfile;
		int priority;

		public int getSourceDeviceType() {
			return sourceDeviceType;
		}

		public String getSourceDevice() {
			return sourceDevice;
		}

		public int getTargetDeviceType() {
			return targetDeviceType;
		}

		public String getTargetDevice() {
			return targetDevice;
		}

		public int getPurpose() {
			return purpose;
		}

		public int getState() {
			return state;
		}

		public int getSubstate() {
			return substate;
		}

		public long getByteCount() {
			return byteCount;
		}

		public String getUploadId() {
			return uploadId;
		}

		/**
		 * Each URL getter returns null instead of building a URL when the stored string fails
		 * IMPUtil.isNonEmpty.
		 */
		public URL getSourceContentUrl() {
			return IMPUtil.isNonEmpty(sourceContentUrl) ? new URL(sourceContentUrl) : null;
		}

		public URL getTargetContentUrl() {
			return IMPUtil.isNonEmpty(targetContentUrl) ? new URL(targetContentUrl) : null;
		}

		public URL getSourceImageUrl() {
			return IMPUtil.isNonEmpty(sourceImageUrl) ? new URL(sourceImageUrl) : null;
		}

		public URL getTargetImageUrl() {
			return IMPUtil.isNonEmpty(targetImageUrl) ? new URL(targetImageUrl) : null;
		}

		public URL getDownloadUrl() {
			return IMPUtil.isNonEmpty(downloadUrl) ? new URL(downloadUrl) : null;
		}

		public URL getBaseDownloadUrl() {
			return IMPUtil.isNonEmpty(baseDownloadUrl) ? new URL(baseDownloadUrl) : null;
		}

		public long getFileSize() {
			return fileSize;
		}

		public String getSourceDeviceName() {
			return sourceDeviceName;
		}

		public String getTargetDeviceName() {
			return targetDeviceName;
		}

		public long getChecksumOffset() {
			return checksumOffset;
		}

		public long getChecksumValue() {
			return checksumValue;
		}

		public String getTranscodedFilePath() {
			return transcodedFilePath;
		}

		public int getTranscodeState() {
			return transcodeState;
		}

		public int getPriority() {
			return priority;
		}

		public int getTranscodeProfile() {
			return transcodeProfile;
		}
	}

	abstract public void release();

	abstract public void load(String guid);

	/*
	 * Copies the state of `transfers` into records under the given `uuid`
	 * Doesn't hold any reference to those transfer objects
	 */
	public void snapshot(List<Transfer> transfers, String uuid) {
		// Each call replaces the previous records with a new list, so nothing from an earlier
		// snapshot is kept.
		guid = uuid;
		records = new ArrayList<>();
		for (Transfer transfer : transfers) {
			TransferRecord ts = new TransferRecord();
			ts.persistentId = transfer.getMediaItem().getPersistentID();
			ts.globalPersistentId = transfer.getMediaItem().getGlobalPersistentID();
			ts.sourceDevice = transfer.getItemDeviceId();
			ts.targetDevice = transfer.getSourceDeviceId();
			ts.sourceDeviceType = transfer.getTargetDeviceType();
			ts.targetDeviceType = transfer.getSourceDeviceType();
			ts.sourceDeviceName = transfer.getTargetDeviceName();
			ts.targetDeviceName = transfer.getSourceDeviceName();
			ts.type = transfer.getPriority();
			ts.purpose = transfer.getFlags();
			ts.state = transfer.getState();
			ts.substate = transfer.getSubstate();
			ts.byteCount = transfer.getDuration();
			ts.uploadId = transfer.getPersistentId();
			ts.fileSize = transfer.getQueuedTime();
			ts.sourceContentUrl = transfer.getSourceUrl();
			ts.targetContentUrl = transfer.getDownloadUrl();
			ts.sourceImageUrl = transfer.getPreviewUrl();
			ts.targetImageUrl = transfer.getUploadUrl();
			ts.downloadUrl = transfer.getDisplayName();
			ts.baseDownloadUrl = transfer.getGroupName();
			// With no progress info, the checksum fields keep their default of 0.
			ByteBuffer2 progress = transfer.getProgressInfo();
			if (progress != null) {
				ts.checksumOffset = progress.getLength();
				ts.checksumValue = progress.getRawChecksum();
			}
			ts.transcodedFilePath = transfer.getMimeType();
			ts.transcodeState = transfer.getDefaultKind();
			ts.priority = transfer.getPriorityLevel();
			ts.transcodeProfile = transfer.getProfileOrdinal();

			records.add(ts);
		}
	}

	/**
	 * Creates a new thread and attempts to re-instantiate transfers.
	 */
	public void restore() {
		// No thread is started when load failed (null) or the snapshot was empty.
		if (records != null && !records.isEmpty()) {
			Map<String, Device> ss = new HashMap<>();
			for (TransferRecord ts : records) {
				// getDeviceByName may return null for a device not yet known; run retries those
				// entries.
				Device sd = DeviceManager.getInstance().getDeviceByName(ts.sourceDevice);
				Device td = DeviceManager.getInstance().getDeviceByName(ts.targetDevice);

				// Keyed by device name, so a device shared by several records is checked only
				// once.
				ss.put(ts.sourceDevice, sd);
				ss.put(ts.targetDevice, td);
			}
			deviceEntries = ss.entrySet();

			// run reads records and deviceEntries from the new thread, so neither should be
			// replaced while it runs.
			Thread thread = new Thread(this, "TransferRestoration");
			thread.start();
		}
	}

	@Override
	public void run() {
		// we'll wait up to 5 seconds for all device connections to be opened
		boolean ready = false;
		// elapsedRealtime is monotonic, so changes to the wall clock do not affect the timeout.
		long start = SystemClock.elapsedRealtime();
		while (!ready) {
			ready = true;
			// setValue writes each newly found device back into the HashMap, so later passes do
			// not query it again.
			for (Map.Entry<String, Device> deviceEntry : deviceEntries) {
				Device d = deviceEntry.getValue();
				if (null == d) {
					d = DeviceManager.getInstance().getDeviceByName(deviceEntry.getKey());
					deviceEntry.setValue(d);
				}
				// ready stays true only if every device exists and reports state 3.
				ready = ready && (null != d && d.getState() == 3);
			}
			// The deadline is checked after each pass and passes are 500 ms apart: a pass at 5.0 s
			// still sleeps, the pass at about 5.5 s breaks, so waiting can run slightly past 5 s.
			// An interrupt only cuts a sleep short.
			if (!ready && ((SystemClock.elapsedRealtime() - start) <= 5000)) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// continue
				}
			} else {
				break;
			}
		}

		// Each record counts toward only the first category whose mask matches, in this order; for
		// example, purpose 0x06 counts as cn only. total counts every record, including those
		// matching no mask.
		int ro = 0;
		int cn = 0;
		int mi = 0;
		int cp = 0;
		int hr = 0;
		int total = 0;
		for (TransferRecord ts : records) {
			if ((ts.purpose & 0x81) != 0) {
				ro++;
			} else if ((ts.purpose & 2) != 0) {
				cn++;
			} else if ((ts.purpose & 4) != 0) {
				mi++;
			} else if ((ts.purpose & 0x128) != 0) {
				cp++;
			} else if ((ts.purpose & 0x10) != 0) {
				hr++;
			}
			total++;
		}
		String msg = TransferManager.getInstance().buildSummary(ro, cn, mi, cp, hr, total);
		// Devices still not ready only add a note to the toast; media reattachment below proceeds
		// anyway.
		if (!ready) {
			msg += "\n"
					+ AppContext.getInstance().getResources().getString(R.string.transfermanager_waiting_for_connection);
		}
		ToastNotifier.getInstance().showToast(msg);

		// re-attach media entities into transfers
		reattachMedia();
	}

	/**
	 * Runs a blocking media library query per record by global id and takes the first item whose
	 * persistent id and device id both match. A record with no matching item, or one
	 * restoreTransfer turns into null, is silently skipped.
	 */
	private void reattachMedia() {
		for (TransferRecord ts : records) {
			MediaQuery query = MediaQuery.forPersistentId(ts.globalPersistentId);
			List<MediaItem> result = MediaLibrary.getInstance().executeBlockingQuery(query);
			for (MediaItem entity : result) {
				if (entity.getPersistentID().equals(ts.persistentId) && entity.getDeviceID().equals(ts.sourceDevice)) {
					Transfer transfer = Transfer.restoreTransfer(ts, entity);
					if (null != transfer) {
						TransferManager.getInstance().add(transfer);
						// attach transfer with UI
						Set<MediaEntity> entities = new HashSet<>();
						entities.add(entity);
						// The UI tracks the restored item against the record's stored target
						// device.
						TransferNotifier.getInstance().track(entities, ts.getTargetDevice());
					}
					break;
				}
			}
		}
	}
}
