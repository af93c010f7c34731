package com.telrorix.presentation.main.tabs;

/**
 * Posted once on the tab strip when the editor resumes: brings the selected tab back to the
 * centre after the strip was laid out again.
 */
public class BannerResumeTask implements Runnable {
    private final BannerLayout banner;

    public BannerResumeTask(BannerLayout banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        banner.selectTab(banner.getCurrentPosition());
    }
}
