/*
 * Checks the plain helpers the screens build on, with no server: hex conversions, timestamp
 * formatting, media types by file name, parsing of the XML listing, bitmap sample sizes and
 * boolean reads from shared preferences. Each test calls the helper directly and compares its
 * result with a worked value.
 */
package dmt.magikcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import dmt.magikcloud.storage.SharedPreferencesStorage;
import dmt.magikcloud.util.Convert;
import dmt.magikcloud.util.ImageUtil;
import dmt.magikcloud.util.MIMETypeAssociations;
import dmt.magikcloud.util.XMLParser;

/** The conversions, the media types and the rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void hexConversionsRoundTripInTheGivenEncoding() throws Exception {
        // A negative byte prints in its unsigned two-digit form in upper case, -1 as FF, and 10
        // keeps its leading zero as 0A.
        assertEquals("FF0A", Convert.bytesToHex(new byte[]{-1, 10}));
        assertEquals("0A", Convert.byteToHex((byte) 10));
        // Parsing accepts lower-case digits too.
        assertArrayEquals(new byte[]{10, -1}, Convert.hexToBytes("0aFF"));
        assertEquals("2F48C3A9", Convert.stringToHex("/Hé", "UTF-8"));
        assertEquals("/Hé", Convert.hexToString("2F48C3A9", "UTF-8"));
        // An empty hex string gives an empty string, while an odd number of digits is an error
        // with this message.
        assertEquals("", Convert.hexToString("", "UTF-8"));
        try {
            Convert.hexToString("ABC", "UTF-8");
            fail("odd length");
        } catch (Exception expected) {
            assertEquals("Invalid hex length to convert", expected.getMessage());
        }
    }

    @Test
    public void datesArePaddedToTwoDigitsOnA24HourClock() throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 5, 7, 8, 9);
        // Calendar months count from zero but print from one, so the third month reads 03; every
        // field is padded to two digits and hours run 00 to 23, so 23 stays 23 rather than 11.
        assertEquals("20260305T070809", Convert.dateStringFormat(calendar));
        calendar.set(2026, Calendar.DECEMBER, 25, 23, 45, 59);
        assertEquals("20261225T234559", Convert.dateStringFormat(calendar));
    }

    @Test
    public void aFileNameGivesItsMediaType() {
        assertEquals(MIMETypeAssociations.MEDIA_TYPE_IMAGE, MIMETypeAssociations.getMediaType("sea.jpg"));
        assertEquals(MIMETypeAssociations.MEDIA_TYPE_AUDIO, MIMETypeAssociations.getMediaType("song.mp3"));
        assertEquals(MIMETypeAssociations.MEDIA_TYPE_VIDEO, MIMETypeAssociations.getMediaType("clip.mp4"));
        assertEquals(MIMETypeAssociations.MEDIA_TYPE_TEXT, MIMETypeAssociations.getMediaType("notes.txt"));
        // Extensions outside the known groups, or none at all, give -1.
        assertEquals(-1, MIMETypeAssociations.getMediaType("archive.zip"));
        assertEquals(-1, MIMETypeAssociations.getMediaType("README"));
    }

    @Test
    public void theListingGroupsFoldersAndFilesUnderUpperCaseKeys() throws Exception {
        // Tag names are matched regardless of case and grouped under upper case: both folder tags
        // land in one FOLDER list in document order, and each FILE becomes a String[] of ID, NAME
        // and PIC with entities decoded.
        Hashtable<String, Object> listing = XMLParser.parse(("<list><folder>/Holiday</folder><FILE><ID>7</ID>"
                + "<NAME>sea &amp; sun.jpg</NAME><PIC>/smallpic/7</PIC></FILE><FOLDER>/Work</FOLDER></list>").getBytes("UTF-8"));
        assertEquals(List.of("/Holiday", "/Work"), listing.get("FOLDER"));
        ArrayList files = (ArrayList) listing.get("FILE");
        assertEquals(1, files.size());
        assertArrayEquals(new String[]{"7", "sea & sun.jpg", "/smallpic/7"}, (String[]) files.get(0));
        // An empty listing gives an empty table; text that is not XML throws.
        assertTrue(XMLParser.parse("<LIST></LIST>".getBytes()).isEmpty());
        try {
            XMLParser.parse("not a listing".getBytes());
            fail("not XML");
        } catch (Exception expected) {
        }
    }

    @Test
    public void theSampleSizeIsTheLargestPowerOfTwoThatKeepsTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // For 1000 by 800 with 200 by 200 asked, 4 leaves 250 by 200, still at least 200 each way,
        // while 8 would give 125 by 100; for 600 asked even 2 gives 500 by 400, so 1; a zero
        // request also gives 1.
        assertEquals(4, ImageUtil.CalculateInSampleSize(options, 200, 200));
        assertEquals(1, ImageUtil.CalculateInSampleSize(options, 600, 600));
        assertEquals(1, ImageUtil.CalculateInSampleSize(options, 0, 0));
    }

    @Test
    public void aStoredTrueOrFalseReadsAsThatBoolean() {
        Context context = RuntimeEnvironment.getApplication();
        // An unset key reads false; the strings true and false stored through the string setter
        // read back as the matching boolean.
        assertFalse(SharedPreferencesStorage.getBooleanValue(context, "PROCESSING_STATUS"));
        SharedPreferencesStorage.setStringValue(context, "PROCESSING_STATUS", String.valueOf(true));
        assertTrue(SharedPreferencesStorage.getBooleanValue(context, "PROCESSING_STATUS"));
        SharedPreferencesStorage.setStringValue(context, "PROCESSING_STATUS", String.valueOf(false));
        assertFalse(SharedPreferencesStorage.getBooleanValue(context, "PROCESSING_STATUS"));
    }
}
