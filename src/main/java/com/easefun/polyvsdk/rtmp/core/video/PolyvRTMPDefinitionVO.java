/*
 * Immutable bundle of capture and encoder settings for one quality level: resolution, frame rate,
 * video bitrate with lower and upper bounds, audio sample rate, and audio bitrate bounds.
 * Instances come only from getPolyvDefinitionVO, so the presets are changed there.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginVerify;

class PolyvRTMPDefinitionVO
{
    private final PolyvRTMPResolutionVO vResolution;
    private final int vFPS;
    private final int vBitRate;
    private final int vMinBitRate;
    private final int vMaxBitRate;
    private final int aSampleRate;
    private final int aMinBitRate;
    private final int aMaxBitRate;

    private PolyvRTMPDefinitionVO(
            PolyvRTMPResolutionVO vResolution,
            int vFPS,
            int vBitRate,
            int vMinBitRate,
            int vMaxBitRate,
            int aSampleRate,
            int aMinBitRate,
            int aMaxBitRate)
    {
        this.vResolution = vResolution;
        this.vFPS = vFPS;
        this.vBitRate = vBitRate;
        this.vMinBitRate = vMinBitRate;
        this.vMaxBitRate = vMaxBitRate;
        this.aSampleRate = aSampleRate;
        this.aMinBitRate = aMinBitRate;
        this.aMaxBitRate = aMaxBitRate;
    }

    PolyvRTMPResolutionVO getvResolution()
    {
        return vResolution;
    }

    int getvFPS()
    {
        return vFPS;
    }

    int getvBitRate()
    {
        return vBitRate;
    }

    int getvMinBitRate()
    {
        return vMinBitRate;
    }

    int getvMaxBitRate()
    {
        return vMaxBitRate;
    }

    int getaSampleRate()
    {
        return aSampleRate;
    }

    int getaMinBitRate()
    {
        return aMinBitRate;
    }

    int getaMaxBitRate()
    {
        return aMaxBitRate;
    }

    /**
     * Maps a Definition constant to its preset, and every level uses 25 fps. Only CHAO_QING reads
     * its video bitrate from the login publish settings.
     */
    static PolyvRTMPDefinitionVO getPolyvDefinitionVO(@PolyvRTMPDefinition.Definition int definition)
    {
        PolyvRTMPDefinitionVO polyvDefinitionVO;

        switch (definition)
        {
            case PolyvRTMPDefinition.GAO_QING:
                polyvDefinitionVO = new PolyvRTMPDefinitionVO(
                        new PolyvRTMPResolutionVO(960, 540), 25, 1000, 800, 1200, 44100, 32, 32);
                break;
            case PolyvRTMPDefinition.CHAO_QING:
                // Starts at 1000 and is replaced by the parsed maxRate unless parsing fails, the
                // publish info is missing, or the value is 200 or less. For example, "1500" gives
                // 1500 with bounds 1300 and 1800, while "150" or "abc" gives 1000 with bounds 800
                // and 1300. The floor keeps vBitRate - 200 above zero.
                int vBitRate = 1000;
                try {
                    vBitRate = Integer.parseInt(PolyvRTMPLoginVerify.getPolyvPublishVO().getMaxRate());
                    if (vBitRate <= 200) {
                        vBitRate = 1000;
                    }
                } catch (Exception e) {
                }
                polyvDefinitionVO = new PolyvRTMPDefinitionVO(
                        new PolyvRTMPResolutionVO(1280, 720), 25, vBitRate, vBitRate - 200, vBitRate + 300, 44100, 64, 64);
                break;
            // LIU_CHANGE and any unrecognised value land here: 640x360 at a fixed 600 video
            // bitrate, with 16000 Hz audio instead of 44100 Hz.
            default:
                polyvDefinitionVO = new PolyvRTMPDefinitionVO(
                        new PolyvRTMPResolutionVO(640, 360), 25, 600, 600, 600, 16000, 32, 32);
                break;
        }
        return polyvDefinitionVO;
    }
}
