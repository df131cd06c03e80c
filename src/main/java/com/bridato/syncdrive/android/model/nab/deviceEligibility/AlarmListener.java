/*
 * Schedules a one-shot wake-up alarm at a time read from the stored "account_eligibility" record.
 * When the alarm fires, it sets that record's tier to "1", saves it back and sends a
 * "check_eligibility" intent to EligibilityCheckService. Both callbacks read the same JsonStore
 * key, so neither acts unless that record is stored.
 */
package com.bridato.syncdrive.android.model.nab.deviceEligibility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmListener implements WakeFulIntentService.AlarmListener{

	@Override
	public void scheduleAlarms(AlarmManager alarmManager,
			PendingIntent pendingIntent, Context con ,JsonStore jStore) {
		
		AccountEligibility eligibility = jStore.getObject("account_eligibility", AccountEligibility.class);
		String nextDeviceEligibilityTime = eligibility == null ? null : eligibility.getUserId();
		// A missing record or an empty value returns without setting any alarm.
		if(TextUtils.isEmpty(nextDeviceEligibilityTime)){
			return;
		}
		// The text must match this pattern; a mismatch throws ParseException, which is caught
		// below, so no alarm is set.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz");
		Date date;
		try {
			date = sdf.parse(nextDeviceEligibilityTime);
			
			String millisecond = Long.toString(date.getTime());
			// Type 0 is AlarmManager.RTC_WAKEUP, so the parsed epoch-millisecond time is
			// wall-clock time and wakes the device.
			alarmManager.set(0, Long.parseLong(millisecond), pendingIntent);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void sendWakefulWork(Context context , JsonStore jStore) {
		AccountEligibility aType = jStore.getObject("account_eligibility", AccountEligibility.class );
		// Without a stored record nothing is saved and no service is started.
		if(null != aType){
			aType.setTier("1");
		jStore.putObject("account_eligibility", aType );
		Intent haveWorkIntent = new Intent(context.getApplicationContext(),
				EligibilityCheckService.class);
		haveWorkIntent.setAction("check_eligibility");
		EligibilityCheckService.sendWakefulWorkStatic(context.getApplicationContext(), haveWorkIntent);
		}
		
	}

	@Override
	public long getMaxAge() {
		// Returns the largest long value, so no smaller age limit is reported.
		return Long.MAX_VALUE;
	}

}
