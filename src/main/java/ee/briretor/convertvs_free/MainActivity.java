/*
 * Runs a single-screen converter between whole numbers and the text form produced by a
 * NumbersLogic implementation, with three input modes: a digit keypad, a text keypad and speech
 * recognition. All state lives in fields shared by the mode, input, result and locale code.
 * onPause writes that state to private preferences, and onResume reads it back and redraws, so
 * loadAppState must run before any drawing. For speech, an ordered broadcast asks the recognizer
 * for its languages and fills a sorted spinner, and recognition results come back through
 * onActivityResult. Switching modes sometimes shows an interstitial ad, and closing it triggers
 * the redraw that the switch skipped.
 */
package ee.briretor.convertvs_free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.RandomUtils;

public class MainActivity extends Activity {


    /**
     * Chance per mode change of showing the interstitial. RandomUtils.nextDouble(0, 1) is compared
     * with <= 0.2, so about one switch in five qualifies, and only when an ad has finished
     * loading.
     */
    private static final double INTERSTITIAL_PROBABILITY = 0.2;


    private RadioGroup radioGroup;

    /**
     * The current input mode. Its ordinal() is what gets persisted, so reordering the enum
     * constants would make saved preferences restore a different mode.
     */
    private ConvertInputMode convertInputMode;

    private RadioButton radioButtonNumber;
    private RadioButton radioButtonText;
    private RadioButton radioButtonSound;

    private LinearLayout layoutSoundSpinner;
    private LinearLayout layoutSoundProgress;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    private Vibrator vibrator;
    /**
     * Guards vibrate(), because vibrator stays null when the system service is missing.
     */
    private boolean isVibratorAvailable;

    private TextView textViewInputNumber;
    private TextView textViewInputText;
    private TextView textViewInputSound;
    private View dummyBottomView;

    private TextView textViewError;

    private TextView textViewLoading;

    private TextView textViewResult;
    /**
     * The last successful conversion, holding both the number and its text. It is null whenever
     * the result is hidden, and both getConversionResult methods then return an empty string.
     */
    private NumberElement conversionResultNumber;

    private TextView textViewSoundNotAvailable;

    /**
     * Formats results with spaces as the grouping separator, built in initFormatter.
     */
    private DecimalFormat decimalFormat;

    private NumbersLogic numbersLogic;

    /**
     * Package-private, unlike the other fields. It is created and shown once in loadAds.
     */
    Advertisement bannerAdvertisement;
    private InterstitialAd interstitialAdvertisement;

    private BroadcastReceiver languageReceiver;
    /**
     * Matched in onActivityResult to pick out replies from the speech recognizer.
     */
    private final int REQ_CODE_SPEECH_2_TEXT_INPUT = 100;
    /**
     * The recognizer's own preferred language, taken from the broadcast reply. It fills localeCode
     * when no code was saved or chosen, and it is the second choice for the spinner's initial
     * selection.
     */
    private String preferenceLocaleSpeechToText;
    /**
     * The recognizer's raw codes are kept unsorted. The spinner shows the sorted display names,
     * and a chosen position is mapped back to a code by matching strings rather than by index.
     */
    private ArrayList<String> supportedLocalesCodesUnsorted;
    private String[] supportedLocaleNamesSorted;
    /**
     * Stays false until the broadcast reply has filled the spinner. While false, sound mode shows
     * the progress layout instead of the spinner and keypad.
     */
    private boolean isLocaleSpinnerCreated;
    private Spinner localeSpinner;
    /**
     * The language tag passed to the recognizer. A null value means none has been saved or picked
     * yet.
     */
    private String localeCode;
    /**
     * Set when no recognition hypothesis converted. It is persisted so the error still shows after
     * a pause and resume, and it is cleared by a mode switch, a successful conversion or the sound
     * keypad's clear key.
     */
    private boolean showInputSoundError = false;

    /**
     * Used only to pick the spinner's initial entry, when neither a saved code nor a recognizer
     * preference is known.
     */
    private final String DEFAULT_LOCALE_CODE = "en_US";

    /**
     * Each keyboard and its view are created lazily by its setUp method and then reused.
     */
    private Keyboard numberKeyboard;
    private KeyboardView numberKeyboardView;

    private Keyboard textKeyboard;
    private KeyboardView textKeyboardView;

    private Keyboard soundKeyboard;
    private KeyboardView soundKeyboardView;

    /**
     * Set once by initSpeechToText. It shares its name with the isSpeechToTextAvailable() method,
     * which does the actual package query.
     */
    private boolean isSpeechToTextAvailable;

    private Typeface typeFace;
    private final String FONT = "fonts/nixie_one_regular.ttf";

