/*
 * Passes a ShoutcastInfoTask outcome for one AudioItem to an Audio543873: a result goes to
 * showTrackInfo, and only error codes -3 and -1 record the html in lastBadHtml.
 */
package com.ElnoBex.djmundur.alonalon;

final class Audio543873ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback {

	final Audio543873 activity;
	final AudioItem item;

	Audio543873ShoutcastInfoCallback(Audio543873 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			// Keep the text for these failure codes
			activity.lastBadHtml = html;
			break;
		}
	}
}
