// Stand-in for the host music app: the interface through which it calls the ringtone module.
package com.zaltatro.common.module.ringtone;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.zaltatro.common.module.ringtone.model.PackRingtone;

import java.util.List;

public interface RingtoneModule {

    void ringtoneStatistic(Activity context, int stype, int ltype);

    void realTimeStatistic(Context context, int stype, int ltype, String failReason);

    List<PackRingtone> getHistoryTableData(Context context);

    List<PackRingtone> dealChangeData(Context context, Uri phoneUri, Uri smsUri, Uri alarmUri, List<PackRingtone> list);

    boolean isChangeRingtone(Uri one, Uri two);
}