    /**
     * The MAX sizes apply to the input, result and error views. The MIN sizes apply to radio
     * buttons, loading and notice labels, and spinner rows. All are in dip.
     */
    private final int TEXT_SIZE_SMALL_SCREEN_MAX = 30;
    private final int TEXT_SIZE_SMALL_SCREEN_MIN = 20;
    private final int TEXT_SIZE_LARGE_SCREEN_MAX = 50;
    private final int TEXT_SIZE_LARGE_SCREEN_MIN = 30;


//---------- Lifecycle ----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order matters: orientation is fixed before the layout is inflated, and views are
        // found before fonts and sizes touch them. Speech setup comes last because its receiver
        // can populate the spinner. convertInputMode is still null here and gets a value only in
        // onResume.
        super.onCreate(savedInstanceState);

        // Small and normal screens are locked to portrait, while large screens may rotate.
        if (!isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must precede every findViewById call in initViews and in the keyboard setup.
        setContentView(R.layout.activity_main);
        loadAds();
        hideSoftKeyboard();
        initSharedPrefs();
        initFormatter();
        initVibrator();
        initNumbersLogic();
        initViews();
        setTypeFaces();
        setFontSizes();

        // When no recognizer exists, this only records that, and sound mode later shows a notice.
        initSpeechToText();

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Also runs when the recognizer activity covers this one, which stores the inputs before
        // speech results arrive.
        saveAppState();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Must come before drawing: on first start it sets the NUMBER default, and the switch
        // statements in the draw methods would throw on a null mode.
        loadAppState();
        drawContentViews();
    }

//---------- Save and load app state --------------------------------------------------------------------------

    private void saveAppState() {

        // The ordinal is stored. On load, an absent key reads as -1, which triggers the defaults.
        sharedPreferencesEditor.putInt(getString(R.string.prefConversionInputMode), convertInputMode.ordinal());
        sharedPreferencesEditor.putString(getString(R.string.prefLocale), localeCode);
        // The text of each input view is saved, including views of inactive modes, which are blank
        // after any mode switch.
        sharedPreferencesEditor.putString(
                getString(R.string.prefInputNumber),
                textViewInputNumber != null ? textViewInputNumber.getText().toString() : null);
        sharedPreferencesEditor.putString(
                getString(R.string.prefInputText),
                textViewInputText != null ? textViewInputText.getText().toString() : null);
        sharedPreferencesEditor.putString(
                getString(R.string.prefInputSound),
                textViewInputSound != null ? textViewInputSound.getText().toString() : null);
        sharedPreferencesEditor.putBoolean(
                getString(R.string.prefShowInputSoundError),
                showInputSoundError);

        // Commit the edits!
        sharedPreferencesEditor.commit();
    }

    private void loadAppState() {

        // -1 marks an absent key, for example on first launch or after clearSharedPreferences.
        int convertInputModeIndex = sharedPreferences.getInt(getString(R.string.prefConversionInputMode), -1);
        String inputNumber = sharedPreferences.getString(getString(R.string.prefInputNumber), null);
        String inputText = sharedPreferences.getString(getString(R.string.prefInputText), null);
        String inputSound = sharedPreferences.getString(getString(R.string.prefInputSound), null);
        boolean showInputSoundError = sharedPreferences.getBoolean(getString(R.string.prefShowInputSoundError), false);

        String localeCode = sharedPreferences.getString(getString(R.string.prefLocale), null);

        // Any index outside 0 to values().length - 1, such as -1 or a value left over from a
        // larger enum, wipes all saved keys, including the locale, and starts fresh.
        boolean isDefaultValuesNeeded = convertInputModeIndex < 0 || convertInputModeIndex >= ConvertInputMode.values().length;

        if (isDefaultValuesNeeded) {
            clearSharedPreferences();
            setDefaultValues();
        } else {

            // The error flag is restored before drawing, so displaySoundInputViews can show the
            // error again.
            convertInputMode = ConvertInputMode.values()[convertInputModeIndex];
            this.showInputSoundError = showInputSoundError;

            // Only the input belonging to the saved mode is restored. The other views stay blank
            // from resetTextViews, and the result is not restored at all, because the draw step
            // converts the restored input again.
            boolean isInputNumberExists = convertInputMode == ConvertInputMode.NUMBER && inputNumber != null && textViewInputNumber != null;
            boolean isInputTextExists = convertInputMode == ConvertInputMode.TEXT && inputText != null && textViewInputText != null;
            boolean isInputSoundExists = convertInputMode == ConvertInputMode.SOUND && inputSound != null && textViewInputSound != null;

            resetTextViews();
            if (isInputNumberExists) {
                this.textViewInputNumber.setText(inputNumber);
            } else if (isInputTextExists) {
                this.textViewInputText.setText(inputText);
            } else if (isInputSoundExists) {
                this.textViewInputSound.setText(inputSound);
            }

            // A missing saved locale keeps whatever localeCode already holds, for example a value
            // the broadcast receiver set earlier.
            if (localeCode != null) {
                this.localeCode = localeCode;
            }
        }
    }

    private void clearSharedPreferences() {
        // commit() writes synchronously, so the wipe is complete before the defaults are applied.
        sharedPreferencesEditor.clear().commit();
    }

