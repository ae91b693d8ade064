// Stand-in for androidx.core's FileProvider, which no registry here serves: it only builds the
// content Uri, content://<authority>/<file path>. No provider serves it.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider
{
	public static Uri getUriForFile(Context context, String authority, File file)
	{
		return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
	}
}
