// Stand-in for firebase-jobdispatcher's Job and its Builder, with the builder calls the app makes.
// A Job is the JobParameters its service is started with.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    final Class<? extends JobService> service;
    final String tag;

    Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Unlike the library's build, nothing is validated here, so a missing service or tag
         * passes.
         */
        public Job build() {
            return new Job(service, tag);
        }
    }
}
