/*
 * Two hooks a stream fragment implements to refresh video progress and metadata.
 */
package com.obtetra.acc_mobile.commons.stream;

public interface StreamFragment {
    void shouldUpdateVideoProgress();
    void shouldUpdateMetadata();
}