    private void setDefaultValues() {
        // Clears every input and the result text, so the first draw shows an empty number keypad.
        convertInputMode = ConvertInputMode.NUMBER;
        conversionResultNumber = null;
        textViewInputNumber.setText("");
        textViewInputText.setText("");
        textViewInputSound.setText("");
        textViewResult.setText("");
        showInputSoundError = false;
        // A null code lets the broadcast receiver adopt the recognizer's preferred language.
        localeCode = null;
    }

//---------- Initialization -----------------------------------------------------------------------------------

    private void initSharedPrefs() {

        // getPreferences gives a preference file private to this activity. A single editor is kept
        // for all later writes.
        sharedPreferences = getPreferences(MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
    }

    private void initFormatter() {

        // The integer pattern with a space separator formats 1234567 as "1 234 567" and 1500 as "1
        // 500".
        decimalFormat = new DecimalFormat("###,###");
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    private void initVibrator() {

        if (getSystemService(Context.VIBRATOR_SERVICE) != null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            isVibratorAvailable = true;
        } else {
            isVibratorAvailable = false;
        }
    }

    private void initNumbersLogic() {

        // Every conversion in this activity goes through this instance, through numberToText,
        // textToNumber and its two error messages.
        numbersLogic = new NumbersRoman();
    }

    private void initViews() {

        // These lookups need setContentView to have run, and later code assumes none of these
        // views is missing from the layout.
        radioGroup = findViewById(R.id.radioGroupSettings);

        radioButtonNumber = findViewById(R.id.radioButtonNumber);
        radioButtonText = findViewById(R.id.radioButtonText);
        radioButtonSound = findViewById(R.id.radioButtonSound);

        textViewInputNumber = findViewById(R.id.textViewInputNumber);
        textViewInputText = findViewById(R.id.textViewInputText);
        textViewInputSound = findViewById(R.id.textViewInputSound);
        textViewResult = findViewById(R.id.textViewResult);

        localeSpinner = findViewById(R.id.localeSpinner);
        layoutSoundSpinner = findViewById(R.id.layoutSoundSpinner);
        layoutSoundProgress = findViewById(R.id.layoutSoundProgress);

        textViewLoading = findViewById(R.id.textViewLoading);

        dummyBottomView = findViewById(R.id.dummyBottomView);

        textViewError = findViewById(R.id.textViewError);

        textViewSoundNotAvailable = findViewById(R.id.textViewSoundNotAvailable);
    }

    private void setTypeFaces() {

        // The font object is also reused by the spinner adapter for its rows.
        typeFace = Typeface.createFromAsset(getAssets(), FONT);
        textViewInputNumber.setTypeface(typeFace);
        textViewInputText.setTypeface(typeFace);
        textViewInputSound.setTypeface(typeFace);
        textViewResult.setTypeface(typeFace);
        radioButtonNumber.setTypeface(typeFace);
        radioButtonText.setTypeface(typeFace);
        radioButtonSound.setTypeface(typeFace);
        textViewLoading.setTypeface(typeFace);
        textViewError.setTypeface(typeFace);
        textViewSoundNotAvailable.setTypeface(typeFace);
    }

    private void setFontSizes() {

        // Large screens get the larger pair of sizes, following the same screenLayout test that
        // decides the orientation lock.
        if (isLargeScreen()) {
            textViewInputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MAX);
            textViewInputText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MAX);
            textViewInputSound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MAX);
            textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MAX);
            textViewError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MAX);
            radioButtonNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
            radioButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
            radioButtonSound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
            textViewLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
            textViewSoundNotAvailable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
        } else {
            textViewInputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MAX);
            textViewInputText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MAX);
            textViewInputSound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MAX);
            textViewResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MAX);
            textViewError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MAX);
            radioButtonNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
            radioButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
            radioButtonSound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
            textViewLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
            textViewSoundNotAvailable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
        }
    }

    public boolean isLargeScreen() {
        // The size bits are masked out of screenLayout and compared with >=, so both large and
        // extra-large configurations count as large.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void loadAds() {

        // The banner is bound to the adView element in the layout and shown at once.
        bannerAdvertisement = new Advertisement(this, R.id.adView);
        bannerAdvertisement.showAdvertisement();

        interstitialAdvertisement = new InterstitialAd(this);
        interstitialAdvertisement.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Closing the interstitial requests the next one and redraws, because changeInputModeView
        // skipped drawContentViewMain when it showed the ad.
        interstitialAdvertisement.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                drawContentViewMain();
            }
        });
        // The first request starts at launch. isLoaded() stays false until it completes, so early
        // mode switches never show an ad.
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {

        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        interstitialAdvertisement.loadAd(adRequestInterstitial);
    }

    private void drawContentViews() {

        // The radio group is checked first, then the input views for the mode are shown.
        drawContentViewSettings();
        drawContentViewMain();
    }

    private void drawContentViewSettings() {

        // There is no default branch, so a null mode throws here. This is why loadAppState must
        // run first.
        switch(convertInputMode) {

            case NUMBER:
                radioGroup.check(R.id.radioButtonNumber);
                break;

            case TEXT:
                radioGroup.check(R.id.radioButtonText);
                break;

            case SOUND:
                radioGroup.check(R.id.radioButtonSound);
                break;
        }
    }

    private void drawContentViewMain() {

        // Everything is hidden first, so the branch below leaves exactly one mode's views and
        // keyboard showing.
        hideAllInputViews();
        hideCustomKeyboards();

        switch(convertInputMode) {

            case NUMBER:
                displayNumberInputViews();
                break;

            case TEXT:
                displayTextInputViews();
                break;

            case SOUND:
                displaySoundInputViews();
                break;
        }
    }

