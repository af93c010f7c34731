/*
 * Supplies a fixed catalogue of animation presets as effect items. Each name in a static list is
 * wrapped in an EffectItem that carries only that animation name. Each subscription to
 * buildObservable emits all of the items at once as one list, using the schedulers handed to the
 * base use case.
 */
package com.telrorix.bitmap;

import com.telrorix.effects.model.EffectItem;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.Animation;
import com.cysavik.database2.ARModel;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

@SuppressWarnings("FieldCanBeLocal")
public final class AnimationPresetsLoader extends BaseUseCase {
    /**
     * The order here is the order of the emitted list. Each entry also seeds its item's id.
     */
    private final static String[] ANIMATION_NAMES = {"acrobat", "bro_style_hi", "cool_gunner", "happy_hobbit",
            "kung_fu_stork", "love_draw_heart", "neo_come_on", "rock_fan_kiss",
            "rock_guitar", "shy_foot_scratch", "shy_hi", "smells_bad",
            "thumbsup_brake", "triniti_jump_fail", "victory_jump", "zombie"};

    public AnimationPresetsLoader(Scheduler subscribeThread, Scheduler observeThread) {
        super(subscribeThread, observeThread);
    }

    /**
     * Builds an item with no AR model and no video effect, whose disabled flag always reads false.
     */
    private EffectItem createItem(final String animationName) throws Exception {
        return new EffectItem() {
            @Override
            public long getItemId() {
                // The id is String.hashCode of the name, which depends only on its characters, so
                // equal names give equal ids on every run.
                return animationName.hashCode();
            }

            @Override
            public int getItemType() {
                return 2;
            }

            @Override
            public ARModel getArModel() {
                return null;
            }

            @Override
            public String getArAnimation() {
                return animationName;
            }

            @Override
            public Animation getVideoEffect() {
                return null;
            }

            @Override
            public boolean isDisabled() {
                return false;
            }

            @Override
            public void setDisabled(boolean disabled) {

            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Flowable buildObservable(Object param) {
        // Downstream sees exactly one onNext carrying every item, then completion. An exception
        // from createItem would end the stream with an error instead.
        return Flowable.fromArray(ANIMATION_NAMES)
                .map(name -> createItem(name))
                .toList()
                .toFlowable()
                .hide();

    }
}
