package com.belberen.androidbasics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Calls the plugin as a Unity game does (see UnityGame) and checks what the phone gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBasicsTest
{
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so one test's files
     * never appear in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AndroidBasics plugin = new AndroidBasics();

    private static Intent started(final Activity activity)
    {
        // Tasks queued on the main thread run here first, so a start posted there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This removes the recorded intent, so a later call in the same test sees only newer
        // starts; it returns null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private File file(final String name, final byte[] bytes) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // The receiving app gets a content:// URI with a read grant and reads the file's bytes through it.
    private static void assertSharesFile(final Activity activity, final Intent intent, final String type, final byte[] bytes) throws Exception
    {
        assertEquals(type, intent.getType());
        // A view intent carries the file as its data, while a send intent carries it as
        // EXTRA_STREAM.
        Uri uri = UnityGame.sharedUri(intent);
        assertEquals("content", uri.getScheme());
        // The receiving app needs this flag, because the provider is not exported.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes through the provider's openFile, so this
        // checks the path stored in the URI.
        assertArrayEquals(bytes, UnityGame.read(activity, uri));
    }

    private static void assertEmail(final Intent intent)
    {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[]{ "ada@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The plugin's second argument is expected as the chooser title, not as mail text.
        assertEquals("Send with", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Scores", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void makeCallDialsTheNumber() throws Exception
    {
        // With the apps installed, resolving the call intent finds the dialer's tel filter.
        Activity activity = UnityGame.start(true);
        plugin.makeCall("5551234");
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals(Uri.parse("tel:5551234"), intent.getData());
    }

    @Test
    public void sendSMSOpensTheMessagingApp() throws Exception
    {
        Activity activity = UnityGame.start(true);
        plugin.sendSMS("5551234", "Hello");
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("smsto:5551234"), intent.getData());
        assertEquals("Hello", intent.getStringExtra("sms_body"));
    }

    @Test
    public void makeToastShowsTheMessage() throws Exception
    {
        // A toast needs no other app, so none are installed.
        UnityGame.start(false);
        plugin.makeToast("Saved", Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void sendEmailFillsTheMail() throws Exception
    {
        Activity activity = UnityGame.start(true);
        plugin.sendEmail("ada@example.com", "Send with", "Scores", "See attached");
        Intent intent = started(activity);
        assertEmail(intent);
        assertEquals("text/html", intent.getType());
    }

    @Test
    public void emailCSVFileAttachesTheFile() throws Exception
    {
        Activity activity = UnityGame.start(true);
        byte[] csv = "name,score\nAda,42\n".getBytes("UTF-8");
        plugin.emailCSVFile("ada@example.com", "Send with", "Scores", "See attached", file("scores.csv", csv).getPath());
        Intent intent = started(activity);
        assertEmail(intent);
        assertSharesFile(activity, intent, "text/csv", csv);
    }

    @Test
    public void emailPNGFileAttachesTheFile() throws Exception
    {
        Activity activity = UnityGame.start(true);
        // Only the bytes matter here; the round trip must return them unchanged.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
        plugin.emailPNGFile("ada@example.com", "Send with", "Scores", "See attached", file("scores.png", png).getPath());
        Intent intent = started(activity);
        assertEmail(intent);
        assertSharesFile(activity, intent, "image/png", png);
    }

    @Test
    public void openPDFFileOpensTheViewer() throws Exception
    {
        Activity activity = UnityGame.start(true);
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("UTF-8");
        plugin.openPDFFile(file("report.pdf", pdf).getPath());
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertSharesFile(activity, intent, "application/pdf", pdf);
    }

    // Each failure shows its toast, starts nothing, and (but for a missing app) logs an error.
    @Test
    public void failuresShowTheirToast() throws Exception
    {
        // No apps are installed, so the call finds no dialer, and the two later cases fail before
        // any activity starts.
        Activity activity = UnityGame.start(false);

        plugin.makeCall("5551234");
        assertNull(started(activity));
        assertEquals("No Call Activity Found", ShadowToast.getTextOfLatestToast());

        // A null path is rejected before any URI is built.
        plugin.openPDFFile(null);
        assertNull(started(activity));
        assertEquals("PDF File Is Null", ShadowToast.getTextOfLatestToast());

        // Clearing earlier entries makes get(0) the first one logged by the CSV call.
        ShadowLog.clear();
        // The path lies inside the temporary folder, but no file is ever created there.
        plugin.emailCSVFile("ada@example.com", "Send with", "Scores", "See attached", new File(folder.getRoot(), "none.csv").getPath());
        assertNull(started(activity));
        assertEquals("CSV File Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(AndroidBasics._tag).get(0).type);
    }
}
