package galnotro.brazil.radio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service that the station screens bind and drive. */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
