/*
 * Video play listener: success gives an ad flag and the parsed play info.
 */
package com.bmob.btp.callback;

import model.VideoPlayInfo;

public interface VideoPlayListener extends BaseListener {
    void onSuccess(boolean hasAd, VideoPlayInfo info);
}
