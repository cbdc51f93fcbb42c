package com.pelledor.baiyimei.activity;

import com.pelledor.baiyimei.AppHarness;
import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.chat.ChatMessenger;

import com.baidu.tts.client.SpeechSynthesizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness(folder.newFile("replies.txt"));
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void typedRequestIsAnsweredAndSpoken() {
        app.launch();
        app.type("你好");
        assertEquals("你好", ChatMessenger.getMessages().get(ChatMessenger.getMessages().size() - 1).getText());
        assertTrue(SpeechSynthesizer.getSpokenTexts().contains("你好"));
    }

    @Test
    public void launchShowsChatScreen() {
        app.launch();
        assertTrue(app.activity.findViewById(R.id.hint_view).isShown());
        assertTrue(app.activity.findViewById(R.id.speech_button).isShown());
    }
}
