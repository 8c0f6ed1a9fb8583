/*
 * Requests the playlist link with GET and treats the whole response body as the song's download
 * URL; an empty body counts as a failed parse.
 */
package com.telvazo.api;

import android.text.TextUtils;

public class GetSong extends APIMethod {

	private String mDownloadURL;
	private String mPlaylistLink;
	
	public GetSong(String link) {
		mPlaylistLink = link;
	}
	
	public String getDownloadURL(){
		return mDownloadURL;
	}
	
	@Override
	protected String getURL() {
		return mPlaylistLink;
	}

	@Override
	protected boolean parseDoc(String doc) {
		mDownloadURL = doc;
		return !TextUtils.isEmpty(mDownloadURL);
	}
}
