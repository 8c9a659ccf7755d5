package com.lanbetra.synerise.widgets;

/**
 * Interface for listenning successOnLoad image from url
 * Implement the for {@link UrlImageView} load externa url image.
 */
public interface ImageViewListenerInterface {
    /**
     * Thid method was run after successOnLoad image from external url
     * @param imageView - the view that loaded the image
     */
    void successOnLoad(UrlImageView imageView);
}
