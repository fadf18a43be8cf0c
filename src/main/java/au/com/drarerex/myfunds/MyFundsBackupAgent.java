/*
 * Backs up and restores the app's data through the Android backup framework as a single entity.
 * onBackup serialises the database to text and hashes it. It sends the text only when the hash
 * differs from the one in the old state file, and always writes the new hash as state. onRestore
 * rebuilds the database from the entity, then stores the hash of a fresh backup. Both paths record
 * the backup date and clear the queued flag.
 */
package au.com.drarerex.myfunds;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.util.CryptoUtils;
import au.com.drarerex.myfunds.util.ExportImportService;
import au.com.drarerex.myfunds.util.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyFundsBackupAgent extends BackupAgent {

	private static final String APP_DATA_KEY = "app-data";
	/**
	 * writeUTF takes at most 65535 bytes, and a char takes at most 3 of them.
	 */
	private static final int UTF_CHUNK_CHARS = 65535 / 3;

	@Override
	public void onCreate() {
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Database db = Database.instance(this);
		String text = ExportImportService.backup(db);
		String hash = CryptoUtils.md5Hash(text);
		// With no previous state, a backup is always sent.
		boolean backupRequired = oldState != null ? this.compareState(
				oldState, hash) : true;
		if (backupRequired) {
			// Write data to backup
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The text goes in chunks that writeUTF can each hold; a short text is one chunk.
			for (int i = 0; i < text.length(); i += UTF_CHUNK_CHARS) {
				// Empty text writes no chunks, so the entity has length 0.
				dos.writeUTF(text.substring(i, Math.min(text.length(), i + UTF_CHUNK_CHARS)));
			}
			byte[] arr = bos.toByteArray();
			int len = arr.length;
			data.writeEntityHeader(APP_DATA_KEY, len);
			data.writeEntityData(arr, len);
		}
		// Write new state
		this.writeStateFile(newState, hash);
		// Update last backup date and backup queued flag
		Prefs prefs = new Prefs(db);
		prefs.setLastBackupDateNow();
		prefs.setBackupQueued(false);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		Database db = Database.instance(this);
		String text = "";
		while (data.readNextHeader()) {
			String key = data.getKey();
			int len = data.getDataSize();
			if (APP_DATA_KEY.equals(key)) {
				byte[] arr = new byte[len];
				data.readEntityData(arr, 0, len);
				ByteArrayInputStream bis = new ByteArrayInputStream(arr);
				DataInputStream dis = new DataInputStream(bis);
				StringBuilder chunks = new StringBuilder();
				// Reads chunks until the bytes run out, rejoining them in write order; an empty
				// entity yields an empty string.
				while (dis.available() > 0) {
					chunks.append(dis.readUTF());
				}
				text = chunks.toString();
				ExportImportService.restore(db, text);
				// The hash comes from a fresh backup of the restored database, so an unchanged
				// database skips the next onBackup. Without an app-data entity, the stored state
				// is the empty string and the next backup is sent.
				text = CryptoUtils.md5Hash(ExportImportService.backup(db));
			} else {
				data.skipEntityData();
			}
		}
		this.writeStateFile(newState, text);
		// Update last backup
		Prefs prefs = new Prefs(db);
		prefs.setLastBackupDateNow();
		prefs.setBackupQueued(false);
	}

	private void writeStateFile(ParcelFileDescriptor newState, String hash)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(
				newState.getFileDescriptor());
		DataOutputStream dos = new DataOutputStream(fos);
		dos.writeUTF(hash);
	}

	private boolean compareState(ParcelFileDescriptor oldState, String hash) {
		// Any read failure leaves this true, so an unreadable or empty state file forces a backup.
		boolean changed = true;
		FileInputStream fis = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream dis = new DataInputStream(fis);
		try {
			String oldHash = dis.readUTF();
			changed = oldHash == null || !oldHash.equals(hash);
		} catch (IOException ex) {
		}
		return changed;
	}
}
