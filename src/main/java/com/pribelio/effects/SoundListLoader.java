/*
 * Emits a fixed list of twelve sound categories. Each is a RandomSpec with an id from 1 to 12, a
 * label read from string resources, and three raw sound resource ids. The list is rebuilt for
 * every subscriber and sent as a single item.
 */
package com.pribelio.effects;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cnsn.R;
import com.pribelio.data.model.RandomSpec;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.reactivestreams.Publisher;

public final class SoundListLoader extends BaseUseCase {

    public SoundListLoader(Scheduler subscribeScheduler, Scheduler observerOn) {
        super(subscribeScheduler, observerOn);
    }

    @Override
    protected final Flowable buildObservable(Object p) {
        // defer runs buildSoundList at subscription rather than when buildObservable is called.
        // The labels are therefore read at that moment, in whatever locale is then active. hide
        // keeps callers from seeing the deferred source's type.
        return Flowable.defer((Callable) () -> buildSoundList()).hide();
    }

    private Publisher buildSoundList() throws Exception {
        // Ids follow insertion order from 1 to 12. Adding a category needs the next id, a string
        // resource and its raw files.
        List<RandomSpec> items = new ArrayList<>();
        items.add(new RandomSpec(1, CysavikApp.getInstance().getString(R.string.online_editor_sound_angry), new int[]{R.raw.angry_1, R.raw.angry_2, R.raw.angry_3}));
        items.add(new RandomSpec(2, CysavikApp.getInstance().getString(R.string.online_editor_sound_snoring), new int[]{R.raw.snoring_1, R.raw.snoring_2, R.raw.snoring_3}));
        items.add(new RandomSpec(3, CysavikApp.getInstance().getString(R.string.online_editor_sound_shooting), new int[]{R.raw.shooting_1, R.raw.shooting_2, R.raw.shooting_3}));
        items.add(new RandomSpec(4, CysavikApp.getInstance().getString(R.string.online_editor_sound_laghting), new int[]{R.raw.laughing_1, R.raw.laughing_2, R.raw.laughing_3}));
        items.add(new RandomSpec(5, CysavikApp.getInstance().getString(R.string.online_editor_sound_kissing), new int[]{R.raw.kissing_1, R.raw.kissing_2, R.raw.kissing_3}));
        items.add(new RandomSpec(6, CysavikApp.getInstance().getString(R.string.online_editor_sound_farting), new int[]{R.raw.farting_1, R.raw.farting_2, R.raw.farting_3}));
        items.add(new RandomSpec(7, CysavikApp.getInstance().getString(R.string.online_editor_sound_eating), new int[]{R.raw.eating_1, R.raw.eating_2, R.raw.eating_3}));
        items.add(new RandomSpec(8, CysavikApp.getInstance().getString(R.string.online_editor_sound_drinking), new int[]{R.raw.drinking_1, R.raw.drinking_2, R.raw.drinking_3}));
        items.add(new RandomSpec(9, CysavikApp.getInstance().getString(R.string.online_editor_sound_crying), new int[]{R.raw.crying_1, R.raw.crying_2, R.raw.crying_3}));
        items.add(new RandomSpec(10, CysavikApp.getInstance().getString(R.string.online_editor_sound_burping), new int[]{R.raw.burping_1, R.raw.burping_2, R.raw.burping_3}));
        items.add(new RandomSpec(11, CysavikApp.getInstance().getString(R.string.online_editor_sound_applause), new int[]{R.raw.applause_1, R.raw.applause_2, R.raw.applause_3}));
        items.add(new RandomSpec(12, CysavikApp.getInstance().getString(R.string.online_editor_sound_achievements), new int[]{R.raw.achievement_1, R.raw.achievement_2, R.raw.achievement_3}));
        // The whole list is sent as one item cast to Object, so subscribers receive a List of
        // RandomSpec rather than the specs one by one.
        return Flowable.just((Object) items);

    }
}
