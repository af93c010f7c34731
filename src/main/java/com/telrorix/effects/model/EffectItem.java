/*
 * One entry of an effect list: an id, a type code, the AR model, animation name or video effect it
 * carries, and a disabled flag.
 */
package com.telrorix.effects.model;

import com.cysavik.database1.Animation;
import com.cysavik.database2.ARModel;

public interface EffectItem {

    long getItemId();

    int getItemType();

    ARModel getArModel();

    String getArAnimation();

    Animation getVideoEffect();

    boolean isDisabled();

    void setDisabled(boolean disabled);

}
