package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "showImageViewer": UiActionFactory.showImageViewer. */
public class ShowPictureCall extends BaseChaynsCall {
    private int startIndex;
    private ArrayList<String> urls;
    private ArrayList<PictureItem> items;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).showImageViewer(startIndex, urls, items);
    }

    public static class PictureItem {
        private String url;
        private String dataUrl;
        private String description;
        private String title;
        private boolean preventCache;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public boolean isPreventCache() {
            return preventCache;
        }
    }
}
