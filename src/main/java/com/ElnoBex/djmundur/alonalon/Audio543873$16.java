package com.ElnoBex.djmundur.alonalon;

final class Audio543873$16 implements ShoutcastInfoTask.ResultCallback {

	final Audio543873 this$0;
	final AudioItem val$item;

	Audio543873$16(Audio543873 audio543873, AudioItem audioitem) {
		this$0 = audio543873;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		// Passes the result on to the owning screen together with the item it was requested for.
		this$0.showTrackInfo(val$item, itemresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the error text; every other code is ignored.
		switch (i) {
		case -3:
		case -1:
			// Keep the text for these failure codes
			this$0.lastBadHtml = s;
			break;
		}
	}
}
