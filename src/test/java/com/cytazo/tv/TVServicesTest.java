/*
 * Tests TVServices and Sentence directly: the EPG cache, kept while its saved hash equals the
 * server's, the voice command words, and the all-words search.
 */
package com.cytazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class TVServicesTest extends BackEndTest {

    /**
     * The second programme of channel 101, the one whose saved name the EPG test changes.
     */
    static String secondProgramme(TVServices tv) throws Exception {
        return tv.GetChannel(101).epgArray.getJSONObject(1).getString("name");
    }

    @Test
    public void epgComesFromTheSavedAnswerWhileTheServerHashIsUnchanged() throws Exception {
        home();
        TVServices tv = MainActivity.GetTvServices();
        // Only the name is edited, so the saved hash still equals the server's and an unforced
        // update keeps the saved copy.
        String saved = tv.saver.GetEPG(1).replace("\"Weather\"", "\"Saved Weather\"");
        tv.saver.SaveEPG(1, saved);
        tv.UpdateEPG(false);
        assertEquals("Saved Weather", secondProgramme(tv));

        // A forced update loads the EPG again whatever the hash.
        tv.UpdateEPG(true);
        assertEquals("Weather", secondProgramme(tv));

        String hash = new JSONObject(saved).getString("hash");
        // With the saved hash set to 0 it no longer matches, so even an unforced update reloads
        // and the real name returns.
        tv.saver.SaveEPG(1, saved.replace(hash, "0"));
        tv.UpdateEPG(false);
        assertEquals("Weather", secondProgramme(tv));
    }

    @Test
    public void voiceWordsGiveTheirCommandsIgnoringCase() {
        TVServices tv = new TVServices(context);
        String[][] words = {{"LIVE", "channels"}, {"Demand", "ondemand"}, {"pvr", "Recordings"}, {"favourites", "Favorites"}};
        // Both words of each pair give the same negative command, in any case; a word such as open
        // gives a value of 0 or more.
        int[] commands = {-3, -2, -4, -5};
        for (int i = 0; i < commands.length; i++)
            for (String word : words[i])
                assertEquals(word, commands[i], tv.FindMatchingCommand(word));
        assertTrue(tv.FindMatchingCommand("open") >= 0);
    }

    @Test
    public void searchNeedsEveryWordIgnoringCaseUntilCleared() {
        Sentence sentence = new Sentence();
        assertFalse(sentence.searchIsOn());
        sentence.Init(new String[] {"world", "NEWS"});
        assertTrue(sentence.searchIsOn());
        // Every word must appear, in any case, so World Cup fails for lacking news.
        assertTrue(sentence.Search("World News at six"));
        assertFalse(sentence.Search("World Cup"));
        sentence.Clear();
        assertFalse(sentence.searchIsOn());
    }
}
