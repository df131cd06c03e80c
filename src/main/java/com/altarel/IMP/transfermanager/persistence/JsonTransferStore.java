/*
 * Persists transfer snapshots as JSON in an app-private file named after the snapshot id plus
 * ".transfer.state", and reads them back into the inherited guid and records fields. snapshot
 * removes any old file, lets the base class build the records, then serializes them. load reads
 * the file, accepts it only when its Version and GUID match, and rebuilds the records. On any read
 * or parse failure, records is left null.
 */
package com.altarel.IMP.transfermanager.persistence;

import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTransferStore extends TransferRestorer {
	/**
	 * Parsed root of the last file load read; null when the file was missing or unreadable, or its
	 * Version or GUID did not match.
	 */
	private JSONObject state;

	@Override
	public void release() {}

	/*
	 * Serializes `transfers` and persists it to a file with given the `uuid`
	 * Doesn't hold any reference to those transfer objects
	 */
	@Override
	public void snapshot(List<Transfer> transfers, String uuid) {
		final String file = uuid + ".transfer.state";
		// Deleting first means an empty transfer list leaves no file at all, so a later load finds
		// nothing and records stays null.
		AppContext.getInstance().getFileStreamPath(file).delete();

		if (!transfers.isEmpty()) {
			// The base class fills guid and records; the loop below serializes those records, not
			// the Transfer objects.
			super.snapshot(transfers, uuid);
			JSONObject json = new JSONObject();
			try {
				// load rejects the file unless both of these match, so the "1.09" literal here and
				// in load must change together.
				json.put("GUID", guid);
				json.put("Version", "1.09");
				JSONArray array = new JSONArray();
				for (TransferRecord ts : records) {
					JSONObject jo = new JSONObject();
					jo.put("GPID", ts.globalPersistentId);
					jo.put("PID", ts.persistentId);
					jo.put("SourceDevice", ts.sourceDevice);
					jo.put("TargetDevice", ts.targetDevice);
					jo.put("SourceDeviceType", ts.sourceDeviceType);
					jo.put("TargetDeviceType", ts.targetDeviceType);
					jo.put("SourceDeviceName", ts.sourceDeviceName);
					jo.put("TargetDeviceName", ts.targetDeviceName);
					jo.put("Type", ts.type);
					// The int state is stored by its name from Transfer.stateCodes, and load maps
					// the name back to the code.
					jo.put("State", stateToString(ts.state));
					jo.put("Substate", ts.substate);
					jo.put("Bytecount", ts.byteCount);
					jo.put("Purpose", ts.purpose);
					jo.put("UploadId", ts.uploadId);
					jo.put("Filesize", ts.fileSize);
					jo.put("SourceContentURL", ts.sourceContentUrl);
					jo.put("TargetContentURL", ts.targetContentUrl);
					jo.put("SourceImageURL", ts.sourceImageUrl);
					jo.put("TargetImageURL", ts.targetImageUrl);
					jo.put("DownloadURL", ts.downloadUrl);
					jo.put("BaseDownloadURL", ts.baseDownloadUrl);
					// Checksum is nested in its own object, and load treats it as optional.
					JSONObject cs = new JSONObject();
					cs.put("Offset", ts.checksumOffset);
					cs.put("Value", ts.checksumValue);
					jo.put("Checksum", cs);
					jo.put("TranscodedFilePath", ts.transcodedFilePath);
					jo.put("TranscodeState", ts.transcodeState);
					jo.put("TranscodeProfile", ts.transcodeProfile);
					jo.put("Priority", ts.priority);
					array.put(jo);
				}
				json.put("States", array);
			} catch (JSONException ignored) {
			}

			try {
				// Mode 0 creates or truncates a file private to the app; write and close failures
				// are swallowed, so a failed save leaves no file or a partial one.
				OutputStream os = AppContext.getInstance().openFileOutput(file, 0);
				try {
					// getBytes uses the default charset, as does the
					// ByteArrayOutputStream.toString call in load, so the two sides agree.
					os.write(json.toString().getBytes());
					os.flush();
				} finally {
					os.close();
				}
			} catch (Exception ignored) {}
		}
	}

	@Override
	public void load(String guid) {
		// Both fields are cleared up front, so every failure path below ends with records null,
		// which restore treats as nothing to do.
		state = null;
		records = null;

		try {
			final String file = guid + ".transfer.state";
			FileInputStream fis = AppContext.getInstance().openFileInput(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int n;
			try {
				while ((n = fis.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				fis.close();
			}
			String data = out.toString();

			state = new JSONObject(data);
			String version = state.getString("Version");
			String theGuid = state.getString("GUID");
			// A file whose stored GUID differs from the requested one is rejected even though its
			// name matched.
			if (!version.equals("1.09") || !theGuid.equals(guid)) {
				state = null;
			}
		} catch (Exception ignored) {
			state = null;
		}

		if (state != null) {
			try {
				this.guid = state.getString("GUID");
				// A fresh list is built, and a missing required key makes a get call throw, which
				// discards the whole list below.
				records = new ArrayList<>();
				JSONArray ss = state.getJSONArray("States");
				for (int x = 0; x < ss.length(); x++) {
					// Entries that are not JSON objects are skipped rather than failing the load.
					JSONObject jo = ss.optJSONObject(x);
					if (null != jo) {
						TransferRecord ts = new TransferRecord();
						ts.persistentId = jo.getString("PID");
						ts.globalPersistentId = jo.getString("GPID");
						ts.sourceDevice = jo.getString("SourceDevice");
						ts.targetDevice = jo.getString("TargetDevice");
						ts.sourceDeviceType = jo.getInt("SourceDeviceType");
						ts.targetDeviceType = jo.getInt("TargetDeviceType");
						// optString falls back to an empty string when the key is absent, so these
						// keys may be missing without aborting the load.
						ts.sourceDeviceName = jo.optString("SourceDeviceName");
						ts.targetDeviceName = jo.optString("TargetDeviceName");
						ts.type = jo.getInt("Type");
						ts.state = Transfer.stateCodes.get(jo.getString("State"));
						ts.substate = jo.getInt("Substate");
						ts.byteCount = jo.getLong("Bytecount");
						ts.fileSize = jo.getLong("Filesize");
						ts.purpose = jo.getInt("Purpose");
						ts.uploadId = jo.optString("UploadId");
						ts.downloadUrl = jo.optString("DownloadURL");
						ts.baseDownloadUrl = jo.getString("BaseDownloadURL");
						ts.sourceContentUrl = jo.getString("SourceContentURL");
						ts.targetContentUrl = jo.getString("TargetContentURL");
						ts.sourceImageUrl = jo.getString("SourceImageURL");
						ts.targetImageUrl = jo.getString("TargetImageURL");
						JSONObject cs = jo.optJSONObject("Checksum");
						if (null != cs) {
							ts.checksumOffset = cs.getLong("Offset");
							ts.checksumValue = cs.getLong("Value");
						}
						// Files without transcode keys get UNKNOWN_STATE_ORDINAL; when both keys
						// are present, TranscodeProfile is also required.
						if (jo.has("TranscodedFilePath") && jo.has("TranscodeState")) {
							ts.transcodedFilePath = jo.getString("TranscodedFilePath");
							ts.transcodeState = jo.getInt("TranscodeState");
							ts.transcodeProfile = jo.getInt("TranscodeProfile");
						} else {
							ts.transcodeState = CloudUploadTranscodeTransfer.UNKNOWN_STATE_ORDINAL;
						}
						// Priority defaults to 2 when the key is absent.
						ts.priority = jo.optInt("Priority", 2);

						records.add(ts);
					}
				}
			} catch (JSONException e) {
				// A single malformed entry drops every record, not just that entry.
				records = null;
			}
		}
	}

	/**
	 * Reverse lookup by a linear scan of stateCodes. It returns the first name whose code matches,
	 * or null when none does.
	 */
	private String stateToString(int state) {
		for (Map.Entry<String, Integer> e : Transfer.stateCodes.entrySet()) {
			// The Integer value is unboxed, so this compares numeric values, not references.
			if (e.getValue() == state) {
				return e.getKey();
			}
		}

		return null;
	}
}
