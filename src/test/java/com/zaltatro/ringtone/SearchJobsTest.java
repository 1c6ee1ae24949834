/*
 * Drives the search screen that the home title's search button starts: it types into the field,
 * presses the search button or Enter, then polls the result list and its footer text. screen is
 * set by openSearch, so every helper needs openSearch to be called first in the test. Paging,
 * carrier-first results and failures are checked by varying the server's request count, its
 * availability and the SIM's IMSI.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.fragment.KGSearchFragment;
import com.zaltatro.ringtone.widget.XXListView;

import org.junit.Test;

/** Search from the home title: keyword, carrier results first, paging, no hit and no network. */
public class SearchJobsTest extends RingtoneTestBase {

    private Activity screen;

    private Activity openSearch() {
        launchHome().findViewById(R.id.common_title_search).performClick();
        // openStartedFragment takes the intent that the title button started and builds its host
        // activity.
        screen = openStartedFragment(KGSearchFragment.class).getActivity();
        return screen;
    }

    private EditText field() {
        return screen.findViewById(R.id.ringtone_classify_search_edtxt);
    }

    private void search(String keyword) {
        field().setText(keyword);
        screen.findViewById(R.id.ringtone_classify_search_button).performClick();
    }

    private String footer() {
        // The list's status text, which tests compare with the no-hit and no-network messages.
        return ((TextView) screen.findViewById(R.id.progress_info)).getText().toString();
    }

    private Ringtone resultAt(int position) {
        ListView list = screen.findViewById(R.id.mListView);
        return (Ringtone) list.getAdapter().getItem(position);
    }

    @Test
    public void typingShowsTheClearButtonAndClearEmptiesTheField() {
        openSearch();
        assertFalse(shown(screen.findViewById(R.id.ringtone_classify_search_close)));
        field().setText("海");
        assertTrue(shown(screen.findViewById(R.id.ringtone_classify_search_close)));
        screen.findViewById(R.id.ringtone_classify_search_close).performClick();
        // Clearing leaves empty text rather than null, so toString is safe to compare.
        assertEquals("", field().getText().toString());
        assertFalse(shown(screen.findViewById(R.id.ringtone_classify_search_close)));
    }

    @Test
    public void aKeywordListsItsRingtonesAndTheNextPageFollowsTheServersLink() {
        openSearch();
        // Counted before searching, so requests made while the screen opened are not counted;
        // exactly one new search request is expected.
        int searches = server.count("search");
        search("乐队");
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) == 20);
        assertEquals(20, listRows(screen, R.id.mListView));
        assertEquals(searches + 1, server.count("search"));

        // Scrolling to the end asks for the next page. 35 rows means the second page added 15 to
        // the first 20.
        HomeJobsTest.scrollToEnd((XXListView) screen.findViewById(R.id.mListView));
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) == 35);
        assertEquals(35, listRows(screen, R.id.mListView));
    }

    @Test
    public void aChinaMobileSimGetsItsRingBackTonesFirst() {
        // CarrierUtilTest maps this IMSI to cmm. It is set before openSearch so the screen sees it
        // from the start.
        setImsi("460001234567890");
        openSearch();
        field().setText("乐队");
        // The Enter key searches as the button does.
        field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // 23 rows, three more than the 20 of a plain search, and the first three have rbtType 1.
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) == 23);
        assertEquals(23, listRows(screen, R.id.mListView));
        for (int i = 0; i < 3; i++) {
            assertEquals(1, resultAt(i).getRbtType());
        }
    }

    @Test
    public void noHitSaysSoAndAnEmptyKeywordDoesNothing() {
        openSearch();
        search("   ");
        // A blank keyword leaves the list shown and loading_bar hidden, so no search started.
        assertTrue(shown(screen.findViewById(R.id.mListView)));
        assertFalse(shown(screen.findViewById(R.id.loading_bar)));

        search("找不到的歌");
        TestSupport.idleUntil(() -> footer().startsWith("没有找到"));
        assertEquals("没有找到相关铃声，换个关键词试试吧", footer());
        assertEquals(0, listRows(screen, R.id.mListView));
    }

    @Test
    public void withoutTheServerTheListSaysSoAndASecondSearchWorks() {
        openSearch();
        // Made unavailable after the screen opens, so only the search request fails.
        server.setAvailable(false);
        search("海");
        // An unreachable server gives the same text as the no-network toast in RowActionsTest.
        TestSupport.idleUntil(() -> footer().equals("未找到可用的网络连接"));
        assertEquals("未找到可用的网络连接", footer());

        server.setAvailable(true);
        // The same keyword again has to reach the server, rather than reuse the failed result.
        search("海");
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) > 0);
        assertTrue(TestSupport.texts(screen.findViewById(R.id.mListView)).contains("夏日海风"));
    }

    @Test
    public void aPlayingResultShowsPausedAfterTheScreenComesBack() {
        openSearch();
        search("海");
        TestSupport.idleUntil(() -> listRows(screen, R.id.mListView) > 0);
        RowActionsTest.row(screen.findViewById(R.id.mListView), 0).findViewById(R.id.line_first_ll).performClick();
        Ringtone playing = resultAt(0);
        TestSupport.idleUntil(() -> playing.getPlayState() == 1);

        // The state asserted after coming back, 6, is the one a second tap on a playing row gives
        // in RowActionsTest.
        leaveAndReturn(screen);
        assertEquals(6, playing.getPlayState());
    }
}
