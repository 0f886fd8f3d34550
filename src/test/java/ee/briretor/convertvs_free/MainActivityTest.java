/*
 * Robolectric tests that drive MainActivity the way a user would and read back its text views and
 * view visibility. Keys are fed to each KeyboardView's action listener and mode radio buttons are
 * clicked. Both helpers then run the main looper until it is idle, so work the activity posts is
 * done before anything is asserted. For the sound mode, installRecognizer poses as a speech
 * recognizer app. It answers the package-manager lookup and the language-details broadcast, and
 * speak hands back recognition candidates between pause and resume, as a finished recognizer
 * activity would. Expected error texts come from a real NumbersRoman, so the tests follow whatever
 * messages the converter defines.
 */
package ee.briretor.convertvs_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final NumbersRoman numbersRoman = new NumbersRoman();

    @Test
    public void startsInNumberMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonNumber)).isChecked());
        // A freshly set-up activity must start with the number input and the digit keyboard
        // visible.
        assertShown(activity, R.id.textViewInputNumber, R.id.keyboardViewNumbers);
    }

    @Test
    public void numberKeysShowTheNumeral() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Key codes are the character codes of the digits, so these four keys build 1994, whose
        // numeral is MCMXCIV.
        press(activity, R.id.keyboardViewNumbers, '1', '9', '9', '4');
        assertEquals("MCMXCIV", text(activity, R.id.textViewResult));
        // Key -1 removes the last digit, 1994 becomes 199, which must show CXCIX. The vibrator
        // shadow then must hold exactly this pattern as the last one requested.
        press(activity, R.id.keyboardViewNumbers, -1);
        assertEquals("CXCIX", text(activity, R.id.textViewResult));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {10, 0, 0, 10}, shadowOf(vibrator).getPattern());

        // Key -2 empties the input and hides both the result and the error view.
        press(activity, R.id.keyboardViewNumbers, -2);
        assertEquals("", text(activity, R.id.textViewInputNumber));
        assertHidden(activity, R.id.textViewResult, R.id.textViewError);

        // 4000 is one past 3999, the largest value NumbersRomanTest converts, so an error replaces
        // the result.
        press(activity, R.id.keyboardViewNumbers, '4', '0', '0', '0');
        assertHidden(activity, R.id.textViewResult);
        assertShown(activity, R.id.textViewError);
        assertEquals(numbersRoman.getErrorMsgNumberToText(), text(activity, R.id.textViewError));
    }

    @Test
    public void romanKeysShowTheNumber() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Digits are typed first so the next step can check that switching mode clears the number
        // input.
        press(activity, R.id.keyboardViewNumbers, '1', '2');

        tap(activity, R.id.radioButtonText);
        assertEquals("", text(activity, R.id.textViewInputNumber));
        assertShown(activity, R.id.textViewInputText, R.id.keyboardViewText);

        press(activity, R.id.keyboardViewText, 'M', 'C', 'M', 'X', 'C', 'I', 'V');
        // The expected text groups thousands with a space; the three-digit result in
        // recreationKeepsModeInputAndResult has none.
        assertEquals("1 994", text(activity, R.id.textViewResult));

        // Clearing first matters: IIII alone is a numeral NumbersRomanTest shows is refused, so
        // the text-to-number error must appear.
        press(activity, R.id.keyboardViewText, -2, 'I', 'I', 'I', 'I');
        assertHidden(activity, R.id.textViewResult);
        assertEquals(numbersRoman.getErrorMsgTextToNumber(), text(activity, R.id.textViewError));
    }

    @Test
    public void eachModeShowsOnlyItsInputAndKeyboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(activity, R.id.radioButtonText);
        assertShown(activity, R.id.textViewInputText, R.id.keyboardViewText);
        assertHidden(activity, R.id.textViewInputNumber, R.id.keyboardViewNumbers);

        // No recognizer is installed in this test, so the sound mode must show only the
        // not-available text, with spinner and progress gone.
        tap(activity, R.id.radioButtonSound);
        assertShown(activity, R.id.textViewSoundNotAvailable);
        assertHidden(activity, R.id.textViewInputText, R.id.keyboardViewText, R.id.textViewInputSound,
                R.id.layoutSoundSpinner, R.id.layoutSoundProgress);

        tap(activity, R.id.radioButtonNumber);
        assertShown(activity, R.id.textViewInputNumber, R.id.keyboardViewNumbers);
        assertHidden(activity, R.id.textViewSoundNotAvailable, R.id.keyboardViewText);
    }

    @Test
    public void recreationKeepsModeInputAndResult() {
        // The controller is kept so recreate() can destroy the activity and build a new one from
        // its saved state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), R.id.radioButtonText);
        press(controller.get(), R.id.keyboardViewText, 'X', 'I', 'V');

        // recreate() returns a new instance, so these checks read restored state, not the old
        // views.
        MainActivity activity = controller.recreate().get();

        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonText)).isChecked());
        assertEquals("XIV", text(activity, R.id.textViewInputText));
        assertEquals("14", text(activity, R.id.textViewResult));
    }

    @Test
    public void speechResultsAreConverted() {
        // The supported list names de-DE twice and de-DE is the preferred language.
        installRecognizer("de-DE", "fr-FR", "en-US", "de-DE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        tap(activity, R.id.radioButtonSound);
        assertShown(activity, R.id.layoutSoundSpinner, R.id.keyboardViewSound);
        Spinner spinner = activity.findViewById(R.id.localeSpinner);
        // Three entries from four prove the duplicate is dropped. English at 0 and German at 2
        // show the list is ordered by display name.
        assertEquals(3, spinner.getCount());
        assertEquals("English (United States) (en-US)", spinner.getItemAtPosition(0));
        assertEquals("German (Germany) (de-DE)", spinner.getItemAtPosition(2));

        press(activity, R.id.keyboardViewSound, -3);
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The preferred language is sent even though English is listed first.
        assertEquals("de-DE", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // The first candidate is no number, so MCMXCIV shows the activity moved on to 1,994 and
        // read it as 1994 despite the comma.
        speak(controller, speech, "hello", "1,994");
        assertEquals("MCMXCIV", text(activity, R.id.textViewResult));
        speak(controller, speech, "mcmxciv");
        assertEquals("1 994", text(activity, R.id.textViewResult));
        // With no usable candidate the number-to-text message is shown, not the text-to-number
        // one.
        speak(controller, speech, "hello");
        assertHidden(activity, R.id.textViewResult);
        assertEquals(numbersRoman.getErrorMsgNumberToText(), text(activity, R.id.textViewError));

        press(activity, R.id.keyboardViewSound, -2);
        assertHidden(activity, R.id.textViewError);
    }

    /** Plays the recognizer, another app on the device: it resolves the intent and answers the language query. */
    private static void installRecognizer(String preferred, String... languages) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "recognizer";
        resolveInfo.activityInfo.name = "Recognizer";
        Context context = RuntimeEnvironment.getApplication();
        // Without this entry no activity resolves the recognize-speech intent, and the sound mode
        // shows the not-available text as in eachModeShowsOnlyItsInputAndKeyboard.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), resolveInfo);
        // setResultExtras only reaches the sender of an ordered broadcast, so the activity's
        // language query only gets these extras if it is sent ordered.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = new Bundle();
                extras.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, preferred);
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList(languages)));
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
    }

    /**
     * The candidates go into EXTRA_RESULTS in the given order, which is the order the activity
     * tries them in.
     */
    private static void speak(ActivityController<MainActivity> controller, Intent speech, String... results) {
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(results)));
        // A real result arrives while the activity is paused and before it resumes, so the
        // lifecycle is stepped the same way around delivery.
        controller.pause();
        shadowOf(controller.get()).receiveResult(speech, Activity.RESULT_OK, data);
        controller.resume();
    }

    /**
     * KeyboardView's listener getter is protected, so it is called by reflection. Each code is
     * passed both as the primary code and as the single entry of the key-codes array.
     */
    private static void press(Activity activity, int keyboardId, int... codes) {
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(
                activity.findViewById(keyboardId), "getOnKeyboardActionListener");
        for (int code : codes) {
            listener.onKey(code, new int[] {code});
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick runs the click listeners and checks the radio button, as a touch would.
     */
    private static void tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Shown means exactly VISIBLE.
     */
    private static void assertShown(Activity activity, int... viewIds) {
        for (int viewId : viewIds) {
            assertEquals(View.VISIBLE, activity.findViewById(viewId).getVisibility());
        }
    }

    /**
     * Hidden means exactly GONE, so a view left INVISIBLE fails.
     */
    private static void assertHidden(Activity activity, int... viewIds) {
        for (int viewId : viewIds) {
            assertEquals(View.GONE, activity.findViewById(viewId).getVisibility());
        }
    }
}
