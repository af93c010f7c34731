/*
 * Manual test screen that starts and cancels downloads through the injected DownloadClient.
 * onCreate loads sticker packs, then the stickers of the pack at index 4 on an io thread, and
 * separately an animation group. Buttons btn1–btn4 and both cancel buttons get their click
 * listener only once the stickers arrive, and btn5 only once the animations arrive. Each start
 * button queues a new task with an observer that ignores every event, and onDestroy disposes both
 * subscriptions.
 */
package com.cysavik.service.download;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.Sticker;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.service.download.tasks.AnimationDownloadTask;
import com.cysavik.service.download.tasks.MessageDownloadTask;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.util.ProgressObserver;
import com.pribelio.data.AnimationGroupDataSource;
import com.pribelio.data.AnimationGroupRepository;
import com.pribelio.effects.AnimationGroupLoader;

import java.util.List;

import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {

    @Inject
    DownloadClient downloadClient;

    private List<StickerPack> stickerPacks;
    private List<Sticker> stickers;
    private Animation animation;
    /**
     * Kept so the cancel buttons can find the task ids of the last btn1 and btn2 downloads.
     */
    private StickerPackDownloadTask stickerTask, stickerPackTask;
    private Disposable stickersDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        StickerPackRepository repository = new StickerPackRepository();
        // The pack list must hold at least five entries, because index 4 is read here and index 3
        // on btn2.
        stickerPacks = StickerPackRepository.loadAllPacks();
        stickersDisposable = repository.loadStickers(stickerPacks.get(4))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showStickers, throwable -> { });

        AnimationGroupLoader loader = new AnimationGroupLoader(io.reactivex.schedulers.Schedulers.io(), io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), new AnimationGroupRepository(new AnimationGroupDataSource()));
        loader.subscribeNoParams(list -> showAnimation((List<Animation>) list));
        // The loader is kept only so onDestroy can dispose it.
        videoEditor = loader;
    }

    @Override
    protected void onDestroy() {
        if (stickersDisposable != null) {
            stickersDisposable.dispose();
        }
        if (videoEditor != null) {
            videoEditor.dispose();
        }
        super.onDestroy();
    }

    private void showStickers(List<Sticker> stickers) throws Exception {
        this.stickers = stickers;
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.btn3).setOnClickListener(this);
        findViewById(R.id.btn4).setOnClickListener(this);
        findViewById(R.id.btn_cancel1).setOnClickListener(this);
        findViewById(R.id.btn_cancel2).setOnClickListener(this);
    }

    private AnimationGroupLoader videoEditor;

    private void showAnimation(List<Animation> animations) throws Exception {
        // Needs at least six animations; the one at index 5 is what btn5 downloads.
        this.animation = animations.get(5);
        findViewById(R.id.btn5).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn1:
                // Each press builds a new task for the pack at index 4 and replaces the one kept
                // for btn_cancel1.
                stickerTask = new StickerPackDownloadTask(stickerPacks.get(4), createSubscriber());
                downloadClient.addTask(stickerTask);
                break;
            case R.id.btn2:
                stickerPackTask = new StickerPackDownloadTask(stickerPacks.get(3), createSubscriber());
                downloadClient.addTask(stickerPackTask);
                break;
            case R.id.btn3:
                // Downloads the first stored message of type "video_ar"; there has to be at least
                // one, or get(0) throws.
                Message message = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Type.eq("video_ar")).list().get(0);
                downloadClient.addTask(new MessageDownloadTask(message, createSubscriber(), true));
                break;
            case R.id.btn4:
                // Same as btn3, but for the first message of type "audio".
                Message audioMessage = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Type.eq("audio")).list().get(0);
                downloadClient.addTask(new MessageDownloadTask(audioMessage, createSubscriber(), true));
                break;
            case R.id.btn5:
                downloadClient.addTask(new AnimationDownloadTask(animation, createSubscriber(), true));
                break;
            case R.id.btn_cancel1:
                // Does nothing until btn1 was pressed, as stickerTask is null before.
                if (stickerTask != null) {
                    downloadClient.cancelTask(stickerTask.getTaskId());
                }
                break;
            case R.id.btn_cancel2:
                // Does nothing until btn2 was pressed.
                if (stickerPackTask != null) {
                    downloadClient.cancelTask(stickerPackTask.getTaskId());
                }
                break;
        }
    }

    /**
     * The observer is raw and ignores completion, errors and values, so the tasks run with nobody
     * watching their results.
     */
    private ProgressObserver<Integer> createSubscriber() {
        ProgressObserver observer = new ProgressObserver() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object object) {
            }
        };
        return observer;
    }
}
