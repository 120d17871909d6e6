/*
 * Holds one video representation's address, size, bitrate, id, tag and tile placement, as filled
 * by the manifest callback and stored in the manifest's stream map under its tag.
 */
package com.obtetra.acc_mobile.player;

import android.net.Uri;

public class TiledStream {
    public static final String TILE_TAG = "TILE_";
    public static final String TILE_TAG_TERTIARY = "TILE_TERTIARY";
    public static final String TILE_TAG_TERTIARY_DEFAULT = "TILE_TERTIARY_DEFAULT";
    public static final String TILE_TAG_TERTIARY_HIGHER = "TILE_TERTIARY_HIGHER";

    public static final int TILE_INFO_COORDINATE_X = 1;
    public static final int TILE_INFO_COORDINATE_Y = 2;
    public static final int TILE_INFO_WIDTH = 3;
    public static final int TILE_INFO_HEIGHT = 4;
    public static final int TILE_INFO_MAX_WIDTH = 5;
    public static final int TILE_INFO_MAX_HEIGHT = 6;
    public static final int TILE_INFO_COUNT = 7;

    /**
     * Set from the format's sample MIME type, not the container type.
     */
    public String mMineType;
    public Uri mUri;
    public String mStreamId;
    public int mWidth;
    public int mHeight;
    public int mBandWidth;
    /**
     * The key under which the stream is stored; it can change after creation, as when a tertiary
     * moves to the higher tag or tiles are re-tagged.
     */
    public String mTag;
    public TiledStreamInfo mTiledStreamInfo;

    public TiledStream() {

    }

    public void setRepresentationInfo(Uri uri, TiledStreamInfo tiledStreamInfo,
            int width, int height, int bandWidth, String mStreamId,
            String tag, String mineType) {

        mUri = uri;
        mTiledStreamInfo = tiledStreamInfo;
        mBandWidth = bandWidth;
        mWidth = width;
        mHeight = height;
        mMineType = mineType;
        this.mStreamId = mStreamId;
        this.mTag = tag;
    }

    public void setTileTag(String tag) {
        this.mTag = tag;
    }

    public Integer getArea() {
        return mWidth * mHeight;
    }

    /**
     * Position and size of a tile inside a larger frame; without HDSM the callback sets x and y to
     * 0 and both sizes to the representation size.
     */
    public static class TiledStreamInfo {
        public int x;
        public int y;
        public int width;
        public int height;
        public int maxWidth;
        public int maxHeight;

        public TiledStreamInfo(int x, int y, int width, int height, int maxWidth, int maxHeight) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }
}
