// Stand-in for firebase-jobdispatcher's Job and its Builder, under the minified builder names the
// app calls: a(Class) = setService, a(String) = setTag, j() = build().
package com.firebase.jobdispatcher;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder a(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder a(String tag) {
            this.tag = tag;
            return this;
        }

        public Job j() {
            return new Job(service, tag);
        }
    }
}
