/*
 * Classifies a file name as image, audio, video or text from the MIME type guessed off its name,
 * and returns -1 when none applies.
 */
package dmt.magikcloud.util;

import java.net.URLConnection;

public class MIMETypeAssociations {

	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_TEXT = 3;

	/**
	 * Only the prefix of the guessed type counts, compared without case, so video/mp4 gives 2; a
	 * type such as application/pdf, or no guess at all, leaves -1.
	 */
	public static int getMediaType(String fileName) {
		int matchedType = -1;
		String mimeType = URLConnection.guessContentTypeFromName(fileName);

		if (mimeType != null) {
			if (mimeType.toUpperCase().indexOf("IMAGE") == 0)
				matchedType = MEDIA_TYPE_IMAGE;
			else if (mimeType.toUpperCase().indexOf("AUDIO") == 0)
				matchedType = MEDIA_TYPE_AUDIO;
			else if (mimeType.toUpperCase().indexOf("VIDEO") == 0)
				matchedType = MEDIA_TYPE_VIDEO;
			else if (mimeType.toUpperCase().indexOf("TEXT") == 0)
				matchedType = MEDIA_TYPE_TEXT;
		} else {
			// Logs the name when no type could be guessed from it.
			System.out.println("~~~~~~~~~~~~~~~~~~~fileName = " + fileName);
		}

		return matchedType;
	}

}
