package com.ElnoBex.djmundur.alonalon;

import android.widget.Toast;

final class Audio543868$19 implements Runnable {
    final /* synthetic */ Audio543868 this$0;

    Audio543868$19(Audio543868 audioActivity) {
        this.this$0 = audioActivity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast; the track info fields are left unchanged.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
