package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543873$19 implements Runnable {

    final Audio543873 this$0;

    Audio543873$19(Audio543873 audio543873) {
        this$0 = audio543873;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown; no track-info fields change.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
