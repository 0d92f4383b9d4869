/*
 * Carries one GET through AsyncNetworkGet. A Builder fills in the activity, tag and URL before the
 * task runs, the task stores the body, and the activity reads it back through getResult. The
 * activity and tag getters and the result setter are package-private, so only this package can
 * call them.
 */
package com.ixvino.litecast.network;

import com.ixvino.litecast.activities.WrapperActivity;

/**
 * One GET request: the activity that gets it back, the log tag, the URL as requested and, once
 * fetched, the response body.
 */
public class NetObj {
    private WrapperActivity mActivity;
    private String mTag;
    private String mUrl;
    private String mResult;

    public static Builder builder() {
        return new Builder();
    }

    WrapperActivity getActivity() {
        return mActivity;
    }

    String getTag() {
        return mTag;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getResult() {
        return mResult;
    }

    void setResult(String result) {
        mResult = result;
    }

    public static class Builder {
        /**
         * Every build call returns this same instance, so setting a field on the builder later
         * also changes an object that was already built.
         */
        private final NetObj mNetObj = new NetObj();

        public Builder activity(WrapperActivity activity) {
            mNetObj.mActivity = activity;
            return this;
        }

        public Builder tag(String tag) {
            mNetObj.mTag = tag;
            return this;
        }

        public Builder url(String url) {
            mNetObj.mUrl = url;
            return this;
        }

        public NetObj build() {
            return mNetObj;
        }
    }
}
