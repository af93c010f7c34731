package com.cysavik.ui.view.chat.attachments.stickersearch;

import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.choosePack;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.idle;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.layout;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.messagesSeenByOther;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.openPanel;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.panel;
import static com.cysavik.ui.view.chat.attachments.stickers.StickerPanelScreen.signInWithChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.stickercategory.StickerCategoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Sticker search in the chat's sticker panel: the server's categories for an empty
 * query, its tags for a typed one.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSearchListFragmentTest {

    private static long hello;

    /** Opens the panel of a new chat on its search entry; the server knows tags "hello" and "sad". */
    private static ChatActivity openSearch(String phone) throws Exception {
        StubServer server = TestServer.get();
        long pack = server.addStickerPack("Searchable", "sticker_hello", "sticker_sad");
        hello = server.stickerIdsOf(pack).get(0);
        long tag = server.addStickerTag("hello", hello);
        server.addStickerTag("sad", server.stickerIdsOf(pack).get(1));
        server.addStickerCategory("Greetings", tag);
        ChatActivity activity = openPanel(signInWithChat(phone, pack));
        choosePack(activity, -1L);
        return activity;
    }

    private static StickerSearchListFragment search(ChatActivity activity) {
        return (StickerSearchListFragment) panel(activity).getPagerFragment();
    }

    private static StickerCategoryAdapter results(ChatActivity activity) {
        RecyclerView list = search(activity).getView().findViewById(R.id.search_list);
        return (StickerCategoryAdapter) list.getAdapter();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** This test's "hello" sticker among the results, when they are all stickers. */
    private static Sticker found(ChatActivity activity) {
        for (Object item : results(activity).items) {
            if (!(item instanceof Sticker)) return null;
            if (Long.valueOf(hello).equals(((Sticker) item).getServer_id())) return (Sticker) item;
        }
        return null;
    }

    private static void type(ChatActivity activity, String text) {
        activity.getChatFragment().stickerSearchView.searchEditText.setText(text);
        idle();
    }

    @Test
    public void categoriesShowFirstAndATypedTagFindsItsStickerWhichIsSent() throws Exception {
        ChatActivity activity = openSearch("+15550002501");
        assertEquals(View.VISIBLE, activity.getChatFragment().stickerSearchView.getVisibility());
        waitFor(() -> results(activity).getItemCount() > 0 && results(activity).items.get(0) instanceof StickerCategory);
        assertEquals("Greetings", ((StickerCategory) results(activity).items.get(0)).getName());

        type(activity, "hel");
        // the other test's "hello" tag may be on the device too: look for this test's sticker
        waitFor(() -> found(activity) != null);
        Sticker found = found(activity);

        results(activity).listener.onStickerClick(found);
        assertTrue(messagesSeenByOther("sticker_hello").contains("\"sticker_hello\""));
    }

    @Test
    public void theSameResultsAgainReportNoChangedRowPastTheList() throws Exception {
        ChatActivity activity = openSearch("+15550002521");
        waitFor(() -> results(activity).getItemCount() > 0);
        type(activity, "hel");
        waitFor(() -> found(activity) != null);
        int[] changedEnd = {-1};
        results(activity).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changedEnd[0] = start + count;
            }
        });
        type(activity, "hell"); // finds the same stickers
        waitFor(() -> changedEnd[0] >= 0);
        assertTrue(changedEnd[0] <= results(activity).getItemCount());
    }

    @Test
    public void resultsFoundAfterNoneAreReportedInserted() throws Exception {
        ChatActivity activity = openSearch("+15550002531");
        waitFor(() -> results(activity).getItemCount() > 0);
        type(activity, "zebra");
        waitFor(() -> results(activity).getItemCount() == 0);
        int[] rows = {0};
        results(activity).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }
        });
        type(activity, "hel");
        waitFor(() -> found(activity) != null);
        assertEquals(results(activity).getItemCount(), rows[0]);
    }

    @Test
    public void aTagNobodyHasShowsNotFoundAndIsReportedAndOneLetterSearchesNothing() throws Exception {
        ChatActivity activity = openSearch("+15550002511");
        waitFor(() -> results(activity).getItemCount() > 0);
        type(activity, "h");
        Thread.sleep(700); // longer than the search's 500 ms debounce
        idle();
        assertTrue(results(activity).items.get(0) instanceof StickerCategory);

        type(activity, "zebra");
        View notFound = search(activity).getView().findViewById(R.id.not_found);
        waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals(0, results(activity).getItemCount());
        // none found reaches the presenter as an error, which tells the server nothing; an empty
        // result list tells it the text (ApiService.postTagSearch)
        long me = com.cysavik.model.chat.CurrentUser.getCurrentUserId();
        assertTrue(TestServer.get().stickerSearchesBy(me).isEmpty());
        new TagSearchObserver(search(activity).presenter).onNext(new java.util.ArrayList<>());
        waitFor(() -> TestServer.get().stickerSearchesBy(me).contains("tag:zebra"));
    }
}
