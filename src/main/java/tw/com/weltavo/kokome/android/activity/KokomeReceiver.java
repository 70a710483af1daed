/*
 * Relays four broadcast actions to KokomeService as start intents. The broadcast action becomes
 * the "command" extra, and the broadcast's own "action" string extra is passed on as "action".
 */
package tw.com.weltavo.kokome.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KokomeReceiver receives call, hangup, dtmf and mode broadcasts
 * and forwards them as commands to KokomeService.
 */
public class KokomeReceiver extends BroadcastReceiver {
	private Logger log = LoggerFactory.getLogger(KokomeReceiver.class);
	@Override
	public void onReceive(Context context, Intent intent) {
		// This is the "action" extra carried in the broadcast, which is a different value from the
		// intent action checked below.
		String action = intent.getStringExtra("action");
		log.debug("receive msg action="+intent.getAction()+", action="+action);
		
		// Each matching branch starts the service again, so the service receives one
		// onStartCommand per broadcast. Broadcast actions that match none of the four are ignored.
		if (intent.getAction().equals(KokomeService.MSG_call)) {
			Intent intentToService = new Intent(context, KokomeService.class);
			intentToService.putExtra("command", intent.getAction());
			intentToService.putExtra("action", action);
			context.startService(intentToService);
		} else if (intent.getAction().equals(KokomeService.MSG_hangup)) {
			// The hangup command sends no "action" extra, so the service reads null for it.
			Intent intentToService = new Intent(context, KokomeService.class);
			intentToService.putExtra("command", intent.getAction());
			context.startService(intentToService);
		} else if (intent.getAction().equals(KokomeService.MSG_dtmf)) {
			Intent intentToService = new Intent(context, KokomeService.class);
			intentToService.putExtra("command", intent.getAction());
			intentToService.putExtra("action", action);
			context.startService(intentToService);
		} else if (intent.getAction().equals(KokomeService.MSG_mode)) {
			Intent intentToService = new Intent(context, KokomeService.class);
			intentToService.putExtra("command", intent.getAction());
			intentToService.putExtra("action", action);
			context.startService(intentToService);
		}
	}
}
