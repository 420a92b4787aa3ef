package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543875$19
implements Runnable {
    final Audio543875 this$0;
    
    Audio543875$19(Audio543875 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
