/*
 * Pins the rules of PhoneUtils, NumberParser, TextUtil and RecognitionResult with fixed inputs and
 * expected outputs, and checks that an error event ends RecognitionManager's recognition. The
 * helpers are static and hold no state between calls; only the RecognitionManager singleton is
 * shared across tests in the same JVM.
 */
package com.pelledor.baiyimei.audio;

import com.pelledor.baiyimei.speech.RecognitionManager;
import com.pelledor.baiyimei.speech.RecognitionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /** Feedback phone field, activation code (typed or scanned), number choice when calling. */
    @Test
    public void phoneCodeAndEmptyRules() {
        // Eleven digits starting with 13 pass; a second digit of 2, ten digits or null fail.
        assertTrue(PhoneUtils.isValidPhone("13812345678"));
        assertFalse(PhoneUtils.isValidPhone("12812345678"));
        assertFalse(PhoneUtils.isValidPhone("1381234567"));
        assertFalse(PhoneUtils.isValidPhone(null));
        // A 16-character code of letters and digits in either case passes; 15 characters or an
        // inner space fail.
        assertTrue(PhoneUtils.isValidActivationCode("AB12cd34EF56gh78"));
        assertFalse(PhoneUtils.isValidActivationCode("AB12cd34EF56gh7"));
        assertFalse(PhoneUtils.isValidActivationCode("AB12cd34 F56gh78"));
        // Mobile numbers with +86 or 0086 prefixes and separators are kept; the dashed number
        // starting 010 and the literal text "null" are skipped.
        assertFalse(PhoneUtils.shouldSkipNumber("+86 138-1234-5678"));
        assertFalse(PhoneUtils.shouldSkipNumber("008613812345678"));
        assertTrue(PhoneUtils.shouldSkipNumber("010-62345678"));
        assertTrue(PhoneUtils.shouldSkipNumber("null"));
        // isEmpty treats blank text and the literal text "null" as empty.
        assertTrue(PhoneUtils.isEmpty(" "));
        assertTrue(PhoneUtils.isEmpty("null"));
        assertFalse(PhoneUtils.isEmpty("张三"));
    }

    /** Alarm repeat day ("every monday"), music bar times, weather text read aloud. */
    @Test
    public void dayTimeAndWeatherText() {
        // Day names match in any case and in three-letter form; an unknown word gives 0, which is
        // no Calendar day constant.
        assertEquals(Calendar.MONDAY, NumberParser.parseDay("monday"));
        assertEquals(Calendar.SUNDAY, NumberParser.parseDay("Sun"));
        assertEquals(0, NumberParser.parseDay("someday"));
        // 65000 ms is 65 s, shown as 01:05; with true, 3723000 ms is 1 h 2 min 3 s and shows as
        // 1:02:03.
        assertEquals("01:05", NumberParser.formatTime(65000, false));
        assertEquals("1:02:03", NumberParser.formatTime(3723000, true));
        // A minus sign becomes 零下, ℃ is dropped, and both the "~" and "-" ranges become 到.
        assertEquals("多云，零下3度到5度，北风3到4级",
                PhoneUtils.formatWeatherText("多云，-3℃~5℃，北风3-4级"));
    }

    /** Recognizer output: iFlytek words joined; Baidu partial vs final; a finish or an error ends recognition. */
    @Test
    public void recognizerResults() {
        // Only the first candidate of each ws entry is kept and the pieces are joined; input that
        // is not JSON gives an empty string.
        assertEquals("打电话给张三", TextUtil.cleanText(
                "{\"ws\":[{\"cw\":[{\"w\":\"打电话\"},{\"w\":\"达电话\"}]},{\"cw\":[{\"w\":\"给张三\"}]}]}"));
        assertEquals("", TextUtil.cleanText("not json"));

        RecognitionResult partial = RecognitionResult.parse(
                "{\"results_recognition\":[\"打电\"],\"result_type\":\"partial_result\"}");
        // partial_result is not a success; final_result is, keeping all candidate strings in
        // order.
        assertFalse(partial.isSuccess());
        RecognitionResult last = RecognitionResult.parse(
                "{\"results_recognition\":[\"打电话\",\"大电话\"],\"result_type\":\"final_result\"}");
        assertTrue(last.isSuccess());
        assertArrayEquals(new String[]{"打电话", "大电话"}, last.getResults());
        // An object with an error field is valid whether the code is 0 or not; text that is not
        // JSON is not valid.
        assertTrue(RecognitionResult.parse("{\"error\":0,\"desc\":\"Speech Recognize success.\"}").isValid());
        assertTrue(RecognitionResult.parse("{\"error\":7,\"sub_error\":7001}").isValid());
        assertFalse(RecognitionResult.parse("oops").isValid());
        // The shared singleton is started and then sent an asr.error event, which alone must clear
        // isRecognizing.
        RecognitionManager asr = RecognitionManager.getInstance();
        asr.startRecognition();
        asr.onEvent("asr.error", "{\"error\":2,\"desc\":\"网络问题\"}", null, 0, 0);
        assertFalse(asr.isRecognizing());
    }
}
