/*
 * Lets Unity-side code launch Android intents from the current Unity activity: placing a call,
 * composing an SMS or email, emailing a CSV or PNG attachment, and opening a PDF. Each public
 * method builds an intent, checks that some installed activity resolves it, and starts it.
 * Failures are reported through makeToast and LogUtils instead of being thrown back to the caller.
 * On API 24 and later, the file methods turn a path into a content URI through
 * AndroidBasicsContentProvider, using an authority that GetAuthority reads from the app's own
 * manifest and caches in a static field; older versions attach a plain file URI.
 */
package com.belberen.androidbasics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AndroidBasics 
{
    /**
     * Log tag passed to every LogUtils.LogError call in this class.
     */
    public static final String _tag = "Northwind Android Basics";
    /**
     * Cached provider authority, shared by all instances because it is static. It stays null until
     * GetAuthority finds a matching provider, and once set it is never cleared.
     */
    private static String authority = null;

    /**
     * Holds no per-instance state; every method works through UnityPlayer.currentActivity at the
     * moment it is called.
     */
    public AndroidBasics()
    {}

    /**
     * ACTION_CALL dials immediately rather than opening the dialer, so Android requires the
     * CALL_PHONE permission; without it startActivity throws a SecurityException, which lands in
     * the outer catch as "Make Call Failed".
     */
    public void makeCall(final String phoneNumber)
    {
        try
        {
            Activity unityActivity = UnityPlayer.currentActivity;
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number is appended as-is, so "0123" becomes "tel:0123".
            intent.setData(Uri.parse("tel:" + phoneNumber));

            try
            {
                // Checking resolveActivity first turns a missing handler into a toast; the
                // ActivityNotFoundException catch still covers a handler that disappears before
                // startActivity runs.
                if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                {
                    unityActivity.startActivity(intent);
                }
                else
                {
                    makeToast("No Call Activity Found", Toast.LENGTH_SHORT);
                }
            }
            catch (android.content.ActivityNotFoundException ex)
            {
                makeToast("No Call Activity Found", Toast.LENGTH_SHORT);
                LogUtils.LogError(_tag, ex.toString());
                ex.printStackTrace();
            }
        }
        catch (Exception e)
        {
            makeToast("Make Call Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens a messaging app with the number and text prefilled; the message is not sent from here,
     * so the user still has to confirm it.
     */
    public void sendSMS(final String phoneNumber, final String smsMessage)
    {
        try
        {
            Activity unityActivity = UnityPlayer.currentActivity;

            // Below API 26 the legacy SMS MIME type is used with "address" and "sms_body" extras;
            // from API 26 on, the number travels in an smsto: URI and only the body stays an
            // extra.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("sms_body", smsMessage);
                intent.putExtra("address", phoneNumber);
                intent.setType("vnd.android-dir/mms-sms");

                try
                {
                    if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                    {
                        unityActivity.startActivity(intent);
                    }
                    else
                    {
                        makeToast("No SMS Activity Found", Toast.LENGTH_SHORT);
                    }
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    makeToast("No SMS Activity Found", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, ex.toString());
                    ex.printStackTrace();
                }
                catch (Exception e)
                {
                    makeToast("Send SMS Failed", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, e.toString());
                    e.printStackTrace();
                }
            }
            else
            {
                // For example, "0123" gives "smsto:0123".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phoneNumber));
                intent.putExtra("sms_body", smsMessage);

                try
                {
                    if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                    {
                        unityActivity.startActivity(intent);
                    }
                    else
                    {
                        makeToast("No SMS Activity Found", Toast.LENGTH_SHORT);
                    }
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    makeToast("No SMS Activity Found", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, ex.toString());
                    ex.printStackTrace();
                }
                catch (Exception e)
                {
                    makeToast("Send SMS Failed", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, e.toString());
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            makeToast("Send SMS Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast to the UI thread, because Toast must be created on a thread with a Looper
     * and callers may be on another thread. toastLength is expected to be Toast.LENGTH_SHORT or
     * LENGTH_LONG. The method returns before the toast shows, so an exception inside run() is not
     * caught here.
     */
    public void makeToast(final String toastMessage, final int toastLength)
    {
        try
        {
            // Declared final so the anonymous Runnable can capture it.
            final Activity unityActivity = UnityPlayer.currentActivity;
            unityActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(unityActivity, toastMessage, toastLength).show();
                }
            });
        }
        catch (Exception e)
        {
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one; EXTRA_TITLE
     * carries intentTitle alongside the subject and body.
     */
    public void sendEmail(final String to, final String intentTitle, final String emailSubject, final String emailMessage)
    {
        try
        {
            Activity unityActivity = UnityPlayer.currentActivity;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
            intent.putExtra(Intent.EXTRA_TITLE, intentTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailMessage);

            try
            {
                if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                {
                    unityActivity.startActivity(intent);
                }
                else
                {
                    makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                }
            }
            catch (android.content.ActivityNotFoundException ex)
            {
                makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                LogUtils.LogError(_tag, ex.toString());
                ex.printStackTrace();
            }
        }
        catch (Exception e)
        {
            makeToast("Send Email Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Checks run in this order: a null path shows "CSV File Is Null", a path that does not exist
     * shows "CSV File Not Found" and logs the absolute path, and otherwise the file is attached as
     * EXTRA_STREAM and the send intent is started.
     */
    public void emailCSVFile(final String to, final String intentTitle, final String emailSubject, final String emailMessage, String filePath)
    {
        try
        {
            if (filePath != null)
            {
                Activity unityActivity = UnityPlayer.currentActivity;
                File csvFile = new File(filePath);
                if (csvFile.exists())
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
                    intent.putExtra(Intent.EXTRA_TITLE, intentTitle);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // Besides checking that a provider exists, the GetAuthority call fills the
                        // static authority field that getUriForFile reads on the next line, so it
                        // must run first.
                        if (!filePath.isEmpty() && GetAuthority(unityActivity.getApplicationContext()) == null)
                        {
                            makeToast("ContentProvider Not Found", Toast.LENGTH_SHORT);
                            LogUtils.LogError(_tag, "Can't find ContentProvider, share not possible!");
                            return;
                        }
                        Uri fileUri = AndroidBasicsContentProvider.getUriForFile(unityActivity.getApplicationContext(), authority, csvFile);
                        // setFlags replaces any earlier flags and grants the receiving app read
                        // and write access to this one content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }
                    else
                    {
                        // Before API 24 a direct file URI is accepted, and no permission grant is
                        // needed.
                        Uri fileUri = Uri.fromFile(csvFile);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }

                    try
                    {
                        if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                        {
                            unityActivity.startActivity(intent);
                        }
                        else
                        {
                            makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                        }
                    }
                    catch (android.content.ActivityNotFoundException ex)
                    {
                        makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                        LogUtils.LogError(_tag, ex.toString());
                        ex.printStackTrace();
                    }
                }
                else
                {
                    // Also reached when the path is valid but points to a file that has not been
                    // written yet.
                    makeToast("CSV File Not Found", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, "CSV File does not exist: " + csvFile.getAbsolutePath());
                }
            }
            else
            {
                makeToast("CSV File Is Null", Toast.LENGTH_SHORT);
                LogUtils.LogError(_tag, "CSV File is null.");
            }
        }
        catch (Exception e)
        {
            makeToast("Email CSV Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same flow as emailCSVFile, with the attachment typed as image/png and PNG-specific messages.
     */
    public void emailPNGFile(final String to, final String intentTitle, final String emailSubject, final String emailMessage, String filePath)
    {
        try
        {
            if (filePath != null)
            {
                Activity unityActivity = UnityPlayer.currentActivity;
                File pngFile = new File(filePath);
                if (pngFile.exists())
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
                    intent.putExtra(Intent.EXTRA_TITLE, intentTitle);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        if (!filePath.isEmpty() && GetAuthority(unityActivity.getApplicationContext()) == null)
                        {
                            makeToast("ContentProvider Not Found", Toast.LENGTH_SHORT);
                            LogUtils.LogError(_tag, "Can't find ContentProvider, share not possible!");
                            return;
                        }
                        // Reads the authority that GetAuthority cached on the line above.
                        Uri fileUri = AndroidBasicsContentProvider.getUriForFile(unityActivity.getApplicationContext(), authority, pngFile);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }
                    else
                    {
                        // Before API 24 a direct file URI is attached.
                        Uri fileUri = Uri.fromFile(pngFile);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    }

                    try
                    {
                        if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                        {
                            unityActivity.startActivity(intent);
                        }
                        else
                        {
                            makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                        }
                    }
                    catch (android.content.ActivityNotFoundException ex)
                    {
                        makeToast("No Email Activity Found", Toast.LENGTH_SHORT);
                        LogUtils.LogError(_tag, ex.toString());
                        ex.printStackTrace();
                    }
                }
                else
                {
                    makeToast("PNG File Not Found", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, "PNG File does not exist: " + pngFile.getAbsolutePath());
                }
            }
            else
            {
                makeToast("PNG File Is Null", Toast.LENGTH_SHORT);
                LogUtils.LogError(_tag, "PNG File is Null");
            }
        }
        catch (Exception e)
        {
            makeToast("Email PNG Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Views the file with any app that handles application/pdf, following the same null and
     * existence checks as the email methods.
     */
    public void openPDFFile(String filePath)
    {
        try
        {
            if (filePath != null)
            {
                Activity unityActivity = UnityPlayer.currentActivity;
                File pdfFile = new File(filePath);
                if (pdfFile.exists())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // On API 24 and later, the setFlags call on the grant line replaces this flag,
                    // so FLAG_ACTIVITY_CLEAR_TOP survives only on the older branch.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        if (!filePath.isEmpty() && GetAuthority(unityActivity.getApplicationContext()) == null)
                        {
                            makeToast("ContentProvider Not Found", Toast.LENGTH_SHORT);
                            LogUtils.LogError(_tag, "Can't find ContentProvider, PDF view not possible!");
                            return;
                        }
                        Uri fileUri = AndroidBasicsContentProvider.getUriForFile(unityActivity.getApplicationContext(), authority, pdfFile);
                        // setDataAndType is used because calling setData on its own clears any
                        // type set earlier, and viewers match on both the URI and the MIME type.
                        intent.setDataAndType(fileUri, "application/pdf");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    else
                    {
                        Uri fileUri = Uri.fromFile(pdfFile);
                        intent.setDataAndType(fileUri, "application/pdf");
                    }

                    try
                    {
                        if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
                        {
                            unityActivity.startActivity(intent);
                        }
                        else
                        {
                            makeToast("No Open PDF Activity Found", Toast.LENGTH_SHORT);
                        }
                    }
                    catch (android.content.ActivityNotFoundException ex)
                    {
                        makeToast("No Open PDF Activity Found", Toast.LENGTH_SHORT);
                        LogUtils.LogError(_tag, ex.toString());
                        ex.printStackTrace();
                    }
                }
                else
                {
                    makeToast("PDF File Not Found", Toast.LENGTH_SHORT);
                    LogUtils.LogError(_tag, "PDF File does not exist: " + pdfFile.getAbsolutePath());
                }
            }
            else
            {
                makeToast("PDF File Is Null", Toast.LENGTH_SHORT);
                LogUtils.LogError(_tag, "PDF File is null");
            }
        }
        catch (Exception e)
        {
            makeToast("Open PDF Failed", Toast.LENGTH_SHORT);
            LogUtils.LogError(_tag, e.toString());
            e.printStackTrace();
        }
    }

    // Looks up (and caches) the authority declared for this app's AndroidBasicsContentProvider.
    private static String GetAuthority(Context context)
    {
        // Only a null cache triggers a lookup, so a failed or unmatched search is retried on the
        // next call, while a found authority is reused without touching the package manager.
        if (authority == null)
        {
            try
            {
                // Without GET_PROVIDERS the returned PackageInfo has a null providers array, so
                // the flag is needed to see the declared providers.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
                ProviderInfo[] providers = packageInfo.providers;
                if (providers != null)
                {
                    for (int i = 0; i < providers.length; ++i)
                    {
                        ProviderInfo currentProvider = providers[i];
                        // A provider matches only if its class name equals
                        // AndroidBasicsContentProvider's fully qualified name, it belongs to this
                        // package, and it declares a non-empty authority; the first match wins and
                        // the loop stops.
                        if (currentProvider.name.equals(AndroidBasicsContentProvider.class.getName()) &&
                                currentProvider.packageName.equals(context.getPackageName()) &&
                                currentProvider.authority.length() > 0) {
                            authority = currentProvider.authority;
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                LogUtils.LogError(_tag, ex.toString());
                ex.printStackTrace();
            }
        }
        return authority;
    }
}
