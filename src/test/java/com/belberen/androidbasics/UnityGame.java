package com.belberen.androidbasics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The start: plays a Unity game's part on Robolectric's phone and makes one call of the plugin,
 * taken from the command line as a method name and its arguments separated by '|':
 *   mvn -q test -Dtest=UnityGame -Dcall="sendSMS|5551234|Hello"
 * It prints the toast shown, the intent started with its extras, and the bytes that the receiving
 * app reads through a content:// URI that the intent carries.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame
{
    /**
     * Starts the game's activity and makes it UnityPlayer.currentActivity, as Unity does; with
     * apps, the phone also gets a dialer, a messaging app, a mail app and a PDF viewer.
     */
    public static Activity start(final boolean withApps) throws Exception
    {
        // setup() runs create, start and resume, so the activity is live and can start other
        // activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        if (withApps)
        {
            ShadowPackageManager phone = shadowOf(activity.getPackageManager());
            // Every filter carries CATEGORY_DEFAULT because startActivity adds that category to
            // implicit intents; without it nothing would resolve.
            install(phone, "dialer", Intent.ACTION_CALL, "tel", null);
            install(phone, "messaging", Intent.ACTION_VIEW, "smsto", null);
            // Mail matches by type alone, since ACTION_SEND carries the file as EXTRA_STREAM, not
            // as data.
            install(phone, "mail", Intent.ACTION_SEND, null, "*/*");
            install(phone, "pdfviewer", Intent.ACTION_VIEW, "content", "application/pdf");
        }
        return activity;
    }

    private static void install(final ShadowPackageManager phone, final String app, final String action, final String scheme, final String type) throws Exception
    {
        ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".MainActivity");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
        {
            filter.addDataScheme(scheme);
        }
        if (type != null)
        {
            filter.addDataType(type);
        }
        // The activity is registered before its filter is added.
        phone.addActivityIfNotPresent(component);
        phone.addIntentFilterForActivity(component, filter);
    }

    /**
     * The uri that the started intent hands to the receiving app: its data, or the attached stream.
     */
    public static Uri sharedUri(final Intent intent)
    {
        // ACTION_VIEW carries the URI as data, and ACTION_SEND carries it as EXTRA_STREAM.
        return intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Reads the shared file back as the receiving app does, through the content resolver.
     */
    public static byte[] read(final Activity activity, final Uri uri) throws Exception
    {
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void play() throws Exception
    {
        String call = System.getProperty("call");
        if (call == null)
        {
            System.out.println("Give a call, e.g. -Dcall=\"sendSMS|5551234|Hello\"");
            return;
        }
        Activity activity = start(true);
        // A limit of -1 keeps trailing empty fields, so "sendSMS|5551234|" passes "" as the body.
        // Text with no '|' gives a call with zero arguments.
        String[] words = call.split("\\|", -1);
        // This is copied into Object[] so that ints can replace strings below; a String[] would
        // throw ArrayStoreException.
        Object[] arguments = Arrays.copyOfRange(words, 1, words.length, Object[].class);
        AndroidBasics plugin = new AndroidBasics();
        Method method = null;
        // Methods are matched only by name and argument count, so if overloads share both, the
        // last one found is used.
        for (Method candidate : AndroidBasics.class.getMethods())
        {
            if (candidate.getName().equals(words[0]) && candidate.getParameterCount() == arguments.length)
            {
                method = candidate;
            }
        }
        if (method == null)
        {
            System.out.println("No public method " + words[0] + " takes " + arguments.length + " arguments");
            return;
        }
        // As AndroidJavaObject.Call does, a number is handed on as an int where the method takes one.
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; ++i)
        {
            if (types[i] == int.class)
            {
                // For example, "makeToast|Saved|1" passes 1 as an int. Text that is not a number
                // throws NumberFormatException.
                arguments[i] = Integer.parseInt(words[i + 1]);
            }
        }
        method.invoke(plugin, arguments);
        // Toasts and starts that were posted to the main thread must run before they are printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
        {
            System.out.println("No activity started");
            return;
        }
        System.out.println("Started: " + intent);
        System.out.println("  data = " + intent.getData());
        if (intent.getExtras() != null)
        {
            for (String key : intent.getExtras().keySet())
            {
                Object value = intent.getExtras().get(key);
                System.out.println("  " + key + " = " + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
            }
        }
        Uri uri = sharedUri(intent);
        // Only content URIs can be read back; tel: or smsto: data is printed only.
        if (uri != null && "content".equals(uri.getScheme()))
        {
            System.out.println("Read through " + uri + " (" + activity.getContentResolver().getType(uri) + "): " + read(activity, uri).length + " bytes");
        }
    }
}
