package com.cysavik.database2;


/**
 * Entity mapped to table "STICKER_PREDICTION_COUNTER".
 */
public class StickerPredictionCounter {

    protected Long id;
    protected Long sticker_id;
    protected Long prediction_candidate_id;
    protected int count;

    public StickerPredictionCounter() {
    }

    public StickerPredictionCounter(Long id) {
        this.id = id;
    }

    public StickerPredictionCounter(Long id, Long sticker_id, Long prediction_candidate_id, int count) {
        this.id = id;
        this.sticker_id = sticker_id;
        this.prediction_candidate_id = prediction_candidate_id;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSticker_id() {
        return sticker_id;
    }

    public void setSticker_id(Long sticker_id) {
        this.sticker_id = sticker_id;
    }

    public Long getPrediction_candidate_id() {
        return prediction_candidate_id;
    }

    public void setPrediction_candidate_id(Long prediction_candidate_id) {
        this.prediction_candidate_id = prediction_candidate_id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
