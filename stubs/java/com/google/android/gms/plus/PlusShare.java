// Stand-in for Google+'s share builder, not the real library, under the obfuscated names that
// cloud.GPlusMgr calls: it builds a plain SEND intent (a(String) type, a(CharSequence) text,
// b(Uri) content URL added to the text, a(Uri) stream, a() the intent).
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);
		private CharSequence text = "";
		private Uri contentUrl = null;

		public Builder(Activity activity) {
		}

		public Builder a(String type) {
			intent.setType(type);
			return this;
		}

		public Builder a(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder b(Uri url) {
			contentUrl = url;
			return this;
		}

		public Builder a(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Intent a() {
			intent.putExtra(Intent.EXTRA_TEXT, contentUrl == null ? text.toString() : text + " " + contentUrl);
			return intent;
		}
	}
}