//---------- Radio button clicked event -----------------------------------------------------------------------

    public void radioButtonClicked(View view) {

        // Gives feedback on every click, even when the mode does not change.
        vibrate();

        // Public and taking a View, which is the signature a layout onClick handler needs. It
        // dispatches on the id of the clicked radio button.
        switch (view.getId()) {

            case R.id.radioButtonNumber:
                changeInputModeView(ConvertInputMode.NUMBER);
                break;

            case R.id.radioButtonText:
                changeInputModeView(ConvertInputMode.TEXT);
                break;

            case R.id.radioButtonSound:
                changeInputModeView(ConvertInputMode.SOUND);
                break;
        }
    }

    public void changeInputModeView(ConvertInputMode convertInputModeClicked) {

        // Reselecting the current mode is ignored, so its input and result stay as they are.
        if (convertInputMode != convertInputModeClicked) {

            convertInputMode = convertInputModeClicked;
            // Every switch discards all typed or spoken input and any pending sound error.
            textViewInputNumber.setText("");
            textViewInputText.setText("");
            textViewInputSound.setText("");

            showInputSoundError = false;

            hideConversionResult();
            hideConversionError();

            // The random draw is evaluated first, and isLoaded() is checked only when the draw is
            // at most 0.2. For example, a draw of 0.15 with a loaded ad shows the ad and defers
            // the redraw to onAdClosed, while a draw of 0.5 redraws at once.
            if (RandomUtils.nextDouble(0, 1) <= INTERSTITIAL_PROBABILITY && interstitialAdvertisement.isLoaded()) {
                interstitialAdvertisement.show();
            } else {
                drawContentViewMain();
            }
        }
    }

    public void speechButtonClicked() {

        // Asks for free-form recognition in the language held by localeCode, which is still null
        // if none is known.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeCode);
        // Up to 20 hypotheses come back, and convertSpeechInput tries them in order.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);

        try {
            // If no activity handles the intent, the exception is swallowed and nothing changes on
            // screen.
            startActivityForResult(intent, REQ_CODE_SPEECH_2_TEXT_INPUT);
        } catch (ActivityNotFoundException a) {
        }
    }

    private void convertNumberInput() {

        // Empty input hides both the result and the error rather than showing an error.
        if (textViewInputNumber != null && !textViewInputNumber.getText().toString().equals("")) {

            try {

                // Any failure shows the error, for example digits beyond Long.MAX_VALUE in
                // parseLong or a number that numberToText rejects. For "12", the text from
                // numberToText(12) is stored with 12 and displayed.
                long conversionNumberLong = Long.parseLong(textViewInputNumber.getText().toString());
                String conversionNumberText = numbersLogic.numberToText(conversionNumberLong);

                // The pair is kept so getConversionResultRoman can read its text value.
                conversionResultNumber = new NumberElement(conversionNumberLong, conversionNumberText);

                textViewResult.setText(getConversionResultRoman());

                hideConversionError();
                showConversionResult();
            } catch (Exception e) {
                // hideConversionResult also clears conversionResultNumber, so no stale value
                // survives.
                hideConversionResult();
                showConversionError();
            }

        } else {
            // Empty input clears both the result and the error, so nothing stays on screen.
            hideConversionResult();
            hideConversionError();
        }
    }

    private void convertTextInput() {

        // Mirrors convertNumberInput in the other direction: text goes in and a grouped number
        // comes out.
        if (textViewInputText != null && !textViewInputText.getText().toString().equals("")) {

            try {

                String conversionNumberText = textViewInputText.getText().toString();
                // Any exception from textToNumber becomes the text-mode error message.
                long conversionNumberLong = numbersLogic.textToNumber(conversionNumberText);

                conversionResultNumber = new NumberElement(conversionNumberLong, conversionNumberText);

                // The number is shown through decimalFormat, so 1500 appears as "1 500".
                textViewResult.setText(getConversionResultArabic());

                hideConversionError();
                showConversionResult();
            } catch (Exception e) {

                hideConversionResult();
                showConversionError();
            }

        } else {
            hideConversionResult();
            hideConversionError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the speech request code is handled; other codes just reach the superclass.
        switch (requestCode) {

            case REQ_CODE_SPEECH_2_TEXT_INPUT:

                // A cancelled recognition or missing data leaves the previous input and result
                // untouched.
                if (resultCode == RESULT_OK && data != null) {

                    ArrayList<String> soundInputResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    convertSpeechInput(soundInputResults);
                    // Saved at once because onActivityResult runs before onResume, whose
                    // loadAppState would otherwise restore the input saved when the recognizer
                    // opened, replacing this new result.
                    saveAppState();
                }
                break;
        }
    }

    private void convertSpeechInput(ArrayList<String> speechResults) {

        String firstSoundResult = null;
        // Hypotheses are tried in the recognizer's order.
        for(String soundResult : speechResults) {

            if (firstSoundResult == null) {
                firstSoundResult = soundResult;
            }

            // The first hypothesis that converts wins, and convertSoundInput has already updated
            // the views. For example, with the list ["abc", "42"], the first fails and the second
            // shows 42 and its text.
            if (convertSoundInput(soundResult) != InputSoundType.FAIL) {
                // Stop when recognized
                return;
            }
        }

        // Nothing recognized
        showInputSoundError = true;
        // Failure blanks the input, so displaySoundInputViews relies on the flag rather than on
        // re-parsing.
        textViewInputSound.setText("");
        hideConversionResult();
        showConversionError();
    }

    private InputSoundType convertSoundInput(String soundResult) {

        // Null or empty input fails at once, without touching any view.
        if (soundResult != null && !soundResult.equals("")) {

            try {

                // Commas and spaces are removed first, so "1,234" and "12 34" both parse as 1234.
                String soundResultRemovedSeparators =
                        soundResult.
                                replace(",", "").
                                replace(" ", "").
                                trim();
                // The digit path is tried first. If the string is not a long, or numberToText
                // throws, control falls to the text path.
                long retrievedNumberLong = Long.parseLong(soundResultRemovedSeparators);
                String retrievedNumberText = numbersLogic.numberToText(retrievedNumberLong);
                conversionResultNumber = new NumberElement(retrievedNumberLong, retrievedNumberText);
                // The input view shows the normalized digits, not the raw spoken string.
                textViewInputSound.setText(Long.toString(retrievedNumberLong));
                textViewResult.setText(getConversionResultRoman());
                showInputSoundError = false;
                hideConversionError();
                showConversionResult();
                return InputSoundType.ARABIC;
            } catch (Exception e1) {

                try {

                    // The text path: the hypothesis is read with textToNumber, then turned back
                    // into text.
                    long retrievedNumberLong = numbersLogic.textToNumber(soundResult);
                    String retrievedNumberText = numbersLogic.numberToText(retrievedNumberLong);
                    conversionResultNumber = new NumberElement(retrievedNumberLong, retrievedNumberText);
                    // Shows the regenerated text, so a later re-parse in displaySoundInputViews
                    // takes this same path again.
                    textViewInputSound.setText(retrievedNumberText);
                    // In this path the result view shows the grouped number. The digit path shows
                    // the text form.
                    textViewResult.setText(getConversionResultArabic());
                    showInputSoundError = false;
                    hideConversionError();
                    showConversionResult();
                    return InputSoundType.ROMAN;
                } catch (Exception e2) {
                    return InputSoundType.FAIL;
                }
            }
        } else {
            return InputSoundType.FAIL;
        }
    }

    private void showConversionError() {

        // Only TEXT mode uses the text-to-number message. NUMBER and SOUND both use the
        // number-to-text message, even when a spoken hypothesis failed as text.
        textViewError.setText(convertInputMode == ConvertInputMode.TEXT ?
                numbersLogic.getErrorMsgTextToNumber() : numbersLogic.getErrorMsgNumberToText());
        textViewError.setVisibility(View.VISIBLE);
    }

    private void hideConversionError() {

        textViewError.setVisibility(View.GONE);
    }

    private void showConversionResult() {

        textViewResult.setVisibility(View.VISIBLE);
    }

    private void hideConversionResult() {

        // Clearing the stored element keeps it in step with the hidden view.
        conversionResultNumber = null;
        textViewResult.setText("");
        textViewResult.setVisibility(View.GONE);
    }

    private void resetTextViews() {

        // Only the text is blanked. Visibility and conversionResultNumber are left alone.
        textViewInputNumber.setText("");
        textViewInputText.setText("");
        textViewInputSound.setText("");
        textViewResult.setText("");
    }

    private void hideAllInputViews() {

        // Does not touch the custom keyboards, so callers pair it with hideCustomKeyboards.
        textViewInputNumber.setVisibility(View.GONE);
        textViewInputText.setVisibility(View.GONE);
        textViewInputSound.setVisibility(View.GONE);
        textViewResult.setVisibility(View.GONE);
        layoutSoundSpinner.setVisibility(View.GONE);
        layoutSoundProgress.setVisibility(View.GONE);
        dummyBottomView.setVisibility(View.GONE);
        textViewError.setVisibility(View.GONE);
        textViewSoundNotAvailable.setVisibility(View.GONE);
    }

    private void displayNumberInputViews() {

        // The keypad is attached on first display and reused after that.
        textViewInputNumber.setVisibility(View.VISIBLE);
        setUpNumberKeyboard();

        // Re-running the conversion rebuilds the result from the restored input after a resume or
        // a mode switch.
        convertNumberInput();
    }

    private void displayTextInputViews() {

        textViewInputText.setVisibility(View.VISIBLE);
        setUpTextKeyboard();

        convertTextInput();
    }

    private void displaySoundInputViews() {

        // Without a recognizer, only the notice is shown, with no keypad or spinner.
        if (!isSpeechToTextAvailable) {
            hideAllInputViews();
            hideCustomKeyboards();
            textViewSoundNotAvailable.setVisibility(View.VISIBLE);
        } else {

            textViewSoundNotAvailable.setVisibility(View.GONE);
            dummyBottomView.setVisibility(View.VISIBLE);

            // The spinner is not ready yet, so the progress layout shows. populateLocaleSpinner
            // calls this method again once the broadcast reply arrives.
            if (!isLocaleSpinnerCreated) {
                hideAllInputViews();
                hideCustomKeyboards();
                layoutSoundSpinner.setVisibility(View.GONE);
                layoutSoundProgress.setVisibility(View.VISIBLE);
            } else {

                // The keypad and spinner appear only after the locales are loaded, so the speech
                // key is never usable before a language list exists.
                setUpSoundKeyboard();
                layoutSoundProgress.setVisibility(View.GONE);
                layoutSoundSpinner.setVisibility(View.VISIBLE);

                // Shows the error when the flag is set or when non-empty stored input no longer
                // converts. A successful convertSoundInput here also refills the result view as a
                // side effect.
                if (showInputSoundError ||
                        (!textViewInputSound.getText().toString().equals("") &&
                                convertSoundInput(textViewInputSound.getText().toString()) == InputSoundType.FAIL)) {
                    textViewInputSound.setVisibility(View.GONE);
                    hideConversionResult();
                    showConversionError();
                } else {
                    // Empty input with no error leaves the input view visible but blank, and the
                    // result stays hidden.
                    textViewInputSound.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private String getConversionResultRoman() {

        // Returns the stored text form, or an empty string when nothing has been converted.
        return this.conversionResultNumber != null ? this.conversionResultNumber.getTextValue() : "";
    }

    private String getConversionResultArabic() {

        // Returns the stored number with space grouping, or an empty string when nothing has been
        // converted.
        return this.conversionResultNumber != null ? decimalFormat.format(this.conversionResultNumber.getLongValue()) : "";
    }

//---------- Speech to text -----------------------------------------------------------------------------------

    private void initSpeechToText() {

        if (isSpeechToTextAvailable()) {

            // The spinner counts as missing until the broadcast reply arrives.
            isSpeechToTextAvailable = true;
            isLocaleSpinnerCreated = false;

            // The receiver is the result receiver of the ordered broadcast. Because no handler is
            // given, it runs on the main thread and may touch views directly.
            languageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // getResultExtras(true) supplies an empty bundle if the recognizer added none,
                    // so the containsKey checks cannot meet null.
                    Bundle extra = getResultExtras(true);

                    if (extra.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {

                        preferenceLocaleSpeechToText = extra.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                    }
                    if (extra.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {

                        supportedLocalesCodesUnsorted = extra.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                    }

                    // The recognizer preference fills in only when no saved or chosen code exists.
                    // It never overrides the user's pick.
                    if (localeCode == null && preferenceLocaleSpeechToText != null) {
                        localeCode = preferenceLocaleSpeechToText;
                    }

                    // Without a language list, the spinner is never filled and sound mode keeps
                    // showing progress.
                    if (supportedLocalesCodesUnsorted != null) {

                        int nLocales = supportedLocalesCodesUnsorted.size();
                        supportedLocaleNamesSorted = new String[nLocales];
                        int i = 0;
                        for(String thisLocaleCode : supportedLocalesCodesUnsorted) {

                            supportedLocaleNamesSorted[i] = getLocaleStringForSpinner(thisLocaleCode);
                            i++;
                        }
                        // Sorting goes by display name, which is in the device language, so the
                        // list order follows that language and not the codes.
                        Arrays.sort(supportedLocaleNamesSorted);

                        // Also marks the spinner as created and redraws if sound mode is active.
                        populateLocaleSpinner();
                    }
                }
            };
            // Sends the request; the reply arrives asynchronously in languageReceiver.
            getLanguagesForSpeechToText();
        } else {
            isSpeechToTextAvailable = false;
        }
    }

    public  boolean isSpeechToTextAvailable() {

        PackageManager packageManager = getPackageManager();
        // Counts activities that accept the recognize-speech intent. Any match at all enables
        // sound mode.
        List<ResolveInfo> listOfActivities =
                packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        return listOfActivities.size() > 0;
    }

    private void getLanguagesForSpeechToText() {

        Intent languageDetailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        sendOrderedBroadcast(languageDetailsIntent, null, languageReceiver, null, Activity.RESULT_OK, null, null);
    }

    private void populateLocaleSpinner() {

        // Both the closed view and the dropdown rows get the app font and the smaller text size
        // for the screen class.
        ArrayAdapter<String> localeSpinnerAdapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item, supportedLocaleNamesSorted) {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                        // The row is taken from super, then styled in place.
                        View v = super.getView(position, convertView, parent);
                        ((TextView) v).setTypeface(typeFace);

                        if (isLargeScreen()) {
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
                        } else {
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
                        }

                        return v;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View v = super.getDropDownView(position, convertView, parent);
                        ((TextView) v).setTypeface(typeFace);

                        if (isLargeScreen()) {
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_LARGE_SCREEN_MIN);
                        } else {
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_SMALL_SCREEN_MIN);
                        }

                        return v;
                    }
                };

        // Selecting a row recomputes the display string of every code until one matches, then
        // stores that code.
        localeSpinner.setAdapter(localeSpinnerAdapter);
        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the sorted names array, not the unsorted code list.
                String selectedLocaleString = supportedLocaleNamesSorted[position];
                for(String thisLocaleCode : supportedLocalesCodesUnsorted) {

                    String thisLocaleString = getLocaleStringForSpinner(thisLocaleCode);
                    if (selectedLocaleString.equals(thisLocaleString)) {
                        localeCode = thisLocaleCode;
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The initial entry is the saved or chosen code, then the recognizer preference, then
        // en_US.
        String selectedLocaleText = "";
        if (localeCode != null) {
            selectedLocaleText = getLocaleStringForSpinner(localeCode);
        } else if (preferenceLocaleSpeechToText != null) {
            selectedLocaleText = getLocaleStringForSpinner(preferenceLocaleSpeechToText);
        } else {
            selectedLocaleText = getLocaleStringForSpinner(DEFAULT_LOCALE_CODE);
        }
        // A linear scan finds the entry: if it sits at index 2, setSelection(2) runs. When no
        // entry matches, setSelection is not called.
        int position = 0;
        for (String localeSpinnerItem : supportedLocaleNamesSorted) {
            if (localeSpinnerItem.equals(selectedLocaleText)) {
                // setSelection reports the choice to the listener above, which writes the matching
                // code back into localeCode.
                localeSpinner.setSelection(position);
                break;
            }
            position++;
        }

        // The flag must be set before the redraw, or displaySoundInputViews would show progress
        // again.
        isLocaleSpinnerCreated = true;
        if (convertInputMode == ConvertInputMode.SOUND) {
            displaySoundInputViews();
        }
    }

    /**
     * Builds the string shown in the spinner and matched by its listener. A code gives the same
     * string on every call, which the two-way mapping needs. The display name comes from the
     * device's default locale.
     */
    private String getLocaleStringForSpinner(String localeCode) {

        // Recognizers report language tags such as "en-US"; "en_US" is read the same way.
        Locale locale = Locale.forLanguageTag(localeCode.replace('_', '-'));
        // The code is appended in parentheses, so "en-US" ends in " (en-US)". This keeps entries
        // for different codes apart for the listener's string match.
        return locale.getDisplayName() +
                " (" + localeCode + ")";
    }

//---------- Custom keyboards ---------------------------------------------------------------------------------

    private void setUpNumberKeyboard() {

        // First use inflates the keyboard XML, finds its view and attaches the listener once.
        // Later calls only show and enable it.
        if (numberKeyboard == null || numberKeyboardView == null) {

            numberKeyboard = new Keyboard(this, R.xml.keyboard_layout_numbers);
            numberKeyboardView = findViewById(R.id.keyboardViewNumbers);
            numberKeyboardView.setKeyboard(numberKeyboard);
            numberKeyboardView.setPreviewEnabled(false);
            numberKeyboardView.setOnKeyboardActionListener(numberKeyboardListener);
        }
        // Undone by hideCustomKeyboards on every redraw.
        numberKeyboardView.setVisibility(View.VISIBLE);
        numberKeyboardView.setEnabled(true);
    }

    private void setUpTextKeyboard() {

        if (textKeyboard == null || textKeyboardView == null) {

            textKeyboard = new Keyboard(this, R.xml.keyboard_layout_text);
            textKeyboardView = findViewById(R.id.keyboardViewText);
            textKeyboardView.setKeyboard(textKeyboard);
            textKeyboardView.setPreviewEnabled(false);
            textKeyboardView.setOnKeyboardActionListener(textKeyboardListener);
        }
        textKeyboardView.setVisibility(View.VISIBLE);
        textKeyboardView.setEnabled(true);
    }

    private void setUpSoundKeyboard() {

        if (soundKeyboard == null || soundKeyboardView == null) {

            soundKeyboard = new Keyboard(this, R.xml.keyboard_layout_sound);
            soundKeyboardView = findViewById(R.id.keyboardViewSound);
            soundKeyboardView.setKeyboard(soundKeyboard);
            soundKeyboardView.setPreviewEnabled(false);
            soundKeyboardView.setOnKeyboardActionListener(soundKeyboardListener);
        }
        soundKeyboardView.setVisibility(View.VISIBLE);
        soundKeyboardView.setEnabled(true);
    }

    private void hideCustomKeyboards() {

        // Each view may be null because it is created only when its mode is first displayed.
        if (numberKeyboardView != null) {
            numberKeyboardView.setVisibility(View.GONE);
            numberKeyboardView.setEnabled(false);
        }
        if (textKeyboardView != null) {
            textKeyboardView.setVisibility(View.GONE);
            textKeyboardView.setEnabled(false);
        }
        if (soundKeyboardView != null) {
            soundKeyboardView.setVisibility(View.GONE);
            soundKeyboardView.setEnabled(false);
        }
    }

    /**
     * The listener is created at construction time. Its onKey runs only after the views exist, and
     * its null checks still guard them.
     */
    private KeyboardView.OnKeyboardActionListener numberKeyboardListener =
            new KeyboardView.OnKeyboardActionListener() {

                @Override
                public void onKey(int primaryCode, int[] keyCodes) {

                    vibrate();

                    if (textViewInputNumber != null && textViewResult != null) {

                        // The edit works on a copy of the current text, which is then written back
                        // whole.
                        StringBuilder text = new StringBuilder(textViewInputNumber.getText().toString());

                        switch (primaryCode) {

                            // Negative codes are control keys. Any other code is taken as a
                            // character code, so a key with code 55 appends '7'.
                            case -2: // CLEAR
                                if (text.length() > 0) {
                                    text.setLength(0);
                                }
                                break;
                            case -1: // BACKSPACE
                                if (text.length() > 0) {
                                    text.deleteCharAt(text.length() - 1);
                                }
                                break;
                            default:
                                // Parsing happens in convertNumberInput, so a non-digit character
                                // simply produces the error message.
                                text.append(Character.toString((char) primaryCode));
                        }

                        // Every key press updates the input and converts at once, so the result
                        // tracks each key.
                        textViewInputNumber.setText(text);
                        convertNumberInput();
                    }
                }

                @Override
                public void onPress(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onRelease(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onText(CharSequence text) {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeDown() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeLeft() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeRight() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeUp() {

                    // Just implement, no need for implementation
                }
            };

    /**
     * Same editing rules as the number keypad, but each change goes to convertTextInput.
     */
    private KeyboardView.OnKeyboardActionListener textKeyboardListener =
            new KeyboardView.OnKeyboardActionListener() {

                @Override
                public void onKey(int primaryCode, int[] keyCodes) {

                    vibrate();

                    if (textViewInputText != null && textViewResult != null) {

                        StringBuilder text = new StringBuilder(textViewInputText.getText().toString());

                        switch (primaryCode) {

                            case -2: // CLEAR
                                if (text.length() > 0) {
                                    text.setLength(0);
                                }
                                break;
                            case -1: // BACKSPACE
                                if (text.length() > 0) {
                                    text.deleteCharAt(text.length() - 1);
                                }
                                break;
                            default:
                                text.append(Character.toString((char) primaryCode));
                        }

                        textViewInputText.setText(text);
                        convertTextInput();
                    }
                }

                @Override
                public void onPress(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onRelease(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onText(CharSequence text) {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeDown() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeLeft() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeRight() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeUp() {

                    // Just implement, no need for implementation
                }
            };

    private KeyboardView.OnKeyboardActionListener soundKeyboardListener =
            new KeyboardView.OnKeyboardActionListener() {

                @Override
                public void onKey(int primaryCode, int[] keyCodes) {

                    vibrate();

                    if (textViewInputSound != null && textViewResult != null) {

                        // The sound keypad has only two actions. Any other key code just vibrates.
                        switch (primaryCode) {

                            // Launches the recognizer, whose reply is handled in onActivityResult.
                            case -3: // Start speech recognition
                                speechButtonClicked();
                                break;
                            // Clearing resets the error flag and result and blanks the input, so
                            // the redraw sees empty, error-free input.
                            case -2: // CLEAR
                                showInputSoundError = false;
                                hideConversionResult();
                                hideConversionError();
                                textViewInputSound.setText("");
                                // The redraw brings back the input view, which may be hidden after
                                // an error.
                                displaySoundInputViews();
                                break;
                        }
                    }
                }

                @Override
                public void onPress(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onRelease(int primaryCode) {

                    // Just implement, no need for implementation
                }

                @Override
                public void onText(CharSequence text) {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeDown() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeLeft() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeRight() {

                    // Just implement, no need for implementation
                }

                @Override
                public void swipeUp() {

                    // Just implement, no need for implementation
                }
            };

//---------- Hide soft keyboard -------------------------------------------------------------------------------

    private void hideSoftKeyboard() {

        // Keeps the system input method down, because all typing goes through the custom
        // keyboards.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

//---------- Vibration -----------------------------------------------------------------------------------------

    private void vibrate() {

        // Does nothing when the system service is missing.
        if (isVibratorAvailable) {

            // Alternating off/on durations in milliseconds: wait 10, vibrate 0, wait 0, vibrate 10
            long[] pattern = {10, 0, 0, 10};

            // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
            vibrator.vibrate(pattern, -1);
        }
    }
}
