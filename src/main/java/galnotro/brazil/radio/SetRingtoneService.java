package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. Started with AUDIO_ITEM (the
 * AudioItem), AUDIO_FOLDER (the playlist's folder: an asset item lies at folder + "/" + its uri)
 * and RINGTONE_TYPE (a RingtoneManager type). It copies the item's file to the shared folder for
 * that type, enters it in the media store, makes it the default for the type and broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "galnotro.brazil.radio.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and becomes RINGTONE_SET only after every step succeeds, so a missing
		// item or any failure still ends in one broadcast.
		String result = ERROR;
		AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(AUDIO_ITEM);
		if (item != null) {
			// Without a type the track becomes the ringtone.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			try {
				File tone = copyTone(item, intent.getStringExtra(AUDIO_FOLDER), type);
				Uri uri = addToMediaStore(tone, item.getTitle(), type);
				// The provider may refuse the row and return null; the default is then left alone
				// and ERROR is sent.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = RINGTONE_SET;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private File copyTone(AudioItem item, String folder, int type) throws IOException {
		String uri = item.getUri();
		InputStream in;
		// An asset lies under the playlist's folder, or at the asset root when there is none; a
		// "file:" uri is turned into its path, anything else is taken as a path.
		if (item.isAsset())
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		else
			in = new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
		try {
			File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Can't make " + dir);
			// The copy keeps the uri's file name, so a tone of the same name in the shared folder
			// is replaced.
			File tone = new File(dir, new File(uri).getName());
			OutputStream out = new FileOutputStream(tone);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
			return tone;
		} finally {
			in.close();
		}
	}

	private Uri addToMediaStore(File tone, String title, int type) {
		String path = tone.getAbsolutePath();
		// The table, internal or external, is chosen from where the path lies.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// An earlier entry for the same file is replaced, so setting a tone twice leaves one entry.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : tone.getName());
		values.put(MediaStore.MediaColumns.SIZE, tone.length());
		// Only the flag of the chosen type is set; IS_MUSIC false keeps the tone out of music
		// listings.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		return getContentResolver().insert(table, values);
	}

	/**
	 * Any other type, such as TYPE_ALL, goes to the ringtones folder.
	 */
	private static String folderFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
